// Stand-in for libwebrtc (io.github.webrtc-sdk:android), whose native engine cannot load on this JVM;
// a device build takes the real library instead. See README.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Cameras {
    public Camera2Enumerator(Context context) {}

    public static boolean isSupported(Context context) { return true; }
}
