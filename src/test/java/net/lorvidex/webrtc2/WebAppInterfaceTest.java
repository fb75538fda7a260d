/*
 * Checks the JavaScript bridge that main registers on its WebView under the name "Android". The
 * bridge shows toasts and stores preferences and objects that it echoes back to the page as
 * javascript: URLs. It also controls the chooser and back button, applies the static
 * key-consumption rules, and turns broadcast intents into key callbacks. The bridge is taken from
 * the WebView shadow so tests call it as a page would, and the static key flags are reset before
 * each activity is built because they persist across tests.
 */
package net.lorvidex.webrtc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    private main activity;
    private WebAppInterface android;

    @Before
    public void start() {
        WebAppInterface.preventFirstKey(false);
        WebAppInterface.overrideKeycode(0);
        WebAppInterface.lastCode = 0;
        activity = Robolectric.buildActivity(main.class).setup().get();
        android = (WebAppInterface) shadowOf(activity.mWebView).getJavascriptInterface("Android");
    }

    /**
     * Bridge replies reach loadUrl only after work posted to the main looper runs, so it is idled
     * before reading.
     */
    private String lastUrl() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.mWebView).getLastLoadedUrl();
    }

    /**
     * The call runs on a separate thread and is joined, then the main looper is idled. This checks
     * that the bridge hands its UI work over to the main thread.
     */
    private void runOnJavaScriptThread(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bridgeServesPage() throws InterruptedException {
        runOnJavaScriptThread(() -> android.showToast("hello"));
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // Values go into "MyPref", the same file the activity stores the address in.
        android.setPreference("volume", "7");
        assertEquals("7", activity.getSharedPreferences("MyPref", 0).getString("volume", null));
        android.getPreference("volume");
        assertEquals("javascript:window.androidGotPreference('volume','7');", lastUrl());
        android.setObj("layout", "{\"a\":1}");
        android.getObj("layout");
        // An object comes back with an extra 'object' argument that a plain preference reply
        // lacks.
        assertEquals("javascript:window.androidGotPreference('layout','{\"a\":1}','object');", lastUrl());

        ((EditText) activity.findViewById(R.id.ip_input)).setText("matrix.local");
        // A page load is started first so the back button is visible and there is something to
        // hide.
        activity.findViewById(R.id.ip_submit).performClick();
        runOnJavaScriptThread(android::hideBackButton);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button4).getVisibility());
        runOnJavaScriptThread(android::openIPChooser);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ip_input_container).getVisibility());
    }

    @Test
    public void storedValueReachesPageAsIntactJavaScriptString() {
        // The single quote, backslash, newline and carriage return are each escaped so the value
        // survives inside a single-quoted JavaScript literal. For example, ' becomes \' and a
        // newline becomes \n.
        android.setPreference("name", "it's a \\ path\nnext\rline");
        android.getPreference("name");
        assertEquals("javascript:window.androidGotPreference('name','it\\'s a \\\\ path\\nnext\\rline');", lastUrl());
    }

    @Test
    public void keyConsumptionFollowsPreventFirstKeyAndOverriddenKeycode() {
        // notify returns whether the key is consumed, and with neither flag set nothing is
        // consumed. With preventFirstKey on, a keycode different from the previous one is
        // consumed, but a repeat of the same code passes through. An overridden keycode is always
        // consumed while other codes are not.
        assertFalse(WebAppInterface.notify(24, "down"));
        WebAppInterface.preventFirstKey(true);
        assertTrue(WebAppInterface.notify(25, "first press of another key"));
        assertFalse(WebAppInterface.notify(25, "same key again"));
        WebAppInterface.preventFirstKey(false);
        WebAppInterface.overrideKeycode(25);
        assertTrue(WebAppInterface.notify(25, "overridden"));
        assertFalse(WebAppInterface.notify(24, "other"));
    }

    @Test
    public void broadcastButtonsReachPage() {
        // Each row gives a broadcast action, the keycode the page must receive as the first
        // callback argument, and whether the event arrives as a down or an up.
        Object[][] broadcasts = {
                {"com.zello.ptt.down", 266, true}, {"com.zello.ptt.up", 266, false},
                {"android.intent.action.PTT.down", 266, true}, {"android.intent.action.PTT.up", 266, false},
                {"android.intent.action.SOS.down", 267, true}, {"android.intent.action.SOS.up", 267, false},
                {"android.intent.action.CHANNELUP.down", 271, true}, {"android.intent.action.CHANNELUP.up", 271, false},
                {"android.intent.action.CHANNELDOWN.down", 270, true},
                {"android.intent.action.CHANNELDOWN.up", 270, false},
                {"android.intent.action.call.down", KeyEvent.KEYCODE_CALL, true},
                {"android.intent.action.call.up", KeyEvent.KEYCODE_CALL, false},
                {"android.intent.action.MUTE.on", 268, true}};
        for (Object[] broadcast : broadcasts) {
            // Sent through the application so the activity's registered receiver gets it; lastUrl
            // idles the looper to deliver it.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent((String) broadcast[0]));
            String url = lastUrl();
            assertTrue(url, url.startsWith("javascript:window.androidCallbackFunctions.forEach(f=>f(" + broadcast[1] + ","));
            assertTrue(url, url.contains((boolean) broadcast[2] ? "action=ACTION_DOWN" : "action=ACTION_UP"));
        }

        // broadcastIntent lets the page trigger the same path by action name, producing the same
        // callback as a real SOS down broadcast.
        android.broadcastIntent("android.intent.action.SOS.down");
        assertTrue(lastUrl().startsWith("javascript:window.androidCallbackFunctions.forEach(f=>f(267,'KeyEvent {action=ACTION_DOWN"));
    }
}
