// Stand-in for the device's screen capture: a projection's virtual display shows this app's
// screen (ShadowVirtualDisplay); stop ends the display and tells the registered callback.
package host;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    private MediaProjection.Callback callback;
    private Handler handler;
    private VirtualDisplay display;

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displays) {}

    /**
     * Only the last callback is kept and a null handler means the main thread, unlike
     * MediaProjection, which keeps each callback and uses the calling thread's looper.
     */
    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback displayCallback, Handler displayHandler) {
        display = ReflectionHelpers.callConstructor(VirtualDisplay.class,
                ClassParameter.from(DisplayManagerGlobal.class, null), ClassParameter.from(Display.class, null),
                ClassParameter.from(IVirtualDisplayCallback.class, null), ClassParameter.from(Surface.class, surface));
        ((ShadowVirtualDisplay) Shadow.extract(display)).start(width, height, surface);
        return display;
    }

    @Implementation
    protected void stop() {
        if (display != null) display.release();
        MediaProjection.Callback stopped = callback;
        if (stopped != null) handler.post(stopped::onStop);
    }
}
