/*
 * Holds one eagerly created MySpinServerSDK instance, built when this class is first initialized.
 */
package com.bosch.myspin.serversdk;

public abstract class ServerSdkHolder {

    public static final MySpinServerSDK server = new MySpinServerSDK();

}
