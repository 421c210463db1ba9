/*
 * Fragment that builds its view in code. onCreateView runs initView, initEvent and initData in
 * that order, so a CustomWebView becomes the root view before initData loads the site's index page
 * over HTTPS.
 */
package com.milalio.app.person.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milalio.app.base.view.AbstractFragment;
import com.milalio.app.base.view.CustomWebView;
import com.milalio.app.person.AppConstants;

/**
 * Tab01：网站首页
 */
public class Tab01Fragment extends AbstractFragment {
    /**
     * 浏览器view
     */
    public CustomWebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: initData uses webView, which stays null until initView has run.
        initView();
        initEvent();
        initData();
        return rootView;
    }

    /**
     * 视图初始化
     */
    @Override
    public void initView() {
        webView = new CustomWebView(getActivity());
        // The web view is the fragment's whole view; no layout is inflated.
        rootView = webView;
    }

    /**
     * 事件初始化
     */
    @Override
    public void initEvent() {

    }

    /**
     * 数据初始化
     */
    @Override
    public void initData() {
        webView.loadUrl("https://" + AppConstants.HOST + "/index.html");
    }
}
