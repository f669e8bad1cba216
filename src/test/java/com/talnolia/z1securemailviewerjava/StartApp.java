/*
 * A single JUnit method builds the intent, runs the activity through setup and reports what the
 * layout holds. Which screen was chosen is judged by whether R.id.htmlWebView exists.
 */
package com.talnolia.z1securemailviewerjava;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The app's start in its host, Robolectric (not a test): starts MainActivity, with -Dmail=FILE as the
 * ACTION_VIEW data or with no file, and prints what it shows. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String mail = System.getProperty("mail");
        Intent intent = mail == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(mail).getAbsoluteFile()), "text/html");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.htmlWebView);
        TextView version = activity.findViewById(R.id.textViewVersion);
        // When the WebView is absent, the version TextView from the empty screen is assumed to
        // exist.
        System.out.println("MainActivity shows " + (webView != null
                ? "HtmlViewFragment, WebView loaded " + shadowOf(webView).getLastLoadedUrl()
                : "EmptyViewFragment, \"" + version.getText() + "\""));
    }
}
