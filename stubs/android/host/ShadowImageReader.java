// Stand-in for the device's image reader, whose Robolectric shadow gives no frames here: its
// surface takes the frames that a virtual display shows (ShadowVirtualDisplay), and the newest one
// is acquired as an RGBA_8888 image, its rows padded to 64 bytes as a device's buffers may be.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.camera2.MultiResolutionImageReader;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ImageReader.class)
public class ShadowImageReader {
    private static final Map<Surface, ShadowImageReader> readers = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private ImageReader real;
    private final Surface surface = new Surface();
    private ImageReader.OnImageAvailableListener listener;
    private Handler handler;
    private Image latest;

    /** The open reader whose surface this is, else null. */
    static ShadowImageReader of(Surface surface) {
        return surface == null ? null : readers.get(surface);
    }

    /**
     * The arguments are ignored, unlike ImageReader, which sizes its queue by them; a frame here
     * takes its bitmap's size, always reports RGBA_8888 whatever format was asked, and no
     * maxImages limit is kept.
     */
    @Implementation
    protected void __constructor__(int width, int height, int format, int maxImages, long usage,
            MultiResolutionImageReader parent) {}

    @Implementation
    protected static ImageReader newInstance(int width, int height, int format, int maxImages) {
        ImageReader reader = ReflectionHelpers.callConstructor(ImageReader.class,
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, height),
                ClassParameter.from(int.class, format), ClassParameter.from(int.class, maxImages),
                ClassParameter.from(long.class, 0L), ClassParameter.from(MultiResolutionImageReader.class, null));
        ShadowImageReader shadow = Shadow.extract(reader);
        readers.put(shadow.surface, shadow);
        return reader;
    }

    @Implementation
    protected Surface getSurface() {
        return surface;
    }

    @Implementation
    protected synchronized void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler != null ? handler : new Handler(Looper.myLooper());
    }

    /**
     * Unlike ImageReader, this never throws when maxImages images are already held, since none are
     * counted.
     */
    @Implementation
    protected synchronized Image acquireLatestImage() {
        Image image = latest;
        latest = null;
        return image;
    }

    @Implementation
    protected synchronized void close() {
        readers.remove(surface);
        listener = null;
        latest = null;
    }

    /** A frame shown on this reader's surface replaces any that was not acquired. */
    synchronized void queue(Bitmap frame) {
        // Without a listener the frame is dropped, unlike ImageReader, which queues frames for
        // acquireLatestImage whether or not a listener is set.
        if (listener == null) return;
        latest = new Frame(frame, SystemClock.elapsedRealtimeNanos());
        ImageReader.OnImageAvailableListener heard = listener;
        handler.post(() -> heard.onImageAvailable(real));
    }

    private static final class Frame extends Image {
        private final int width;
        private final int height;
        private final long timestamp;
        private final Plane plane;

        Frame(Bitmap frame, long timestamp) {
            width = frame.getWidth();
            height = frame.getHeight();
            this.timestamp = timestamp;
            // The bytes are as an ARGB_8888 bitmap holds them, which on a device is RGBA_8888's
            // order; the host's own graphics library may order them otherwise.
            int rowStride = (width * 4 + 63) / 64 * 64;
            Bitmap padded = Bitmap.createBitmap(rowStride / 4, height, Bitmap.Config.ARGB_8888);
            new Canvas(padded).drawBitmap(frame, 0, 0, null);
            ByteBuffer rgba = ByteBuffer.allocateDirect(rowStride * height);
            padded.copyPixelsToBuffer(rgba);
            rgba.rewind();
            plane = new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return rgba;
                }
            };
        }

        @Override
        public int getFormat() {
            return PixelFormat.RGBA_8888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[] {plane};
        }

        /**
         * Closing does nothing here, whereas a real Image becomes unusable after close.
         */
        @Override
        public void close() {}
    }
}
