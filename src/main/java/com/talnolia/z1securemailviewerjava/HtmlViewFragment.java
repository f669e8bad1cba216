/*
 * Shows the URI that the hosting activity was started with in a WebView and turns blob downloads
 * from that page into saved files. A download click loads JavaScript that reads the blob and calls
 * back through the "Android" interface, and that LiveData feeds DownloadUtil. When storage
 * permission is missing, DownloadUtil instead parks the data in valuesForPostPermission and asks
 * for the permission, and onRequestPermissionsResult retries the save with the parked values. The
 * webView field is only set between onActivityCreated and onDestroyView.
 */
package com.talnolia.z1securemailviewerjava;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import com.talnolia.z1securemailviewerjava.util.DownloadUtil;
import com.talnolia.z1securemailviewerjava.util.JavaScriptInterface;
import com.talnolia.z1securemailviewerjava.util.PermissionUtil;

public class HtmlViewFragment extends Fragment {

    private WebView webView;
    /**
     * DownloadUtil posts to this when it must wait for permission, and its observer copies the
     * data and the filename into the two fields below.
     */
    private MutableLiveData<String[]> valuesForPostPermission;
    private String base64DataForPostPermission;
    private String filenameForPostPermission;

    public static HtmlViewFragment newInstance() {
        return new HtmlViewFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        webView = getView().findViewById(R.id.htmlWebView);
        // valuesForPostPermission is created only after the download observer is registered here;
        // this works because that observer reads the field when a download arrives, not when it is
        // registered.
        displayHtmlWhenDataExists(savedInstanceState);
        createRequestPermissionCallback();
        addDownloadListener();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addOnBackPressedCallback();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView = null;
        filenameForPostPermission = null;
        base64DataForPostPermission = null;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The WebView history is restored here, which is why loadUrl is skipped when a saved state
        // exists.
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    private void displayHtmlWhenDataExists(@Nullable Bundle savedInstanceState) {
        Intent intent = getActivity().getIntent();
        Uri uri = intent.getData();

        if (uri != null) {
            JavaScriptInterface javaScriptInterface = new JavaScriptInterface();
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(javaScriptInterface, "Android");
            createWebViewCallBack(javaScriptInterface);
            // The marker is appended straight onto the default user agent, with no separator.
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "Z1KHTML iPhone");
            // On recreation the page comes back from the saved WebView state, so the URL is loaded
            // only on first creation.
            if (savedInstanceState == null) {
                webView.loadUrl(uri.toString());
            }
        }
    }

    private void addOnBackPressedCallback()
    {
        // The callback is registered without a lifecycle owner, so it stays active until remove()
        // is called.
        getActivity().getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                if(webView.canGoBack()) {
                    webView.goBack();
                }
                else {
                    // Removing itself before calling onBackPressed lets the dispatcher fall
                    // through to the default back behaviour instead of running this callback
                    // again.
                    remove();
                    getActivity().onBackPressed();
                }
            }
        });
    }

    private void addDownloadListener() {
        // Every download, whatever its URL, loads the script from getBase64StringFromBlobUrl; a
        // URL that is not a blob only logs a console message.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                webView.loadUrl(JavaScriptInterface.getBase64StringFromBlobUrl(url)));
    }

    private void createWebViewCallBack(@NonNull JavaScriptInterface javaScriptInterface) {
        // values holds the data URL and the filename sent from JavaScript; the observer is tied to
        // the fragment lifecycle, so it fires only while the fragment is at least started.
        javaScriptInterface.getDownloadCallback().observe(this, values ->
            DownloadUtil.downloadAndNotify(this, valuesForPostPermission, values[0], values[1])
        );
    }

    private void createRequestPermissionCallback() {
        valuesForPostPermission = new MutableLiveData<>();
        valuesForPostPermission.observe(this, values -> {
            base64DataForPostPermission = values[0];
            filenameForPostPermission = values[1];
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == PermissionUtil.PERMISSION_REQUEST_CODE) {
            // The save is retried only when the one requested permission was granted and a parked
            // download exists; after a denial the parked values stay in place until the next
            // download or until the view is destroyed.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED && base64DataForPostPermission != null) {
                DownloadUtil.downloadAndNotify(this, valuesForPostPermission, base64DataForPostPermission, filenameForPostPermission);
            }
        }
    }
}
