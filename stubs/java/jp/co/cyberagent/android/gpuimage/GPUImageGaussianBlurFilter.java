/*
 * Stand-in for GPUImageGaussianBlurFilter from GPUImage for Android 1.x (served by no registry),
 * written from the app's calls (CreateImageActivity): a Gaussian blur done as a horizontal then a
 * vertical pass of nine samples. The blur size is the spacing of the samples in pixels (1 by
 * default), so sizes below 1 blur less than one pixel's width each side.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGaussianBlurFilter extends GPUImageFilter {
	private static final int RADIUS = 4;
	private final float blurSize;
	private final float[] weights = new float[2 * RADIUS + 1];

	public GPUImageGaussianBlurFilter(float blurSize) {
		this.blurSize = blurSize;
		// Sigma of two sample steps; the weights are normalised to sum to 1.
		float sum = 0;
		for (int k = -RADIUS; k <= RADIUS; k++) {
			weights[k + RADIUS] = (float) Math.exp(-(k * k) / 8.0);
			sum += weights[k + RADIUS];
		}
		for (int k = 0; k < weights.length; k++)
			weights[k] /= sum;
	}

	@Override
	int[] apply(int[] pixels, int width, int height) {
		return pass(pass(pixels, width, height, 1, 0), width, height, 0, 1);
	}

	private int[] pass(int[] pixels, int width, int height, int dx, int dy) {
		float[] r = new float[pixels.length];
		float[] g = new float[pixels.length];
		float[] b = new float[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			r[i] = red(pixels[i]);
			g[i] = green(pixels[i]);
			b[i] = blue(pixels[i]);
		}
		int[] out = new int[pixels.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				float sr = 0, sg = 0, sb = 0;
				for (int k = -RADIUS; k <= RADIUS; k++) {
					float sx = x + k * blurSize * dx;
					float sy = y + k * blurSize * dy;
					float w = weights[k + RADIUS];
					sr += w * sample(r, width, height, sx, sy);
					sg += w * sample(g, width, height, sx, sy);
					sb += w * sample(b, width, height, sx, sy);
				}
				int i = y * width + x;
				out[i] = argb(alpha(pixels[i]), sr, sg, sb);
			}
		}
		return out;
	}
}
