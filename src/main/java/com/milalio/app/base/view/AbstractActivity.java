package com.milalio.app.base.view;

import android.app.Activity;

import com.milalio.app.base.itf.ItfView;

/**
 * android.app.Activity 的父类
 */
public abstract class AbstractActivity extends Activity implements
        ItfView {

}
