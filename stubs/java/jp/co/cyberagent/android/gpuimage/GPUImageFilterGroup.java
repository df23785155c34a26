/*
 * Stand-in for GPUImageFilterGroup from GPUImage for Android 1.x (served by no registry), written
 * from the app's calls (CreateImageActivity): runs its filters one after the other, each on the
 * output of the one before. An empty group passes the image through.
 */
package jp.co.cyberagent.android.gpuimage;

import java.util.ArrayList;
import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
	private final List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();

	public GPUImageFilterGroup() {
	}

	/**
	 * Takes the filters as the list holds them now; later changes to the list don't reach the
	 * group.
	 */
	public GPUImageFilterGroup(List<GPUImageFilter> filters) {
		this.filters.addAll(filters);
	}

	public void addFilter(GPUImageFilter filter) {
		filters.add(filter);
	}

	@Override
	int[] apply(int[] pixels, int width, int height) {
		for (GPUImageFilter filter : filters)
			pixels = filter.apply(pixels, width, height);
		return pixels;
	}
}
