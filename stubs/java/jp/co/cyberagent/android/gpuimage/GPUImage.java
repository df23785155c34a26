/*
 * Stand-in for GPUImage from GPUImage for Android 1.x (jp.co.cyberagent.android:gpuimage-library,
 * served by no registry), written from the app's calls (CreateImageActivity). The real class
 * renders through OpenGL; this one keeps the image and the filter and applies the filter on the
 * CPU (see GPUImageFilter). With no filter set the image is passed through.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class GPUImage {
	private final Context context;
	private GPUImageFilter filter = new GPUImageFilter();
	private Bitmap image;
	private Uri imageUri;

	public GPUImage(Context context) {
		this.context = context;
	}

	/**
	 * The image is read from the Uri when it is first needed.
	 */
	public void setImage(Uri uri) {
		this.imageUri = uri;
		this.image = null;
	}

	public void setImage(Bitmap bitmap) {
		this.image = bitmap;
		this.imageUri = null;
	}

	public void setFilter(GPUImageFilter filter) {
		this.filter = filter;
	}

	/**
	 * A new bitmap: the image set last, with the filter applied.
	 */
	public Bitmap getBitmapWithFilterApplied() {
		if (image == null && imageUri != null)
			image = readImage(imageUri);
		return getBitmapWithFilterApplied(image);
	}

	/**
	 * A new bitmap: the given one with the filter applied. The given bitmap is not changed.
	 */
	public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		pixels = filter.apply(pixels, width, height);
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	private Bitmap readImage(Uri uri) {
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null)
				throw new IllegalStateException("Not an image: " + uri);
			return bitmap;
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read image " + uri, e);
		}
	}
}
