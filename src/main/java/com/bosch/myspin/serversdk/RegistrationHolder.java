/*
 * Wraps a DisplayRegistration so it can be passed wherever a FrameSink is expected.
 */
package com.bosch.myspin.serversdk;

/**
 * Display holder
 */
public final class RegistrationHolder implements FrameSink {

  public final DisplayRegistration registration;

  public RegistrationHolder(DisplayRegistration registration) {
    this.registration = registration;
  }

}
