/*
 * Stand-in for GPUImageGrayscaleFilter from GPUImage for Android 1.x (served by no registry),
 * written from the app's calls (CreateImageActivity): each pixel becomes the grey of its
 * luminance; alpha is kept.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGrayscaleFilter extends GPUImageFilter {

	@Override
	int[] apply(int[] pixels, int width, int height) {
		int[] out = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			float lum = luminance(pixels[i]);
			out[i] = argb(alpha(pixels[i]), lum, lum, lum);
		}
		return out;
	}
}
