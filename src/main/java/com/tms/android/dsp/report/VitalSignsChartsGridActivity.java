/*
 * Shows the chart images of a vital-signs profile as a RecyclerView grid. onCreateView reads a
 * type string and a serialized profile from the host activity's intent, uses 4 columns on
 * extra-large screens and 2 otherwise, and installs ImageAdapter. The adapter builds its URL array
 * once from the profile's imageFileNames list through getImages. Each cell loads its image through
 * the shared ImageLoader with a progress bar, is captioned with the file name before ".png", and
 * opens VitalSignsChartsActivity with that image's URL when tapped.
 */
package com.tms.android.dsp.report;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.models.RowDailyBrokProfile;
import com.tms.android.models.RowDailySnapProfile;

import java.net.URLEncoder;
import java.util.ArrayList;

public class VitalSignsChartsGridActivity extends Fragment {

	protected RecyclerView mRecyclerView;
	protected RecyclerView.LayoutManager mLayoutManager;
	/**
	 * Holds either profile class. A RowDailySnapProfile can be assigned here, so it is a
	 * RowDailyBrokProfile subtype.
	 */
	protected RowDailyBrokProfile profile;
	protected String type;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getActivity().getIntent();
		// The intent must carry "type", because a null value throws at the equals call below.
		type = intent.getStringExtra("type");
		if (type.equals("broke")) {
			profile = (RowDailyBrokProfile) intent.getSerializableExtra("profile");
		} else {
			profile = (RowDailySnapProfile) intent.getSerializableExtra("profile");
		}

		View rootView = inflater.inflate(R.layout.activity_vital_signs_grid, container, false);
		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		mRecyclerView.setHasFixedSize(Boolean.TRUE);
		//Use more columns on extra large screens.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			// Extra-large screens get 4 columns; every other size gets 2.
			mLayoutManager = new GridLayoutManager(getActivity(), 4);
		}
		else
		{
			mLayoutManager = new GridLayoutManager(getActivity(), 2);
		}

		mRecyclerView.setLayoutManager(mLayoutManager);
		// The adapter's field initializer calls getImages, so profile and type must already be set
		// at this point.
		mRecyclerView.setAdapter(new ImageAdapter(getActivity()));
		return rootView;
	}

	/**
	 * Turns each file name into a URL of the form base + path + "?id=" + encoded profile id +
	 * "&imageName=" + encoded name. For example, id "A 1" and "loads.png" give
	 * .../vitalSigns/image?id=A+1&imageName=loads.png. A name whose URL cannot be built is logged
	 * and skipped.
	 */
	private String[] getImages() {
		ArrayList<String> images = (ArrayList<String>) profile.getChildRows().get("imageFileNames");
		ArrayList<String> stringImages = new ArrayList<String>();
		//set the URL based on the profile type.
		String urlType = "/vitalSigns/image?id=";
		// Only "broke" selects the brokerage path; any other type uses the general path.
		if (type.equals("broke")) {
			urlType = "/vitalSigns/brokerage/image?id=";
		}

		for (String image : images) {
			try {
				String url = TmsHttpRequest.getBaseUrl(getActivity()) + urlType + URLEncoder.encode(profile.getString("id"), "UTF-8")
						+ "&imageName=" + URLEncoder.encode(image, "UTF-8");
				stringImages.add(url);
			} catch (Exception ex) {
				Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to load vital signs image. " + ex.getMessage());
			}
		}
		return stringImages.toArray(new String[stringImages.size()]);
	}

	public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

		/**
		 * Computed once when the adapter is constructed, so later changes to the profile do not
		 * show up.
		 */
		private String[] mImages = getImages();
		private LayoutInflater inflater;
		private DisplayImageOptions options;


		ImageAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			// Caches in memory and on disk, applies the EXIF orientation, and decodes as RGB_565
			// at 2 bytes per pixel instead of 4.
			options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}

		@Override
		public int getItemCount() {
			return mImages.length;
		}

		@Override
		public VitalSignsChartsGridActivity.ImageAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
			View convertView = inflater.inflate(R.layout.activity_vital_signs_griditem, viewGroup, false);
			return new ViewHolder(convertView);
		}

		@Override
		public void onBindViewHolder(final VitalSignsChartsGridActivity.ImageAdapter.ViewHolder viewHolder, final int position) {

			// The caption is read from the profile's list by position, while the image comes from
			// mImages.
			ArrayList<String> images = (ArrayList<String>) profile.getChildRows().get("imageFileNames");
			String caption = images.get(position);
			// Cuts at the first ".png": "revenue.png" becomes "revenue", and a name without ".png"
			// is shown whole.
			viewHolder.caption.setText(caption.split("\\.png")[0]);

			// OnClick Listener on the container for opening a 'full screen' view of the selected image.
			viewHolder.lnrView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent vitalSignsViewActivity = new Intent(getActivity(), VitalSignsChartsActivity.class);
					// Uses the final position captured when the cell was bound.
					vitalSignsViewActivity.putExtra("url", mImages[position]);
					getActivity().startActivity(vitalSignsViewActivity);
				}
			});

			ImageLoader.getInstance().displayImage(mImages[position], viewHolder.imageView, options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							viewHolder.progressBar.setProgress(0);
							viewHolder.progressBar.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							viewHolder.progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							viewHolder.progressBar.setVisibility(View.GONE);
						}
					}, new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri, View view, int current, int total) {
							// Converts bytes to a percentage, e.g. 512 of 2048 gives 25.
							viewHolder.progressBar.setProgress(Math.round(100.0f * current / total));
						}
					}
			);

		}

		/**
		 * Caches the four child-view lookups once per cell and stores itself as the item view's
		 * tag.
		 */
		class ViewHolder extends RecyclerView.ViewHolder {
			ImageView imageView;
			TextView caption;
			ProgressBar progressBar;
			LinearLayout lnrView;

			public ViewHolder(View itemView) {
				super(itemView);
				imageView = (ImageView) itemView.findViewById(R.id.image);
				caption = (TextView) itemView.findViewById(R.id.caption);
				progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
				lnrView = (LinearLayout) itemView.findViewById(R.id.vital_signs_griditem);
				itemView.setTag(this);
			}
		}

	}

}
