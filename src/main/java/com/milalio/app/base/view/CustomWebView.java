/*
 * WebView that accepts first- and third-party cookies, applies the shared settings when built, and
 * pauses or resumes itself as its window is hidden or shown. Both constructors route through init,
 * so any new constructor must call it too. The is_gone flag records the last GONE or VISIBLE
 * change.
 */
package com.milalio.app.base.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.milalio.app.base.util.WebViewUtils;

import java.lang.reflect.Method;

/**
 * 自定义WebView控件
 */
public class CustomWebView extends WebView {
    /** 页面是否已处于隐藏状态 */
    private boolean is_gone = false;

    public CustomWebView(Context context) {
        super(context);
        init();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * CookieManager is a process-wide singleton, so these cookie settings apply to every WebView
     * in the app, not just this one.
     */
    private void init() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        enableThirdPartyCookie(cookieManager);
        WebViewUtils.initWebViewSettings(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void enableThirdPartyCookie(CookieManager cookieManager) {
        // Third-party cookies are set per WebView only from API 21; on older versions the call is
        // skipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(this, true);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // INVISIBLE is ignored, so only GONE pauses and only VISIBLE resumes. pauseTimers and
        // resumeTimers act on all WebViews in the process, and they are skipped if the reflective
        // call before them throws.
        if (visibility == View.GONE) {
            // 不可见(隐藏时调用onPause并暂停计时器)
            try {
                Method method = WebView.class.getMethod("onPause");
                method.invoke(CustomWebView.this);
                pauseTimers();
            } catch (Exception e) {
            }
            is_gone = true;
        } else if (visibility == View.VISIBLE) {
            // 可见(显示时调用onResume)
            try {
                Method method = WebView.class.getMethod("onResume");
                method.invoke(CustomWebView.this);
                resumeTimers();
            } catch (Exception e) {

            }
            is_gone = false;
        }
    }

}
