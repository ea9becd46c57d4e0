/*
 * Declares an empty abstract base class with no members.
 */
package com.bosch.myspin.serversdk;

public abstract class ViewHookBase {
}
