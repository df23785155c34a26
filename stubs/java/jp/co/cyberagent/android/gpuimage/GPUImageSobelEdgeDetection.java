/*
 * Stand-in for GPUImageSobelEdgeDetection from GPUImage for Android 1.x (served by no registry),
 * written from the app's calls (CreateImageActivity): each pixel becomes the grey of the Sobel
 * gradient magnitude of the image's luminance, so edges come out light on black. The line size is
 * the distance in pixels between the samples (1 by default); larger values give thicker edges.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSobelEdgeDetection extends GPUImageFilter {
	private float lineSize = 1f;

	public void setLineSize(float size) {
		this.lineSize = size;
	}

	@Override
	int[] apply(int[] pixels, int width, int height) {
		float[] magnitudes = sobelMagnitudes(pixels, width, height, lineSize);
		int[] out = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++)
			out[i] = argb(255, magnitudes[i], magnitudes[i], magnitudes[i]);
		return out;
	}
}
