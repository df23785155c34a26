/*
 * Stand-in for GPUImageFilter from GPUImage for Android 1.x (jp.co.cyberagent.android:
 * gpuimage-library, served by no registry; 2.x moved the filters to another package), written from
 * the app's calls (CreateImageActivity). The real filters are OpenGL shaders; these stand-ins work
 * on the CPU over packed ARGB pixels. This base filter passes the image through unchanged; the
 * subclasses override apply and share the pixel helpers here.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

	/**
	 * Returns the filtered pixels of a width x height image (packed ARGB, row by row). May return
	 * the array it is given.
	 */
	int[] apply(int[] pixels, int width, int height) {
		return pixels;
	}

	static float red(int color) {
		return ((color >> 16) & 0xff) / 255f;
	}

	static float green(int color) {
		return ((color >> 8) & 0xff) / 255f;
	}

	static float blue(int color) {
		return (color & 0xff) / 255f;
	}

	static int alpha(int color) {
		return color >>> 24;
	}

	/**
	 * Packs channels given from 0 to 1 (clamped) with an alpha from 0 to 255.
	 */
	static int argb(int alpha, float red, float green, float blue) {
		return (alpha << 24) | (toByte(red) << 16) | (toByte(green) << 8) | toByte(blue);
	}

	private static int toByte(float value) {
		return Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
	}

	/**
	 * Luminance from 0 to 1 (Rec. 709 weights).
	 */
	static float luminance(int color) {
		return 0.2125f * red(color) + 0.7154f * green(color) + 0.0721f * blue(color);
	}

	/**
	 * The value at a point between pixels, linearly interpolated from the four around it; points
	 * outside the image take the nearest edge pixel.
	 */
	static float sample(float[] values, int width, int height, float x, float y) {
		x = Math.max(0, Math.min(width - 1, x));
		y = Math.max(0, Math.min(height - 1, y));
		int x0 = (int) x;
		int y0 = (int) y;
		int x1 = Math.min(x0 + 1, width - 1);
		int y1 = Math.min(y0 + 1, height - 1);
		float fx = x - x0;
		float fy = y - y0;
		float top = values[y0 * width + x0] * (1 - fx) + values[y0 * width + x1] * fx;
		float bottom = values[y1 * width + x0] * (1 - fx) + values[y1 * width + x1] * fx;
		return top * (1 - fy) + bottom * fy;
	}

	/**
	 * Magnitudes from 0 upwards of the Sobel gradient of the luminance, sampled step pixels apart.
	 */
	static float[] sobelMagnitudes(int[] pixels, int width, int height, float step) {
		float[] lum = new float[pixels.length];
		for (int i = 0; i < pixels.length; i++)
			lum[i] = luminance(pixels[i]);
		float[] magnitudes = new float[pixels.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				float topLeft = sample(lum, width, height, x - step, y - step);
				float top = sample(lum, width, height, x, y - step);
				float topRight = sample(lum, width, height, x + step, y - step);
				float left = sample(lum, width, height, x - step, y);
				float right = sample(lum, width, height, x + step, y);
				float bottomLeft = sample(lum, width, height, x - step, y + step);
				float bottom = sample(lum, width, height, x, y + step);
				float bottomRight = sample(lum, width, height, x + step, y + step);
				float h = (topRight + 2 * right + bottomRight) - (topLeft + 2 * left + bottomLeft);
				float v = (bottomLeft + 2 * bottom + bottomRight) - (topLeft + 2 * top + topRight);
				magnitudes[y * width + x] = (float) Math.sqrt(h * h + v * v);
			}
		}
		return magnitudes;
	}
}
