/*
 * Holds parameters parsed from a page for opening a window, frame or frameGroup, and carries them
 * between components as a Parcelable. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them, or every later field is misread. Booleans are written as 1 or 0. The
 * small nested objects go in as Serializable. pageParam, a Gson JsonElement, travels as its JSON
 * text. frames nests further WindowParams through the same CREATOR, so a frameGroup's frames are
 * parcelled recursively.
 */
package com.pelronor.hybird.md.engine.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * 窗口、frame 和 frameGroup 的参数，由页面传来的 JSON 解析而来；作为 Fragment 参数传递
 */
public class WindowParam implements Parcelable {
    public String name;
    public String url;
    /** url 解析后真正加载的地址 */
    public String realUrl;
    public JsonElement pageParam;
    /** pageParam 的 JSON 文本 */
    public String mdpageParams;
    public String bgColor;
    public boolean bounces;
    public boolean windowBounces;
    public boolean reload;
    public boolean slidBackEnabled = true;
    public boolean hidden;
    public WindowAnimation animation;
    public NavigationBar navigationBar;
    public Rect rect;
    public FrameRelation frameRelation;
    /** frameGroup */
    public ArrayList<WindowParam> frames;
    public int index;
    public boolean scroll;
    public boolean scrollEnabled = true;

    public WindowParam() {
    }

    protected WindowParam(Parcel in) {
        name = in.readString();
        url = in.readString();
        realUrl = in.readString();
        String page = in.readString();
        // A null string stays null; any other value is parsed back into a JsonElement, so
        // "{\"a\":1}" becomes a JsonObject again.
        pageParam = page == null ? null : JsonParser.parseString(page);
        mdpageParams = in.readString();
        bgColor = in.readString();
        bounces = in.readInt() != 0;
        windowBounces = in.readInt() != 0;
        reload = in.readInt() != 0;
        slidBackEnabled = in.readInt() != 0;
        hidden = in.readInt() != 0;
        animation = (WindowAnimation) in.readSerializable();
        navigationBar = (NavigationBar) in.readSerializable();
        rect = (Rect) in.readSerializable();
        frameRelation = (FrameRelation) in.readSerializable();
        // The flag written before the list decides between null and reading the list, keeping a
        // missing list null instead of empty.
        frames = in.readInt() == 0 ? null : in.createTypedArrayList(CREATOR);
        index = in.readInt();
        scroll = in.readInt() != 0;
        scrollEnabled = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(realUrl);
        // A JsonElement is not parcelable, so it goes in as its JSON text and is parsed again on
        // read.
        dest.writeString(pageParam == null ? null : pageParam.toString());
        dest.writeString(mdpageParams);
        dest.writeString(bgColor);
        dest.writeInt(bounces ? 1 : 0);
        dest.writeInt(windowBounces ? 1 : 0);
        dest.writeInt(reload ? 1 : 0);
        dest.writeInt(slidBackEnabled ? 1 : 0);
        dest.writeInt(hidden ? 1 : 0);
        dest.writeSerializable(animation);
        dest.writeSerializable(navigationBar);
        dest.writeSerializable(rect);
        dest.writeSerializable(frameRelation);
        // The flag is written even when frames is null, so the reader always finds the int it
        // expects at this position.
        dest.writeInt(frames == null ? 0 : 1);
        if (frames != null) {
            dest.writeTypedList(frames);
        }
        dest.writeInt(index);
        dest.writeInt(scroll ? 1 : 0);
        dest.writeInt(scrollEnabled ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by the Parcel constructor to read nested frames, as well as by Android to rebuild a
     * WindowParam.
     */
    public static final Creator<WindowParam> CREATOR = new Creator<WindowParam>() {
        @Override
        public WindowParam createFromParcel(Parcel in) {
            return new WindowParam(in);
        }

        @Override
        public WindowParam[] newArray(int size) {
            return new WindowParam[size];
        }
    };
}
