/*
 * Hosts one full-screen WebView game page in a navy frame, opening a snapshot store on a
 * background thread before the browser is built and showing a cover view while loading or after
 * failures. Two main-thread polls follow the activity lifecycle. One reads the page's scene name
 * to tell the updater when snapshot updates may run. The other reads a service-chat flag to switch
 * the soft-input mode and inset padding. Every touch resets the idle state, and page requests for
 * media, files and new windows are honoured only while in the foreground on a page that passes
 * ShellPolicy checks.
 */
package com.altebex.shell;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ShellActivity extends Activity {
  /**
   * Request code for the document picker; onActivityResult ignores results carrying any other
   * code.
   */
  private static final int PICK_FILE = 41;
  /**
   * Request code for runtime microphone and camera requests; onRequestPermissionsResult acts only
   * on this one.
   */
  private static final int MEDIA_PERMISSION = 42;
  private static final int NAVY = Color.rgb(9, 23, 44);

  private WebView web;
  private FrameLayout frame;
  private View cover;
  private LocalAssets local;
  private SnapshotStore store;
  private SnapshotUpdater updater;
  /**
   * Pending file-chooser callback, which must receive exactly one value, so every path hands it a
   * result or null and then clears the field.
   */
  private ValueCallback<Uri[]> fileResult;
  /**
   * Set for each chooser request; it raises the number of accepted picked items from 1 to 8.
   */
  private boolean fileMultiple;
  /**
   * The single page media request awaiting a decision; a newer request denies the older one first.
   */
  private PermissionRequest permission;
  /**
   * True from requestPermissions until its result, so onPause does not deny the request when the
   * system dialog pauses this activity.
   */
  private boolean awaitingMediaPermission;
  /**
   * Marks a permission result that arrived while in the background, so onResume grants it instead.
   */
  private boolean mediaResultReady;
  private boolean destroyed;
  private boolean foreground;
  /**
   * Crash count within the 60 s window starting at rendererWindow; onResume recreates the browser
   * only for counts 1 and 2.
   */
  private int rendererFailures;
  private long rendererWindow;
  private long openedAt;
  private long lastInteractionAt;
  /**
   * Consecutive one-second samples showing the login or hall scene; any other scene or any input
   * sets it back to 0.
   */
  private int idleTicks;
  // Popup WebViews created for window.open; each is destroyed on its own or
  // together with the activity.
  private final Set<WebView> popups = new HashSet<>();

  /**
   * All callbacks and state changes run on this handler; onDestroy removes everything still queued
   * on it.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Runs only openStore; shutdownNow in onDestroy interrupts it if still busy.
   */
  private final ExecutorService initializer = Executors.newSingleThreadExecutor();
  private final ImePolicy imePolicy = new ImePolicy();
  /**
   * -1 matches neither soft-input mode, so the first applyImePolicy call always writes a mode.
   */
  private int appliedImeMode = -1;

  // Re-reads the page's service-chat state every 500 ms while the activity is
  // in the foreground and a WebView exists.
  private final Runnable imePoll = new Runnable() {
    @Override
    public void run() {
      // Returning without reposting ends the chain; onResume, createBrowser and
      // onPageCommitVisible start it again.
      if (destroyed || !foreground || web == null) return;
      refreshImePolicy();
      main.postDelayed(this, 500);
    }
  };

  // Polls the current game scene once a second and only allows snapshot
  // updates while the login or hall scene has been idle long enough.
  private final Runnable idle = new Runnable() {
    @Override
    public void run() {
      if (destroyed || !foreground || web == null) return;
      // evaluateJavascript delivers the result JSON-encoded, which is why the scene names below
      // are compared with surrounding quotes.
      web.evaluateJavascript(
          "(function(){try{var c=window.cc,s=c&&c.director&&c.director.getScene();"
              + "return s?s.name:'';}catch(e){return '';}})()",
          value -> {
            // The callback can arrive after a pause or destroy, so the state is checked again
            // here.
            if (destroyed || !foreground || updater == null) return;
            boolean ready = "\"login\"".equals(value) || "\"hallScene\"".equals(value);
            idleTicks = ready ? idleTicks + 1 : 0;
            long now = SystemClock.elapsedRealtime();
            // Login needs 15 s without input and 15 s since the page opened;
            // the hall scene needs 30 s without input.
            long recentInput = now - lastInteractionAt;
            // Example: login scene, fifth ready tick, 20 s since opening and 16 s since the last
            // touch gives true; the same at 12 s since opening gives false. The hall scene has no
            // opening-time limit.
            boolean eligible = ready && idleTicks >= 5
                && (("\"login\"".equals(value)
                && recentInput >= 15_000L
                && now - openedAt >= 15_000L)
                || ("\"hallScene\"".equals(value) && recentInput >= 30_000L));
            updater.setAllowed(eligible);
          });
      // Reposted every second whatever the script returns, independent of the asynchronous
      // callback.
      main.postDelayed(this, 1_000);
    }
  };

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    frame = new FrameLayout(this);
    frame.setBackgroundColor(NAVY);
    setContentView(frame);
    // Writes the initial soft-input mode before any content exists.
    applyImePolicy();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowPolicy.setEdgeToEdge(getWindow());
      frame.setOnApplyWindowInsetsListener((v, ins) -> {
        Insets bars = ins.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        // The IME inset is only taken into account while the service-chat
        // page owns keyboard input.
        Insets keyboard = imePolicy.serviceChat()
            ? ins.getInsets(WindowInsets.Type.ime()) : Insets.NONE;
        // Each edge combines its bar and keyboard inset through ImePolicy.inset; the insets are
        // returned unconsumed so child views still receive them.
        v.setPadding(
            ImePolicy.inset(bars.left, keyboard.left, imePolicy.serviceChat()),
            ImePolicy.inset(bars.top, keyboard.top, imePolicy.serviceChat()),
            ImePolicy.inset(bars.right, keyboard.right, imePolicy.serviceChat()),
            ImePolicy.inset(bars.bottom, keyboard.bottom, imePolicy.serviceChat()));
        return ins;
      });
    }
    // The cover stays until onPageCommitVisible sees our own page.
    showCover("正在打开星河坊…", false);
    // Nothing else is built until the store is ready on the main thread.
    initializer.execute(this::openStore);
  }

  private void openStore() {
    try {
      // Opening the store does file I/O, so it runs off the main thread and
      // hands the ready object back to it.
      SnapshotStore next = new SnapshotStore(getApplicationContext());
      main.post(() -> onStoreReady(next));
    } catch (Exception e) {
      // Any failure shows a cover without a retry button, and no browser is created afterwards.
      main.post(() -> showUnreadableCover());
    }
  }

  private void onStoreReady(SnapshotStore ready) {
    // The activity may have been destroyed while the store was opening; the store is then dropped
    // unused.
    if (destroyed) return;
    store = ready;
    local = new LocalAssets(store);
    updater = new SnapshotUpdater(store);
    createBrowser();
  }

  private void showUnreadableCover() {
    if (!destroyed) showCover("本地资源无法读取，请重新安装完整安装包", false);
  }

  private void createBrowser() {
    // Also reached from the retry button and the delayed crash recovery, which may fire after
    // destruction or after onResume has already recreated the browser.
    if (destroyed || web != null) return;
    // A new WebView starts from the default keyboard policy.
    resetImePolicy();
    openedAt = SystemClock.elapsedRealtime();
    lastInteractionAt = openedAt;
    idleTicks = 0;
    web = new WebView(this);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // File access is off while content access stays on, matching the content URIs the file chooser
    // accepts.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSupportZoom(false);
    // Multiple windows make the WebView call onCreateWindow, which also demands a user gesture.
    settings.setSupportMultipleWindows(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      WebSettingsPolicy.enableSafeBrowsing(settings);
    CookieManager.getInstance().setAcceptCookie(true);
    // Third-party cookies stay off.
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    web.setBackgroundColor(NAVY);
    web.setWebViewClient(new BrowserClient());
    web.setWebChromeClient(new BrowserChrome());
    // Index 0 puts the WebView beneath the cover, which stays on top until it is removed.
    frame.addView(web, 0, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    web.loadUrl(ShellPolicy.ENTRY_URL);
    // When created before onResume, the polls start from onResume instead.
    if (foreground) {
      main.removeCallbacks(idle);
      main.postDelayed(idle, 1_000);
      main.post(imePoll);
    }
  }

  @Override public void onPause() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    foreground = false;
    main.removeCallbacks(idle);
    idleTicks = 0;
    // Drop the service-chat keyboard mode as soon as the activity leaves the
    // foreground.
    resetImePolicy();
    // Snapshot updates are never allowed while the activity is not in the foreground.
    if (updater != null) updater.setAllowed(false);
    // A pending media request survives the system permission dialog, which
    // pauses this activity.
    if (!awaitingMediaPermission) cancelPermission();
    // Cookies are written out before the process may be stopped in the background.
    CookieManager.getInstance().flush();
    if (web != null) {
      web.onPause();
      web.setVisibility(View.INVISIBLE);
    }
    super.onPause();
  }

  @Override public void onResume() {
    super.onResume();
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    foreground = true;
    // Resuming counts as interaction, so the idle timers start over.
    lastInteractionAt = SystemClock.elapsedRealtime();
    resetImePolicy();
    // Grants a permission result that was deferred while in the background.
    if (mediaResultReady) {
      mediaResultReady = false;
      grantMedia();
    }
    // A count of 0 means no crash happened, and above 2 the retry cover is left for the user.
    if (web == null && store != null && rendererFailures > 0
        && rendererFailures <= 2) {
      // The renderer died while in the background; recreate it now.
      createBrowser();
    }
    if (web != null) {
      web.setVisibility(View.VISIBLE);
      web.onResume();
      // Removing before posting keeps a single chain of each poll running.
      main.removeCallbacks(idle);
      main.postDelayed(idle, 1_000);
      main.removeCallbacks(imePoll);
      main.post(imePoll);
    }
  }

  @Override public void onRequestPermissionsResult(int code,
      String[] names, int[] results) {
    super.onRequestPermissionsResult(code, names, results);
    if (code == MEDIA_PERMISSION) {
      awaitingMediaPermission = false;
      // If not in the foreground, onResume performs the grant.
      mediaResultReady = true;
      if (foreground) {
        mediaResultReady = false;
        grantMedia();
      }
    }
  }

  @Override public void onUserInteraction() {
    super.onUserInteraction();
    lastInteractionAt = SystemClock.elapsedRealtime();
    idleTicks = 0;
    if (updater != null) updater.setAllowed(false);
  }

  /**
   * Every touch event, including moves, restarts the idle timers and blocks updates before the
   * view handles it.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    lastInteractionAt = SystemClock.elapsedRealtime();
    idleTicks = 0;
    if (updater != null) updater.setAllowed(false);
    boolean handled = super.dispatchTouchEvent(event);
    // Re-read the keyboard policy once the tap has been handled, since it
    // may have focused an input in the page.
    if (event.getActionMasked() == MotionEvent.ACTION_UP && foreground)
      main.post(() -> refreshImePolicy());
    return handled;
  }

  @Override public void onDestroy() {
    resetImePolicy();
    destroyed = true;
    // Drops both polls, any delayed browser recreation and the popup timeouts.
    main.removeCallbacksAndMessages(null);
    // Pending page callbacks get a denial or null instead of being left unanswered.
    cancelUserRequests();
    if (updater != null) updater.close();
    initializer.shutdownNow();
    // Iterate over a copy, since destroyPopup removes from the set.
    for (WebView popup : new ArrayList<>(popups)) destroyPopup(popup);
    if (web != null) {
      frame.removeView(web);
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }

  @Override public void onBackPressed() {
    // Back navigates the page history first and leaves the activity only when there is none.
    if (web != null && web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  @Override public void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // Results without a pending callback are ignored.
    if (code != PICK_FILE || fileResult == null) return;
    ValueCallback<Uri[]> target = fileResult;
    // Cleared before delivery, so the callback is consumed exactly once.
    fileResult = null;
    Uri[] chosen = null;
    ArrayList<Uri> uris = new ArrayList<>();
    // Only content URIs are accepted, and only while our own page is loaded.
    if (result == RESULT_OK && data != null && ownPage()) {
    ClipData clip = data.getClipData();
    if (clip != null) {
      // Example: five items picked in multiple mode keeps up to all five; in single mode only the
      // first item is examined. Items that are not content URIs are skipped, not replaced.
      int expected = fileMultiple ? 8 : 1;
      for (int i = 0; i < Math.min(clip.getItemCount(), expected); ++i) {
        Uri item = clip.getItemAt(i).getUri();
        if ("content".equals(item.getScheme())) uris.add(item);
      }
    } else if (data.getData() != null
        && "content".equals(data.getData().getScheme())) {
      uris.add(data.getData());
    }
    }
    // An empty selection is delivered as null, which the WebView treats as canceled.
    if (!uris.isEmpty()) chosen = uris.toArray(new Uri[0]);
    target.onReceiveValue(chosen);
  }

  /**
   * Used on destruction and after a renderer crash.
   */
  private void cancelUserRequests() {
    cancelPermission();
    if (fileResult != null) {
      fileResult.onReceiveValue(null);
      fileResult = null;
    }
  }

  private void cancelPermission() {
    // Read then clear, so a request is never denied twice.
    PermissionRequest request = permission;
    if (request != null) {
      permission = null;
      request.deny();
    }
  }

  private void grantMedia() {
    PermissionRequest request = permission;
    // Cleared first, so each request is decided once.
    permission = null;
    if (request == null) return;
    // Re-check foreground state, page and origin at grant time, since the
    // system permission dialog may have taken a while.
    if (!foreground || !ownPage() || !trustedOrigin(request.getOrigin())) {
      request.deny();
      return;
    }
    ArrayList<String> allowed = new ArrayList<>();
    // Only audio and video capture can be granted, each only with its OS permission; with both
    // requested and only the microphone allowed, audio alone is granted.
    for (String resource : request.getResources()) {
      if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) &&
          checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
          PackageManager.PERMISSION_GRANTED)
        allowed.add(resource);
      if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) &&
          checkSelfPermission(Manifest.permission.CAMERA) ==
          PackageManager.PERMISSION_GRANTED)
        allowed.add(resource);
    }
    if (allowed.isEmpty()) request.deny();
    else request.grant(allowed.toArray(new String[0]));
  }

  private boolean trustedOrigin(Uri originUri) {
    try {
      // The Android Uri is reparsed as java.net.URI for ShellPolicy; a malformed string throws
      // IllegalArgumentException, which counts as untrusted.
      URI origin = URI.create(originUri.toString());
      // The origin must pass ShellPolicy.managed and its host must equal a fixed name, ignoring
      // case.
      return ShellPolicy.managed(origin) &&
          "play.example".equalsIgnoreCase(origin.getHost());
    } catch (IllegalArgumentException unreadable) {
      return false;
    }
  }

  private boolean ownPage() {
    if (web == null) return false;
    try {
      return ShellPolicy.mainFrame(URI.create(web.getUrl() == null ? "" : web.getUrl()));
    } catch (IllegalArgumentException unreadable) {
      return false;
    }
  }

  // Reads the page's service-chat flag and applies the matching keyboard
  // mode; without a foreground page of our own, the default mode applies.
  private void refreshImePolicy() {
    // Without a foreground page of our own the default mode applies at once and no script runs.
    if (destroyed || !foreground || web == null || !ownPage()) {
      imePolicy.reset();
      applyImePolicy();
      return;
    }
    WebView source = web;
    // The token from beginRead lets accept reject answers from reads started before the latest
    // one.
    long request = imePolicy.beginRead();
    source.evaluateJavascript(
        "(function(){try{return !!(window.__altebexServiceChat&&"
            + "window.__altebexServiceChat.active===true);}catch(e){return false;}})()",
        value -> {
          // Results from a replaced WebView or an outdated read are ignored.
          if (destroyed || source != web ||
                  !imePolicy.accept(request, foreground, ownPage(), value))
            return;
          // A no-op when the mode is unchanged.
          applyImePolicy();
        });
  }

  private void resetImePolicy() {
    // Stops the poll; callers restart it when appropriate.
    main.removeCallbacks(imePoll);
    imePolicy.reset();
    applyImePolicy();
  }

  private void applyImePolicy() {
    // Resize for the keyboard only while service chat is active; otherwise
    // the game layer is never resized.
    int mode = imePolicy.serviceChat()
        ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
    // Skips redundant setSoftInputMode calls and inset passes.
    if (mode == appliedImeMode) return;
    appliedImeMode = mode;
    getWindow().setSoftInputMode(mode);
    // On API 30+ the insets listener computes the padding, so ask for a new
    // inset pass.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && frame != null)
      frame.requestApplyInsets();
  }

  private void destroyPopup(WebView view) {
    // remove returns false for an already destroyed popup, so destroy runs once even if the
    // timeout, a navigation and a crash all fire.
    if (popups.remove(view)) view.destroy();
  }

  private void showCover(String message, boolean retry) {
    // Only one cover is shown at a time.
    if (cover != null) frame.removeView(cover);
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER);
    box.setBackgroundColor(NAVY);
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.ic_logo);
    // 100 dp in pixels, for example 300 px at density 3.
    int logoSize = Math.round(100 * getResources().getDisplayMetrics().density);
    box.addView(logo, new LinearLayout.LayoutParams(logoSize, logoSize));
    TextView text = new TextView(this);
    text.setText(message);
    text.setTextColor(Color.WHITE);
    text.setGravity(Gravity.CENTER);
    // Padding is given in raw pixels.
    text.setPadding(24, 32, 24, 16);
    box.addView(text);
    if (retry) {
      Button again = new Button(this);
      again.setText("重新打开");
      again.setOnClickListener(v -> {
        // Resets the count, so the next crash starts again from one within the current window.
        rendererFailures = 0;
        createBrowser();
      });
      box.addView(again);
    }
    cover = box;
    frame.addView(cover, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  private void external(Uri uri) {
    try {
      URI target = URI.create(uri.toString());
      // Only plain https links with a host and no embedded credentials are
      // handed to the system browser.
      if ("https".equalsIgnoreCase(target.getScheme()) && target.getHost() != null &&
          target.getUserInfo() == null)
        startActivity(new Intent(Intent.ACTION_VIEW, uri)
            .addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (IllegalArgumentException | ActivityNotFoundException ignored) {
    }
  }

  public final class BrowserChrome extends WebChromeClient {
    /**
     * Only the activity can create instances.
     */
    private BrowserChrome() {}

    @Override public void onPermissionRequest(PermissionRequest request) {
      // Handle the request on the main thread, where the permission state
      // lives.
      main.post(() -> handlePermissionRequest(request));
    }

    @Override public void onPermissionRequestCanceled(
        PermissionRequest request) {
      // Only the current request is cleared; a canceled request needs no denial.
      main.post(() -> cancelPermissionRequest(request));
    }

    private void handlePermissionRequest(PermissionRequest request) {
      // At most one request is outstanding at a time.
      cancelPermission();
      if (!foreground || !ownPage() || !trustedOrigin(request.getOrigin())) {
        request.deny();
        return;
      }
      ArrayList<String> missing = new ArrayList<>();
      for (String resource : request.getResources()) {
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) &&
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED)
          missing.add(Manifest.permission.RECORD_AUDIO);
        else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) &&
            checkSelfPermission(Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED)
          missing.add(Manifest.permission.CAMERA);
      }
      // Stored before the grant or the dialog, because grantMedia reads it from this field.
      permission = request;
      if (missing.isEmpty()) {
        grantMedia();
      } else {
        awaitingMediaPermission = true;
        // The result arrives in onRequestPermissionsResult, and grantMedia checks page and origin
        // again then.
        requestPermissions(missing.toArray(new String[0]), MEDIA_PERMISSION);
      }
    }

    private void cancelPermissionRequest(PermissionRequest request) {
      if (permission != request) return;
      permission = null;
    }

    @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
        WebChromeClient.FileChooserParams params) {
      // An earlier unanswered callback receives null.
      if (fileResult != null) fileResult.onReceiveValue(null);
      fileResult = null;
      if (!foreground || !ownPage()) {
        callback.onReceiveValue(null);
        // Returning true means this app owns the callback, so null must still be delivered.
        return true;
      }
      fileResult = callback;
      fileMultiple = params.getMode() ==
          WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
      Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
          .setType("*/*");
      i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "audio/*"});
      i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileMultiple);
      try {
        startActivityForResult(i, PICK_FILE);
      } catch (ActivityNotFoundException missing) {
        fileResult = null;
        callback.onReceiveValue(null);
      }
      return true;
    }

    @Override public boolean onCreateWindow(WebView source, boolean dialog, boolean userGesture,
        Message created) {
      // Returning false makes the WebView refuse the new window.
      if (!userGesture || !foreground || !ownPage()) return false;
      // Hand the popup a throwaway WebView whose navigations are sent to the
      // system browser instead of being loaded in the app.
      WebView popup = new WebView(ShellActivity.this);
      popups.add(popup);
      popup.getSettings().setAllowFileAccess(false);
      popup.getSettings().setAllowContentAccess(false);
      popup.setWebViewClient(new WebViewClient() {
        @Override public boolean shouldOverrideUrlLoading(WebView view,
            WebResourceRequest request) {
          // The popup's first navigation goes to the system browser and the popup is then
          // destroyed.
          external(request.getUrl());
          destroyPopup(view);
          return true;
        }

        @Override public boolean onRenderProcessGone(WebView view,
            RenderProcessGoneDetail detail) {
          destroyPopup(view);
          return true;
        }
      });
      ((WebView.WebViewTransport) created.obj).setWebView(popup);
      // Sends the transport back to the WebView, completing window creation.
      created.sendToTarget();
      // Do not leave an unused popup WebView alive indefinitely.
      main.postDelayed(() -> destroyPopup(popup), 10_000);
      return true;
    }
  }

  public final class BrowserClient extends WebViewClient {
    private BrowserClient() {}

    @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
      // Every new document starts with the default keyboard policy.
      if (view == web) resetImePolicy();
    }

    @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Returning true keeps the app alive; a crash of a WebView that is no longer current is
      // ignored.
      if (view != web) return true;
      resetImePolicy();
      if (updater != null) updater.setAllowed(false);
      cancelUserRequests();
      main.removeCallbacks(idle);
      frame.removeView(view);
      view.destroy();
      web = null;
      // At most two automatic restarts within a 60 s window.
      long now = SystemClock.elapsedRealtime();
      // Example: crashes at 0 s, 20 s and 40 s give counts 1, 2 and 3, and the third shows the
      // retry cover; a crash 70 s after the window began starts a new window at count 1.
      if (now - rendererWindow > 60_000) {
        rendererWindow = now;
        rendererFailures = 0;
      }
      ++rendererFailures;
      showCover("页面已暂停，正在恢复…", false);
      // In the background no restart is scheduled; onResume recreates the browser while the count
      // is at most 2.
      if (foreground && rendererFailures <= 2)
        main.postDelayed(() -> createBrowser(), 500);
      else showCover("页面需要重新打开", true);
      return true;
    }

    @Override public void onPageCommitVisible(WebView view, String url) {
      // The cover is removed only once our own page is visible.
      if (view == web && ownPage() && cover != null) {
        frame.removeView(cover);
        cover = null;
      }
      if (view == web && foreground) {
        main.removeCallbacks(imePoll);
        main.post(imePoll);
      }
    }

    @Override public WebResourceResponse shouldInterceptRequest(WebView view,
        WebResourceRequest request) {
      // local is set before createBrowser runs, so it is never null here.
      return local.intercept(request);
    }

    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Subframe navigations are not checked here.
      if (!request.isForMainFrame()) return false;
      try {
        // Returning false lets the WebView load the page in place.
        if (ShellPolicy.mainFrame(URI.create(request.getUrl().toString()))) return false;
      } catch (IllegalArgumentException e) {
        // An unparsable URL is always blocked and leaves the app only with a user gesture.
        if (request.hasGesture()) external(request.getUrl());
        return true;
      }
      // Other top-level navigations are blocked; with a user gesture they go
      // to the system browser.
      if (request.hasGesture()) external(request.getUrl());
      return true;
    }
  }
}
