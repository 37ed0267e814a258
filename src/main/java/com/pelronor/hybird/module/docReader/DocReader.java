package com.pelronor.hybird.module.docReader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;


public class DocReader extends MDModule {

	private final static int OPEN_FLAG = 1;
	/**
	 * Static, so it is shared by all instances and overwritten at the start of each open call.
	 */
	private static String openCallback;
	public DocReader(Context context, MDWebview webview) {
		super(context, webview);
	}

	/**
	 * With empty parameters only a log line is written and no callback is sent.
	 */
	public void open(String paramsStr, String callbackId){
		openCallback = callbackId;
		if(MDTextUtil.isEmpty(paramsStr)){
			MDModlueUtil.log("params不能为空！");
		}else{
			try {
				JSONObject params = new JSONObject(paramsStr);
				String fileName = params.optString("path");
				// Resolved before the scheme check, so the File exists even for paths that are
				// later rejected with code 1.
				String realPath = MDModlueUtil.getRealFilePath(fileName, mContext.getApplicationContext());
				File file = new File(realPath);
				// The schemes are matched anywhere in the string, not only as a prefix.
				if(fileName.contains("wgt://")||fileName.contains("fs://")){
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					int index = fileName.lastIndexOf(".");
					// no extension: treat as an unsupported format
					if(index < 0){
						handleOpen(openCallback, false, 2);
						return ;
					}
					String endName = fileName.substring(index, fileName.length());
					endName = endName.toLowerCase();
					if(endName.equals(".txt")){
						Uri uri = Uri.fromFile(file);
						intent.setDataAndType(uri,"text/plain");
					}else if(endName.equals(".pdf")){
						Uri uri = Uri.fromFile(file);
						intent.setDataAndType(uri,"application/pdf");
					}else if(endName.equals(".doc")){
						Uri uri = Uri.fromFile(file);
						intent.setDataAndType(uri,"application/msword");
					}else if(endName.equals(".docx")){
						Uri uri = Uri.fromFile(file);
						intent.setDataAndType(uri,"application/vnd.openxmlformats-officedocument.wordprocessingml.document");
					}else if(endName.equals(".xls")){
						Uri uri = Uri.fromFile(file);
						intent.setDataAndType(uri,"application/vnd.ms-excel");
					}else if(endName.equals(".xlsx")){
						Uri uri = Uri.fromFile(file);
						intent.setDataAndType(uri,"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
					}else if(endName.equals(".ppt")){
						Uri uri = Uri.fromFile(file);
						intent.setDataAndType(uri,"application/vnd.ms-powerpoint");
					}else if(endName.equals(".pptx")){
						Uri uri = Uri.fromFile(file);
						intent.setDataAndType(uri,"application/vnd.openxmlformats-officedocument.presentationml.presentation");
					}else{
						handleOpen(openCallback, false, 2);
						return ;
					}
					// Starting an activity from a non-Activity context requires this flag.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						mContext.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// no app on the device opens this format
						handleOpen(openCallback, false, 2);
						return ;
					}

					// Success only means an app accepted the intent; the file itself is not
					// checked.
					handleOpen(openCallback, true, 0);
				}else{
					handleOpen(openCallback, false, 1);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				handleOpen(openCallback, false, -1);
			}
		}

	}
	/**
	 * On success sends {"status":true} with a null error; on failure sends {"status":false} with
	 * an error keyed "code:<n>", e.g. "code:2". A code other than 2, 1 or -1 yields two empty
	 * objects, and an exception here means no callback at all.
	 */
	private void handleOpen(String cbId,boolean isSuccess,int code){
		JSONObject statusObj ;
		JSONObject errObj ;
		try {
			statusObj = new JSONObject();
			errObj = new JSONObject();
			if(isSuccess){
				statusObj.put("status", isSuccess);
				handleCallback(cbId, statusObj.toString(), null);
			}else{
				switch (code) {
				case 2:
					statusObj.put("status", isSuccess);
					errObj.put("code:"+code, "文件格式不支持");
					break;
				case 1:
					statusObj.put("status", isSuccess);
					errObj.put("code:"+code, "文件不存在");
					break;
				case -1:
					statusObj.put("status", isSuccess);
					errObj.put("code:"+code, "未知错误");
					break;
				default:
					break;
				}

				handleCallback(cbId, statusObj.toString(), errObj.toString());
			}
		} catch (Exception e) {
		}
	}
	private void handleCallback(String cbId,String dataJson,String errJson){
		CallbackInfo info = new CallbackInfo();
		info.callbackId = cbId;
		info.data = dataJson;
		info.error = errJson;
		executeCallback(info);
	}
}
