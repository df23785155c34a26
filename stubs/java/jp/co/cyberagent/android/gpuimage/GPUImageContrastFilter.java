/*
 * Stand-in for GPUImageContrastFilter from GPUImage for Android 1.x (served by no registry),
 * written from the app's calls (CreateImageActivity): scales each colour channel's distance from
 * mid-grey by the contrast (1 leaves the image as it is, above 1 strengthens, below 1 flattens).
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageContrastFilter extends GPUImageFilter {
	private final float contrast;

	public GPUImageContrastFilter(float contrast) {
		this.contrast = contrast;
	}

	@Override
	int[] apply(int[] pixels, int width, int height) {
		int[] out = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			out[i] = argb(alpha(c),
					(red(c) - 0.5f) * contrast + 0.5f,
					(green(c) - 0.5f) * contrast + 0.5f,
					(blue(c) - 0.5f) * contrast + 0.5f);
		}
		return out;
	}
}
