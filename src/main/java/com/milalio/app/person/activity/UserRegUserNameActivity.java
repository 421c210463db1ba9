/*
 * Collects a user name and password from two text fields and posts them as form parameters to a
 * registration endpoint when the register button is clicked. onCreate first inflates the layout
 * and looks up the views, then attaches the click listener, which hands off to onClickBtnRegister.
 * The boolean "success" in the JSON reply decides the outcome. True shows a success toast and asks
 * the application instance to log in with the same credentials. False shows the server's "msg"
 * text, and both unparsable replies and transport errors end in one generic error toast.
 */
package com.milalio.app.person.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.milalio.app.base.view.AbstractActivity;
import com.milalio.app.person.AppApplication;
import com.milalio.app.person.R;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONObject;

public class UserRegUserNameActivity extends AbstractActivity {

    private Button btnRegister;
    private EditText etUserName;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initEvent();
    }

    /**
     * initEvent must run after initView or btnRegister is still null.
     */
    @Override
    public void initView() {
        setContentView(R.layout.activity_user_reg_username);
        btnRegister = (Button) findViewById(R.id.btn_register);
        etUserName = (EditText) findViewById(R.id.et_username);
        etPassword = (EditText) findViewById(R.id.et_password);

    }

    /**
     * onCreate never calls initData, and it has no body here.
     */
    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBtnRegister(v);
            }
        });
    }

    private void onClickBtnRegister(View v) {
        // Both values are read once, at click time, and captured as final so the asynchronous
        // callback logs in with exactly what was submitted.
        final String userNameValue = etUserName.getText().toString();
        final String passwordValue = etPassword.getText().toString();
        OkHttpUtils.post().url("https://api.registration.example/api/user/person/registerByUserName").
                addParams("userName", userNameValue).
                addParams("password", passwordValue).
                build().
                execute(new StringCallback() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A body that is not JSON, or that lacks "success" or "msg", throws
                            // here and lands in the catch below. A plain "OK" body, for example,
                            // shows the request-error toast.
                            JSONObject jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                Toast.makeText(UserRegUserNameActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                                // Login reuses the just-registered credentials and gets this
                                // activity as its context.
                                AppApplication.getAppInstance().login(userNameValue,passwordValue,UserRegUserNameActivity.this);
                            } else {
                                String msg = jsonObject.getString("msg");
                                Toast.makeText(UserRegUserNameActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(UserRegUserNameActivity.this, "请求错误", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(final Call call, final Exception e) {
                        // Network or HTTP failures take this path, not onResponse, so the JSON
                        // branches above never see them.
                        e.printStackTrace();
                        Toast.makeText(UserRegUserNameActivity.this, "请求错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
