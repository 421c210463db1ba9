/*
 * Stand-in for okhttputils' StringCallback (see OkHttpUtils): the answer's body as text on the
 * main looper, or the failed call and its exception.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {

    public abstract void onResponse(String response);

    public abstract void onError(Call call, Exception e);
}
