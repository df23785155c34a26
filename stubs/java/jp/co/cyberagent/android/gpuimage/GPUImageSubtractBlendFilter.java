/*
 * Stand-in for GPUImageSubtractBlendFilter from GPUImage for Android 1.x (served by no registry),
 * written from the app's calls (CreateImageActivity): a two-input blend that subtracts the colour
 * of the second image (the bitmap set with setBitmap, stretched to the size of the first) from
 * the image it filters, channel by channel, keeping the first image's alpha. Without a second
 * image the filter passes the image through.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageSubtractBlendFilter extends GPUImageFilter {
	private Bitmap bitmap;

	/**
	 * Sets the second image; a later call replaces an earlier one.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * The second image, as last set.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	int[] apply(int[] pixels, int width, int height) {
		if (bitmap == null)
			return pixels;
		Bitmap second = bitmap.getWidth() == width && bitmap.getHeight() == height
				? bitmap : Bitmap.createScaledBitmap(bitmap, width, height, true);
		int[] overlay = new int[width * height];
		second.getPixels(overlay, 0, width, 0, 0, width, height);
		int[] out = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int a = pixels[i];
			int b = overlay[i];
			out[i] = argb(alpha(a), red(a) - red(b), green(a) - green(b), blue(a) - blue(b));
		}
		return out;
	}
}
