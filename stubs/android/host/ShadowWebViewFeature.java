// Stand-in for the WebView package's features, which Robolectric lacks: it has web message
// listeners but not ArrayBuffer messages, so the app sends screen frames as base64 text. Other
// features are answered as androidx.webkit answers them without a package.
package host;

import androidx.webkit.WebViewFeature;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        if (WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)) return true;
        if (WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER.equals(feature)) return false;
        return Shadow.directlyOn(WebViewFeature.class, "isFeatureSupported", ClassParameter.from(String.class, feature));
    }
}
