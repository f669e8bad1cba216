/*
 * Replaces Robolectric's WebView shadow with one that changes only restoreState and leaves every
 * other shadowed call to ShadowWebView.
 */
package com.talnolia.z1securemailviewerjava;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Test host only: a device's WebView.restoreState(null) returns null, where Robolectric's ShadowWebView throws. */
@Implements(WebView.class)
public class DeviceWebViewShadow extends ShadowWebView {

    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        // A null bundle short-circuits to null, and any real bundle is passed unchanged to the
        // inherited shadow implementation.
        return inState == null ? null : super.restoreState(inState);
    }
}
