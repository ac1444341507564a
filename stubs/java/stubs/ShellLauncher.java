/*
 * Plays the device's part for the start, which Android would otherwise take: Robolectric hosts
 * ShellActivity through its real lifecycle, and this launcher does what a device's WebView would
 * and no more. It waits until the store has opened, asks the activity's own WebViewClient for the
 * URL that the activity loaded, prints what was served, tells the client that the page is visible
 * and prints whether the cover or the page is on screen. The tests play the same part through its
 * helpers. It is not part of the test run.
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altebex.shell.ShellActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class ShellLauncher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(ShellLauncher.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void launch() throws IOException, InterruptedException {
        Activity activity = Robolectric.buildActivity(ShellActivity.class).setup().get();
        WebView web = browser(activity);
        if (web != null) {
            WebViewClient client = shadowOf(web).getWebViewClient();
            WebResourceResponse served =
                    client.shouldInterceptRequest(web, request(web.getUrl(), false));
            System.out.println("Loaded " + web.getUrl() + ": " + served.getStatusCode() + " "
                    + served.getMimeType() + " from "
                    + served.getResponseHeaders().get("X-Snapshot-Source"));
            System.out.println(new BufferedReader(new InputStreamReader(served.getData(), UTF_8))
                    .readLine());
            client.onPageCommitVisible(web, web.getUrl());
        }
        System.out.println(cover(activity) == null ? "On screen: the page"
                : "On screen: the cover, " + cover(activity));
    }

    /** The navy frame that the activity shows. */
    public static FrameLayout frame(Activity activity) {
        return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The cover's message, or null while no cover is shown. */
    public static String cover(Activity activity) {
        FrameLayout frame = frame(activity);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof LinearLayout) {
                return ((TextView) ((LinearLayout) frame.getChildAt(i)).getChildAt(1))
                        .getText().toString();
            }
        }
        return null;
    }

    /** The activity's current WebView, or null. */
    public static WebView page(Activity activity) {
        FrameLayout frame = frame(activity);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof WebView) return (WebView) frame.getChildAt(i);
        }
        return null;
    }

    /**
     * Runs the main thread until the store has opened, in at most 10 s: the WebView then, or null
     * when the activity showed another cover instead.
     */
    public static WebView browser(Activity activity) throws InterruptedException {
        for (int i = 0; i < 1000 && page(activity) == null
                && "正在打开星河坊…".equals(cover(activity)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return page(activity);
    }

    /** A main-frame GET of url, as a device's WebView hands it to the client. */
    public static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
