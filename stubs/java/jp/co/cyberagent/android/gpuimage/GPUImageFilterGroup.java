// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), which renders through OpenGL ES.
// This plain CPU version works on ARGB int pixels.
package jp.co.cyberagent.android.gpuimage;

import java.util.List;

/**
 * Applies its filters one after another, in list order.
 */
public class GPUImageFilterGroup extends GPUImageFilter {
    private List<GPUImageFilter> mFilters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        mFilters = filters;
    }

    public List<GPUImageFilter> getFilters() {
        return mFilters;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        for (GPUImageFilter filter : mFilters) {
            filter.apply(pixels, width, height);
        }
    }
}
