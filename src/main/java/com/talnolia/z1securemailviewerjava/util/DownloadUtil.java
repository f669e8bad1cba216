/*
 * Saves a base64 data URL as a file in the public Downloads area and posts a notification that
 * opens it. downloadAndNotify decodes the data, then uses MediaStore on Android Q and above or a
 * direct file write on older versions; both paths end in NotificationUtil. When write permission
 * is still needed, it parks the data in the given LiveData and requests the permission instead of
 * saving, so the caller must retry once it is granted.
 */
package com.talnolia.z1securemailviewerjava.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import com.talnolia.z1securemailviewerjava.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DownloadUtil {

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void downloadAndNotify(@NonNull Fragment fragment, @NonNull MutableLiveData<String[]> valuesForPostPermission, @NonNull String base64Data, @NonNull String filename) {

        if(PermissionUtil.checkIfWritePermissionIsNeededAndMissing(fragment.getContext())) {
            // postValue delivers on the main thread later, so the observer stores these values
            // after this method has returned.
            valuesForPostPermission.postValue(new String[] { base64Data, filename });
            PermissionUtil.requestExternalWritePermission(fragment);
            return;
        }

        try {
            // Strips a leading header such as "data:application/pdf;base64," so that only the
            // payload is decoded.
            byte[] fileAsBytes = Base64.decode(base64Data.replaceFirst("^data:.*;base64,", ""), Base64.DEFAULT);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                downloadAndNotifyQ(fragment.getContext(), fileAsBytes, filename);
            } else {
                downloadAndNotifyM(fragment.getContext(), fileAsBytes, filename);
            }

            String toastMessage = fragment.getContext().getString(R.string.file_created_toast);
            Toast.makeText(fragment.getContext(), toastMessage, Toast.LENGTH_SHORT ).show();
        } catch (IOException exception) {
            exception.printStackTrace();
            Toast.makeText(fragment.getContext(), R.string.file_not_saved_toast, Toast.LENGTH_SHORT).show();
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    public static void downloadAndNotifyQ(@NonNull Context context, @NonNull byte[] fileAsBytes, @NonNull String filename) throws IOException {
        ContentValues values = new ContentValues();

        // Every character except ASCII letters, digits and dots is dropped before the extension is
        // read, so "my report (1).pdf" becomes "myreport1.pdf" and resolves to application/pdf; an
        // unknown extension gives a null MIME type.
        String fileWithoutSpecialChar = filename.replaceAll("[^A-Za-z0-9.]", "");
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileWithoutSpecialChar));

        // The display name keeps the original filename; only the MIME lookup uses the filtered
        // copy.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Z1 SecureMail Viewer/");

        Uri uri = context.getContentResolver().insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri == null) {
            // insert returns null when the provider rejects the row, and throwing sends that case
            // to the caller's failure toast.
            throw new IOException("MediaStore refused file: " + filename);
        }

        try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
            outputStream.write(fileAsBytes);
            outputStream.flush();
        }

        NotificationUtil.createFileNotification(context, filename, uri, mimeType);
    }

    @RequiresApi(Build.VERSION_CODES.M)
    public static void downloadAndNotifyM(@NonNull Context context, @NonNull byte[] fileAsBytes, @NonNull String filename) throws IOException {

        File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(downloadDirectory + "/" + filename);
        // Comparing canonical paths rejects names that resolve outside the Downloads directory,
        // such as "../x", before anything is written.
        if (!file.getCanonicalPath().startsWith(downloadDirectory.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + filename);
        }

        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(fileAsBytes);
            fos.flush();
        }

        String fileWithoutSpecialChar = filename.replaceAll("[^A-Za-z0-9.]", "");
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileWithoutSpecialChar));
        // The authority is the package name plus ".provider"; the content URI it returns is what
        // the notification intent hands to the viewer.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

        NotificationUtil.createFileNotification(context, filename, uri, mimeType);
    }
}
