// Stand-in for libwebrtc (io.github.webrtc-sdk:android), whose native engine cannot load on this JVM;
// a device build takes the real library instead. See README.
package org.webrtc;

public class VideoSource {
    private boolean capturing;

    VideoSource() {}

    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            @Override public void onCapturerStarted(boolean success) { capturing = success; }

            @Override public void onCapturerStopped() { capturing = false; }
        };
    }

    public void dispose() { capturing = false; }
}
