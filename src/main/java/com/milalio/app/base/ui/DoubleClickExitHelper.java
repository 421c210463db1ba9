/*
 * Handles the back key so that an activity exits only on a second press: the first press shows a
 * toast and records the time, and a second press within 2000 ms finishes the activity. The caller
 * forwards onKeyDown and returns the result.
 */
package com.milalio.app.base.ui;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * 双击返回键退出
 */
public class DoubleClickExitHelper {

    /** 两次按键的最大间隔(毫秒) */
    private static final long EXIT_INTERVAL = 2000;

    private final Activity mActivity;
    /**
     * Starts at -2000 so the first press always shows the toast, because uptime is never negative
     * and now + 2000 is not below 2000. Example: presses at 5000 and 6500 are 1500 apart and
     * finish; presses at 5000 and 7100 are 2100 apart, so the toast shows again and the window
     * restarts.
     */
    private long mLastBackTime = -EXIT_INTERVAL;

    public DoubleClickExitHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * 第一次按返回键提示，2秒内再按一次退出
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            // Other keys are not consumed, so the caller can handle them.
            return false;
        }
        long now = SystemClock.uptimeMillis();
        if (now - mLastBackTime < EXIT_INTERVAL) {
            mActivity.finish();
        } else {
            mLastBackTime = now;
            Toast.makeText(mActivity, "再按一次退出程序", Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
