/*
 * Lists the images attached to an entity named by the "type" and "id" intent extras, and opens a
 * tapped image as a PDF in an external viewer. Loading and opening both run on plain threads that
 * do the network work and post every UI change back through uiHandler, which is created with the
 * activity on the main thread. The menu starts CreateImageActivity for the same type and id.
 */
package com.tms.android.imaging;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.FileDownloader;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.Image;
import com.tms.android.parsers.ImageParser;

import java.io.File;
import java.util.List;

public class ImagesListActivity extends LmeActivity {

	ListView listViewImages;
	Intent i;
	ProgressBar pb;
	ImageAdapter adapter;

	EmptyListHandler emptyListHandler = new EmptyListHandler();
	Handler uiHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_images_list);
		i = getIntent();
		String type = i.getStringExtra("type");
		String id = i.getStringExtra("id");

		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		
		listViewImages = (ListView) findViewById(R.id.imagesList);
		listViewImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				showImage(pos);
			}
		});

		loadImages(type, id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.images_list, menu);
		// The group is hidden when the service is older than version 6 revision 2; for example,
		// version 5 with revision 3 hides it.
		if (ContextWrapper.SERVICE_VERSION < 6 || (ContextWrapper.SERVICE_VERSION == 6 && ContextWrapper.SERVICE_REVISION < 2)) {
			// hide image actions that older service versions do not offer
			menu.setGroupVisible(R.id.menuGroup_images_6, false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Reads the launch intent again; this local shadows the field i.
		Intent i = getIntent();
		switch (item.getItemId()) {
		case R.id.menu_new_image:
			Intent newImageActivity = new Intent();
			newImageActivity.setClass(getApplicationContext(), CreateImageActivity.class);
			newImageActivity.putExtra("type", i.getStringExtra("type"));
			newImageActivity.putExtra("id", i.getStringExtra("id"));
			startActivity(newImageActivity);
			break;
		}
		return true;
	}

	private void loadImages(final String type, final String id) {
		pb.setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			public void run() {
				// Gives the worker thread a Looper, so code run on it that needs one can be built
				// there.
				Looper.prepare();
				List<Image> images = null;
				try {
					HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/images/" + type + "/" + id, null);
					// Only a non-empty body with a status below 400 is parsed; any other outcome
					// leaves images null and leads to the empty message.
					if (!request.isBodyEmpty() && request.code() < 400) {
						ImageParser iParser = new ImageParser();
						images = iParser.parseDataSet(request.body());
					}
				} catch (Exception e) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to get list of images.");
				}

				// The progress bar is hidden first, and the adapter is attached 250 ms later on
				// the main thread.
				uiHandler.post(new DismissProgressBarRunnable());
				if (images != null && images.size() > 0) {
					// Assigned on the worker thread and read by the posted runnable once it runs
					// on the main thread.
					adapter = new ImageAdapter(ImagesListActivity.this, images);
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							listViewImages.setAdapter(adapter);
						}
					}, 250);
				} else {
					emptyListHandler.sendEmptyMessage(0);
				}
			}
		};
		t.start();
	}

	public void showImage(int pos) {
		final Image selectedImage = (Image) listViewImages.getItemAtPosition(pos);
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final String baseUrl = TmsHttpRequest.getBaseUrl(getApplicationContext());
		pb.setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			public void run() {
				Looper.prepare();
				try {
					// Built from the server address setting (else the base_url string resource) and
					// the image id, not through TmsHttpRequest.
					String url = baseUrl + "/images/" + selectedImage.getId();
					Log.i(Util.getTag(getApplicationContext()), "URL: " + url);
					File file = FileDownloader.getFile(url, "pdf");
					// If no file exists, nothing opens and only the progress bar is dismissed.
					if (file.exists()) {
						Uri path = Uri.fromFile(file);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(path, "application/pdf");
						// Asks for a viewer that can show the downloaded file as application/pdf.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {
							uiHandler.post(new DismissProgressBarRunnable());
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), "Unable to find pdf reader. Please install one from the marketplace.", Toast.LENGTH_SHORT).show();
								}
							}, 500);
							Log.i(Util.getTag(getApplicationContext()), "Cannot find activity to read the pdf!");
						}
					}
				} catch (Exception ex) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to get image. " + ex.getMessage());
				}

				// Runs on every path, including failures, so the progress bar never stays visible;
				// on success it repeats the earlier post.
				uiHandler.post(new DismissProgressBarRunnable());
			}
		};
		t.start();
	}
	
	private class DismissProgressBarRunnable implements Runnable {
		public void run() {
			pb.setVisibility(View.GONE);
		}
	}

	static class ImageAdapter extends BaseAdapter {
		Context context;
		List<Image> images;

		public ImageAdapter(Context context, List<Image> images) {
			this.context = context;
			this.images = images;
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Image image = images.get(position);
			ViewHolder holder;
			// Inflates a row only when none is recycled, storing its holder in the tag for reuse.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.generic_listrow, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The row text comes from the image's toString.
			holder.tvText.setText(image.toString());
			return convertView;
		}

		public static class ViewHolder {
			final TextView tvText;

			public ViewHolder(View convertView) {
				tvText = (TextView) convertView.findViewById(R.id.listText);
			}
		}
	}
}
