/*
 * Robolectric tests of MainActivity's two start modes and of the WebView screen, plus static
 * helpers that DownloadTest reuses. startWithFile launches with an ACTION_VIEW file URI, so
 * HtmlViewFragment is chosen. pageHandsOver stands in for the page script and then idles the main
 * looper. The tests cover the empty screen, the WebView setup, back navigation and state surviving
 * recreation.
 */
package com.talnolia.z1securemailviewerjava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnolia.z1securemailviewerjava.util.JavaScriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String MAIL = "file:///sdcard/Download/mail.html";
    /**
     * Stands for a page reached from MAIL and is used to build back history.
     */
    static final String LINKED = "file:///sdcard/Download/linked.html";

    static ActivityController<MainActivity> startWithFile() {
        // setup() drives create, start and resume, so the fragment and its WebView exist on
        // return.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(MAIL))).setup();
    }

    /** Plays the page's part: its script hands the attachment to the registered Android interface. */
    static void pageHandsOver(ShadowWebView webView, String dataUrl, String filename) {
        ((JavaScriptInterface) webView.getJavascriptInterface("Android")).notifyDownloadCallback(dataUrl, filename);
        // Idling runs work the interface queued on the main thread, so callers can assert on its
        // effects straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutFileShowsGreyLogoAndVersion() {
        // Built without intent data, so the empty view is expected.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView version = activity.findViewById(R.id.textViewVersion);
        assertEquals("Version 1.0 Build 0002", version.getText().toString());
        // Compared against a matrix with saturation 0, which is the greyscale filter the logo is
        // expected to carry.
        ColorMatrix shown = new ColorMatrix();
        ((ColorMatrixColorFilter) ((ImageView) activity.findViewById(R.id.imageViewEmpty)).getColorFilter()).getColorMatrix(shown);
        ColorMatrix grey = new ColorMatrix();
        grey.setSaturation(0);
        assertArrayEquals(grey.getArray(), shown.getArray(), 0f);
    }

    @Test
    public void withFileLoadsItInWebViewWithJavaScriptInterface() {
        WebView webView = startWithFile().get().findViewById(R.id.htmlWebView);
        ShadowWebView shadow = shadowOf(webView);

        assertEquals(MAIL, shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadow.getJavascriptInterface("Android") instanceof JavaScriptInterface);
        // Only the suffix is checked, so the rest of the user agent may vary.
        assertTrue(webView.getSettings().getUserAgentString().endsWith("Z1KHTML iPhone"));
    }

    @Test
    public void backGoesBackInWebViewElseLeaves() {
        MainActivity activity = startWithFile().get();
        ShadowWebView shadow = shadowOf((WebView) activity.findViewById(R.id.htmlWebView));

        // With history, back must call goBack once and keep the activity; without history, goBack
        // is not called again and the activity finishes.
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadow.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreateRestoresWebViewState() {
        ActivityController<MainActivity> controller = startWithFile();
        ShadowWebView before = shadowOf((WebView) controller.get().findViewById(R.id.htmlWebView));
        // Two entries make LINKED current with MAIL behind it, so a restored WebView must report
        // LINKED and canGoBack.
        before.pushEntryToHistory(MAIL);
        before.pushEntryToHistory(LINKED);

        controller.recreate();

        WebView webView = controller.get().findViewById(R.id.htmlWebView);
        assertEquals(LINKED, webView.getUrl());
        assertTrue(webView.canGoBack());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The recreated WebView must again reach the activity through the Android interface, as
        // the saved-file toast shows.
        pageHandsOver(shadowOf(webView), "data:application/pdf;base64,JVBERg==", "a.pdf");
        assertEquals(controller.get().getString(R.string.file_created_toast), ShadowToast.getTextOfLatestToast());
    }
}
