// Stand-in for the Google AdMob ad service (com.google.ads), which this project cannot have: it
// serves no ads. Only the members the app calls.
package com.google.ads;

/**
 * A request for an ad.
 */
public class AdRequest {
    /** Stands for any emulator in the test devices. */
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    /** Why no ad came. */
    public enum ErrorCode {
        NO_FILL
    }

    /**
     * No ads are served, test ads neither, so the test devices change nothing.
     */
    public void addTestDevice(String testDevice) {
    }
}
