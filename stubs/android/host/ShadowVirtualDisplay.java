// Stand-in for the device's virtual display of a screen capture: on a steady tick it shows what
// the app's window on top draws, scaled to the display's size, on the display's surface (an image
// reader's, ShadowImageReader). resize and setSurface are followed; release ends it.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VirtualDisplay.class)
public class ShadowVirtualDisplay {
    private static final long TICK_MS = 100;

    // Windows are drawn on the main thread; resize and setSurface come from the app's own thread.
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::show;
    private volatile int[] size;
    private volatile Surface surface;

    void start(int width, int height, Surface surface) {
        size = new int[] {width, height};
        this.surface = surface;
        main.post(tick);
    }

    @Implementation
    protected void resize(int width, int height, int densityDpi) {
        size = new int[] {width, height};
    }

    @Implementation
    protected void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Implementation
    protected void release() {
        main.removeCallbacks(tick);
        surface = null;
    }

    private void show() {
        main.postDelayed(tick, TICK_MS);
        ShadowImageReader reader = ShadowImageReader.of(surface);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        View top = windows.isEmpty() ? null : windows.get(windows.size() - 1);
        if (reader == null || top == null || top.getWidth() == 0 || top.getHeight() == 0) return;
        int[] size = this.size;
        Bitmap frame = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.scale((float) size[0] / top.getWidth(), (float) size[1] / top.getHeight());
        top.draw(canvas);
        reader.queue(frame);
    }
}
