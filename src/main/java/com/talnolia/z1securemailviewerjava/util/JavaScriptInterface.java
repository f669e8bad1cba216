/*
 * Connects a WebView page to the app for blob downloads. getBase64StringFromBlobUrl builds a
 * javascript: URL that fetches the blob, reads it as a data URL and passes it, with a filename, to
 * notifyDownloadCallback. Because that method is called from the WebView rather than the main
 * thread, it posts the pair to LiveData, which then delivers it to observers on the main thread.
 */
package com.talnolia.z1securemailviewerjava.util;

import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class JavaScriptInterface {

    @NonNull
    private final MutableLiveData<String[]> downloadCallback = new MutableLiveData<>();

    public LiveData<String[]> getDownloadCallback() {
        return downloadCallback;
    }
    
    @NonNull
    public static String getBase64StringFromBlobUrl(@NonNull String url){
        if(url.startsWith("blob")){
            // The script relies on the page defining window.filenameForBlob and on this object
            // being registered under the name "Android".
            return "javascript: var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', '"+ url +"', true);" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "    if (this.status == 200) {" +
                    "        var blob = this.response;" +
                    "        var reader = new FileReader();" +
                    "        reader.readAsDataURL(blob);" +
                    "        reader.onloadend = function() {" +
                    "            base64data = reader.result;" +
                    "            Android.notifyDownloadCallback(base64data, window.filenameForBlob('" + url + "'));" +
                    "        }" +
                    "    }" +
                    "};" +
                    "xhr.send();";
        }
        return "javascript: console.log('Not a valid blob URL');";
    }

    @JavascriptInterface
    public void notifyDownloadCallback(@NonNull String base64Data, @NonNull String filename) {
        downloadCallback.postValue(new String[] { base64Data, filename });
    }
}
