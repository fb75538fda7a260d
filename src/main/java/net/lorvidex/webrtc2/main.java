/*
 * Hosts the app's single screen, which switches between three states: an address chooser, a
 * loading view with a progress bar, and the full WebView. onCreate wires up the views, configures
 * the WebView and its clients, and registers the WebAppInterface bridge. It then either
 * auto-submits the last saved address or shows the chooser. A submitted address moves the screen
 * to loading, reaching 100 percent progress saves the address and shows the WebView, and any
 * failure reported by MyWebViewClient returns to the chooser after a toast. Key presses are
 * offered to the page first, and webViewIsOpen decides what Back does.
 */
package net.lorvidex.webrtc2;

import android.Manifest;
import android.arch.core.util.Function;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

public class main extends AppCompatActivity {
    String query = "?productName=" + BuildConfig.product + "&logo=" + BuildConfig.logo + "&favicon=" + BuildConfig.favicon + "&companyName=" + BuildConfig.company;
    String intracomURL = "https://matrix.example/ControlPanel/#/" + query;
    String intracomHostname = "matrix.example";
    WebView mWebView;
    ProgressBar pbar;
    TextView txtView;
    TextView webviewVersion;
    ImageButton settingsButton;
    Button backButton;
    ImageButton demoButton;
    TextInputLayout ipInputContainer;
    EditText ipInput;
    Button ipSubmit;
    ImageView logoImage;
    WebAppInterface wai;
    Context myContext = this;

    /**
     * True only between showWebView and the next openIPChooser; onBackPressed reads it.
     */
    boolean webViewIsOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideStatusBar();
        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.activity_main_webview);
        txtView = findViewById(R.id.tV1);
        pbar = findViewById(R.id.pB1);
        ipSubmit = findViewById(R.id.ip_submit);
        demoButton = findViewById(R.id.demoButton);
        settingsButton = findViewById(R.id.settingsButton);
        backButton = findViewById(R.id.button4);
        ipInputContainer = findViewById(R.id.ip_input_container);
        ipInput = findViewById(R.id.ip_input);
        webviewVersion = findViewById(R.id.webviewVersion);
        logoImage = findViewById(R.id.logoImage);
        txtView.setVisibility(View.GONE);
        pbar.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        webviewVersion.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);

        // The cache is cleared here and LOAD_NO_CACHE is set below, so every launch fetches the
        // page from the network.
        mWebView.clearCache(true);

        WebSettings webSettings = mWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // The failure callback runs 100 ms later through a Handler on the UI thread. It uses wai,
        // which exposeJavascriptInterface assigns later in onCreate but before any load can start.
        mWebView.setWebViewClient(new MyWebViewClient(this, () -> {
            new Handler().postDelayed(() -> {
                wai.showToast("Failed to load page");
                openIPChooser();
            }, 100);
            return null;
        }));

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Only the first update below 100 after the loader was hidden calls showLoading;
                // later updates only move the bar.
                if (progress < 100 && pbar.getVisibility() == ProgressBar.GONE) {
                    showLoading();
                }
                pbar.setProgress(progress);
                // Completing a load saves the typed address, which is what lets the next launch
                // auto-submit it, and then switches to the WebView.
                if (progress == 100) {
                    String ipInputText = ipInput.getText().toString();
                    wai.setPreference("ipInputText", ipInputText);
                    showWebView();
                }
            }
            @Override public void onPermissionRequest(final PermissionRequest request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Media requests are granted in full only when the requesting origin has
                        // the same scheme, host and port as the current page; a frame from any
                        // other host is denied. String.valueOf turns a missing URL into "null", so
                        // Uri.parse never receives null.
                        Uri page = Uri.parse(String.valueOf(mWebView.getUrl()));
                        Uri origin = request.getOrigin();
                        if (Objects.equals(origin.getScheme(), page.getScheme())
                                && Objects.equals(origin.getHost(), page.getHost()) && origin.getPort() == page.getPort()) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });
            }
        });

        // The permission request is asynchronous, so onCreate carries on and may start loading
        // before the user answers.
        ensurePermissions();

        // Must run before the saved-address lookup below, which reads preferences through wai.
        exposeJavascriptInterface();

        ipSubmit.setOnClickListener(view -> {
            String input = ipInput.getText().toString();
            // An empty field only shows a toast, and the screen stays on the chooser.
            if (input.equals("")) {
                wai.showToast("Enter the address of your virtual matrix");
                return;
            }
            if (!input.startsWith("http")) {
                input = "https://" + input + "/ControlPanel/";
            }
            Log.d("WEBWEBVIEW", "opening webview " + input);
            openWebView(input);
        });

        backButton.setOnClickListener(view -> {
            openIPChooser();
        });

        settingsButton.setOnClickListener(view -> {
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            startActivityForResult(intent, 0);
        });

        demoButton.setOnClickListener(view -> {
            ipInput.setText(intracomHostname);
        });

        // With a saved address the submit click is triggered in code, so launch goes straight to
        // loading; otherwise the chooser is shown.
        String ipInputText = wai.getPreferenceAndroid("ipInputText");
        if (ipInputText != null && ipInputText.length() > 0) {
            ipInput.setText(ipInputText);
            ipSubmit.performClick();
        } else {
            openIPChooser();
        }

        showWebviewVersion();
    }

    void showDemoButtonIfAvailable(){
        demoButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // While the page is shown, Back is handed to the page's androidBackButtonCallback if it
        // defines one; otherwise the page calls back through the "Android" bridge to reopen the
        // chooser. The activity itself closes only from the chooser.
        if (webViewIsOpen) {
            backButton.setVisibility(View.VISIBLE);
            String callbackfunc =
                    "javascript:" +
                            "if(window.androidBackButtonCallback){" +
                            "   window.androidBackButtonCallback();" +
                            "}else{" +
                            "Android.openIPChooser()" +
                            "}";
            mWebView.loadUrl(callbackfunc);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every press and release goes to the page first; when notify asks to consume the key,
        // returning true skips the activity's default key handling.
        boolean consume = WebAppInterface.notify(keyCode, event.toString());
        if (consume){
            return consume;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consume = WebAppInterface.notify(keyCode, event.toString());
        if (consume){
            return consume;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    public void exposeJavascriptInterface() {
        wai = new WebAppInterface(this, mWebView);
        mWebView.addJavascriptInterface(wai, "Android");
    }

    public static  boolean hasPermissions(Context context, String... permissions) {
        // A null context or null array counts as granted, as does an empty array; a single
        // permission not granted returns false.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void ensurePermissions() {
        String[] PERMISSIONS_CALL = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE
        };
        if (!hasPermissions(this, PERMISSIONS_CALL)) {
            // All six permissions are asked for together, with request code 1.
            ActivityCompat.requestPermissions(this, PERMISSIONS_CALL, 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings menu item is consumed and does nothing else.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's state goes into the same bundle, so onRestoreInstanceState can rebuild the
        // page history after the activity is recreated.
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    public void openWebView(String url) {

        Log.d("visvis", "open web view");
        // The loader hides the chooser or the old page before the request starts;
        // onProgressChanged later reveals the WebView.
        showLoading();
        mWebView.loadUrl(url);
    }

    public void showLoading(){
        logoImage.setVisibility(View.VISIBLE);
        txtView.setVisibility(View.VISIBLE);
        pbar.setVisibility(View.VISIBLE);
        // The back button stays visible during loading so the user can leave a stalled load for
        // the chooser.
        backButton.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
        ipInputContainer.setVisibility(View.GONE);
        ipSubmit.setVisibility(View.GONE);
        webviewVersion.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);
        demoButton.setVisibility(View.GONE);
    }

    public void showWebView(){
        // Setting this flag hands Back over to the page, as onBackPressed checks it.
        webViewIsOpen = true;
        mWebView.setVisibility(View.VISIBLE);
        logoImage.setVisibility(View.GONE);
        txtView.setVisibility(View.GONE);
        pbar.setVisibility(View.GONE);
        ipInputContainer.setVisibility(View.GONE);
        ipSubmit.setVisibility(View.GONE);
        demoButton.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        webviewVersion.setVisibility(View.GONE);
    }

    public void openIPChooser() {
        Log.d("visvis", "open ip chooser");
        mWebView.setVisibility(View.GONE);
        txtView.setVisibility(View.GONE);
        pbar.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        ipInputContainer.setVisibility(View.VISIBLE);
        ipSubmit.setVisibility(View.VISIBLE);
        webviewVersion.setVisibility(View.VISIBLE);
        // The demo button is always shown here.
        demoButton.setVisibility(View.VISIBLE);
        logoImage.setVisibility(View.VISIBLE);

        // Cleared so that the next Back closes the activity instead of calling into the page.
        webViewIsOpen = false;
    }

    public void hideStatusBar() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Checks on a background thread whether a URL answers with HTTP 200, then passes the result to
     * func on the UI thread in onPostExecute. With no active network, or on an IOException, the
     * result is false. Only an exact 200 counts, so a redirect such as 301 is reported as false.
     */
    class URLTester extends AsyncTask<String, Void, Boolean> {
        String chosenURL;
        Function<Boolean, Void> func;
        /**
         * Used only as the connect timeout, in milliseconds, so connecting gives up after 12
         * seconds.
         */
        int timeoutDelay = 12000;
        public URLTester(Function<Boolean, Void> func){
            this.func = func;
        }
        @Override
        protected Boolean doInBackground(String... url) {
            ConnectivityManager connMgr = (ConnectivityManager)
                    myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            boolean isOnline = false; // Assume no connectivity by default
            chosenURL = url[0];

            if (networkInfo != null && networkInfo.isConnected())
            {
                try
                {
                    HttpURLConnection urlc = (HttpURLConnection) (new URL(chosenURL).openConnection());
                    urlc.setConnectTimeout(timeoutDelay);
                    urlc.connect();
                    isOnline = (urlc.getResponseCode() == 200);
                    if (isOnline){
                        Log.wtf("Connection", "Success !");
                    }
                }
                catch (IOException e)
                {
                    isOnline = false;
                }
            }
            return isOnline;
        }

        @Override
        protected void onPostExecute(Boolean success){
            this.func.apply(success);
        }
    }


    boolean isDemoServerAvailable(){
        // Always reports true.
        return true;
    }

    public void showWebviewVersion(){
        // getCurrentWebViewPackage exists only from API 26, so on older devices, or when it
        // returns null, the label keeps whatever text it already had.
        PackageInfo webViewPackage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WebView.getCurrentWebViewPackage() : null;
        if (webViewPackage != null) {
            webviewVersion.setText("WebView version " + webViewPackage.versionName);
        }
    }

}
