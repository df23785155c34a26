/*
 * Supplies rows to a list view of comments whose first row is an add-comment prompt, so each
 * comment sits one position below its list index. getView reuses row views through a ViewHolder
 * and shows or hides fields depending on whether the row is the prompt or a comment. For a comment
 * with an attachment it starts a background task that builds a thumbnail URL and hands it, with
 * auth headers, to Universal Image Loader. The image view's tag records which comment a row
 * currently shows, so a late task can tell that its row was reused.
 */
package com.tms.android.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tms.android.R;
import com.tms.android.lib.FileDownloader;
import com.tms.android.lib.Util;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowComment;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentAdapter extends BaseAdapter
{
	Context context;
	List<RowComment> comments;
	/**
	 * When false, row 0 still exists but its prompt text is hidden.
	 */
	boolean addEnabled;
	
	public CommentAdapter(Context context, List<RowComment> comments, boolean addEnabled)
	{
		this.context = context;
		this.comments = comments;
		this.addEnabled = addEnabled;
	}
	
	@Override
	public int getCount()
	{
		if (comments != null)
		{
			// One extra row for the add prompt, and a null list still yields that single row; for
			// example, three comments give a count of four.
			return comments.size() + 1;
		}
		else return 1;
	}

	@Override
	public Object getItem(int position)
	{
		// Position p maps to comment p-1, so callers should not pass position 0, the prompt row.
		return comments.get(position -1);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	public static class ViewHolder
	{
		public final TextView tvCommentType;
		public final TextView tvComment;
		public final TextView tvEnteredDate;
		public final TextView tvEnteredBy;
		public final TextView tvAddComment;
		public final ImageView ivAttachment;
		
		public ViewHolder(View v)
		{
			tvCommentType = (TextView) v.findViewById(R.id.commentType);
			tvComment = (TextView) v.findViewById(R.id.comment);
			tvEnteredDate = (TextView) v.findViewById(R.id.enteredDate);
			tvEnteredBy = (TextView) v.findViewById(R.id.enteredBy);
			tvAddComment = (TextView) v.findViewById(R.id.tvAddComment);
			ivAttachment = (ImageView) v.findViewById(R.id.imageView);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		if (convertView == null)
		{
		    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = vi.inflate(R.layout.comment_listrow, parent, false);
		    holder = new ViewHolder(convertView);
		    // Stores the holder on the row so that a recycled convertView skips the findViewById
		    // lookups.
		    convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		if (position == 0)
		{
			holder.tvCommentType.setVisibility(View.GONE);
			holder.tvComment.setVisibility(View.GONE);
			holder.tvEnteredBy.setVisibility(View.GONE);
			holder.tvEnteredDate.setVisibility(View.GONE);
			holder.ivAttachment.setVisibility(View.GONE);
			holder.tvAddComment.setVisibility(View.VISIBLE);
			if (!addEnabled)
			{
				holder.tvAddComment.setVisibility(View.GONE);
			}
		}
		else
		{
			// Every field's visibility is reset here because a recycled view may come from the
			// prompt row, which hid them.
			holder.tvAddComment.setVisibility(View.GONE);
			holder.tvCommentType.setVisibility(View.VISIBLE);
			holder.tvComment.setVisibility(View.VISIBLE);
			holder.tvEnteredBy.setVisibility(View.VISIBLE);
			holder.tvEnteredDate.setVisibility(View.VISIBLE);
			holder.ivAttachment.setVisibility(View.VISIBLE);
			
			RowComment comment = comments.get(position - 1);
			
			// Create our comment type and description
			StringBuilder stype = new StringBuilder();
			// The type text is built from the id, then ": " and the description, each part only if
			// non-empty. For example, "A" and "General" give "A: General", and both empty hides
			// the line.
			if (!Util.isEmptyString(comment.getString("comment_type_id")))
			{
				stype.append(comment.getString("comment_type_id"));
			}
			if (!Util.isEmptyString(comment.getString("__commentTypeDescr")))
			{
				stype.append(": ").append(comment.getString("__commentTypeDescr"));
			}
			
			if (!Util.isEmptyString(stype.toString()))
			{
				holder.tvCommentType.setText(stype.toString());
				holder.tvCommentType.setSingleLine();
				holder.tvCommentType.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				holder.tvCommentType.setVisibility(View.GONE);
			}
			
			holder.tvComment.setSingleLine();
			holder.tvComment.setEllipsize(TextUtils.TruncateAt.END);
			holder.tvComment.setText(comment.getString("comments"));
			holder.tvEnteredDate.setText(comment.getDateTimeAsString("entered_date"));
			holder.tvEnteredBy.setText(comment.getString("entered_user_id"));
			
			// If there is an attachment, load its thumbnail
			String url = comment.getString("attach_filename");
			// Cancelling any pending load and clearing the image before retagging keeps a recycled
			// row from showing the previous comment's thumbnail.
			ImageLoader.getInstance().cancelDisplayTask(holder.ivAttachment);
			holder.ivAttachment.setImageDrawable(null);
			holder.ivAttachment.setTag(comment.getString("id"));
			if (!url.isEmpty())
			{
				// The holder may be rebound to another row before the task finishes. The task then
				// skips the display, because the image view's tag no longer matches.
				new GetThumbnailTask(holder).execute(url, comment.getString("id"));
			}
			
		}

		return convertView;
	}
	
	class GetThumbnailTask extends AsyncTask<String, Void, String>
	{
		ViewHolder holder;
		Object tag;

		GetThumbnailTask(ViewHolder holder)
		{
			this.holder = holder;
			// Captures the tag when the task is created. onPostExecute compares it by reference,
			// so a row rebound to another comment, which carries a new tag object, is skipped.
			this.tag = holder.ivAttachment.getTag();
		}

		@Override
		protected String doInBackground(String... params)
		{
			String fileName = params[0];
			String id = params[1];
			FileDownloader.getExtension(fileName);
			String strEncoded = id;

			try
			{
				// The id is URL-encoded into the path; for example, an id of "a b" gives
				// /comments/a+b/thumbnail.
				strEncoded = URLEncoder.encode(id, "UTF-8");
			}
			catch (Exception e)
			{
				// Fall back to the unencoded id
			}

			String baseUrl = TmsHttpRequest.getBaseUrl(context);
			String fileUrl = "/comments/" + strEncoded + "/thumbnail";
			return baseUrl + fileUrl;
		}

		@Override
		protected void onPostExecute(String file)
		{
			if (file != null && holder.ivAttachment.getTag() == tag)
			{
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "image/jpeg");
				headers.put("Authorization", "Token " + Util.getDeviceId(context));
				headers.put("User-Agent", TmsHttpRequest.getUserAgent(context));

				ImageLoader imageLoader = ImageLoader.getInstance();
				// Memory and disk caching are off, so each display downloads the thumbnail again.
				// The headers travel as downloader extras, and bitmaps are decoded as RGB_565 with
				// rounded corners of radius 15.
				DisplayImageOptions options = new DisplayImageOptions.Builder().extraForDownloader(headers)
				        .cacheInMemory(false).cacheOnDisk(false).considerExifParams(true)
				        .bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(15)).build();

				imageLoader.displayImage(file, holder.ivAttachment, options);
			}
		}
	}
}
