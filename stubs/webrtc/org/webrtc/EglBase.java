// Stand-in for libwebrtc (io.github.webrtc-sdk:android), whose native engine cannot load on this JVM;
// a device build takes the real library instead. See README.
package org.webrtc;

public interface EglBase {
    interface Context {}

    static EglBase create() {
        Context context = new Context() {};
        return new EglBase() {
            @Override public Context getEglBaseContext() { return context; }
        };
    }

    Context getEglBaseContext();
}
