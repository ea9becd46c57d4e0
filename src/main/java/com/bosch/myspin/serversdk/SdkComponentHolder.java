package com.bosch.myspin.serversdk;

/** Helper class to hold an SdkComponent instance. */
public final class SdkComponentHolder {

    /** The component instance. */
    public final SdkComponent component;

    /**
     * Constructs the holder.
     * @param component the component instance
     */
    public SdkComponentHolder(SdkComponent component) {
        // The field is final, so the held component cannot be replaced after construction.
        this.component = component;
    }
}
