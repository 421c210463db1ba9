/*
 * Decodes one measurement frame per call from a string of space-separated decimal byte values. The
 * first five values pick the frame kind: two fixed leading values, a kind value, a length value
 * and a sub-code, plus an exact or minimum token count. Temperature, oxygen, pressure and status
 * frames are only decoded and logged. ECG waveform and ECG analysis frames are sent to the
 * inherited uiHandler as Messages with what 2 and 3. GetECGDes and ECGDataOk interpret analysis
 * result codes, and the constructor fills inherited device settings.
 */
package com.milalio.app.person.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LiKangPC304Thread extends Bluetooth2Base{

	public LiKangPC304Thread(BluetoothDevice device){
		super(device);
		ecgMaxValue       = 256;
		deviceType        = 20;
		deviceDesc        = "力康PC-304";
		ecgDrawScale      = 1.5f;
	}
	
	@Override
	public void Parser (String data){		
		String[] val = null;			
		if (data == null)
			return;
		
		val = data.split(" ");
		if (val == null)
			return;
		
		if (val.length == 9 && Integer.parseInt(val[0]) == 0xAA && Integer.parseInt(val[1]) == 0x55 &&
		    Integer.parseInt(val[2]) == 0x72 && Integer.parseInt(val[3]) == 0x05 &&
		    Integer.parseInt(val[4]) == 0x01){  //温度数据
			// Big-endian 16-bit value with val[6] as the high byte, for example 2 and 188 give
			// 2*256+188 = 700.
			int temp = ((Integer.parseInt(val[6]) & 0xff) * 256) + (Integer.parseInt(val[7]) & 0xff); 
			// Raw values under 200 are only logged with a marker and are not converted.
			if (temp < 200){
				Log.i(TAG, "temp data = " + temp + " is L");  //标记温度
			}else{
				// For example 725 becomes 37.25, and cutting after one decimal digit gives "37.2",
				// so the value is truncated, not rounded.
				double t = 30 + temp/100.0;
				String tiwen = String.valueOf(t);
				int index = tiwen.indexOf('.');
				if (index > 0 && index + 1 < tiwen.length()){
					tiwen = tiwen.substring(0, index + 2);
				}								
			}					
		}else if (val.length >= 11 && Integer.parseInt(val[0]) == 0xAA && Integer.parseInt(val[1]) == 0x55 &&
			      Integer.parseInt(val[2]) == 0x53 && Integer.parseInt(val[3]) == 0x07 &&
			      Integer.parseInt(val[4]) == 0x01){  //血氧数据
			int spo2 = Integer.parseInt(val[5]) & 0xff;
			// Little-endian, unlike the temperature value: val[6] is the low byte, so 72 and 0
			// give 72.
			int pr = ((Integer.parseInt(val[7]) & 0xff) * 256) +	(Integer.parseInt(val[6]) & 0xff);					
			int pi = Integer.parseInt(val[8]) & 0xff;
			int proState = Integer.parseInt(val[9]) & 0xff;
			if (proState == 0x02){
				Log.i(TAG, "probe off" );
			}else{
				Log.i(TAG, "spo2 = " + spo2 + " pr = " + pr + " pi = " + pi + " proState = " + proState );
			}
		}else if (val.length == 8 && Integer.parseInt(val[0]) == 0xAA && Integer.parseInt(val[1]) == 0x55 &&
				  Integer.parseInt(val[2]) == 0x42 && Integer.parseInt(val[3]) == 0x04 &&
				  Integer.parseInt(val[4]) == 0x01){  //血压数据
			// Only the low nibble of val[5] counts, so 0x11 and 32 give 1*256+32 = 288.
			int pressure = ((Integer.parseInt(val[5]) & 0x0f) * 256) +	(Integer.parseInt(val[6]) & 0xff);
			Log.i(TAG, "pressure = " + pressure );	
		}else if (val.length >= 11 && Integer.parseInt(val[0]) == 0xAA && Integer.parseInt(val[1]) == 0x55 &&
		          Integer.parseInt(val[2]) == 0x43 && Integer.parseInt(val[3]) == 0x07 &&
				  Integer.parseInt(val[4]) == 0x01){  //血压结果
			// The top bit of val[5] is masked off before it is used as the high byte; val[7] is
			// skipped and diastolic comes from val[8].
			int sys = ((Integer.parseInt(val[5]) & 0x7f) * 256) +	(Integer.parseInt(val[6]) & 0xff);
			int dia = Integer.parseInt(val[8]) & 0xff;
			int pulse = Integer.parseInt(val[9]) & 0xff;
			Log.i(TAG, "sys = " + sys + " dia = " + dia + " pulse = " + pulse );
		}else if (val.length == 7 && Integer.parseInt(val[0]) == 0xAA && Integer.parseInt(val[1]) == 0x55 &&
		          Integer.parseInt(val[2]) == 0x31 && Integer.parseInt(val[3]) == 0x03 &&
				  Integer.parseInt(val[4]) == 0x02){  //查询电量等信息
			// For val[5] = 0xC0, both bit7 and bit6 come out as 1.
			int bit7 = ((Integer.parseInt(val[5]) & 0xff) & 0x80) >> 7; //取第7位
			int bit6 = ((Integer.parseInt(val[5]) & 0xff) & 0x40) >> 6; //取第6位
		}else if (val.length == 59 && Integer.parseInt(val[0]) == 0xAA && Integer.parseInt(val[1]) == 0x55 &&
		          Integer.parseInt(val[2]) == 0x32 && Integer.parseInt(val[3]) == 0x37 &&
				  Integer.parseInt(val[4]) == 0x01){  //心电数据
			int frameNumber = Integer.parseInt(val[5]) & 0xff; //包序号
			
			// Lead-off is the top bit of val[57], so it is 0 or 1.
			int leadoff = (Integer.parseInt(val[57]) & 0x80) >> 7; //脱落状态
			List<Integer> lst = new ArrayList<Integer>();
			// The index 6 + i*2 + 1 reads val[7], val[9] and so on up to val[55], and takes the
			// token value without masking.
			for(int i = 0; i < 25; i++){
				//解析出25个数据，一个数据两个字节
				int dataValue = Integer.parseInt(val[6 + i * 2 + 1]);
				lst.add(dataValue);	
			}
			// The handler receives what 2 with the 25 samples in obj, lead-off in arg1 and the
			// packet number from val[5] in arg2.
			Message msg = new Message();
			msg.what = 2;
			msg.obj = lst;
			msg.arg1 = leadoff;
			msg.arg2 = frameNumber;
			uiHandler.sendMessage(msg);

		}else if (val.length >= 9 && Integer.parseInt(val[0]) == 0xAA && Integer.parseInt(val[1]) == 0x55 &&
				  Integer.parseInt(val[2]) == 0x33 && Integer.parseInt(val[3]) == 0x05 &&
					Integer.parseInt(val[4]) == 0x01){ //心电分析结果
			// The result code is val[5] and the pulse is val[7]; val[6] is not read.
			int result = Integer.parseInt(val[5]) & 0xff;
			int ecgPulse = Integer.parseInt(val[7]) & 0xff;
			Message msg = new Message();
			msg.what = 3;
			msg.arg1 = result;
			msg.arg2 = ecgPulse;
			uiHandler.sendMessage(msg);
		}else if (val.length == 6 && Integer.parseInt(val[0]) == 0xAA && Integer.parseInt(val[1]) == 0x55 &&
				  Integer.parseInt(val[2]) == 0xFF && Integer.parseInt(val[3]) == 0x02 &&
				  Integer.parseInt(val[4]) == 0x03){	//查询时间
			Log.i(TAG, "query time" );
		}else if (val.length >= 6 && Integer.parseInt(val[0]) == 0xAA && Integer.parseInt(val[1]) == 0x55 &&
				  Integer.parseInt(val[2]) == 0xD0 && Integer.parseInt(val[3]) == 0x02 &&
				  Integer.parseInt(val[4]) == 0x01){	//关机成功
			Log.i(TAG, "power off" );
		}	
	}
	
	@Override
	public String GetECGDes(int resultCode){
		// Codes outside 0 to 15 and 255 return an empty string.
		String result = "";
		if (resultCode == 0){
			result = "波形未见异常";
		}else if (resultCode == 1){
			result = "波形疑似心跳稍快，请注意休息";
		}else if (resultCode == 2){
			result = "波形疑似心跳过快，请注意休息";
		}else if (resultCode == 3){
			result = "波形疑似阵发性心跳过快，请咨询医生";
		}else if (resultCode == 4){
			result = "波形疑似心跳稍缓，请注意休息";
		}else if (resultCode == 5){
			result = "波形疑似心跳过缓，请注意休息";
		}else if (resultCode == 6){
			result = "波形疑似偶发心跳间期缩短，请咨询医生";
		}else if (resultCode == 7){
			result = "波形疑似心跳间期不规则，请咨询医生";
		}else if (resultCode == 8){
			result = "波形疑似心跳稍快伴有偶发心跳间期缩短，请咨询医生";
		}else if (resultCode == 9){
			result = "波形疑似心跳稍缓伴有偶发心跳间期缩短，请咨询医生";
		}else if (resultCode == 10){
			result = "波形疑似心跳稍缓伴有心跳间期不规则，请咨询医生";
		}else if (resultCode == 11){
			result = "波形有漂移，请重新测量";
		}else if (resultCode == 12){
			result = "波形疑似心跳过快伴有波形漂移，请咨询医生";
		}else if (resultCode == 13){
			result = "波形疑似心跳过缓伴有波形漂移，请咨询医生";
		}else if (resultCode == 14){
			result = "波形疑似偶发心跳间期缩短伴有波形漂移，请咨询医生";
		}else if (resultCode == 15){
			result = "波形疑似心跳不规则伴有波形漂移，请咨询医生";
		}else if (resultCode == 255){
			result = "信号较差，请重新测量";
		}
		
		return result;				
	}
	@Override
	public boolean ECGDataOk(int resultCode){
		// Only codes 11 and 255 are rejected; every other value, listed or not, counts as usable.
		if (resultCode == 11 || resultCode == 255)
			return false;
		else
			return true;
	}	
}
