/*
 * Declares an empty abstract class with no members to implement.
 */
package com.bosch.myspin.serversdk;

public abstract class AbstractOemBase {
}
