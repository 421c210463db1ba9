/*
 * Reassembles frames that may be split across or packed together in successive calls, using a
 * 70-slot token buffer that persists between calls. Each pass copies as many new tokens as fit and
 * looks for a header of 0xA5, 0xDD, then 0x38 or 0x0F. When a whole frame is buffered, it decodes
 * the frame and sends it to uiHandler with what 1, then shifts any leftover tokens to the front.
 * Because of this carried state, tokens must arrive in stream order. Any exception during parsing
 * is caught and logged.
 */
package com.milalio.app.person.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LiKangPC80BThread extends Bluetooth2Base{
	
	/**
	 * content holds raw token strings; contentOffset counts the leftover tokens at the front of
	 * content that were kept from earlier calls.
	 */
	private int contentMaxLength = 70;
	private String[] content     = new String[contentMaxLength];
	private int contentOffset    = 0;

	public LiKangPC80BThread(BluetoothDevice device){
		super(device);
		ecgMaxValue       = 4096;
		deviceType        = 21;
		deviceDesc        = "力康PC-80B";
		ecgDrawScale      = 1.2f;
	}
	
	@Override
	public void Parser (String data){
		try{					
			if (data == null)
				return;
			
			String[] val = data.split(" ");
			if (val == null)
				return;
			
			int dataOffset = 0;
			int dataLength = val.length;
			boolean frameRead = false;
			//dataLength是数据，contentOffset是上次剩余的数据，两次合计不能大于缓冲区；读完一帧后缓冲区可能还有下一帧
			while(dataLength > 0 || frameRead){
				frameRead = false;
				int readLength = dataLength;
				// Caps the copy at the free space; with contentOffset 50 and 40 new tokens, 20 are
				// copied now and 20 on the next pass.
				if (dataLength > (contentMaxLength - contentOffset)){
					readLength = contentMaxLength - contentOffset;
				}
				for(int i = 0; i < readLength; i++){
					//旧数据加上新数据
					content[contentOffset + i] = val[dataOffset + i];
				}
				dataOffset += readLength;
				dataLength -= readLength;
				
				int position = -1;
				int contentLength = contentOffset + readLength;
				//寻找起始点
				for (int i = 0; i < contentLength; i++){
					if (Integer.parseInt(content[i]) != 0xA5)
						continue;
					// i + 3 <= contentLength guarantees that content[i+2] exists. The third header
					// value is also the length read below, so only 56 or 15 are accepted.
					if (i + 3 <= contentLength && Integer.parseInt(content[i + 1]) == 0xDD && 
							(Integer.parseInt(content[i + 2]) == 0x38 || Integer.parseInt(content[i + 2]) == 0x0F)){
						position = i;	//取第一个头部，后面的帧留到下一轮
						break;
					}					
					// A header cut short at the buffer end is kept as the start so that the next
					// call can complete it.
					if (i + 2 == contentLength && Integer.parseInt(content[i + 1]) == 0xDD){ //分成两段读
						position = i;
						break;
					}												
					if (i + 1 == contentLength){	//0xA5是最后一位，分成两段读
						position = i;
						break;
					}
				}
				
				int offset = 0;
				// With no header, every buffered token is dropped, including leftovers from
				// earlier calls.
				if (position == -1){
					//没有找到头部
					contentOffset = 0;  //读到的数据没有意义，丢弃
				}else if((contentLength - position) >= 3){
					int ecgDataLength = Integer.parseInt(content[position + 2]);
					// The whole frame is header (3) + packet number (1) + ecgDataLength bytes; for
					// 56 that is 60 slots starting at position.
					if (contentLength >= position + ecgDataLength + 4){
						//读完了完整应该读的数据
						offset = position + ecgDataLength + 4;
						frameRead = true;
						int packetNumber = Integer.parseInt(content[position + 3]);
						// Bits 4 to 6 of content[position+5], giving 0 to 7.
						float progressBarValue = (Integer.parseInt(content[position + 5]) & 0x70) >> 4;
						int jianceState = Integer.parseInt(content[position + 6]) & 0x0f;					
						int leadoff = (Integer.parseInt(content[position + 8]) & 0x80) >> 7; //脱落状态
						int checkResult = Integer.parseInt(content[position + 8]) & 0x07;
						List<Integer> lst = new ArrayList<Integer>();
						if (ecgDataLength == 56){
							//获取心电数据	
							for(int i = 0; i < 25; i++){
								// A 12-bit little-endian sample: 0x34 and 0x12 give 52 + 2*256 =
								// 564, always below the ecgMaxValue of 4096 set above.
								int dataValue = Integer.parseInt(content[position + 9 + i*2]) + ((Integer.parseInt(content[position + 9 + i*2 + 1]) & 0x0f) * 256);
								lst.add(dataValue);				
							}						
						}else if (ecgDataLength == 15){
							// Short frames carry two values, added in the order position+17 then
							// position+16.
							lst.add(Integer.parseInt(content[position + 17]));
							lst.add(Integer.parseInt(content[position + 16]));
						}
						// arg1 carries the state nibble and arg2 carries lead-off.
						Message msg = new Message();
						msg.what = 1;
						msg.obj = lst;
						msg.arg1 = jianceState;
						msg.arg2 = leadoff;
						uiHandler.sendMessage(msg);
					}else{
						//没读完，从头部开始保留，等后面数据接收完再处理
						offset = position;
					}
				}else{
					// With fewer than 3 tokens from the header on, everything before the header is
					// dropped and the rest waits for more data.
					offset = position;
				}
				if (position != -1){
					//将剩余数据移到缓存头部，等待下一轮解析处理
					for (int i = offset; i < contentLength; i++)
					{
						// For example, a 60-token frame at position 5 in 70 buffered tokens gives
						// offset 65, so 5 tokens move to the front and contentOffset becomes 5.
						content[i - offset] = content[i];
					}
					contentOffset = contentLength - offset;
				}
			}	
		}catch(Exception ex){
			Log.e(TAG, "parser error: " + ex.getMessage());
		}
	}	

	
	@Override
	public String GetECGDes(int resultCode){
		// Codes outside 0 to 16 return an empty string.
		String result = "";
		if (resultCode == 0){
			result = "节律无异常";
		}else if (resultCode == 1){
			result = "疑似心跳稍快，请注意休息";
		}else if (resultCode == 2){
			result = "疑似心跳过快，请注意休息";
		}else if (resultCode == 3){
			result = "疑似阵发性心跳过快，请咨询医生";
		}else if (resultCode == 4){
			result = "疑似心跳稍缓，请注意休息";
		}else if (resultCode == 5){
			result = "疑似心跳过缓，请注意休息";
		}else if (resultCode == 6){
			result = "疑似心跳间期缩短，请咨询医生";
		}else if (resultCode == 7){
			result = "疑似心跳间期不规则，请咨询医生";
		}else if (resultCode == 8){
			result = "疑似心跳稍快伴有心跳间期缩短，请咨询医生";
		}else if (resultCode == 9){
			result = "疑似心跳稍缓伴有心跳间期缩短，请咨询医生";
		}else if (resultCode == 10){
			result = "疑似心跳稍缓伴有心跳间期不规则，请咨询医生";
		}else if (resultCode == 11){
			result = "波形有漂移，请重新测量";
		}else if (resultCode == 12){
			result = "疑似心跳过快伴有波形漂移，请咨询医生";
		}else if (resultCode == 13){
			result = "疑似心跳过缓伴有波形漂移，请咨询医生";
		}else if (resultCode == 14){
			result = "疑似心跳间期缩短伴有波形漂移，请咨询医生";
		}else if (resultCode == 15){
			result = "疑似心跳不规则伴有波形漂移，请咨询医生";
		}else if (resultCode == 16){
			result = "信号较差，请重新测量";
		}
		return result;				
	}
	@Override
	public boolean ECGDataOk(int resultCode){
		// Here code 16, not 255, marks a poor signal; codes 11 and 16 are the only ones rejected.
		if (resultCode == 11 || resultCode == 16)
			return false;
		else
			return true;
	}	
}
