/*
 * Plain Dialog subclass that adds nothing to the platform dialog yet.
 */
package com.milalio.app.base.ui.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * 等待窗口
 */
public class WaitDialog extends Dialog {

    public WaitDialog(Context context) {
        super(context);
    }
}
