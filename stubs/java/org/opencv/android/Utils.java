/*
 * Stand-in for org.opencv.android.Utils from OpenCV's Android SDK (not served by any registry; the
 * build uses the desktop OpenCV of org.openpnp:opencv, which lacks it), written from the app's
 * calls (CreateImageActivity): copies pixels between an Android Bitmap and an OpenCV Mat in
 * Java, through Bitmap.getPixels/setPixels and Mat.get/put.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

	/**
	 * Makes mat a rows x cols CV_8UC4 matrix holding the bitmap's pixels as R, G, B, A bytes.
	 */
	public static void bitmapToMat(Bitmap bitmap, Mat mat) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] data = new byte[pixels.length * 4];
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			data[i * 4] = (byte) (c >> 16);
			data[i * 4 + 1] = (byte) (c >> 8);
			data[i * 4 + 2] = (byte) c;
			data[i * 4 + 3] = (byte) (c >>> 24);
		}
		mat.create(height, width, CvType.CV_8UC4);
		mat.put(0, 0, data);
	}

	/**
	 * Writes mat into the bitmap, which must have the same size. The mat is 8-bit with one channel
	 * (grey), three (R, G, B) or four (R, G, B, A); grey and RGB pixels come out opaque.
	 */
	public static void matToBitmap(Mat mat, Bitmap bitmap) {
		int width = mat.cols();
		int height = mat.rows();
		int channels = mat.channels();
		if (mat.depth() != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4))
			throw new IllegalArgumentException("Mat type " + CvType.typeToString(mat.type()) + " can't be copied to a Bitmap");
		if (bitmap.getWidth() != width || bitmap.getHeight() != height)
			throw new IllegalArgumentException("Mat is " + width + "x" + height + " but the Bitmap is "
					+ bitmap.getWidth() + "x" + bitmap.getHeight());
		Mat source = mat.isContinuous() ? mat : mat.clone();
		byte[] data = new byte[width * height * channels];
		source.get(0, 0, data);
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int o = i * channels;
			if (channels == 1) {
				int v = data[o] & 0xff;
				pixels[i] = 0xff000000 | (v << 16) | (v << 8) | v;
			} else {
				int a = channels == 4 ? data[o + 3] & 0xff : 0xff;
				pixels[i] = (a << 24) | ((data[o] & 0xff) << 16) | ((data[o + 1] & 0xff) << 8) | (data[o + 2] & 0xff);
			}
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}
}
