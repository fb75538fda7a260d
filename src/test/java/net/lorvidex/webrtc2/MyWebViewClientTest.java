/*
 * Exercises the WebView client that main installs when it opens a page. A certificate error raises
 * a confirmation dialog, only one at a time, and the user's answer makes the handler proceed or
 * cancel. A cancel, or a finished page whose URL is blank or not a web URL, sends the activity
 * back to the chooser with a "Failed to load page" toast. Each test opens the control panel URL
 * first, takes the client from the WebView shadow, and feeds it errors and page-finished events
 * directly.
 */
package net.lorvidex.webrtc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewClientTest {
    private main activity;
    private WebViewClient client;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(main.class).setup().get();
        activity.openWebView("https://matrix.local/ControlPanel/");
        client = shadowOf(activity.mWebView).getWebViewClient();
    }

    /**
     * Each call makes a fresh handler and a certificate for matrix.local, so only the error kind
     * differs. The handler is returned so the test can check whether proceed or cancel was called
     * on it.
     */
    private SslErrorHandler certificateError(int kind) {
        SslErrorHandler handler = new SslErrorHandler();
        SslCertificate certificate = new SslCertificate("CN=matrix.local", "CN=ca", new Date(), new Date());
        client.onReceivedSslError(activity.mWebView, handler, new SslError(kind, certificate, "https://matrix.local/"));
        return handler;
    }

    /**
     * The button's listener does its work on the main looper, so idling afterwards lets the
     * handler and activity react before the assertions.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True only when both the failure toast and the chooser's address container are showing; the
     * 100 ms idle first runs any delayed return to the chooser.
     */
    private boolean failedToLoad() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return "Failed to load page".equals(ShadowToast.getTextOfLatestToast())
                && activity.findViewById(R.id.ip_input_container).getVisibility() == View.VISIBLE;
    }

    @Test
    public void certificateErrorAsksAndContinueProceeds() {
        SslErrorHandler handler = certificateError(SslError.SSL_UNTRUSTED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SSL Certificate Error", shadowOf(dialog).getTitle());
        assertEquals("The certificate authority is not trusted. Do you want to continue anyway?",
                shadowOf(dialog).getMessage());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(handler).wasProceedCalled());
        // Proceeding keeps the page: no failure toast and no return to the chooser.
        assertFalse(failedToLoad());
    }

    @Test
    public void dialogNamesEachKindOfCertificateError() {
        // Each error kind has its own sentence ahead of the shared question, and SSL_DATE_INVALID
        // gets the generic one. Confirming each dialog closes it, so the next error in the loop is
        // not taken as a second error while a dialog is open.
        Object[][] kinds = {
                {SslError.SSL_EXPIRED, "The certificate has expired."},
                {SslError.SSL_IDMISMATCH, "The certificate has a hostname mismatch."},
                {SslError.SSL_NOTYETVALID, "The certificate is not yet valid."},
                {SslError.SSL_DATE_INVALID, "SSL Certificate error."}};
        for (Object[] kind : kinds) {
            certificateError((int) kind[0]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(kind[1] + " Do you want to continue anyway?", shadowOf(dialog).getMessage());
            click(dialog, AlertDialog.BUTTON_POSITIVE);
        }
    }

    @Test
    public void secondErrorIsCancelledAndCancelCountsAsLoadFailure() {
        SslErrorHandler first = certificateError(SslError.SSL_EXPIRED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With the first dialog still open, a second error is cancelled at once and no new dialog
        // replaces the first.
        SslErrorHandler second = certificateError(SslError.SSL_UNTRUSTED);
        assertTrue(shadowOf(second).wasCancelCalled());
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // The negative button cancels the first handler and is treated as a load failure.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(first).wasCancelCalled());
        assertTrue(failedToLoad());
    }

    @Test
    public void dismissedDialogCancelsAndLetsTheNextErrorAsk() {
        SslErrorHandler first = certificateError(SslError.SSL_EXPIRED);
        // Cancelling the dialog itself, as back or an outside tap would, acts like the negative
        // button. It also clears the open-dialog state, so the next error gets a dialog of its
        // own.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(first).wasCancelCalled());
        assertTrue(failedToLoad());

        SslErrorHandler second = certificateError(SslError.SSL_UNTRUSTED);
        assertFalse(shadowOf(second).wasCancelCalled());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void finishedPageFailsOnBlankOrNonWebUrl() {
        // A URL with a fragment is still a web URL, so the page stays and no toast appears.
        client.onPageFinished(activity.mWebView, "https://matrix.local/ControlPanel/#/");
        assertFalse(failedToLoad());
        assertNull(ShadowToast.getTextOfLatestToast());
        client.onPageFinished(activity.mWebView, "about:blank");
        assertTrue(failedToLoad());
        // The previous failure returned to the chooser, so the page is opened again before the
        // data: URL check.
        activity.openWebView("https://matrix.local/ControlPanel/");
        client.onPageFinished(activity.mWebView, "data:text/html,error");
        assertTrue(failedToLoad());
    }
}
