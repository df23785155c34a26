/*
 * Stand-in for GPUImageBilateralFilter from GPUImage for Android 1.x (served by no registry),
 * written from the app's calls (CreateImageActivity, no-argument constructor): an edge-keeping
 * smoothing, done as a horizontal then a vertical pass over nine neighbours. Each neighbour is
 * weighted by its distance (Gaussian, sigma two pixels) and by how close its colour is to the
 * centre pixel's, so flat areas are smoothed and strong edges are kept.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageBilateralFilter extends GPUImageFilter {
	private static final int RADIUS = 4;
	/**
	 * Scales colour distance (0 to about 1.7) before its Gaussian weight: a difference of 1/8
	 * weighs one standard deviation.
	 */
	private final float distanceNormalizationFactor = 8f;

	@Override
	int[] apply(int[] pixels, int width, int height) {
		return pass(pass(pixels, width, height, 1, 0), width, height, 0, 1);
	}

	private int[] pass(int[] pixels, int width, int height, int dx, int dy) {
		int[] out = new int[pixels.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int centre = pixels[y * width + x];
				float cr = red(centre), cg = green(centre), cb = blue(centre);
				float sr = 0, sg = 0, sb = 0, sw = 0;
				for (int k = -RADIUS; k <= RADIUS; k++) {
					int sx = Math.max(0, Math.min(width - 1, x + k * dx));
					int sy = Math.max(0, Math.min(height - 1, y + k * dy));
					int c = pixels[sy * width + sx];
					float r = red(c), g = green(c), b = blue(c);
					float distance = (float) Math.sqrt((r - cr) * (r - cr) + (g - cg) * (g - cg) + (b - cb) * (b - cb))
							* distanceNormalizationFactor;
					float w = (float) Math.exp(-(k * k) / 8.0 - distance * distance / 2.0);
					sr += w * r;
					sg += w * g;
					sb += w * b;
					sw += w;
				}
				out[y * width + x] = argb(alpha(centre), sr / sw, sg / sw, sb / sw);
			}
		}
		return out;
	}
}
