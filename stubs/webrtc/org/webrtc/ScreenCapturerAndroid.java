// Stand-in for libwebrtc (io.github.webrtc-sdk:android), whose native engine cannot load on this JVM;
// a device build takes the real library instead. See README.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/** Screen capture from a granted projection; here it keeps its state and gives no frames. */
public class ScreenCapturerAndroid implements VideoCapturer, VideoSink {
    private CapturerObserver observer;
    private boolean capturing;
    private boolean disposed;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback callback) {}

    @Override
    public synchronized void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {
        if (capturerObserver == null) throw new RuntimeException("capturerObserver not set.");
        observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (disposed) throw new RuntimeException("capturer is disposed.");
        capturing = true;
        observer.onCapturerStarted(true);
    }

    @Override
    public synchronized void stopCapture() {
        if (capturing) observer.onCapturerStopped();
        capturing = false;
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {}

    @Override
    public synchronized void dispose() {
        disposed = true;
    }

    @Override public boolean isScreencast() { return true; }
}
