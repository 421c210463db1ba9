/*
 * Full-screen page that loads the URL passed in the launching intent's "url" extra into a plain
 * WebView set up with the shared settings.
 */
package com.milalio.app.base.view;

import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.milalio.app.base.util.WebViewUtils;

/**
 * 自定义通用网站展示页面
 */
public class CustomWebViewActivity extends AbstractActivity {
    /**
     * 浏览器view
     */
    public WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CookieManager.getInstance().setAcceptCookie(true);// Cookie机制
        initView();
        initEvent();
    }

    /**
     * 视图初始化
     */
    @Override
    public void initView() {
        // The launching intent must carry extras with a non-null "url" string; the view is built
        // in code, so no layout resource is involved.
        webview = new WebView(this);

        WebViewUtils.initWebViewSettings(webview);

        String url = this.getIntent().getExtras().getString("url");
        Log.i("获取到的url值为", url);
        webview.loadUrl(url);
        setContentView(webview);
    }

    /**
     * 数据初始化
     */
    @Override
    public void initData() {

    }

    /**
     * 事件初始化
     */
    @Override
    public void initEvent() {

    }
}
