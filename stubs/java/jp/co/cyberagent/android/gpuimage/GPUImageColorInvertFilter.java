/*
 * Stand-in for GPUImageColorInvertFilter from GPUImage for Android 1.x (served by no registry),
 * written from the app's calls (CreateImageActivity): turns each colour channel c into 1 - c;
 * alpha is kept.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageColorInvertFilter extends GPUImageFilter {

	@Override
	int[] apply(int[] pixels, int width, int height) {
		int[] out = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			out[i] = argb(alpha(c), 1 - red(c), 1 - green(c), 1 - blue(c));
		}
		return out;
	}
}
