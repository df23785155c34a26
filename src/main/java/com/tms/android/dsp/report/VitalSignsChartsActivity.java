/*
 * Shows one vital-signs chart across the whole screen. VitalSignsChartsGridActivity starts it
 * with the chart image's full URL in the "url" extra; the image comes through the shared
 * ImageLoader with the server's auth headers, with a progress bar until it arrives. The title is
 * the chart's name (the imageName parameter without ".png").
 */
package com.tms.android.dsp.report;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;

import java.util.HashMap;
import java.util.Map;

public class VitalSignsChartsActivity extends LmeActivity {

	ImageView imageView;
	ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vital_signs_charts);

		imageView = (ImageView) findViewById(R.id.image);
		progressBar = (ProgressBar) findViewById(R.id.progress);

		String url = getIntent().getStringExtra("url");
		String imageName = Uri.parse(url).getQueryParameter("imageName");
		if (imageName != null) {
			setTitle(imageName.split("\\.png")[0]);
		}

		// The image loader fetches the URL itself, so the auth and user-agent headers go along as
		// downloader extras.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "image/png");
		headers.put("Authorization", "Token " + Util.getDeviceId(getApplicationContext()));
		headers.put("User-Agent", TmsHttpRequest.getUserAgent(getApplicationContext()));

		// The grid caches the same URLs in memory and on disk, so an image seen there shows at once.
		DisplayImageOptions options = new DisplayImageOptions.Builder().extraForDownloader(headers)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		ImageLoader.getInstance().displayImage(url, imageView, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				progressBar.setVisibility(View.GONE);
				Toast.makeText(VitalSignsChartsActivity.this, "Unable to load the chart.", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				progressBar.setVisibility(View.GONE);
			}
		});
	}
}
