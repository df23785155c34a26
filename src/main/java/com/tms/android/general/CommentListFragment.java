package com.tms.android.general;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.models.Commentable;
import com.tms.android.lib.models.RowComment;

import java.io.Serializable;
import java.util.List;

/**
 * Adapter, list view and comments belong to each instance of this fragment and are replaced on
 * each create or reload.
 */
public class CommentListFragment extends Fragment
{
	public static final int UPDATE_REQUEST = 11;
	public CommentAdapter commentsAdapter;
	public ListView listViewComments;
	public List<RowComment> comments;
	boolean addEnabled;
	
	Commentable data;
	ProgressDialog pd;
	
	public CommentListFragment()
	{
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_comment_list,
				container, false);
		
		// The comment source comes from the host activity's intent "data" extra. Adding defaults
		// to enabled when the extra is absent.
		Intent i = getActivity().getIntent();
		data = (Commentable) i.getSerializableExtra("data");
		addEnabled = i.getBooleanExtra("addCommentEnabled", true);

		// Without a "data" extra the list gets no adapter and no click handler.
		if (i.hasExtra("data"))
		{

			listViewComments = (ListView) rootView.findViewById(R.id.comment_list);

			try
			{
				comments = data.getComments();
				commentsAdapter = new CommentAdapter(getActivity(), comments, addEnabled);
				listViewComments.setAdapter(commentsAdapter);
			}
			catch (Exception e)
			{
				Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to set comments adapter");
				e.printStackTrace();
			}

			listViewComments.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					Intent commentActivity = new Intent();

					// Row 0 opens the editor in mode 0, which adds a new comment. Any other row
					// opens the comment at that position for viewing or editing. If adding is
					// disabled, row 0 opens nothing.
					if (position == 0 && addEnabled)
					{
						commentActivity.setClass(getActivity().getApplicationContext(), CommentActivity.class);
						commentActivity.putExtra("commentable", (Serializable) data);
						commentActivity.putExtra("mode", 0);
						startActivityForResult(commentActivity, UPDATE_REQUEST);
					}
					else if (position > 0)
					{
						RowComment c = (RowComment) listViewComments.getItemAtPosition(position);
						commentActivity.setClass(getActivity().getApplicationContext(), CommentActivity.class);
						commentActivity.putExtra("commentable", (Serializable) data);
						commentActivity.putExtra("comment", c);
						commentActivity.putExtra("addCommentEnabled", addEnabled);
						startActivityForResult(commentActivity, UPDATE_REQUEST);
					}
				}
			});
		}

		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(Util.getTag(getActivity().getApplicationContext()), "requestCode=" + requestCode + ", resultCode=" + resultCode);
		// Any result from the comment screen, whatever its result code, triggers a full reload
		// from the server.
		if (requestCode == UPDATE_REQUEST) new ReloadCommentsTask().execute();
	}
	
	public void reloadComments()
	{
		new ReloadCommentsTask().execute();
	}
	
	class ReloadCommentsTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			pd = ProgressDialog.show(getActivity(), "", "Updating comments list...",
					true);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs off the UI thread and replaces this fragment's list, which the current
			// adapter still references until onPostExecute swaps it.
			comments = RowComment.getCommentsForRecord(
					getActivity(),
					data.getCommentRowType(),
					data.getId());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v)
		{
			pd.dismiss();
			
			// No result when the request fails leaves the old adapter in place. An empty result
			// clears the list.
			if (comments != null)
			{
				commentsAdapter = new CommentAdapter(getActivity(), comments, addEnabled);
				listViewComments.setAdapter(commentsAdapter);
				commentsAdapter.notifyDataSetChanged();
			}
		}
	}
}
