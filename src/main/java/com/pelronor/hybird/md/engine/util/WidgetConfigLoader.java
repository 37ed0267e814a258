/*
 * Loads the widget's config.json and the module list, caches both in static fields, and generates
 * JavaScript bridge snippets from the modules. initWidgetMode checks the app's assets and sets the
 * EngineConstants flags that loadConfig reads to choose the config source: a local widget path,
 * the assets folder, or the widget directory. loadModules parses a raw JSON resource into
 * ModuleInfo objects. getModuleScripts iterates the list that loadModules builds, so loadModules
 * has to run before it.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.entity.ModuleInfo;
import resource.WidgetPathProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConfigLoader {

  private static ConfigInfo config = null;

  private static ArrayList<ModuleInfo> moduleInfos;

  private static ArrayList<String> moduleScripts;

  public static ConfigInfo loadConfig(Context context) {
    // Once a config has loaded, this cached instance is returned, so later changes to the source
    // flags have no effect on it.
    if (config != null) {
      return config;
    }
    try {
      InputStream inputStream;

      // useLocalWidget is checked first, so when initWidgetMode sets both useLocalWidget and
      // useDefaultWidget, the local widget path is used.
      if (EngineConstants.useLocalWidget) {
        File file = new File(WidgetPathProvider.getLocalWidgetPath(), "config.json");
        inputStream = new FileInputStream(file);
      } else if (EngineConstants.useAssetsWidget) {
        inputStream = context.getAssets().open("widget/config.json");
      } else {
        File file = new File(StorageDirs.getWidgetDir(context), "config.json");
        inputStream = new FileInputStream(file);
      }

      String value = readStreamAsString(inputStream);

      config = MDGsonUtil.getInstance().fromJson(value, ConfigInfo.class);
    } catch (Exception e) {
      e.printStackTrace();

      // the fallback is not cached, so the next call tries to load again
      return new ConfigInfo();
    }
    return config;
  }

  /**
   * Reads the whole stream in 4096-byte chunks and closes both streams. It decodes the bytes as
   * UTF-8 and strips every CRLF pair; a lone "\n" is left in place. read returns -1 at end of
   * stream, which ends the loop.
   */
  private static String readStreamAsString(InputStream inputStream) throws IOException {
    byte[] buffer = new byte[4096];
    int len;
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    while ((len = inputStream.read(buffer)) > 0) {
      outputStream.write(buffer, 0, len);
    }
    outputStream.close();
    inputStream.close();
    return new String(outputStream.toByteArray(), "utf-8").replaceAll("\r\n", "");
  }

  public static ArrayList<ModuleInfo> loadModules(Context context) {
    if (moduleInfos != null) {
      return moduleInfos;
    }

    // The list is cached before parsing, so a failure partway through is never retried. For
    // example, if the third entry lacks "methods", getJSONArray throws, and the first two modules
    // stay as the permanent result.
    moduleInfos = new ArrayList<>();
    try {
      // The raw resource is looked up by the name "module". Each entry needs "class", "name" and
      // "methods"; "global", "launchClassMethod" and "syncMethods" are optional and are read only
      // when present.
      String value = readStreamAsString(
              context.getResources().openRawResource(MDResourcesUtil.getResRawID("module")));
      if (!TextUtils.isEmpty(value)) {
        JSONArray moduleList = new JSONArray(value);
        int len = moduleList.length();
        for (int i = 0; i < len; i++) {
          JSONObject jsonObject = moduleList.getJSONObject(i);
          ModuleInfo info = new ModuleInfo();
          info.className = jsonObject.getString("class");
          info.name = jsonObject.getString("name");
          JSONArray methodArray = jsonObject.getJSONArray("methods");
          int methodCount = methodArray.length();
          ArrayList<String> methodList = new ArrayList<>();
          for (int j = 0; j < methodCount; j++) {
            methodList.add(methodArray.getString(j));
          }
          info.methods = methodList;
          if (jsonObject.has("global")) {
            info.global = jsonObject.getBoolean("global");
          }
          if (jsonObject.has("launchClassMethod")) {
            info.launchClassMethod = jsonObject.getString("launchClassMethod");
          }
          if (jsonObject.has("syncMethods")) {
            JSONArray syncMethodArray = jsonObject.getJSONArray("syncMethods");
            int syncMethodCount = syncMethodArray.length();
            ArrayList<String> syncMethodList = new ArrayList<>();
            for (int j = 0; j < syncMethodCount; j++) {
              syncMethodList.add(syncMethodArray.getString(j));
            }
            info.syncMethods = syncMethodList;
          }
          moduleInfos.add(info);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return moduleInfos;
  }

  public static ArrayList<String> getModuleScripts() {

    // Scripts are cached on the first call; modules loaded after that do not appear in later
    // results.
    if (moduleScripts != null) {
      return moduleScripts;
    }
    moduleScripts = new ArrayList<>();

    for (ModuleInfo info : moduleInfos) {
      moduleScripts.add(buildModuleScript(info));
    }

    return moduleScripts;
  }

  /**
   * For name "geo" with methods ["get"], this builds "javascript:(function(window){var m =
   * {};m.get=function(){return md.mdp('geo','get',arguments)};window.geo= m;})(window)". Each call
   * forwards the module name, the method name and the call's arguments to md.mdp.
   */
  private static String buildModuleScript(ModuleInfo info) {
    StringBuilder builder = new StringBuilder();

    builder.append("javascript:(function(window){");
    builder.append("var m = {};");

    for (String method : info.methods) {
      builder.append("m.").append(method).append("=function(){").append("return md.mdp(");
      builder.append("'").append(info.name).append("','").append(method).append("',arguments)};");
    }
    builder.append("window.").append(info.name).append("= m;").append("})(window)");

    return builder.toString();
  }

  public static void initWidgetMode() {
    // When widget.zip is present, nothing changes, and widgetNeedsUnpack keeps its initial true.
    if (!hasWidgetZip()) {
      if (hasWidgetConfig()) {
        EngineConstants.useAssetsWidget = true;
      } else {
        EngineConstants.useDefaultWidget = true;
        EngineConstants.useLocalWidget = true;
      }
      EngineConstants.widgetNeedsUnpack = false;
    }
  }


  /**
   * Opening the asset succeeds only when the file exists; a missing asset throws IOException,
   * which maps to false. The finally block closes the stream either way.
   */
  private static boolean hasWidgetZip() {

    InputStream inputStream = null;

    boolean exist = false;
    try {
      inputStream = MDApplication.getContext().getAssets().open("widget.zip");
      if (inputStream != null) {
        exist = true;
      }
    } catch (IOException e) {
      exist = false;
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return exist;
  }

  private static boolean hasWidgetConfig() {

    InputStream inputStream = null;

    boolean exist = false;
    try {
      // The same asset path that loadConfig opens when useAssetsWidget is set.
      inputStream = MDApplication.getContext().getAssets().open("widget/config.json");
      if (inputStream != null) {
        exist = true;
      }
    } catch (IOException e) {
      exist = false;
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return exist;
  }
}
