package cz.selratro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.imin.printer.PrinterHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command's example, which plays the app's web page: it starts the app, sends one call
 * to the IminPrinter plugin as Capacitor's JavaScript does, then prints the reply that the bridge
 * evaluates in the WebView and what the stand-in printer printed, writing each printed bitmap to
 * target/printed-N.png.
 * Run: mvn -q test -Dtest=WebCall -Dcall=METHOD -Doptions='JSON'
 */
@RunWith(RobolectricTestRunner.class)
public class WebCall {

    private static int lastCallbackId;

    /** Starts the app as Android does, on a device whose WebView is recent enough for Capacitor. */
    static ActivityController<MainActivity> startApp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Sends one call to the plugin through the bridge's androidBridge interface; returns its callbackId. */
    static String send(MainActivity app, String method, String options) throws Exception {
        String callbackId = String.valueOf(++lastCallbackId);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", "IminPrinter").put("methodName", method).put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(app.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage(message.toString());
        return callbackId;
    }

    /**
     * Waits as the page does, up to 10 s of real time, moving the main looper's clock on with it,
     * for the script that the bridge evaluates in the WebView to answer the call; null if none came.
     */
    static String reply(MainActivity app, String callbackId) throws InterruptedException {
        WebView webView = app.getBridge().getWebView();
        for (long last = System.currentTimeMillis(), end = last + 10_000; last < end; ) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return script;
            }
        }
        return null;
    }

    @Test
    public void call() throws Exception {
        MainActivity app = startApp().get();
        System.out.println(reply(app, send(app, System.getProperty("call", "getEnvironment"), System.getProperty("options", "{}"))));
        int bitmaps = 0;
        for (PrinterHelper.Printed printed : PrinterHelper.getInstance().paper) {
            System.out.println("printed: " + printed);
            if (printed.bitmap != null) {
                File file = new File("target/printed-" + ++bitmaps + ".png");
                try (OutputStream out = new FileOutputStream(file)) {
                    printed.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  written to " + file);
            }
        }
    }
}
