package com.bosch.myspin.serversdk;

/** Holder of the {@link MySpinLauncherSDK} instance.*/
public abstract class LauncherHolder {

    /**
     * Created once when this class is first initialized; every access shares that instance.
     */
    public static final MySpinLauncherSDK launcher = new MySpinLauncherSDK();

}
