/*
 * Stand-in for GPUImageColorMatrixFilter from GPUImage for Android 1.x (served by no registry),
 * written from the app's calls (CreateImageActivity, which uses only the no-argument constructor):
 * each pixel's (r, g, b, a) row is multiplied by a 4x4 colour matrix and mixed with the original
 * by the intensity. Made this way it holds the identity matrix at full intensity.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageColorMatrixFilter extends GPUImageFilter {
	private final float intensity;
	private final float[] colorMatrix;

	public GPUImageColorMatrixFilter() {
		this.intensity = 1f;
		this.colorMatrix = new float[] {
				1f, 0f, 0f, 0f,
				0f, 1f, 0f, 0f,
				0f, 0f, 1f, 0f,
				0f, 0f, 0f, 1f };
	}

	@Override
	int[] apply(int[] pixels, int width, int height) {
		int[] out = new int[pixels.length];
		float[] in = new float[4];
		float[] result = new float[4];
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			in[0] = red(c);
			in[1] = green(c);
			in[2] = blue(c);
			in[3] = alpha(c) / 255f;
			for (int col = 0; col < 4; col++) {
				float sum = 0;
				for (int row = 0; row < 4; row++)
					sum += in[row] * colorMatrix[row * 4 + col];
				result[col] = intensity * sum + (1 - intensity) * in[col];
			}
			int a = Math.round(Math.max(0f, Math.min(1f, result[3])) * 255f);
			out[i] = argb(a, result[0], result[1], result[2]);
		}
		return out;
	}
}
