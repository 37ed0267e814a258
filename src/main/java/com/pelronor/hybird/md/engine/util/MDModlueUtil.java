package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.JsonObject;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import log.MessageLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class MDModlueUtil {
    public static View PHOTOBROWSER_VIEW=null;
    public static final String URL_FILE_SCHEME = "fs://";
    public static final String URL_WIDGET_SCHEME = "wgt://";

    /**
     * 适配 css 单位 px
     * @param pxVal
     * @param context
     * @return 换算后的值
     */
    public static int parseCssPx(int pxVal, Context context){
        return AppVersionUtil.cssPxToPx(pxVal, context);
    }

    /**
     * 解析 css 颜色
     * @param colorText
     * @return 颜色值
     */
    public static int parseCssColor(String colorText){
        return ViewStyleUtil.parseColorSafe(colorText);

    }


    /***
     * fs协议，非 fs:// 开头时返回 null
     * @return 真实路径
     */
    public static String getRealFsPath(String fsUrl, Context context){
        // Only the prefix is checked. The URL is passed to PathUtil.getFsPath and the result is
        // appended to StorageDirs.getBasePath() with the platform separator.
        if(fsUrl.startsWith(URL_FILE_SCHEME)){
            return StorageDirs.getBasePath() +File.separator+ PathUtil.getFsPath(fsUrl);
        }else{
            return null;
        }
    }


    /**
     * wgt协议
     * @return 真实路径
     */
    public static String getRealWgtPath(String wgtUrl){
        return PathUtil.getWgtPath(wgtUrl);

    }

    /**
     * 输入fs,wgt协议，返回真实路径
     * @param url 资源路径
     * @param context context
     * @return real path
     */
    public static String getRealFilePath(String url, Context context) {
        String result = null;
        if(url.startsWith(URL_FILE_SCHEME)){
            result =  getRealFsPath(url, context);
        }else if(url.startsWith(URL_WIDGET_SCHEME)){
            result=getRealWgtPath(url);
        }else if(url.startsWith("file://")){
            result=getFileSchemePath(url);
        }else{
            result=url;
        }
        return result;
    }

    public static String getFileSchemePath(String url){
        return PathUtil.getLocalPath(url);
    }

    /**
     * 按 fs、wgt、file 协议或本地路径打开输入流，网络地址返回 null
     *
     * @return InputStream
     */
    public static InputStream getPathStream(String url, Context context) {
        InputStream inputStream=null;
        try{
            if(url.startsWith(URL_FILE_SCHEME)){
                String realFsPath=getRealFsPath(url, context);
                if(!TextUtils.isEmpty(realFsPath)){
                    inputStream = new FileInputStream(new File(realFsPath));
                }
            }else if(url.startsWith(URL_WIDGET_SCHEME)){
                String realWgtPath= getRealWgtPath(url);
                // In asset mode the wgt path is read relative to the widget folder of the APK
                // assets. Otherwise it is opened as a file, and a missing file throws and ends as
                // null after the catch.
                if (EngineConstants.useAssetsWidget){
                    if(!TextUtils.isEmpty(realWgtPath)){
                        inputStream=context.getAssets().open("widget" + File.separator + realWgtPath);
                    }
                }else{
                    inputStream = new FileInputStream(new File(realWgtPath));
                }
            }else if(url.startsWith("http://")||url.startsWith("https://")){
                // 网络地址不在此处打开
            }else if(url.startsWith("file://")){
                String realFilePath= getFileSchemePath(url);
                if (EngineConstants.useAssetsWidget && url.startsWith("file:///android_asset/")) {
                    if(!TextUtils.isEmpty(realFilePath)){
                        inputStream =  context.getAssets().open("widget" + File.separator + realFilePath);
                    }
                }else{
                    File imageFile = new File(realFilePath);
                    if (imageFile.exists()) {
                        inputStream = new FileInputStream(imageFile);
                    }
                }
            }else {
                File imageFile=new File(url);
                if(imageFile.exists()){
                    inputStream = new FileInputStream(new File(url));
                }
            }
        }catch (Exception e){
            // Open failures are printed and swallowed, so null can mean remote, missing or
            // unreadable. A returned stream must be closed by the caller.
            e.printStackTrace();
        }
        return inputStream;
    }

    public static String getThirdConfigInfo(String sdkname,Context context){
       String configs=null;
       if(!TextUtils.isEmpty(sdkname)){
           // The widget config is loaded on every call. The SDK's block is returned as a JSON
           // string, or null when the name is empty or not present.
           ConfigInfo configInfo = WidgetConfigLoader.loadConfig(context);
           if(configInfo.thirdPartySDKConfig!=null&&configInfo.thirdPartySDKConfig.has(sdkname)){
               JsonObject json=configInfo.thirdPartySDKConfig.getAsJsonObject(sdkname);
               configs=json.toString();
           }

       }
        return configs;
    }

    public static void log(String message){
        MessageLogger.log(message);
    }

    /**
     * Set only through setAppForeground; nothing in this class derives it.
     */
    private static boolean isAppForeground;
    public static boolean isAppForeground() {
        return isAppForeground;
    }
    public static void setAppForeground(boolean appForeground) {
        MDModlueUtil.isAppForeground = appForeground;
    }

    public static void sendEvent(String event,String data,Context context){
        // Receivers filter on this action and read the "event" and "eventData" extras.
        Intent intent=new Intent("com.pelronor.gloable.event");
        intent.putExtra("event", event);
        intent.putExtra("eventData", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }
}
