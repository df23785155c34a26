/*
 * Stand-in for GPUImageLevelsFilter from GPUImage for Android 1.x (served by no registry), written
 * from the app's calls (CreateImageActivity): a levels adjustment. Each colour channel is mapped
 * from the input range [min, max] onto [0, 1], gamma-corrected by mid (out = in^(1/mid), so mid
 * below 1 darkens the middle tones), then mapped onto the output range, here [0, 1]. The defaults
 * (min 0, mid 1, max 1) leave the image as it is.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageLevelsFilter extends GPUImageFilter {
	private float min = 0f;
	private float mid = 1f;
	private float max = 1f;
	private final float minOutput = 0f;
	private final float maxOutput = 1f;

	/**
	 * Sets the input black point, gamma and white point of all three colour channels.
	 */
	public void setMin(float min, float mid, float max) {
		this.min = min;
		this.mid = mid;
		this.max = max;
	}

	private float level(float value) {
		float v = Math.max(0f, Math.min(1f, (value - min) / (max - min)));
		v = (float) Math.pow(v, 1.0 / mid);
		return minOutput + (maxOutput - minOutput) * v;
	}

	@Override
	int[] apply(int[] pixels, int width, int height) {
		int[] out = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			out[i] = argb(alpha(c), level(red(c)), level(green(c)), level(blue(c)));
		}
		return out;
	}
}
