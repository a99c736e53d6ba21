/* Stand-in for ARCore (com.google.ar.core), which no registry reached here serves: see README. */
package com.google.ar.core;

/** The stand-in finds its one floor plane whatever the configuration. */
public class Config {
    /**
     * ARCore defines further values in each of these enums.
     */
    public enum FocusMode { AUTO }
    public enum PlaneFindingMode { HORIZONTAL_AND_VERTICAL }
    public enum DepthMode { AUTOMATIC }

    public Config(Session session) {}

    /**
     * These setters ignore the mode; ARCore's Config stores it.
     */
    public Config setFocusMode(FocusMode mode) { return this; }
    public Config setPlaneFindingMode(PlaneFindingMode mode) { return this; }
    public Config setDepthMode(DepthMode mode) { return this; }
}
