/*
 * Maps a size class to a scale factor and to three dimension sizes, small, medium and large,
 * chosen through a metric id. Classes 5 and 6 get their own values and 7 and above share one,
 * while any lower class falls through to the last branch of each method.
 */
package com.bosch.myspin.keyboardlib.uielements;

/**
 * UI dimensions depending on the size class
 */
abstract class UiDimensions {

    /**
     * Example: class 4 reaches the final branch and gives 1.2, while classes 6, 7 and higher all
     * give 1.0.
     */
    static float getSizeScale(int sizeClass) {
        if (sizeClass == 5) {
            return 0.6f;
        } else if (sizeClass == 6) {
            return 1.0f;
        } else if (sizeClass >= 7) {
            return 1.0f;
        } else {
            return 1.2f;
        }
    }

    static float getDimensionForMetric(int sizeClass, int metric) {
        // Metric 1 selects medium, 2 small and 3 large; any other id throws
        // IllegalArgumentException. Example: getDimensionForMetric(6, 3) returns 30.
        switch (metric) {
            case 1:
                return getMediumDimension(sizeClass);
            case 2:
                return getSmallDimension(sizeClass);
            case 3:
                return getLargeDimension(sizeClass);
            default:
                throw new IllegalArgumentException("metric id = " + metric + " is unknown");
        }
    }

    private static float getSmallDimension(int sizeClass) {
        if (sizeClass == 5) {
            return 2f;
        } else if (sizeClass == 6) {
            return 2f;
        } else {
            return 3f;
        }
    }

    private static float getMediumDimension(int sizeClass) {
        if (sizeClass == 5) {
            return 4f;
        } else if (sizeClass == 6) {
            return 5f;
        } else if (sizeClass >= 7) {
            return 6f;
        } else {
            return 7f;
        }
    }

    private static float getLargeDimension(int sizeClass) {
        if (sizeClass == 5) {
            return 18f;
        } else if (sizeClass == 6) {
            return 30f;
        } else if (sizeClass >= 7) {
            return 30f;
        } else {
            return 38f;
        }
    }

}
