/*
 * Shows a modal dialog with a spinning indicator and a status line while a BluetoothSearch looks
 * for a device whose name is in the given list. If a bonded device already matches, success is
 * reported at once; otherwise an LE scan starts, and the search's status and success callbacks
 * feed the label and the owner's SearchDialogCallBack. The Back key and the cancel button both
 * close the search and report cancellation. The owner must call SetCallBack before show, and must
 * read getBluetoothDevice before Close, because Close drops the search object.
 */
package com.milalio.app.person.bluetoothdialog;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.milalio.app.person.R;
import com.milalio.app.person.bluetooth.BluetoothSearch;
import com.milalio.app.person.bluetooth.BluetoothSearchCallBack;

import java.util.ArrayList;
import java.util.List;

public class BLESearchDialog extends Dialog{

	protected static final String TAG = "BLESearchDialog";
	
	Context context;
	String hint;
	/**
	 * Replaced by the constructor argument; these names are handed unchanged to BluetoothSearch.
	 */
	List<String> deviceLst = new ArrayList<String>();
	SearchDialogCallBack callBack;
    TextView statusTV = null;
    BluetoothSearch search;
    Button cancelSearchBt;
    
	public BLESearchDialog(Context context,String hint, List<String> deviceLst) {
		super(context,R.style.Dialog);
		this.context = context;
		this.hint = hint;
		this.deviceLst = deviceLst;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Init();
	}

	/**
	 * All setup runs inside one try, so a failure partway is only logged and the dialog stays with
	 * whatever was already set up.
	 */
	private void Init() {
		try{
			View view =  LayoutInflater.from(context).inflate(R.layout.dialog_ble_search,null);
			setContentView(view);
			
			statusTV = (TextView)view.findViewById(R.id.searchBLInfo);
			statusTV.setText(hint);
			
			//开始动画
			//动画切换
			Animation mRotateAnimation = new RotateAnimation(0, 360 * 2, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF,
	                0.5F);
	        // Two full turns per 1200 ms cycle, which is 600 ms per turn around the view's centre,
	        // restarted forever at constant speed.
	        mRotateAnimation.setFillAfter(true);
	        mRotateAnimation.setInterpolator(new LinearInterpolator());
	        mRotateAnimation.setDuration(1200);
	        mRotateAnimation.setRepeatCount(Animation.INFINITE);
	        mRotateAnimation.setRepeatMode(Animation.RESTART);
			
	        findViewById(R.id.progressBarBL).setAnimation(mRotateAnimation);
	        
	        setOnKeyListener(new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
					// Checking for a repeat count of 0 means a held Back key acts only once;
					// returning false leaves the key event unconsumed.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ) {
	            		Log.i(TAG, "KEYCODE_BACK");
	            		// Close runs first so the search is stopped and the dialog dismissed
	            		// before the owner hears of the cancel.
	            		Close();
	            		CancelNotify();
	            	}
					return false;
				}
			});
	        
	        cancelSearchBt = (Button)view.findViewById(R.id.cancelSearchBt);
	        cancelSearchBt.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Close();
					CancelNotify();
				}});
	        //设置窗口
	    	Window dialogWindow = getWindow();
	        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	        DisplayMetrics d =  context.getResources().getDisplayMetrics(); 
	        // The dialog is half the screen width, for example 540 px on a 1080 px wide display.
	        lp.width = (int) (d.widthPixels * 0.5);
	        dialogWindow.setAttributes(lp);
	        
			search = new BluetoothSearch(context,deviceLst);
			
			// A return of -3 is shown as no Bluetooth support, and no scan is started.
			if (search.InitBthDevice() == -3) {
				statusTV.setText("设备不支持蓝牙");
			} else {
				// A bonded match reports success here during onCreate, so only a callback set
				// before show receives it.
				if (search.IsInBondedDevices()) {
					SuccessNotify();
				} else
					search.ScanLeDevice(true);
			}
			
			search.SetCallBack(new BluetoothSearchCallBack(){
				@Override
				public void Status(String status) {
					statusTV.setText(status);
				}
				@Override
				public void Success() {
					SuccessNotify();
				}});
			
		}catch(Exception ex){
			Log.e(TAG, "Init error = " + ex.getMessage());
		}
	}
	
	/**
	 * Shows the connecting status, then tells the owner, which is expected to fetch the device
	 * next.
	 */
	private void SuccessNotify(){
		statusTV.setText("连接设备中");
		if (callBack != null) 
			callBack.Success();
	}
	
	private void CancelNotify(){
		statusTV.setText("取消查找");
		if (callBack != null) 
			callBack.Cancel();
	}
	
	public void SetCallBack(SearchDialogCallBack callBack){
		this.callBack = callBack;
	}
	
	/**
	 * Returns null after Close, because Close clears the search.
	 */
	public BluetoothDevice getBluetoothDevice(){
		if (search != null )
			return search.getBluetoothDevice();
		else
		    return null;
	}
	
	/**
	 * The null check makes repeated calls harmless, for example Back followed by the owner's own
	 * Close: only the first call stops the search and dismisses.
	 */
	public void Close(){
		try{
			if (search != null ){
				search.Close();
				search = null;
				dismiss();
			}
		}catch(Exception ex){
			Log.e(TAG, "Close error = " + ex.getMessage());
		}
	}
}
