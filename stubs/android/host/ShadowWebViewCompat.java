// Stand-in for the WebView package's web message listeners, which Robolectric lacks: it keeps the
// listener that the app adds to a WebView, so a run can play the page by posting to it.
package host;

import android.webkit.WebView;
import androidx.webkit.WebViewCompat;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    public static final Map<WebView, WebViewCompat.WebMessageListener> listeners =
            Collections.synchronizedMap(new WeakHashMap<>());

    @Implementation
    protected static void addWebMessageListener(WebView view, String name, Set<String> origins,
            WebViewCompat.WebMessageListener listener) {
        listeners.put(view, listener);
    }
}
