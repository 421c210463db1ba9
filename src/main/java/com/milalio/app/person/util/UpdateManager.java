/*
 * Asks the server for the newest app version and compares its versionCode with the installed one.
 * A higher remote code opens a dialog whose download button opens the download URL; otherwise an
 * "up to date" toast is shown. checkUpdate only fires the request, and everything else happens in
 * the callback. isShowMsg controls only the two toasts, never the dialog.
 */
package com.milalio.app.person.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.milalio.app.person.AppConstants;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 软件更新：向服务器查询最新版本，有新版本时提示下载
 */
public class UpdateManager {

    private Context mContext;
    /** 是否显示"已是最新版本"和"检查失败"的提示 */
    private boolean isShowMsg;

    public UpdateManager(Context context, boolean isShowMsg) {
        this.mContext = context;
        this.isShowMsg = isShowMsg;
    }

    /**
     * 检查软件更新
     */
    public void checkUpdate() {
        // POST with no parameters. The expected reply is JSON with a boolean success and a msg
        // object holding versionCode, an optional versionName and downloadUrl.
        OkHttpUtils.post().url(AppConstants.API_URL + "/app/version").build().execute(new StringCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A false success flag leaves the try and reaches the failure toast. So does a
                    // parse error, a missing versionCode or downloadUrl, or a failed version
                    // lookup.
                    if (jsonObject.getBoolean("success")) {
                        JSONObject msg = jsonObject.getJSONObject("msg");
                        // Example: remote 2 against installed 1 shows the dialog, while an equal
                        // or lower code counts as up to date.
                        if (msg.getInt("versionCode") > getVersionCode()) {
                            showNoticeDialog(msg.optString("versionName", ""), msg.getString("downloadUrl"));
                        } else {
                            showMsg("当前已是最新版本");
                        }
                        // Returning here skips the failure toast that follows the catch.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showMsg("检查更新失败");
            }

            @Override
            public void onError(Call call, Exception e) {
                e.printStackTrace();
                showMsg("检查更新失败");
            }
        });
    }

    /**
     * 获取已安装的版本号
     */
    private int getVersionCode() throws Exception {
        // getPackageInfo throws if the package is not found; checkUpdate's catch turns that into
        // the failure toast.
        return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
    }

    private void showMsg(String text) {
        if (isShowMsg) {
            Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示新版本提示
     */
    private void showNoticeDialog(String versionName, final String downloadUrl) {
        new AlertDialog.Builder(mContext)
                .setTitle("软件更新")
                .setMessage("发现新版本 " + versionName + "，是否下载？")
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }
}
