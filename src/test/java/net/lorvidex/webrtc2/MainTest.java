/*
 * Drives the main activity under Robolectric and checks its screen flow. At start it shows the
 * address chooser, then loads a typed or saved address behind a loading screen. It switches to the
 * page at full progress and goes back to the chooser on its back control or on a main-frame load
 * error. Small helpers start the activity, type and submit an address, and read the WebView's last
 * loaded URL from its shadow, while tests fire page events by calling the WebView's chrome and
 * view clients directly. Key presses, permissions, rotation, the options menu and the version
 * label are each checked once.
 */
package net.lorvidex.webrtc2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private ActivityController<main> controller;
    private main activity;

    /**
     * WebAppInterface keeps its key flags in static fields that outlive any one activity, so a
     * test that overrides a keycode would otherwise make later tests see key presses as consumed.
     */
    @Before
    public void resetKeys() {
        WebAppInterface.preventFirstKey(false);
        WebAppInterface.overrideKeycode(0);
        WebAppInterface.lastCode = 0;
    }

    private void start() {
        // setup() runs the activity through create, start, resume and visible, so the chooser is
        // built and any saved-address reconnect has already happened when the test begins
        // checking.
        controller = Robolectric.buildActivity(main.class).setup();
        activity = controller.get();
    }

    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden; the parent's
     * visibility is not considered.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The chooser state: logo, address container, address field, submit button, demo button and
     * version label all visible, with the WebView and progress bar hidden.
     */
    private void assertChooser() {
        for (int id : new int[] {R.id.logoImage, R.id.ip_input_container, R.id.ip_input, R.id.ip_submit,
                R.id.demoButton, R.id.webviewVersion}) {
            assertTrue(shown(id));
        }
        assertFalse(shown(R.id.activity_main_webview));
        assertFalse(shown(R.id.pB1));
    }

    /**
     * Null until something is loaded; javascript: URLs injected for key and back callbacks are
     * recorded too, so they replace the page URL here.
     */
    private String lastUrl() {
        return shadowOf((WebView) activity.findViewById(R.id.activity_main_webview)).getLastLoadedUrl();
    }

    /**
     * Goes through the submit button's click listener, the same path a user takes, rather than
     * calling the loader directly.
     */
    private void connect(String address) {
        ((EditText) activity.findViewById(R.id.ip_input)).setText(address);
        activity.findViewById(R.id.ip_submit).performClick();
    }

    /**
     * The chrome client is taken from the shadow so tests can call onProgressChanged and
     * onPermissionRequest by hand, without a real page running.
     */
    private WebChromeClient page() {
        return shadowOf(activity.mWebView).getWebChromeClient();
    }

    @Test
    public void startShowsChooserFullScreenAndAsksPermissions() {
        start();
        assertChooser();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The request must hold exactly these six permissions in this order; assertArrayEquals
        // fails on any reordering or any extra entry.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // With nothing saved in the preferences, start loads no URL at all.
        assertNull(lastUrl());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, activity.mWebView.getSettings().getMixedContentMode());
    }

    @Test
    public void typedAddressLoadsControlPanelBehindLoadingScreen() {
        start();
        connect("matrix.local");
        assertEquals("https://matrix.local/ControlPanel/", lastUrl());
        // While loading, tV1, pB1, button4 and the logo are shown and the address container is
        // hidden.
        assertTrue(shown(R.id.tV1) && shown(R.id.pB1) && shown(R.id.button4) && shown(R.id.logoImage));
        assertFalse(shown(R.id.ip_input_container));

        connect("http://localhost:8080/panel");
        assertEquals("http://localhost:8080/panel", lastUrl());
    }

    @Test
    public void emptyAddressAsksForOneAndLoadsNothing() {
        start();
        connect("");
        // An empty field only raises this toast, and the chooser stays exactly as it was.
        assertEquals("Enter the address of your virtual matrix", ShadowToast.getTextOfLatestToast());
        assertNull(lastUrl());
        assertChooser();
    }

    @Test
    public void progressMovesBarAndAtFullSavesAddressAndShowsPage() {
        start();
        connect("matrix.local");
        // Below 100 the progress only moves the bar: at 40 the bar reads 40 and stays visible.
        page().onProgressChanged(activity.mWebView, 40);
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.pB1)).getProgress());
        assertTrue(shown(R.id.pB1));

        // At 100 the address is stored under "ipInputText" in "MyPref", the entry
        // savedAddressReconnectsOnStart relies on. Every chooser and loading view then hides, so
        // only the WebView remains.
        page().onProgressChanged(activity.mWebView, 100);
        assertEquals("matrix.local", activity.getSharedPreferences("MyPref", 0).getString("ipInputText", null));
        assertTrue(shown(R.id.activity_main_webview));
        for (int id : new int[] {R.id.logoImage, R.id.tV1, R.id.pB1, R.id.button4, R.id.ip_input_container,
                R.id.ip_submit, R.id.demoButton, R.id.webviewVersion}) {
            assertFalse(shown(id));
        }
    }

    @Test
    public void savedAddressReconnectsOnStart() {
        // commit() writes synchronously, so the address is already stored when the activity reads
        // it during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).edit()
                .putString("ipInputText", "saved.local").commit();
        start();
        assertEquals("saved.local", ((EditText) activity.findViewById(R.id.ip_input)).getText().toString());
        assertEquals("https://saved.local/ControlPanel/", lastUrl());
    }

    @Test
    public void demoButtonFillsDemoHost() {
        start();
        activity.findViewById(R.id.demoButton).performClick();
        assertEquals("matrix.example", ((EditText) activity.findViewById(R.id.ip_input)).getText().toString());
    }

    @Test
    public void backButtonReturnsToChooserAndSettingsButtonOpensSettings() {
        start();
        connect("matrix.local");
        // button4 is the loading screen's back control, and clicking it restores the full chooser.
        activity.findViewById(R.id.button4).performClick();
        assertChooser();

        activity.findViewById(R.id.settingsButton).performClick();
        // getNextStartedActivity returns the intent recorded by the last startActivity call.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void loadErrorShowsToastAndReturnsToChooser() {
        start();
        connect("matrix.local");
        // An unstubbed request mock answers false for isForMainFrame, so this error looks like a
        // subresource failure: no toast, and the loading bar stays.
        WebResourceRequest icon = mock(WebResourceRequest.class);
        shadowOf(activity.mWebView).getWebViewClient().onReceivedError(activity.mWebView, icon, mock(WebResourceError.class));
        // The 100 ms idle runs anything the error handler posted or delayed on the main looper
        // before the assertions look.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.pB1));

        WebResourceRequest page = mock(WebResourceRequest.class);
        // Only an error on the main frame whose URL matches the loaded page sends the user back to
        // the chooser with the failure toast.
        when(page.isForMainFrame()).thenReturn(true);
        when(page.getUrl()).thenReturn(Uri.parse("https://matrix.local/ControlPanel/"));
        WebResourceError error = mock(WebResourceError.class);
        when(error.getDescription()).thenReturn("net::ERR_CONNECTION_REFUSED");
        shadowOf(activity.mWebView).getWebViewClient().onReceivedError(activity.mWebView, page, error);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Failed to load page", ShadowToast.getTextOfLatestToast());
        assertChooser();
    }

    @Test
    public void keysReachPageAndOverriddenOneIsConsumed() {
        start();
        // The expected URL embeds down.toString(), so the page receives keycode 24 together with
        // the event's full text form in a quoted string.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // false means the event is not consumed, so the system still handles the volume key after
        // the page is told.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, down));
        assertEquals("javascript:window.androidCallbackFunctions.forEach(f=>f(24,'" + down + "'))", lastUrl());

        // Once keycode 24 is overridden, onKeyUp consumes it and returns true, but the page is
        // still sent the ACTION_UP event.
        WebAppInterface.overrideKeycode(KeyEvent.KEYCODE_VOLUME_UP);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, up));
        assertTrue(lastUrl().contains("action=ACTION_UP"));
    }

    @Test
    public void deviceBackCallsPageThenLeavesFromChooser() {
        start();
        connect("matrix.local");
        // Full progress shows the page, so back is sent to the page instead of closing the
        // activity.
        page().onProgressChanged(activity.mWebView, 100);
        activity.onBackPressed();
        // The injected script checks for the page's back callback, and it also contains a call to
        // Android.openIPChooser().
        assertTrue(lastUrl().startsWith("javascript:if(window.androidBackButtonCallback){"));
        assertTrue(lastUrl().contains("Android.openIPChooser()"));
        assertFalse(activity.isFinishing());

        // From the chooser, back finishes the activity.
        activity.openIPChooser();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageGetsCameraAndMicrophone() {
        start();
        connect("matrix.local:8443");
        String[] resources = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        PermissionRequest request = mock(PermissionRequest.class);
        when(request.getOrigin()).thenReturn(Uri.parse("https://matrix.local:8443/"));
        when(request.getResources()).thenReturn(resources);
        page().onPermissionRequest(request);
        PermissionRequest frame = mock(PermissionRequest.class);
        when(frame.getOrigin()).thenReturn(Uri.parse("https://matrix.local/"));
        when(frame.getResources()).thenReturn(resources);
        page().onPermissionRequest(frame);
        // Permission replies are posted to the main looper, so it is idled before verifying grant
        // and deny.
        shadowOf(Looper.getMainLooper()).idle();
        verify(request).grant(resources);
        verify(frame, never()).grant(resources);
        verify(frame).deny();
    }

    @Test
    public void webViewStateSurvivesRotation() {
        start();
        connect("matrix.local");
        // pushEntryToHistory adds an entry to the shadow's history. recreate() then rebuilds the
        // activity as on rotation, and the new WebView must restore that entry from the saved
        // state.
        shadowOf(activity.mWebView).pushEntryToHistory("https://matrix.local/ControlPanel/");
        activity = controller.recreate().get();
        assertEquals("https://matrix.local/ControlPanel/",
                activity.mWebView.copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void optionsMenuHasSettingsItem() {
        start();
        // A MenuBuilder is a real menu, so the activity can inflate its menu resource into it.
        Menu menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        // true means the activity handled the Settings item itself.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void chooserShowsWebViewVersion() {
        PackageInfo webView = new PackageInfo();
        webView.versionName = "120.0.6099.230";
        // The WebView package must be set before start(), because the label is filled during
        // setup.
        ShadowWebView.setCurrentWebViewPackage(webView);
        start();
        assertEquals("WebView version 120.0.6099.230", ((TextView) activity.findViewById(R.id.webviewVersion)).getText());
    }
}
