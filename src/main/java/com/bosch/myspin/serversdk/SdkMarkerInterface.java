/*
 * Empty interface with no methods; implementing it adds only the type.
 */
package com.bosch.myspin.serversdk;

public interface SdkMarkerInterface {

}
