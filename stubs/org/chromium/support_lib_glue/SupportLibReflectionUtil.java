/*
 * Stand-in for the WebView support-library glue that Android System WebView ships and androidx.webkit
 * loads. Chromium's renderer can't run under Robolectric, so this glue only reports the two features
 * BackgroundBridge needs, keeps the message listener that the app registers on each WebView, and lets
 * a test post what the page's script would post. install() points Robolectric's WebView factory at
 * this class loader; it must run before any WebView is built, since androidx.webkit caches the glue.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public final class SupportLibReflectionUtil {
  private static final Map<WebView, InvocationHandler> listeners = new WeakHashMap<>();
  private static boolean installed;

  private SupportLibReflectionUtil() {}

  public static void install() {
    if (installed) return;
    installed = true;
    WebViewFactoryProvider real = ReflectionHelpers.callStaticMethod(ShadowWebView.class, "getFactory");
    ClassLoader loader = SupportLibReflectionUtil.class.getClassLoader();
    ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider", Proxy.newProxyInstance(loader,
        new Class<?>[] {WebViewFactoryProvider.class},
        (proxy, method, args) -> "getWebViewClassLoader".equals(method.getName()) ? loader : method.invoke(real, args)));
  }

  /** Called by androidx.webkit through the WebView's class loader. */
  public static InvocationHandler createWebViewProviderFactory() {
    return (proxy, method, args) -> {
      if ("getSupportedFeatures".equals(method.getName())) return new String[] {"WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1"};
      if (!"createWebView".equals(method.getName())) return null;
      WebView web = (WebView) args[0];
      return (InvocationHandler) (p, m, a) -> {
        if ("addWebMessageListener".equals(m.getName())) listeners.put(web, (InvocationHandler) a[2]);
        return null;
      };
    };
  }

  /** Delivers data as the page's postMessage from origin would, in the main frame or a subframe. */
  public static void postMessage(WebView web, String data, String origin, boolean mainFrame) {
    InvocationHandler message = (p, m, a) -> "getData".equals(m.getName()) ? data : "getPorts".equals(m.getName()) ? new InvocationHandler[0] : null;
    InvocationHandler reply = (p, m, a) -> "getOrCreatePeer".equals(m.getName()) ? ((Callable<?>) a[0]).call() : null;
    BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listeners.get(web))
        .onPostMessage(web, message, Uri.parse(origin), mainFrame, reply);
  }
}
