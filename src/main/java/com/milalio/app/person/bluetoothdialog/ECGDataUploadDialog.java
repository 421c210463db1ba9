/*
 * Shows a dialog that cannot be cancelled while it uploads ECG samples, together with user id,
 * device type and heart rate, as a URL-encoded HTTPS form post, then reports the outcome. Create
 * builds the views, a Handler and the button listeners, then simulates a click on the save button,
 * which starts a worker thread at once. The worker reports through UpdateUploadECGState, and the
 * Handler turns those messages into progress, label and button changes. The volatile stopUpload
 * flag is the only path from the buttons back to the worker, which checks it between steps.
 */
package com.milalio.app.person.bluetoothdialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milalio.app.person.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ECGDataUploadDialog extends Dialog {

    protected static final String TAG = "ECGDataUploadDialog";

    public ECGDataUploadDialog(Context context) {
        super(context);
    }

    public ECGDataUploadDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * SetUploadInfo must be called before Create, because Create starts the upload immediately
     * with whatever data is stored.
     */
    public static class Builder {
        Context context;

        List<Integer> ecgLst = new ArrayList<Integer>();
        int deviceType = 0;
        int heartRate = 0;
        /**
         * Written by the buttons on the UI thread and read by the worker thread, hence volatile.
         * True asks the worker to quit at its next check.
         */
        volatile boolean stopUpload = false;
        Button exitUploadECGBt, saveUploadECGBt;
        TextView uploadECGInfo;
        ProgressBar progressBar;

        Handler uploadECGHandler;

        long userId;

        public Builder(Context context){
            this.context = context;
        }

        /**
         * A null userId throws a NullPointerException here, because it is unboxed into the
         * primitive field. The list is stored by reference, so changes made to it before the
         * worker reads it are uploaded.
         */
        public Builder SetUploadInfo(Long userId, int deviceType, List<Integer> ecgLst, int heartRate)
        {
            this.deviceType = deviceType;
            this.ecgLst = ecgLst;
            this.heartRate = heartRate;
            this.userId = userId;
            return Builder.this;
        }

        /**
         * Order matters here. The handler and both buttons must be assigned before performClick,
         * because the click disables the exit button and the worker posts to the handler. The
         * initial progress of 10 is reset to 0 by that click.
         */
        public ECGDataUploadDialog Create(){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ECGDataUploadDialog dialog = new ECGDataUploadDialog(context,R.style.Dialog);
            View layout = inflater.inflate(R.layout.ecg_uploaddata, null);
            dialog.addContentView(layout,new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            uploadECGInfo = (TextView)layout.findViewById(R.id.uploadECGInfo);

            progressBar = (ProgressBar)layout.findViewById(R.id.upLoadECGProgressBar);
            progressBar.setMax(100);
            progressBar.setProgress(10);

            // what: 1 = progress update, 2 = upload result (arg1 > 0 on success), 3 = cancelled
            uploadECGHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    // The no-argument Handler binds to the Looper of the thread that ran Create,
                    // so Create must run on a thread that has one, normally the main thread.
                    switch(msg.what){
                        case 1:
                            progressBar.setProgress(msg.arg1);
                            break;
                        case 2:
                            // On success the save button is disabled, so the exit button is the
                            // only way out. On failure the save button is relabelled, so the next
                            // click takes the restart branch.
                            if(msg.arg1 > 0){
                                uploadECGInfo.setText("心电数据已成功保存到健康档案");
                                exitUploadECGBt.setEnabled(true);
                                saveUploadECGBt.setEnabled(false);
                            }else{
                                uploadECGInfo.setText("未能将心电数据保存到健康档案，请重试");
                                saveUploadECGBt.setText("重试");
                                exitUploadECGBt.setEnabled(true);
                            }
                            break;
                        case 3:
                            uploadECGInfo.setText("您已取消保存心电数据");
                            // Relabelling makes the next click restart the upload instead of only
                            // raising the flag again.
                            saveUploadECGBt.setText("重试");
                            exitUploadECGBt.setEnabled(true);
                            break;
                    }
                }
            };

            exitUploadECGBt = (Button)layout.findViewById(R.id.exitUploadECGBt);
            exitUploadECGBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A running worker quits at its next check. A request already blocked inside
                    // httpClient.execute still runs to its end.
                    stopUpload = true;
                    dialog.dismiss();
                }
            });

            saveUploadECGBt = (Button)layout.findViewById(R.id.saveUploadECGBt);
            saveUploadECGBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // The button serves as both start and stop. Its label matches the one set
                        // by the start branch while an upload runs (after a success it keeps that
                        // label but is disabled), so a click then only raises the flag.
                        if("停止".equals(saveUploadECGBt.getText())){
                            stopUpload = true;
                        }else {
                            stopUpload = false;
                            saveUploadECGBt.setText("停止");
                            exitUploadECGBt.setEnabled(false);
                            progressBar.setProgress(0);
                            uploadECGInfo.setText("正在保存心电数据到健康档案，请稍候...");
                            // Each start spawns a new worker thread. The flag is cleared first so
                            // the new worker does not quit on a stop left from a previous run.
                            UploadECGData(userId);
                        }
                    }catch (Exception ex){
                        Log.e(TAG,"saveUploadECGBt click error: " + ex.getMessage());
                    }
                }
            });

            // Starts the upload as soon as the dialog is built, before it is shown. The exit
            // button stays disabled until the handler reports a result or a cancellation.
            saveUploadECGBt.performClick();
            exitUploadECGBt.setEnabled(false);

            dialog.setContentView(layout);
            // Back does not close the dialog. Only the exit button does, and it also sets
            // stopUpload.
            dialog.setCancelable(false);
            return dialog;
        }

        /**
         * Called from the worker thread. For example, (1, 60) moves the bar to 60 and (2, 1)
         * reports success.
         */
        void UpdateUploadECGState(int state, int progress)
        {
            Message msg =  new Message();
            msg.what = state;
            msg.arg1 = progress;
            uploadECGHandler.sendMessage(msg);
        }

        /**
         * Progress goes 0 on click, then 6, 10, 30, 60, 90 and 100 on success. Failures and
         * exceptions post state 2 with 0, and a stop check that sees the flag posts state 3 and
         * returns.
         */
        void UploadECGData(final Long userId)
        {

            Runnable run = new Runnable() {
                @Override
                public void run() {
                    try {
                        String strEcg = "";
                        UpdateUploadECGState(1, 6);
                        // Appends every sample but the last with a trailing comma, then appends
                        // the last one without a comma, so [72, 80, 75] becomes "72,80,75". The
                        // flag is checked once per sample.
                        for (int i = 0; i < ecgLst.size() - 1; ++i)
                        {
                            strEcg += ecgLst.get(i) + ",";
                            if(stopUpload){
                                UpdateUploadECGState(3, 0);
                                return;
                            }
                        }

                        {
                            // With an empty list, size() - 1 is -1, so this get throws and the
                            // outer catch posts failure. A one-element list skips the loop and
                            // sends just that value.
                            strEcg += ecgLst.get(ecgLst.size() - 1);

                            NameValuePair nv_userId = new BasicNameValuePair("userId", userId + "");
                            NameValuePair nv_ecg = new BasicNameValuePair("healthEcg", strEcg);
                            NameValuePair nv_deviceType = new BasicNameValuePair("medicalDeviceType", deviceType + "");
                            NameValuePair nv_heartRate = new BasicNameValuePair("heartRate", heartRate + "");
                            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                            nvps.add(nv_userId);
                            nvps.add(nv_ecg);
                            nvps.add(nv_deviceType);
                            nvps.add(nv_heartRate);

                            if(stopUpload){
                                UpdateUploadECGState(3, 0);
                                return;
                            }

                            UpdateUploadECGState(1, 10);
                            HttpPost httpPost = new HttpPost("https://api.health.example/api/health/saveEcg");

                            if(stopUpload){
                                UpdateUploadECGState(3, 0);
                                return;
                            }

                            try{
                                UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(nvps, "UTF-8");
                                httpPost.setEntity(encodedFormEntity);
                            }catch(UnsupportedEncodingException e){
                                e.printStackTrace();
                                UpdateUploadECGState(2, 0);
                            }

                            if(stopUpload){
                                UpdateUploadECGState(3, 0);
                                return;
                            }

                            // A new client is made per upload. The finally block shuts it down on
                            // every path out of the try, including the early stop return.
                            HttpClient httpClient = new DefaultHttpClient();

                            UpdateUploadECGState(1, 30);

                            try{
                                if(stopUpload){
                                    UpdateUploadECGState(3, 0);
                                    return;
                                }
                                // Blocks until the server answers. stopUpload is not checked while
                                // waiting.
                                HttpResponse httpResponse = httpClient.execute(httpPost);
                                if (httpResponse == null) {
                                    UpdateUploadECGState(2, 0);
                                    return;
                                }
                                UpdateUploadECGState(1, 60);
                                HttpEntity httpEntity = httpResponse.getEntity();
                                try {
                                    InputStream inputStream = httpEntity.getContent();
                                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                                    String line = null;
                                    String resultString = "";
                                    while ((line = bufferedReader.readLine()) != null) {
                                        resultString += line;
                                    }
                                    UpdateUploadECGState(1, 90);
                                    Log.i(TAG,"upload result: " + resultString);
                                    // Success is a plain substring match on the joined body, so a
                                    // reply written with different spacing, such as "success":
                                    // true, counts as a failure.
                                    if(resultString.contains("\"success\":true"))
                                    {
                                        Log.i(TAG,"upload success");
                                        UpdateUploadECGState(1, 100);
                                        // Progress 100 is posted before the result, so the bar is
                                        // full when the success text appears.
                                        UpdateUploadECGState(2, 1);
                                    }
                                    else
                                    {
                                        UpdateUploadECGState(2, 0);
                                    }
                                } catch (Exception ex) {
                                    UpdateUploadECGState(2, 0);
                                    Log.e(TAG, "httpEntity.getContent error: " + ex.getMessage());
                                }
                            } catch (ClientProtocolException e) {
                                e.printStackTrace();
                                UpdateUploadECGState(2, 0);
                            } catch (IOException e) {
                                e.printStackTrace();
                                UpdateUploadECGState(2, 0);
                            } finally {
                                httpClient.getConnectionManager().shutdown();
                            }
                        }
                    }catch (Exception ex) {
                        UpdateUploadECGState(2, 0);
                        Log.e(TAG, "healthEcg upload error: " + ex.getMessage());
                    }
                }
            };
            new Thread(run).start();
        }

    }

}
