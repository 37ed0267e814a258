/*
 * Exposes RSA operations to the web view bridge using a public key read at construction from the
 * "rsaEncrypt" config entry. encrypt and decrypt run RsaCipher over every top-level value of a
 * JSON object and return an object with the same keys, while verify checks a content and sign
 * pair. Each method first checks that the key was loaded, then that the input is non-empty, and
 * reports exactly once through sendCallback with either data or an error message.
 */
package com.pelronor.hybird.module.rsa;

import android.content.Context;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDRsaEncrypt extends MDModule {
	/**
	 * Stays null when the config entry is missing; every public method checks it before doing any
	 * work.
	 */
	private String publicKey;

	public MDRsaEncrypt(Context context, MDWebview webview) {
		super(context, webview);
		loadPublicKey();
	}

	/**
	 * A missing config entry leaves the key null silently; an entry without "pubKey" also logs a
	 * message.
	 */
	private void loadPublicKey(){
		String rsaConfig = MDModlueUtil.getThirdConfigInfo("rsaEncrypt",mContext.getApplicationContext());
		if(!TextUtils.isEmpty(rsaConfig)){
			HashMap<String, String> rsaMap = MDGsonUtil.jsonToMap(rsaConfig);
			publicKey = rsaMap.get("pubKey");
			if(TextUtils.isEmpty(publicKey)){
				MDModlueUtil.log("请在Config.json中配置rsaEncrypt公钥");
			}
		}
	}

	private void sendCallback(String callbackId,String data,String error){
		CallbackInfo info = new CallbackInfo();
		info.callbackId = callbackId;
		info.data = data;
		info.error = error;
		executeCallback(info);
	}

	/**
	 * decryption
	 * */
	public void decrypt(String json,String callbackId){
		// The key is checked before the input, so a missing key is reported even when the input is
		// empty too.
		if(MDTextUtil.isEmpty(publicKey)){
			sendCallback(callbackId,null,"请在Config.json中配置rsaEncrypt公钥");
			return;
		}

		if(MDTextUtil.isEmpty(json)){
			sendCallback(callbackId,null,"传入的参数为空");
			return;
		}

		JSONObject resultJsonObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject(json);
			Iterator<String> iterator = jsonObject.keys();
			while (iterator.hasNext()){
				String key = iterator.next();
				String value = jsonObject.getString(key);
				String decryptData = RsaCipher.decryptByPublicKey(value, publicKey);
				// Decrypted text starting with "{" or "[" is parsed into a nested object or array,
				// so "{\"a\":1}" comes back as {"a":1} rather than as a string; if that parse
				// fails, the format error below is reported.
				if(decryptData.startsWith("{")){
					resultJsonObject.put(key,new JSONObject(decryptData));
				}else if(decryptData.startsWith("[")){
					resultJsonObject.put(key,new JSONArray(decryptData));
				}else{
					resultJsonObject.put(key,decryptData);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			sendCallback(callbackId,null,"传入的参数格式错误");
			return;
		}catch (Exception e){
			e.printStackTrace();
			sendCallback(callbackId,null,"数据解密出错,请检查公钥是否正确");
			return;
		}

		sendCallback(callbackId,resultJsonObject.toString(),null);
	}

	/**
	 * encrypt
	 * */
	public void encrypt(String json, String callbackId) {
		if(MDTextUtil.isEmpty(publicKey)){
			sendCallback(callbackId,null,"请在Config.json中配置rsaEncrypt公钥");
			return;
		}

		if(MDTextUtil.isEmpty(json)){
			sendCallback(callbackId,null,"传入的参数为空");
			return;
		}

		JSONObject resultJsonObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject(json);
			Iterator<String> iterator = jsonObject.keys();
			while (iterator.hasNext()){
				String key = iterator.next();
				String value = jsonObject.getString(key);
				// Line breaks are removed so each encrypted value is a single-line string.
				String encryptData = RsaCipher.encryptByPublicKey(value, publicKey).replaceAll("\n","");
				resultJsonObject.put(key,encryptData);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			sendCallback(callbackId,null,"传入的参数格式错误");
			return;
		}catch (Exception e){
			e.printStackTrace();
			sendCallback(callbackId,null,"数据加密出错,请检查公钥是否正确");
			return;
		}

		sendCallback(callbackId,resultJsonObject.toString(),null);
	}

	/**
	 * verify
	 * */
	public void verify(String json, String callbackId) {
		if(MDTextUtil.isEmpty(publicKey)){
			sendCallback(callbackId,null,"请在Config.json中配置rsaEncrypt公钥");
			return;
		}
		if(MDTextUtil.isEmpty(json)){
			sendCallback(callbackId,null,"传入的参数为空");
			return;
		}

		// Parsed with MDGsonUtil into a string map; a missing "content" or "sign" key gives null
		// and the error branch below.
		HashMap<String, String> jsonMap = MDGsonUtil.jsonToMap(json);
		String content = jsonMap.get("content");
		String sign = jsonMap.get("sign");
		if(!TextUtils.isEmpty(content) && !TextUtils.isEmpty(sign)){
			// A failed check is still a successful callback: the data is {"result":false} and the
			// error is null.
			boolean verify = RsaCipher.verify(content, sign, publicKey);
			JSONObject object = new JSONObject();
			try {
				object.put("result",verify);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sendCallback(callbackId,object.toString(),null);
		}else{
			sendCallback(callbackId,null,"content和sign不能为空");
		}
	}
}
