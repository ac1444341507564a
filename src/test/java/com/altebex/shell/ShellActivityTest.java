/*
 * Robolectric tests drive ShellActivity through the WebView clients and lifecycle that it
 * installs, checking only what the activity exposes: the cover text, the served responses, the
 * soft-input mode and padding, started intents, permission results, and the page's visibility.
 * Every test runs its own activity through the shared controller. Helpers from stubs.ShellLauncher
 * find the browser, the frame, the cover text and the current page, and build requests. The main
 * looper only runs posted work when a test idles it, so each idle call marks a point where timed
 * or deferred work is allowed to happen.
 */
package com.altebex.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.ShellLauncher.browser;
import static stubs.ShellLauncher.cover;
import static stubs.ShellLauncher.frame;
import static stubs.ShellLauncher.page;
import static stubs.ShellLauncher.request;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShellActivityTest {
    /**
     * JUnit creates a new instance of the class for each test, so each test gets a new controller
     * and a new activity.
     */
    private final ActivityController<ShellActivity> controller =
            Robolectric.buildActivity(ShellActivity.class);

    /**
     * setup() takes the activity through create, start and resume, so the WebView that this
     * returns belongs to a running activity.
     */
    private WebView launch() throws InterruptedException {
        return browser(controller.setup().get());
    }

    /**
     * The shadow returns the client that the activity installed, so calling its methods directly
     * acts like WebView callbacks.
     */
    private static WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    private static WebChromeClient chrome(WebView web) {
        return shadowOf(web).getWebChromeClient();
    }

    /** The cover stands on top of the frame. */
    private static ViewGroup coverView(Activity activity) {
        // The cover is the frame's last child, at index childCount - 1. Any view added above it
        // would break this lookup.
        return (ViewGroup) frame(activity).getChildAt(frame(activity).getChildCount() - 1);
    }

    /**
     * idleFor moves the paused looper's clock forward and runs every task that falls due within
     * that span. Delayed polls and timeouts only run here.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test public void launchServesTheBundledPageUnderTheCover() throws Exception {
        Activity activity = controller.setup().get();
        // The cover carries its opening text until the page commits.
        assertEquals("正在打开星河坊…", cover(activity));
        ImageView logo = (ImageView) coverView(activity).getChildAt(0);
        assertEquals(R.drawable.ic_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        WebView web = browser(activity);
        assertEquals(ShellPolicy.ENTRY_URL, web.getUrl());
        // The entry URL is answered from the bundled APK assets, as the X-Snapshot-Source header
        // of apk shows, with the same bytes as the stub page file.
        WebResourceResponse served = client(web).shouldInterceptRequest(web,
                request(ShellPolicy.ENTRY_URL, false));
        assertEquals(200, served.getStatusCode());
        assertEquals("text/html", served.getMimeType());
        assertEquals("apk", served.getResponseHeaders().get("X-Snapshot-Source"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/page/shell/index.html")),
                served.getData().readAllBytes());
        // Once the first frame is committed, cover() returns null, meaning the cover is gone.
        client(web).onPageCommitVisible(web, ShellPolicy.ENTRY_URL);
        assertNull(cover(activity));
    }

    @Test public void missingPathsGet404AndOtherOriginsAreLeftToTheWebView() throws Exception {
        WebView web = launch();
        // A path that the snapshot lacks gets an empty 404, as LocalAssets returns when entry() is
        // null or the file cannot be opened.
        WebResourceResponse missing = client(web).shouldInterceptRequest(web,
                request("https://play.example/missing.js", false));
        assertEquals(404, missing.getStatusCode());
        assertEquals(0, missing.getData().readAllBytes().length);
        // Another host fails ShellPolicy.mainFrame, so intercept returns null and the WebView
        // fetches the URL itself.
        assertNull(client(web).shouldInterceptRequest(web,
                request("https://other.example/index.html", false)));
    }

    @Test public void unreadableStoreShowsItsCoverAndNoPage() throws Exception {
        // The store's private folder cannot be made where a file stands.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "pwa-shell")
                .createNewFile());
        // Setup still finishes, but no WebView is built, and the cover shows the store error
        // instead.
        Activity activity = controller.setup().get();
        assertNull(browser(activity));
        assertEquals("本地资源无法读取，请重新安装完整安装包", cover(activity));
    }

    @Test public void serviceChatResizesForTheKeyboardUntilANewPageOrPause() throws Exception {
        WebView web = launch();
        ShellActivity activity = controller.get();
        // A committed page starts a service-chat read. idle(0) runs the posted script call, which
        // is then shown as the last evaluated JavaScript.
        client(web).onPageCommitVisible(web, ShellPolicy.ENTRY_URL);
        idle(0);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__altebexServiceChat"));
        // The callback is kept so that its answer can be replayed after the page changes.
        ValueCallback<String> answer = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // The page answers with the JSON text true, which is the only value that turns service
        // chat on. The window then resizes for the keyboard.
        answer.onReceiveValue("true");
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, imeMode(activity));
        // The system bars take a bottom inset of 40 and the keyboard one of 300. With service chat
        // on, the bottom padding is max(40, 300) = 300, as ImePolicy.inset computes.
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 30, 0, 40))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        frame(activity).dispatchApplyWindowInsets(insets);
        assertEquals(300, frame(activity).getPaddingBottom());

        // A new page start turns service chat off. The mode returns to ADJUST_NOTHING, and the
        // same insets now give only the bar's 40.
        client(web).onPageStarted(web, ShellPolicy.ENTRY_URL, null);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING, imeMode(activity));
        frame(activity).dispatchApplyWindowInsets(insets);
        assertEquals(40, frame(activity).getPaddingBottom());
        // The old page's late answer is refused.
        answer.onReceiveValue("true");
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING, imeMode(activity));

        // A fresh commit starts a new read whose token is current, so its true is accepted again.
        client(web).onPageCommitVisible(web, ShellPolicy.ENTRY_URL);
        idle(0);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, imeMode(activity));
        // Pausing clears service chat as well.
        controller.pause();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING, imeMode(activity));
    }

    private static int imeMode(Activity activity) {
        // softInputMode also carries the state bits, so the mask keeps only the adjust bits being
        // compared.
        return activity.getWindow().getAttributes().softInputMode
                & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
    }

    @Test public void onlyOwnPagesLoadAndGesturesOpenSafeLinksOutside() throws Exception {
        WebView web = launch();
        // A path on the page's own origin returns false, which lets the WebView load it in place.
        assertFalse(client(web).shouldOverrideUrlLoading(web,
                request("https://play.example/next.html", false)));
        // Three links that are not the page's own: another https host, plain http, and user info
        // in the URL. Each is run once with the request flag false and once with it true.
        for (String url : new String[] {"https://other.example/a", "http://other.example/a",
                "https://user:pw@other.example/a"}) {
            // Every one is overridden, so none of them loads in the page.
            assertTrue(client(web).shouldOverrideUrlLoading(web, request(url, false)));
            assertTrue(client(web).shouldOverrideUrlLoading(web, request(url, true)));
        }
        // Of the six calls, exactly one starts an activity: a browsable VIEW of the plain https
        // link. The second poll finds nothing.
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://other.example/a", opened.getDataString());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test public void popupSendsItsFirstNavigationOutsideAndIsDestroyed() throws Exception {
        WebView web = launch();
        // Without a user gesture, onCreateWindow returns false and no popup is made.
        assertFalse(chrome(web).onCreateWindow(web, false, false, window(web)));
        Message created = window(web);
        // With a gesture, a popup WebView is placed into the message's transport.
        assertTrue(chrome(web).onCreateWindow(web, false, true, created));
        WebView popup = ((WebView.WebViewTransport) created.obj).getWebView();
        // The popup's first navigation goes to an outside viewer, and the popup is destroyed right
        // after.
        assertTrue(client(popup).shouldOverrideUrlLoading(popup,
                request("https://other.example/shop", true)));
        assertEquals("https://other.example/shop",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(popup).wasDestroyCalled());

        Message unused = window(web);
        assertTrue(chrome(web).onCreateWindow(web, false, true, unused));
        WebView unusedPopup = ((WebView.WebViewTransport) unused.obj).getWebView();
        // A popup that never navigates is destroyed once the looper has run for ten seconds.
        idle(10_000);
        assertTrue(shadowOf(unusedPopup).wasDestroyCalled());
    }

    private static Message window(WebView web) {
        // A message on a main-looper handler that carries a new transport, which is the shape
        // onCreateWindow fills in and sends.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = web.new WebViewTransport();
        return message;
    }

    @Test public void mediaGetsOnlyGrantedResourcesOnlyForOurOrigin() throws Exception {
        WebView web = launch();
        Media camera = new Media("https://play.example");
        // The page asks for audio and video capture. After idle(0), the activity requests both
        // RECORD_AUDIO and CAMERA, in that order.
        chrome(web).onPermissionRequest(camera);
        idle(0);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission()
                        .requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Only CAMERA is reported as granted (0 is PERMISSION_GRANTED), so only
        // RESOURCE_VIDEO_CAPTURE reaches grant.
        controller.get().onRequestPermissionsResult(42,
                new String[] {Manifest.permission.CAMERA}, new int[] {0});
        assertEquals(Arrays.asList(PermissionRequest.RESOURCE_VIDEO_CAPTURE), camera.granted);

        Media foreign = new Media("https://other.example");
        // A request from another origin is denied without asking the system, and grant is never
        // called.
        chrome(web).onPermissionRequest(foreign);
        idle(0);
        assertTrue(foreign.denied);
        assertNull(foreign.granted);
    }

    /**
     * A fake request that records what it was given: granted stays null unless grant runs, and
     * denied is set by deny.
     */
    private static final class Media extends PermissionRequest {
        final String origin;
        List<String> granted;
        boolean denied;

        Media(String origin) { this.origin = origin; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() {
            return new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        }
        @Override public void grant(String[] resources) { granted = Arrays.asList(resources); }
        @Override public void deny() { denied = true; }
    }

    @Test public void fileChooserReturnsOnlyContentUris() throws Exception {
        WebView web = launch();
        List<Uri[]> results = new ArrayList<>();
        Intent picked = new Intent();
        // The clip's first item is a file: URI, followed by nine content: URIs, for ten items in
        // all.
        ClipData clip = ClipData.newRawUri("", Uri.parse("file:///sdcard/a.png"));
        for (int i = 1; i <= 9; i++) clip.addItem(new ClipData.Item(Uri.parse("content://m/" + i)));
        picked.setClipData(clip);
        Intent one = new Intent().setData(Uri.parse("content://m/1"));
        Object[][] cases = {
                {WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, Activity.RESULT_OK, picked},
                {WebChromeClient.FileChooserParams.MODE_OPEN, Activity.RESULT_OK, one},
                {WebChromeClient.FileChooserParams.MODE_OPEN, Activity.RESULT_CANCELED, null}};
        // Each case opens an ACTION_OPEN_DOCUMENT picker, then feeds it a result. The callback
        // adds one entry to results for each case, in order.
        for (Object[] each : cases) {
            assertTrue(chrome(web).onShowFileChooser(web, results::add, new Chooser((int) each[0])));
            Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
            shadowOf(controller.get()).receiveResult(request, (int) each[1], (Intent) each[2]);
        }
        assertEquals(7, results.get(0).length);
        assertEquals("content://m/1", results.get(0)[0].toString());
        assertEquals(Arrays.asList(Uri.parse("content://m/1")), Arrays.asList(results.get(1)));
        // A cancelled picker delivers null, not an empty array.
        assertNull(results.get(2));
    }

    /**
     * Minimal params: only getMode varies. createIntent returns null, and the picker checked above
     * is ACTION_OPEN_DOCUMENT.
     */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        final int mode;

        Chooser(int mode) { this.mode = mode; }
        @Override public int getMode() { return mode; }
        @Override public String[] getAcceptTypes() { return new String[0]; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    @Test public void rendererCrashRestartsTwiceThenOffersToReopen() throws Exception {
        WebView web = launch();
        Activity activity = controller.get();
        // The first two crashes each return true, clear the page, show the recovering cover, and
        // put a new WebView in place within 500 ms.
        for (int restart = 0; restart < 2; restart++) {
            assertTrue(client(web).onRenderProcessGone(web, new Crash()));
            assertNull(page(activity));
            assertEquals("页面已暂停，正在恢复…", cover(activity));
            idle(500);
            assertNotSame(web, page(activity));
            web = page(activity);
        }
        // A third crash gets no automatic restart. The cover instead offers a reopen button as its
        // third child.
        client(web).onRenderProcessGone(web, new Crash());
        idle(500);
        assertNull(page(activity));
        assertEquals("页面需要重新打开", cover(activity));
        Button reopen = (Button) coverView(activity).getChildAt(2);
        assertEquals("重新打开", reopen.getText().toString());
        reopen.performClick();
        assertNotNull(page(activity));
        // A crash that arrives while paused is handled on resume, which leaves a rebuilt page in
        // place.
        controller.pause();
        client(page(activity)).onRenderProcessGone(page(activity), new Crash());
        controller.resume();
        WebView rebuilt = page(activity);
        ((Button) coverView(activity).getChildAt(2)).performClick();
        assertEquals(2, frame(activity).getChildCount());
        assertEquals(rebuilt, page(activity));
    }

    private static final class Crash extends RenderProcessGoneDetail {
        /**
         * didCrash true marks a crash, not a renderer the system killed.
         */
        @Override public boolean didCrash() { return true; }
        @Override public int rendererPriorityAtExit() { return 0; }
    }

    @Test public void backGoesBackInThePageElseLeaves() throws Exception {
        WebView web = launch();
        // While the page has history, back calls goBack once and the activity stays open. Without
        // history, back finishes the activity.
        shadowOf(web).setCanGoBack(true);
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
        shadowOf(web).setCanGoBack(false);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test public void pauseHidesThePageAndStopsThePollsUntilResume() throws Exception {
        WebView web = launch();
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // One second of running lets the page poll post a script read. Its callback marks the last
        // read.
        idle(1_000);
        ValueCallback<String> lastRead = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // Pause hides the page and clears FLAG_KEEP_SCREEN_ON.
        controller.pause();
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(0, controller.get().getWindow().getAttributes().flags & keepOn);
        idle(5_000);
        // Five seconds paused post no new read, so the last callback is unchanged.
        assertEquals(lastRead, shadowOf(web).getLastEvaluatedJavascriptCallback());
        controller.resume();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(keepOn, controller.get().getWindow().getAttributes().flags & keepOn);
        idle(1_000);
        // After resume, one second brings a new read with a new callback.
        assertNotSame(lastRead, shadowOf(web).getLastEvaluatedJavascriptCallback());
    }
}
