/*
 * Finds an ECG device through BLESearchDialog, starts a device-specific Bluetooth2Base thread for
 * it, and draws the live trace, status text and heart rate on a SurfaceView. The thread posts
 * Messages to handler. handleMessage updates the shared fields ecgLst, ecgString, ecgHeartrate,
 * ecgResult and ecgDataOk, then calls DrawECG, which keeps a sliding window of samples sized to
 * the surface width. When an analysis result arrives, AlertUploadECGData either discards poor data
 * or offers to save the collected samples. CloseThread clears the held device so the measure
 * button can search again, and exitFlag stops both searching and drawing once the screen is
 * leaving.
 */
package com.milalio.app.person.bluetoothdialog;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.milalio.app.person.R;
import com.milalio.app.person.bluetooth.Bluetooth2Base;
import com.milalio.app.person.bluetooth.LiKangPC304Thread;
import com.milalio.app.person.bluetooth.LiKangPC80BThread;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

public class ECGActivity extends Activity {

	protected static final String TAG = "ECGActivity";
	
    SurfaceView ecgSurfaceView;
    Paint gridPaint;
    Paint ecgBasePaint;
    Paint ecgCurvePaint;
    Paint ecgInfoPaint;
    Button ecgBackBt;
    Button reCheckECGBt;
    TextView ecgTitleTextView; 
    
    /**
     * Samples currently on screen, trimmed by DrawECG so they fit the width; index 0 is the
     * oldest.
     */
    List<Integer> ecgDrawLst = new ArrayList<Integer>();
    
    //蓝牙相关变量
    Bluetooth2Base thread;
    BluetoothDevice device;
    Handler handler;
    /**
     * Copied from the device thread in StartThread; it stays 0 until then, and DrawECG draws no
     * curve while it is 0.
     */
    int ecgMaxValue = 0;
    /**
     * Vertical pixels per sample unit, also set by the device thread.
     */
    float ecgDrawScale = 1;
    
    /**
     * The whole measurement kept for upload, stored inverted as ecgMaxValue minus each raw sample.
     */
    List<Integer> ecgLst = new ArrayList<Integer>();
    boolean ecgDataOk = false;
    String ecgString = "";
    String ecgResult = "";
    int ecgHeartrate = 0;
    int deviceType = 0;
    /**
     * Once set, ReSearchBLE and DrawECG do nothing.
     */
    boolean exitFlag = false;
    
    /**
     * Stays null when the intent has no extras; it is passed as is to the upload dialog.
     */
    private Long userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_ecg);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.ecg_titlebar);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle !=null) {
			// NumberUtils.toLong gives 0 when the extra is missing or not a number.
			userId = NumberUtils.toLong(bundle.getString("userId"), 0L);
		}
		
		
		// Created on the main thread, so messages posted by the device thread run here on the UI
		// thread and may touch views and the shared fields.
		handler = new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg){
				// For what 1, arg1 selects the phase (1 prepare, 2 data, 3 analysing, 4 result, 5
				// stopped), arg2 1 flags a detached electrode, and obj carries the samples.
				if (msg.what == 1) {//状态的改变，数据的传输及绘制
					List<Integer> lst = (List<Integer>)msg.obj;
					if (msg.arg2 == 1) 
						ecgString = "电极脱落";
					else
						ecgString = "";
					// Preparation overwrites the electrode text and throws away any earlier
					// measurement and result.
					if (msg.arg1 == 1) { //准备状态，线性坐标
						ecgString = "正在准备测量";
						if (!ecgLst.isEmpty()){
							ecgLst.clear();
							ecgHeartrate = 0;
							ecgResult = "";
						}
						DrawECG(lst);
					}else if (msg.arg1 == 2) { //数据
						for(int i=0;i<lst.size(); i++){
							// Stored inverted; for example, with ecgMaxValue 100, a raw 30 is kept
							// as 70.
							ecgLst.add(ecgMaxValue - lst.get(i));
						}
						DrawECG(lst);
						return;
					}else if (msg.arg1 == 3){//开始分析
						ecgString = "开始分析";
					}else if (msg.arg1 == 4) //收到数据
					{
						// A result needs exactly two entries: the result code, then the heart
						// rate.
						if (lst != null && lst.size() == 2){
							Log.e(TAG,"result code = " + lst.get(0));
							if (thread != null) {
								ecgResult = thread.GetECGDes(lst.get(0));
								//是否适合上传
								ecgDataOk = thread.ECGDataOk(lst.get(0));
								ecgHeartrate = lst.get(1);
								ecgString = ecgResult;
								// An empty list leaves the current trace in place and only redraws
								// it with the new status text.
								DrawECG(new ArrayList<Integer>());
								AlertUploadECGData();
							}
						}
					}
					else if (msg.arg1 == 5) //测量停止
						ecgString = "测量停止";
				}else if (msg.what == 2) {
					// For what 2, arg1 is the electrode flag; arg2 above 0 means the samples
					// belong to a measurement and are kept, while 0 or less resets the stored
					// measurement.
					List<Integer> lst = (List<Integer>)msg.obj;
					
					if (msg.arg1 == 1) //电极脱落
						ecgString = "电极脱落";
					else
						ecgString = "";
					
					if (msg.arg2 > 0) { //转化数据
						for(int i=0;i<lst.size(); i++){
							ecgLst.add(ecgMaxValue - lst.get(i));
						}
					}else {
						if (!ecgLst.isEmpty()){
							ecgLst.clear();
							ecgHeartrate = 0;
							ecgResult = "";
						}
					}
						
					DrawECG(lst);
				}else if (msg.what == 3){//分析心电图,(分析的数据不显示了，成功以后可以上传)
					if (thread != null) {
						ecgResult = thread.GetECGDes(msg.arg1);
						//是否适合上传
						ecgDataOk = thread.ECGDataOk(msg.arg1);
						ecgString = ecgResult;
						ecgHeartrate = msg.arg2;
						DrawECG(new ArrayList<Integer>());
						AlertUploadECGData();
					}
				}else if (msg.what == 110) {//设备断开
					ecgString = "设备已断开，再次测量请点击 \"测量\"";
					DrawECG(new ArrayList<Integer>());
					// Closing the thread also clears device, so the next measure press starts a
					// new search.
					CloseThread();
				}else if (msg.what == 111) {//设备未连接
					ecgString = "设备未连接，请点击\"测量\"";
					DrawECG(new ArrayList<Integer>());
					CloseThread();
				}else if (msg.what == 112) {//设备已连接
					ecgString = "设备已连接，请开始测量";
					DrawECG(new ArrayList<Integer>());
				}	
			}
		};
		
		ecgSurfaceView =  (SurfaceView)findViewById(R.id.ecgSurfaceView);
		ecgSurfaceView.setBackgroundColor(Color.WHITE);
		ecgSurfaceView.setZOrderOnTop(true);
		ecgSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback(){
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Draws the empty grid once the surface exists; before that lockCanvas returns
				// null and DrawECG draws nothing.
				DrawECG(new ArrayList<Integer>());
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}});
		
		gridPaint = new Paint();
		gridPaint.setStrokeWidth(1);
		gridPaint.setColor(0xFFDDDDDD);
		
		ecgBasePaint = new Paint();
		ecgBasePaint.setColor(0xFF242424);
		ecgBasePaint.setStrokeWidth(3);
	
		ecgCurvePaint = new Paint();
		ecgBasePaint.setColor(0xFF242424);
		ecgCurvePaint.setStrokeWidth(2);
		ecgCurvePaint.setStyle(Paint.Style.STROKE);
		
		int ecgDrawTextSize = (int)getResources().getDimension(R.dimen.ecgDrawTextSize);
		
		ecgInfoPaint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);   
		ecgInfoPaint.setTextSize(ecgDrawTextSize);          
		ecgInfoPaint.setColor(Color.RED);
		
		ecgBackBt = (Button)findViewById(R.id.ecgBackBt);
		ecgBackBt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ExitECG();
			}});
		
		reCheckECGBt = (Button)findViewById(R.id.reCheckECGBt);
		reCheckECGBt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ReSearchBLE();
			}});
		
		ecgTitleTextView = (TextView)findViewById(R.id.ecgTitleTextView);
		// A search starts as soon as the screen opens.
		ReSearchBLE();
		
	}
	
	//弹出可上传的提示信息
	private void AlertUploadECGData(){
		// Three outcomes: nothing measured gives a hint toast, unusable data is discarded with a
		// toast, and good data opens the save prompt.
		if (ecgLst.isEmpty()){
			Toast.makeText(getApplicationContext(), "请先进行测量", Toast.LENGTH_LONG).show();
		}else{
			if (!ecgDataOk) {
				if (!ecgLst.isEmpty())
					ecgLst.clear();
				ecgHeartrate = 0;
				Toast.makeText(getApplicationContext(), "波形有漂移或信号较差，请重新测量", Toast.LENGTH_LONG).show();
			}	
			else{
				//弹出提示选项,保存与不保存
				ECGDataSaveHintDialog.Builder builder = new ECGDataSaveHintDialog.Builder(this)
				.setMessage("测量结果："+ecgResult+"。您需要保存到健康档案中吗？");
				
				builder.SetConfirmClick(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//上传到服务器
						try { 
		        			ECGDataUploadDialog.Builder builder = new ECGDataUploadDialog.Builder(ECGActivity.this)
		        					.SetUploadInfo(userId,deviceType,ecgLst,ecgHeartrate);
		        			ECGDataUploadDialog confirmDialog = builder.Create();
		        			confirmDialog.show();
		        	} catch (Exception ex) {
		        			Log.e(TAG,"ECGDataUploadDialog error = " + ex.getMessage());
		        	}
						dialog.dismiss();
					}
				});
				// Declining to save clears the samples so the next result does not include them.
				builder.SetCancelClick(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//直接清除数据
						if (!ecgLst.isEmpty()){
							ecgLst.clear();
						}
						ecgHeartrate = 0;
						dialog.dismiss();
					}
				});
				builder.Create().show();
			}
		}
	}
	
	//重新搜索心电设备
	private void ReSearchBLE(){
		// Searches only while not exiting and while no device is held; device is cleared by
		// CloseThread or by a failed start.
		if (!exitFlag) {
			if (device == null) {
				if (BluetoothAdapter.getDefaultAdapter() == null){
					ecgString = "设备不支持蓝牙";
					DrawECG(new ArrayList<Integer>());
				}else {
					ecgString = "搜索设备中.。。";
					ecgHeartrate = 0;
					if (!ecgLst.isEmpty())
						ecgLst.clear();
					ecgHeartrate = 0;
					
					List<String> deviceLst = new ArrayList<String>();
					// These names must match device.getName() exactly, as StartThread compares
					// them.
					deviceLst.add("PC_300SNT");//蓝牙心电设备 PC_304
					deviceLst.add("PC80B");
					
		        	final BLESearchDialog confirmDialog = new BLESearchDialog(this,"正在搜索设备...",deviceLst);
		        	// Not cancelable, so only the Back key handler or the cancel button inside the
		        	// dialog close it.
		        	confirmDialog.setCancelable(false);
		        	// The callback is set before show so that a bonded match reported during the
		        	// dialog's onCreate is not lost.
		        	confirmDialog.SetCallBack(new SearchDialogCallBack(){
						@Override
						public void Success() {
							Log.i(TAG,"SearchDialogCallBack");
							confirmDialog.dismiss();
							try{
		        				// The device must be read before confirmDialog.Close, which drops
		        				// the search and makes getBluetoothDevice return null.
		        				device = confirmDialog.getBluetoothDevice();
		        				CloseThread();
		        				StartThread();
		        				confirmDialog.Close();
		        				ecgString = "连接设备中";
		        				DrawECG(new ArrayList<Integer>());
		        			}catch(Exception ex){
		        				// Any failure, such as a missing name, resets device so the
		        				// measure button searches again.
		        				Log.e(TAG,"confirmDialog.SetCallBack error = " + ex.getMessage());
		        				confirmDialog.Close();
		        				device = null;
		        				ecgString = "设备未连接，请点击\"测量\"";
		        				DrawECG(new ArrayList<Integer>());
		        			}
						}
						@Override
						public void Cancel() {
							ecgString = "取消查找设备";
							DrawECG(new ArrayList<Integer>());
						}});
		        	confirmDialog.show();
		        	DrawECG(new ArrayList<Integer>());
				}
			}
		}
	}
	
	//启动线程
	private void StartThread(){
		
		// getName may return null for some devices, which would throw here; the caller then closes
		// the search and lets the measure button search again.
		if (device.getName().equals("PC80B")){
			// The device name picks the driver thread; any other name leaves thread null and
			// nothing starts.
			thread = new LiKangPC80BThread(device);
		}else if (device.getName().equals("PC_300SNT")){
			thread = new LiKangPC304Thread(device);
		}
		
		if (thread != null) {
			ecgTitleTextView.setText("心电图(" + thread.GetDeviceDesc() + ")");
			thread.SetUIHandler(handler);
			// Scale values are read before start, so the first data messages are already converted
			// and drawn with them.
			ecgMaxValue = thread.GetECGMaxValue();
			ecgDrawScale = thread.GetEcgDrawScale();
			deviceType = thread.GetDeviceType();
			thread.start();
		}else{
			Log.e(TAG,"连接失败，请重新尝试");
		}
	}
	
	//关闭线程
	private void CloseThread(){
		try{
			if (thread!=null) {
				// Both references are cleared afterwards so ReSearchBLE will search again and no
				// old thread is reused.
				thread.Close();
				thread.interrupt();
				thread = null;
				device = null;
			}	
		}catch(Exception ex){
			Log.e(TAG,"CloseThread error: " + ex.getMessage());
		}
	}
	
	//退出
	private void ExitECG(){
		// Set first so that drawing and searching stop while the activity finishes.
		exitFlag = true;
		CloseThread();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		//界面被销毁（如旋转屏幕）时也释放设备线程和蓝牙连接
		CloseThread();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ExitECG();
		}
		// Returns false even for Back, leaving the event unconsumed after ExitECG has run.
		return false;
	}
	
	//绘制心电图
	private void DrawECG(List<Integer> lst){
		// Redraws the whole surface on each call: background, grid, calibration mark, trace,
		// status and heart rate.
		if (!exitFlag) {
		try{
			Canvas canvas =  ecgSurfaceView.getHolder().lockCanvas();
			if (canvas != null) {
				canvas.drawColor(Color.WHITE);
				int width = canvas.getWidth();
				int height = canvas.getHeight();
				
				// The loops add before drawing, so lines fall at 51, 101, 151 and so on; the last
				// one can land just past the edge.
				int squareSize = 50;
				gridPaint.setStrokeWidth(1);
				//画粗线
				for(int i=1; i<width;){
					i+=squareSize;
					canvas.drawLine(i, 1, i, height, gridPaint);
				}
				for(int i=1; i<height;){
					i+=squareSize;
					canvas.drawLine(1, i, width, i, gridPaint);
				}
				
				//画细线
				gridPaint.setStrokeWidth(0.5f);
				// Fine lines every 10 px, five per coarse square.
				squareSize = squareSize / 5;
				for(int i=1; i<width;){ //竖的
					i+=squareSize;
					canvas.drawLine(i, 1, i, height, gridPaint);
				}
				for(int i=1; i<height;){
					i+=squareSize;
					canvas.drawLine(1, i, width, i, gridPaint);
				}
				
				//画基准线
				canvas.drawLine(1, height/2 + height/3, 50, height/2+height/3, ecgBasePaint);
				canvas.drawLine(1, height/2 - height/3, 50, height/2-height/3, ecgBasePaint);
				canvas.drawLine(25, height/2+height/3, 25, height/2-height/3, ecgBasePaint);
				
				int step = 2;
				int drawLineWidthUse = 25;
				// The number of samples that fit to the right of the mark at 2 px each; for
				// example, a width of 1025 gives 500.
				int drawNumbCount = (width-drawLineWidthUse )/step;
				
				if (!lst.isEmpty()){
					// A batch at least as large as the window keeps only its newest drawNumbCount
					// samples. Otherwise the oldest samples are dropped from the front to make
					// room; for example, 490 held plus 20 new with a window of 500 removes 10
					// first.
					if ((lst.size() >= drawNumbCount) ) {
						ecgDrawLst.clear();
						for(int i=0; i<drawNumbCount;i++){
							ecgDrawLst.add(lst.get(lst.size() - drawNumbCount + i));
						}
					}else if (((lst.size() + ecgDrawLst.size()) > drawNumbCount) )
					{
						int  removeNumb = lst.size() + ecgDrawLst.size() - drawNumbCount;

						for(int i=0; i<removeNumb; i++){
							ecgDrawLst.remove(0);
						}
						for(int i=0; i<lst.size(); i++){
							ecgDrawLst.add(lst.get(i));
						}
					}else{
						for(int i=0; i<lst.size(); i++){
							ecgDrawLst.add(lst.get(i));
						}
					}
				}
				
				int count = ecgDrawLst.size();
				if (count > 1 && ecgMaxValue > 0) {
					Path ecgPath = new Path();

					// Index i is drawn at x = (count - i) * step + 25, so the oldest sample sits
					// at the right and the newest at x 27. The y value is centred on
					// ecgMaxValue/2, negated and scaled; for example, max 100, scale 2, height 600
					// and value 70 give y 260.
					ecgPath.moveTo(count*step + drawLineWidthUse, (ecgDrawLst.get(0) - ecgMaxValue/2)* (-1)*ecgDrawScale + height/2);						
					
					for(int i = 1; i < count; i++) {
						ecgPath.lineTo((count-i)*step + drawLineWidthUse, (ecgDrawLst.get(i)- ecgMaxValue/2)* (-1) *ecgDrawScale + height/2);
					}
					canvas.drawPath(ecgPath, ecgCurvePaint);
				}
					
				//绘制心率信息
				
				ecgInfoPaint.setColor(Color.RED);
				// The status is centred horizontally and placed at one third of the height left
				// after the text height.
				if (ecgString != "") {
					Paint.FontMetrics fontMetrics = ecgInfoPaint.getFontMetrics();
					float fontWidth = ecgInfoPaint.measureText(ecgString);// 文字宽度  
					float fontHeight = fontMetrics.bottom - fontMetrics.top;// 文字高度  
					canvas.drawText(ecgString, (width-fontWidth)/2.0f, (height-fontHeight)/3.0f, ecgInfoPaint);
				}
				
				if (ecgHeartrate != 0) {
					Paint.FontMetrics fontMetrics = ecgInfoPaint.getFontMetrics();
					float fontWidth = ecgInfoPaint.measureText("心率: " + ecgHeartrate);// 文字宽度 
					float fontHeight = fontMetrics.bottom - fontMetrics.top;// 文字高度  
					// Rates from 60 to 100 inclusive are drawn green; others keep the red set
					// before the status text.
					if (ecgHeartrate>=60 && ecgHeartrate <= 100)
						ecgInfoPaint.setColor(Color.GREEN);
					canvas.drawText("心率: " + ecgHeartrate, (width-fontWidth)*9.0f/10, (height - fontHeight)*9/10.0f, ecgInfoPaint);
				}
				
				ecgSurfaceView.getHolder().unlockCanvasAndPost(canvas);
			}
			}catch (Exception e) {
				Log.e(TAG, "updateChart error:" + e.getMessage());
			}
		}
	}
	
}
