/*
 * Robolectric tests of the attachment download path. The WebView's DownloadListener turns blob
 * URLs into a script, and the page script then hands a base64 data URL and a filename to the
 * Android JavaScript interface, which these tests call directly through
 * MainActivityTest.pageHandsOver. From Android Q on, the file is expected in MediaStore Downloads.
 * Before Q, the tests fake the SDK level and external storage, then expect a
 * WRITE_EXTERNAL_STORAGE request first and a file in public Downloads after the grant. Each save
 * is checked through the intent of its notification and a toast.
 */
package com.talnolia.z1securemailviewerjava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Starts with the PDF signature and includes 0 and 255, so a lossy round trip through base64
     * or storage would change the bytes read back.
     */
    private static final byte[] BYTES = {'%', 'P', 'D', 'F', 0, 1, 2, (byte) 255};
    /**
     * NO_WRAP keeps line breaks out of the encoded part of the URL.
     */
    private static final String DATA_URL = "data:application/pdf;base64," + Base64.encodeToString(BYTES, Base64.NO_WRAP);
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test overwrites SDK_INT, so restoreSdk
     * can put back the real value.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private MainActivity activity;
    private ShadowWebView webView;

    /**
     * Runs after each test, since layOutStorageAsBeforeQ writes the static SDK_INT, which could
     * otherwise carry over into later tests in the same process.
     */
    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * Launches with an intent that carries a file URI, so HtmlViewFragment is shown; it records
     * the activity and the shadow of its WebView for the other helpers.
     */
    private ActivityController<MainActivity> startWithFile() {
        ActivityController<MainActivity> controller = MainActivityTest.startWithFile();
        activity = controller.get();
        webView = shadowOf((WebView) activity.findViewById(R.id.htmlWebView));
        return controller;
    }

    private void pageHandsOver(String dataUrl, String filename) {
        MainActivityTest.pageHandsOver(webView, dataUrl, filename);
    }

    /**
     * The tests expect exactly one notification per successful save, and none after a refused one.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void downloadListenerReadsBlobUrlsOnly() {
        startWithFile();
        DownloadListener listener = webView.getDownloadListener();

        // A blob URL makes the listener load a javascript: URL that fetches the blob by XHR and
        // passes its base64 data and the name from window.filenameForBlob back through
        // Android.notifyDownloadCallback.
        listener.onDownloadStart("blob:file:///a1b2", "agent", "", "application/pdf", 8);
        String script = webView.getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains("xhr.open('GET', 'blob:file:///a1b2', true);"));
        assertTrue(script.contains("Android.notifyDownloadCallback(base64data, window.filenameForBlob('blob:file:///a1b2'));"));

        // Any other scheme only logs to the console, so a plain https link starts no download.
        listener.onDownloadStart("https://mail.example/a.pdf", "agent", "", "application/pdf", 8);
        assertEquals("javascript: console.log('Not a valid blob URL');", webView.getLastLoadedUrl());
    }

    @Test
    public void savesIntoMediaStoreDownloadsAndNotifies() throws Exception {
        startWithFile();

        pageHandsOver(DATA_URL, "report.pdf");

        // Only the first insert is inspected, and its relative path puts the file in a fixed
        // subfolder of Download.
        ContentValues values = shadowOf(application.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("report.pdf", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/pdf", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Download/Z1 SecureMail Viewer/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        List<Notification> notifications = notifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("report.pdf", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(application.getString(R.string.notification_download_completed), notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The notification opens the inserted MediaStore row directly, and reading it back must
        // give the original bytes.
        assertTrue(open.getData().toString().startsWith("content://media/external_primary/downloads/"));
        try (InputStream in = application.getContentResolver().openInputStream(open.getData())) {
            assertArrayEquals(BYTES, in.readAllBytes());
        }
        assertEquals(application.getString(R.string.file_created_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesAttachmentsOfEveryMimeType() throws Exception {
        startWithFile();

        // A text type shows that saving is not limited to PDFs; the decoded payload must read back
        // as Hi.
        pageHandsOver("data:text/plain;base64,SGk=", "note.txt");

        Uri uri = shadowOf(notifications().get(0).contentIntent).getSavedIntent().getData();
        try (InputStream in = application.getContentResolver().openInputStream(uri)) {
            assertEquals("Hi", new String(in.readAllBytes()));
        }
    }

    /**
     * Pretends to run on Android P with both external storage roots in a temporary folder, so the
     * pre-Q branch writes real files that the test can inspect; returns the Downloads directory
     * under that root.
     */
    private File layOutStorageAsBeforeQ() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Test
    public void beforeQAsksForPermissionThenSavesInPublicDownloads() throws Exception {
        File downloads = layOutStorageAsBeforeQ();
        // Denied up front, so the first hand-over must request permission instead of writing.
        shadowOf(application).denyPermissions(WRITE);
        startWithFile();

        pageHandsOver(DATA_URL, "report.pdf");

        File saved = new File(downloads, "report.pdf");
        // Nothing is written while permission is pending, yet the file appears after the grant
        // without a second hand-over, so the attachment is kept until the result arrives.
        assertFalse(saved.exists());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);

        // The shadow grant comes before the callback so any later permission check also sees WRITE
        // as granted.
        shadowOf(application).grantPermissions(WRITE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Lets work queued on the main thread finish before the file is asserted.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(BYTES, Files.readAllBytes(saved.toPath()));
        Uri uri = shadowOf(notifications().get(0).contentIntent).getSavedIntent().getData();
        // Pre-Q files are exposed through the app's own provider authority under a downloads path,
        // not through a MediaStore URI.
        assertEquals("content://com.talnolia.z1securemailviewerjava.provider/downloads/report.pdf", uri.toString());

        // Saving the same name again must leave the file with identical bytes.
        pageHandsOver(DATA_URL, "report.pdf");
        assertArrayEquals(BYTES, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void beforeQPermissionGrantedAfterRecreateDoesNotCrash() {
        layOutStorageAsBeforeQ();
        shadowOf(application).denyPermissions(WRITE);
        ActivityController<MainActivity> controller = startWithFile();
        pageHandsOver(DATA_URL, "report.pdf");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        controller.recreate();
        shadowOf(application).grantPermissions(WRITE);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void beforeQRefusesNameThatLeavesDownloads() {
        File downloads = layOutStorageAsBeforeQ();
        shadowOf(application).grantPermissions(WRITE);
        startWithFile();

        // This name would resolve to the parent of Downloads, and even with permission granted
        // nothing may be written there and no notification posted.
        pageHandsOver(DATA_URL, "../report.pdf");

        assertFalse(new File(downloads.getParentFile(), "report.pdf").exists());
        assertTrue(notifications().isEmpty());
    }
}
