// Stand-in for libwebrtc (io.github.webrtc-sdk:android), whose native engine cannot load on this JVM;
// a device build takes the real library instead. See README.
package org.webrtc;

/** One front and one back camera, as both enumerators list them here. */
abstract class Cameras implements CameraEnumerator {
    static final String FRONT = "front";
    static final String BACK = "back";

    @Override public String[] getDeviceNames() { return new String[] {FRONT, BACK}; }

    @Override public boolean isFrontFacing(String deviceName) { return FRONT.equals(deviceName); }

    @Override public boolean isBackFacing(String deviceName) { return BACK.equals(deviceName); }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(deviceName);
    }
}
