/*
 * Sets up a WebView to run JavaScript and keep DOM storage. It also installs a default
 * WebViewClient, so clicked links load inside the view and are not handed to another app.
 */
package com.milalio.app.base.util;

import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView 工具类
 */
public class WebViewUtils {

    /**
     * 初始化WebView设置：启用JavaScript和DOM存储，页面在当前WebView内打开
     *
     * @param webView
     */
    public static void initWebViewSettings(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
    }
}
