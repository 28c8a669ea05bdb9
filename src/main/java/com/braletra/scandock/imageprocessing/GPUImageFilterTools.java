package com.braletra.scandock.imageprocessing;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageLuminanceThresholdFilter;

public class GPUImageFilterTools {

    /**
     * Sets a filter's values from slider percentages (0-100). adjust with one value works on a
     * luminance threshold filter, with two on the contrast and brightness filters in a filter group;
     * on any other filter it does nothing.
     */
    public static class FilterAdjuster {
        private final GPUImageFilter filter;

        public FilterAdjuster(GPUImageFilter filter) {
            this.filter = filter;
        }

        // Threshold 0 to 1, so 50 gives 0.5.
        public void adjust(int percentage) {
            if (filter instanceof GPUImageLuminanceThresholdFilter) {
                ((GPUImageLuminanceThresholdFilter) filter).setThreshold(range(percentage, 0.0f, 1.0f));
            }
        }

        // Contrast 0 to 2 and brightness -1 to 1, so 50 and 50 leave the picture unchanged.
        public void adjust(int contrastPercentage, int brightnessPercentage) {
            if (filter instanceof GPUImageFilterGroup) {
                for (GPUImageFilter f : ((GPUImageFilterGroup) filter).getFilters()) {
                    if (f instanceof GPUImageContrastFilter) {
                        ((GPUImageContrastFilter) f).setContrast(range(contrastPercentage, 0.0f, 2.0f));
                    } else if (f instanceof GPUImageBrightnessFilter) {
                        ((GPUImageBrightnessFilter) f).setBrightness(range(brightnessPercentage, -1.0f, 1.0f));
                    }
                }
            }
        }

        private float range(int percentage, float start, float end) {
            return (end - start) * percentage / 100.0f + start;
        }
    }
}
