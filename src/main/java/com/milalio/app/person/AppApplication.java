/*
 * Application subclass that keeps the logged-in user as keys in the AppConfig store and performs
 * the login request. onCreate publishes the instance through static accessors, then initLogin
 * derives the login flags from the stored keys, wiping them when no valid id is stored. login
 * posts credentials and, on success, saves the returned profile, re-runs initLogin and replaces
 * the calling activity with MainActivity.
 */
package com.milalio.app.person;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.Toast;

import com.milalio.app.base.BaseApplication;
import com.milalio.app.person.bean.UserInfo;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Properties;

import okhttp3.Call;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

/**
 * 全局应用程序类：用于保存和调用全局应用配置及访问网络数据
 */
public class AppApplication extends BaseApplication {

    /* 登录信息 */
    private boolean isLogin; // 登录状态
    /**
     * Positive stored user id while logged in; cleanLoginInfo resets it to 0.
     */
    private Long loginUserId; // 登录用户的id
    private static AppApplication instance;
    /**
     * 防止弹窗重复/太多
     */
    private static String lastToast = "";
    private static long lastToastTime = 0;

    /**
     * 获取Application
     *
     * @return
     */
    public static BaseApplication context() {
        return appContext();
    }

    public static BaseApplication getInstance() {
        return getAppInstance();
    }

    static Context _context;
    static Resources _resource;

    /**
     * Returns null until onCreate has run, because _context is assigned only there.
     */
    public static synchronized AppApplication appContext() {
        return (AppApplication) _context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        _context = this;
        // 初始化登录信息
        initLogin();
    }

    /**
     * Each call reloads the whole config file through AppConfig, so reading several keys means
     * several file reads.
     */
    public String getProperty(String key) {
        return AppConfig.getAppConfig(this).get(key);
    }

    public void removeProperty(String... key) {
        AppConfig.getAppConfig(this).remove(key);
    }

    public boolean containsProperty(String key) {
        Properties props = getProperties();
        return props.containsKey(key);
    }

    public Properties getProperties() {
        return AppConfig.getAppConfig(this).get();
    }

    public void setProperties(Properties ps) {
        AppConfig.getAppConfig(this).set(ps);
    }

    /**
     * 初始化登录信息
     */
    private void initLogin() {
        UserInfo user = getLoginUser();
        // getLoginUser never returns null, and a missing or non-numeric user.userId parses to 0.
        // For example, "42" logs in with id 42, while "abc" gives 0 and wipes all user keys.
        if (user != null && user.getUserId() > 0) {
            isLogin = true;
            loginUserId = user.getUserId();
        } else {
            cleanLoginInfo();
        }
    }

    /**
     * 获取登录用户信息
     *
     * @return
     */
    public UserInfo getLoginUser() {
        // Builds a fresh object from the stored keys on every call; missing string keys come back
        // as null.
        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(NumberUtils.toLong(getProperty("user.userId"), 0l));
        userInfo.setUserName(getProperty("user.userName"));
        userInfo.setPassword(getProperty("user.password"));
        userInfo.setRealName(getProperty("user.realName"));
        userInfo.setMobile(getProperty("user.mobile"));
        userInfo.setEmail(getProperty("user.email"));
        return userInfo;
    }

    /**
     * 保存登录信息
     *
     * @param user
     */
    public void updateUserInfo(final UserInfo user) {
        // The anonymous Properties is filled in its initializer. AppConfig.set merges it into the
        // store, overwriting these five keys and keeping all others. Properties rejects null
        // values, so every getter used here must return non-null.
        setProperties(new Properties() {
            private static final long serialVersionUID = 1L;

            {
                setProperty("user.userId", user.getUserId() + "");
                setProperty("user.userName", user.getUserName());
                setProperty("user.realName", user.getRealName());
                setProperty("user.mobile", user.getMobile());
                setProperty("user.email", user.getEmail());
            }
        });
    }

    /**
     * 清除登录信息
     */
    public void cleanLoginInfo() {
        // Flags are reset before the keys are removed. Removing keys that are absent has no
        // effect, so calling this while logged out is harmless.
        loginUserId = 0L;
        isLogin = false;
        removeProperty("user.userId", "user.userName", "user.email", "user.realName", "user.mobile", "user.password");
    }

    public static AppApplication getAppInstance() {
        return instance;
    }

    /**
     * Sends userName and password as form parameters to API_URL plus /person/login. The reply is
     * expected to be JSON with a boolean "success" and, on success, a "msg" object holding the
     * user fields.
     */
    public void login(String userNameValue, String passwordValue, Activity activity) {
        try {
            OkHttpUtils
                    .post()
                    .url(AppConstants.API_URL + "/person/login")
                    .addParams("userName", userNameValue)
                    .addParams("password", passwordValue)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // A reply that is not JSON or lacks "success" or "msg" throws here
                                // and ends in the parse-error toast.
                                JSONObject jsonObject = new JSONObject(response);
                                boolean success = jsonObject.getBoolean("success");
                                if (success) {
                                    final JSONObject msg = jsonObject.getJSONObject("msg");
                                    AppApplication.this.updateUserInfo(new UserInfo() {
                                        {
                                            // optLong and optString supply 0 and empty strings for
                                            // absent fields, so the saved profile holds no nulls.
                                            setUserId(msg.optLong("userId", 0L));
                                            setUserName(msg.optString("userName", ""));
                                            setPassword(msg.optString("password", ""));
                                            setRealName(msg.optString("realName", ""));
                                            setMobile(msg.optString("mobile", ""));
                                            setEmail(msg.optString("email", ""));
                                        }
                                    });
                                    // Re-reading the store refreshes isLogin and loginUserId from
                                    // what was just saved.
                                    AppApplication.this.initLogin();
                                    Intent intent = new Intent(activity, MainActivity.class);
                                    activity.startActivity(intent);
                                    // Finishing the calling activity means back from MainActivity
                                    // does not return to it.
                                    activity.finish();
                                } else {
                                    Toast.makeText(activity, "用户名密码错误", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(activity, "解析错误", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(Call call, Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "请求错误", Toast.LENGTH_SHORT).show();
                        }
                    });
        } catch (Exception e) {
            // Catches failures while building or dispatching the request; these are only logged.
            e.printStackTrace();
        }
    }

}
