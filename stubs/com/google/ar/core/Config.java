/* Stand-in for ARCore (com.google.ar.core), which no registry reached here serves: see README. */
package com.google.ar.core;

public class Config {
    public enum FocusMode { FIXED, AUTO }
    public enum PlaneFindingMode { DISABLED, HORIZONTAL, HORIZONTAL_AND_VERTICAL }
    public enum DepthMode { DISABLED, AUTOMATIC }

    FocusMode focusMode = FocusMode.FIXED;
    PlaneFindingMode planeFindingMode = PlaneFindingMode.HORIZONTAL;
    DepthMode depthMode = DepthMode.DISABLED;

    public Config(Session session) {}

    public Config setFocusMode(FocusMode mode) { focusMode = mode; return this; }
    public Config setPlaneFindingMode(PlaneFindingMode mode) { planeFindingMode = mode; return this; }
    public Config setDepthMode(DepthMode mode) { depthMode = mode; return this; }
}
