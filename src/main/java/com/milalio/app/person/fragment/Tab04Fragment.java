/*
 * Fragment that shows the fragment_tab04 layout, stored in rootView. The init hooks are empty and
 * are not called from onCreateView.
 */
package com.milalio.app.person.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milalio.app.base.view.AbstractFragment;
import com.milalio.app.person.R;

/**
 * Tab04
 */
public class Tab04Fragment extends AbstractFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves it to the fragment manager to attach the view to the container.
        rootView = inflater.inflate(R.layout.fragment_tab04, container, false);
        return rootView;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initEvent() {

    }

    @Override
    public void initData() {

    }
}
