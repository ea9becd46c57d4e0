/*
 * Declares an empty interface; the registrar's serviceLink field has this type.
 */
package com.bosch.myspin.serversdk;

public interface ServiceLink {
}
