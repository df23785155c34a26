/*
 * Shows the photo CreateImageActivity copied to <message>/tmp1.jpg and lets the user choose how
 * it is cleaned up: one of the four filter presets CreateImageActivity knows (0 grayscale with
 * strong contrast, 1 grayscale with bilateral smoothing, 2 edge threshold, 3 edge sketch) and the
 * value that preset takes (the contrast for 0, 1 and 3, the edge threshold for 2). The send menu
 * item returns them as the "filters" (int) and "contrast" (float) extras with RESULT_OK; leaving
 * any other way sets no result, so the page is kept as it is.
 */
package com.tms.android.imaging;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;

import java.io.File;

public class PreviewImageActivity extends LmeActivity {

	/**
	 * Value each preset starts at, by preset number: the contrasts CreateImageActivity falls back
	 * to for presets 0, 1 and 3, and for preset 2 the edge threshold.
	 */
	private static final float[] DEFAULT_VALUES = {4.0f, 1.5f, 0.9f, 1.2f};
	/**
	 * Largest value the bar reaches for each preset; the threshold of preset 2 runs from 0 to 1.
	 */
	private static final float[] MAX_VALUES = {4.0f, 4.0f, 1.0f, 4.0f};
	/**
	 * Bar steps per unit, so values move in hundredths.
	 */
	private static final int STEPS = 100;

	ImageView previewImage;
	RadioGroup filterGroup;
	SeekBar contrastBar;
	TextView contrastValue;
	Bitmap image;
	int preset = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_preview);

		previewImage = (ImageView) findViewById(R.id.previewImage);
		filterGroup = (RadioGroup) findViewById(R.id.filterGroup);
		contrastBar = (SeekBar) findViewById(R.id.contrastBar);
		contrastValue = (TextView) findViewById(R.id.contrastValue);

		// The caller passes the directory; the photo itself is always tmp1.jpg inside it.
		String dir = getIntent().getStringExtra("message");
		File file = new File(dir, "tmp1.jpg");
		image = decodeScaled(file.getAbsolutePath());
		if (image != null) {
			previewImage.setImageBitmap(image);
		} else {
			Log.e(Util.getTag(getApplicationContext()), "Unable to load preview image " + file.getAbsolutePath());
			Toast.makeText(this, "Unable to load preview image.", Toast.LENGTH_SHORT).show();
		}

		contrastBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				showValue();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		filterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				setPreset(getPreset(checkedId));
			}
		});
		filterGroup.check(R.id.radioFilter0);
		setPreset(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		previewImage.setImageBitmap(null);
		if (image != null) {
			image.recycle();
			image = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_send, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.menu_report_send) {
			returnChoice();
		} else result = super.onOptionsItemSelected(item);
		return result;
	}

	/**
	 * Maps a radio button to its preset number.
	 */
	private int getPreset(int checkedId) {
		if (checkedId == R.id.radioFilter1) return 1;
		if (checkedId == R.id.radioFilter2) return 2;
		if (checkedId == R.id.radioFilter3) return 3;
		return 0;
	}

	/**
	 * Sets the bar's range for the preset and moves it to the preset's starting value.
	 */
	private void setPreset(int preset) {
		this.preset = preset;
		contrastBar.setMax(Math.round(MAX_VALUES[preset] * STEPS));
		contrastBar.setProgress(Math.round(DEFAULT_VALUES[preset] * STEPS));
		showValue();
	}

	private float getValue() {
		return (float) contrastBar.getProgress() / STEPS;
	}

	private void showValue() {
		contrastValue.setText((preset == 2 ? "Threshold: " : "Contrast: ") + String.format("%.2f", getValue()));
	}

	private void returnChoice() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("filters", preset);
		returnIntent.putExtra("contrast", getValue());
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Decodes the photo at no more than about the screen's size, halving it as often as needed, so a
	 * full-resolution camera picture does not run out of memory. Returns null when the file cannot
	 * be decoded.
	 */
	private Bitmap decodeScaled(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int sample = 1;
		while (options.outWidth / (sample * 2) >= metrics.widthPixels
				|| options.outHeight / (sample * 2) >= metrics.heightPixels) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
