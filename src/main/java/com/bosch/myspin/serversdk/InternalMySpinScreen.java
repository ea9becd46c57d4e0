/*
 * Describes one vehicle screen in public mutable fields that callers fill directly, and exposes
 * them through the MySpinScreen getters. Equality and hashing cover the same eight fields. The
 * density is not stored but derived on each call from the resolution and physical size.
 */
package com.bosch.myspin.serversdk;

import android.util.Size;

import com.bosch.myspin.serversdk.utils.Utils;

import java.util.Objects;

/**
 * Screen object, which can be used to represent physical screens of the car.
 *
 */
public final class InternalMySpinScreen implements MySpinScreen {
    /**
     * Starts at -1, and isDefault is true only for id 0, so an unset id never counts as the main
     * screen.
     */
    public int id = -1;
    public Size resolution;
    public Size physicalSize;
    public int layoutRowCount = -1;
    /**
     * Starts at -1, like layoutRowCount, until a caller assigns it.
     */
    public float densityScaleFactor = -1.0f;

    public int pixelFormat;
    public int pixelEndianness;
    public int compressionType;

    /**
     * Returns whether current screen is the main screen.
     *
     * @return is main screen
     */
    @Override
    public boolean isDefault() {
        return id == 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An instanceof check is enough here because the class is final, so no subclass can make
        // equality asymmetric.
        if (!(o instanceof InternalMySpinScreen)) return false;
        InternalMySpinScreen that = (InternalMySpinScreen) o;
        // resolution and physicalSize may be null here, as in hashCode;
        // Float.compare treats NaN as equal to NaN.
        return id == that.id && layoutRowCount == that.layoutRowCount && Float.compare(densityScaleFactor,
                that.densityScaleFactor) == 0 && pixelFormat == that.pixelFormat && pixelEndianness == that.pixelEndianness
                && compressionType == that.compressionType && Objects.equals(resolution, that.resolution) && Objects.equals(
                physicalSize, that.physicalSize);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Size getResolution() {
        return resolution;
    }

    /**
     * @return density of the screen
     */
    @Override
    public int getDensity() {
        // Both resolution and physicalSize must be set before this call because each one is
        // dereferenced; the calculation is left to Utils.calculateDensity with the pixel and
        // physical widths and heights.
        return Utils.calculateDensity(resolution.getWidth(), resolution.getHeight(),
                physicalSize.getWidth(), physicalSize.getHeight());
    }

    @Override
    public Size getPhysicalSize() {
        return physicalSize;
    }

    @Override
    public int getLayoutRowCount() {
        return layoutRowCount;
    }

    @Override
    public float getDensityScaleFactor() {
        return densityScaleFactor;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal screens get equal hashes;
        // Objects.hash counts null sizes as zero.
        return Objects.hash(id, resolution, physicalSize, layoutRowCount,
                densityScaleFactor, pixelFormat, pixelEndianness, compressionType);
    }

    @Override
    public String toString() {
        return "InternalMySpinScreen{" +
                "id=" + id +
                ", screenResolution=" + resolution +
                ", physicalSize=" + physicalSize +
                ", rowCount=" + layoutRowCount +
                ", pixelFormat=" + pixelFormat +
                ", pixelEndianness=" + pixelEndianness +
                ", selectedCompressionType=" + compressionType +
                "}";
    }
}
