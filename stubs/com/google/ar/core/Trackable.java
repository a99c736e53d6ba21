/* Stand-in for ARCore (com.google.ar.core), which no registry reached here serves: see README. */
package com.google.ar.core;

/**
 * Empty here; ARCore's Trackable declares methods such as getTrackingState.
 */
public interface Trackable {}
