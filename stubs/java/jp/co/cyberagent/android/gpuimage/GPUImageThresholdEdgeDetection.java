/*
 * Stand-in for GPUImageThresholdEdgeDetection from GPUImage for Android 1.x (served by no
 * registry), written from the app's calls (CreateImageActivity): Sobel edge detection on the
 * luminance, made black and white: white where the gradient magnitude reaches the threshold
 * (0.8 by default), black elsewhere.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageThresholdEdgeDetection extends GPUImageFilter {
	private float threshold = 0.8f;

	public void setThreshold(float threshold) {
		this.threshold = threshold;
	}

	@Override
	int[] apply(int[] pixels, int width, int height) {
		float[] magnitudes = sobelMagnitudes(pixels, width, height, 1f);
		int[] out = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++)
			out[i] = magnitudes[i] >= threshold ? 0xffffffff : 0xff000000;
		return out;
	}
}
