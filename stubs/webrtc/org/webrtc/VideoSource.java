// Stand-in for libwebrtc (io.github.webrtc-sdk:android), whose native engine cannot load on this JVM;
// a device build takes the real library instead. See README.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {}

        @Override public void onCapturerStopped() {}
    };

    VideoSource() {}

    /** Where a capturer reports; with no frames here there is nothing to pass on. */
    public CapturerObserver getCapturerObserver() { return observer; }

    public void dispose() {}
}
