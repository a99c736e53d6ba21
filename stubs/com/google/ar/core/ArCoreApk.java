/* Stand-in for ARCore (com.google.ar.core), which no registry reached here serves: see README. */
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

/** The stand-in is a device with AR installed; a test may give another availability. */
public class ArCoreApk {
    public enum Availability {
        SUPPORTED_INSTALLED, UNKNOWN_CHECKING, UNSUPPORTED_DEVICE_NOT_CAPABLE;

        public boolean isTransient() { return name().startsWith("UNKNOWN"); }
        public boolean isSupported() { return name().startsWith("SUPPORTED"); }
    }

    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    private static final ArCoreApk INSTANCE = new ArCoreApk();
    private Availability availability = Availability.SUPPORTED_INSTALLED;

    public static ArCoreApk getInstance() { return INSTANCE; }

    /**
     * Returns whatever setAvailability last stored, without looking at the device; ARCore's own
     * check queries the device and may first answer a transient UNKNOWN value.
     */
    public Availability checkAvailability(Context context) { return availability; }

    public void setAvailability(Availability availability) { this.availability = availability; }

    /**
     * Always reports INSTALLED and ignores both arguments; in ARCore this call can return
     * INSTALL_REQUESTED and start the install flow.
     */
    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) {
        return InstallStatus.INSTALLED;
    }
}
