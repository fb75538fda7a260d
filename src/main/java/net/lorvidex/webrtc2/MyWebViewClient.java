/*
 * Watches WebView page loads and reports failures through the callback the activity passes in. A
 * load counts as failed in three cases: the finished URL is not a web URL or is about:blank, the
 * main frame reports an error, or the user declines an SSL certificate warning. All three routes
 * go through handlePageFailedToLoad, which runs the callback once per report. SSL errors are shown
 * one dialog at a time behind the inProgress flag, and every way of closing that dialog answers
 * the handler and releases the flag.
 */
package net.lorvidex.webrtc2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.util.Log;
import android.util.Patterns;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.Callable;

public class MyWebViewClient extends WebViewClient {
    final Context ctx;
    /**
     * Run for each failure report; any exception it throws is printed and swallowed, so the
     * WebView callback still returns normally.
     */
    final Callable<Void> onHttpError;
    /**
     * True while an SSL dialog is on screen; while it stays true, any further SSL error is
     * cancelled without a prompt.
     */
    boolean inProgress = false;
    boolean failedLoading = false;

    public MyWebViewClient(Context ctx, Callable<Void> onHttpError) {
        this.ctx = ctx;
        this.onHttpError = onHttpError;
    }

    private void handlePageFailedToLoad(){
        Log.d("MYWEBVIEWCLIENT", "page failed to load");
        try {
            this.onHttpError.call();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.d("MYWEBVIEWCLIENT", "page finished");
        boolean failedToLoad = false;

        // Any finished URL that Patterns.WEB_URL does not accept as a whole counts as a failure,
        // just like about:blank below.
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            failedToLoad = true;
            Log.d("MYWEBVIEWCLIENT", "page failed to load by PATTERN MISMATCH");
        }

        if (url.equals("about:blank")){
            failedToLoad = true;
            Log.d("MYWEBVIEWCLIENT", "page failed to load by ABOUTLBLANK");
        }

        if (failedToLoad) {
            handlePageFailedToLoad();
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.d("MYWEBVIEWCLIENT", "page received error handler worked");
        // Only main-frame errors count, so a failing image or script inside a loaded page leaves
        // that page in place.
        if (request.isForMainFrame()) {
            handlePageFailedToLoad();
        }
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

        // A second SSL error that arrives while the dialog is up is cancelled at once rather than
        // queued, so at most one prompt is visible.
        if (inProgress) {
            // a dialog is already showing; reject this error
            handler.cancel();
        } else {
            // Locks it
            inProgress = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            String message = "SSL Certificate error.";
            // Codes other than these four keep the generic text, e.g. an expired certificate gives
            // "The certificate has expired. Do you want to continue anyway?".
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate has a hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }
            message += " Do you want to continue anyway?";

            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // the user chose to ignore the SSL certificate error
                    handler.proceed();
                    // unlocks it
                    inProgress = false;
                }
            });


            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling the handler stops the load; the failure callback then runs, which
                    // in main shows a toast and returns to the address screen.
                    handler.cancel();
                    // unlocks it
                    inProgress = false;

                    handlePageFailedToLoad();
                }
            });

            // Without this listener, dismissing the dialog with Back or an outside tap would leave
            // the handler unanswered and inProgress stuck at true, so every later SSL error would
            // be cancelled silently.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // back or an outside tap counts as cancel
                    handler.cancel();
                    inProgress = false;

                    handlePageFailedToLoad();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
