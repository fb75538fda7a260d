/*
 * Bridges the activity and the page shown in the WebView. Java-to-page messages are sent by
 * loading javascript: URLs into a static WebView reference, so the static notify can be called
 * from key handlers and the broadcast receiver without an instance. Page-to-Java calls arrive
 * through the @JavascriptInterface methods once main registers an instance under the name
 * "Android". Preferences are stored as strings in the "MyPref" SharedPreferences file, and reads
 * are answered asynchronously by posting a call to window.androidGotPreference.
 */
package net.lorvidex.webrtc2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;

public class WebAppInterface {
    static int lastCode = 0;
    /**
     * Assigned by the constructor, so notify can only be used after main has created an instance.
     */
    static WebView mWebView;
    static List<String> callbackStrings = new LinkedList<>();
    /**
     * The page sets this field and preventingFirstKey through the bridge; notify reads both to
     * decide whether the activity consumes a key.
     */
    static int overriddenKeycode = 0;
    static boolean preventingFirstKey = false;
    main mContext;
    SharedPreferences pref;
    SharedPreferences.Editor prefEditor;

    /** Instantiate the interface and set the context */
    WebAppInterface(main c, WebView wv) {
        mContext = c;
        mWebView = wv;
        pref = mContext.getApplicationContext().getSharedPreferences("MyPref", 0);
        prefEditor = pref.edit();
    }

    /** Escapes a value for use inside a single-quoted JavaScript string literal. */
    private static String escapeForJs(String value) {
        // A null value passes through unchanged, and the string concatenation in the callers then
        // turns it into the text null.
        if (value == null) {
            return null;
        }
        // Backslashes are replaced first so that the backslashes added for quotes and line breaks
        // are not doubled again, e.g. it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    public static boolean notify(int keyCode, String msg) {
        String command = "javascript:window.androidCallbackFunctions.forEach(f=>f(" + keyCode + ",'" + escapeForJs(msg) + "'))";
        mWebView.loadUrl(command);
        // A key is consumed when it equals the overridden code, or when first-key prevention is on
        // and the code differs from the previous one. With prevention on and lastCode 0, a press
        // of 266 is consumed and sets lastCode to 266; its release, also 266, is then passed on
        // unless 266 is the overridden code.
        boolean consume = (preventingFirstKey && lastCode != keyCode) || keyCode == overriddenKeycode;
        lastCode = keyCode;
        return consume;
    }

    @JavascriptInterface
    public static void addListener(String callbackString) {
        callbackStrings.add(callbackString);
    }

    @JavascriptInterface
    public static void preventFirstKey(boolean shouldPrevent) {
        WebAppInterface.preventingFirstKey = shouldPrevent;
    }

    @JavascriptInterface
    public static void overrideKeycode(int keycode) {
        WebAppInterface.overriddenKeycode = keycode;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        mContext.runOnUiThread(() -> Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show());
    }

    @JavascriptInterface
    public void setPreference(String prefName, String prefVal) {
        prefEditor.putString(prefName, prefVal);
        // commit writes synchronously, so the value is already stored for getPreferenceAndroid,
        // including the auto-connect on the next launch.
        prefEditor.commit();
    }

    public String getPreferenceAndroid(String prefName) {
        return pref.getString(prefName, null);
    }

    @JavascriptInterface
    public void getPreference(String prefname) {
        try{
            // A missing key reaches the page as the quoted text null.
            String val = escapeForJs(pref.getString(prefname, null));
            // The reply is posted to the WebView because @JavascriptInterface calls arrive on a
            // background thread, while loadUrl has to run on the WebView's own thread.
            mWebView.post(new Runnable() {
                public void run() {
                    String command = "javascript:window.androidGotPreference('" + escapeForJs(prefname) + "','" + val + "');";
                    mWebView.loadUrl(command);
                }
            });
        } catch (Exception e){
        }
    }

    @JavascriptInterface
    public void openIPChooser(){
        mContext.runOnUiThread(() -> mContext.openIPChooser());
    }

    @JavascriptInterface
    public void setObj(String prefName, String prefVal) {
        prefEditor.putString(prefName, prefVal);
        prefEditor.commit();
    }

    @JavascriptInterface
    public void getObj(String prefname) {
        try{
            String val = escapeForJs(pref.getString(prefname, null));
            mWebView.post(new Runnable() {
                public void run() {
                    // Same reply as getPreference, plus a third argument 'object' so the page can
                    // tell the two kinds of request apart.
                    String command = "javascript:window.androidGotPreference('" + escapeForJs(prefname) + "','" + val + "','object');";
                    mWebView.loadUrl(command);
                }
            });
        } catch (Exception e){
        }
    }

    @JavascriptInterface
    public void broadcastIntent(String action) {
        Intent i = new Intent();
        // The page's action string is sent as a broadcast with no extras and no target package.
        i.setAction(action);
        mContext.sendBroadcast(i);
    }

    @JavascriptInterface
    public void hideBackButton(){
        mContext.runOnUiThread(() -> mContext.backButton.setVisibility(View.INVISIBLE));
    }
}
