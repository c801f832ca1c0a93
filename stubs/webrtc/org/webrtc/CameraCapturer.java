// Stand-in for libwebrtc (io.github.webrtc-sdk:android), whose native engine cannot load on this JVM;
// a device build takes the real library instead. See README.
package org.webrtc;

import android.content.Context;

/** A camera that starts, stops and switches between the front and back device; it gives no frames. */
class CameraCapturer implements CameraVideoCapturer {
    private String device;
    private CapturerObserver observer;
    private boolean capturing;

    CameraCapturer(String device) { this.device = device; }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (observer == null) throw new IllegalStateException("CameraCapturer must be initialized");
        capturing = true;
        observer.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        if (capturing && observer != null) observer.onCapturerStopped();
        capturing = false;
    }

    @Override public void changeCaptureFormat(int width, int height, int framerate) {}

    @Override public void dispose() { stopCapture(); }

    @Override public boolean isScreencast() { return false; }

    @Override
    public void switchCamera(CameraSwitchHandler handler) {
        Engine.post(() -> {
            if (!capturing) {
                if (handler != null) handler.onCameraSwitchError("Camera is not running.");
                return;
            }
            device = Cameras.FRONT.equals(device) ? Cameras.BACK : Cameras.FRONT;
            if (handler != null) handler.onCameraSwitchDone(Cameras.FRONT.equals(device));
        });
    }
}
