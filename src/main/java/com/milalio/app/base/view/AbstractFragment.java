/*
 * Base support-library fragment that must implement the view, event and data setup steps and holds
 * a root view.
 */
package com.milalio.app.base.view;

import android.support.v4.app.Fragment;
import android.view.View;

import com.milalio.app.base.itf.ItfView;

/**
 * android.support.v4.app.Fragment 的父类
 */
public abstract class AbstractFragment extends Fragment implements
        ItfView {

    protected View rootView;

}
