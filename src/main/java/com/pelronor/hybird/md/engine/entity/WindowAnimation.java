/*
 * Serializable so it can travel inside a WindowParam parcel. By default it pushes from the right
 * over 300 ms, and the type, subType and duration setters override those defaults.
 */
package com.pelronor.hybird.md.engine.entity;

import java.io.Serializable;

/**
 * 窗口切换动画：type 为 none / push / movein / fade，subType 为 from_right 等，duration 毫秒；
 * animationStyle 由 MDWindow 按进出场设置
 */
public class WindowAnimation implements Serializable {
    private String type = "push";
    private String subType = "from_right";
    private long duration = 300;
    /**
     * Starts at 0 and is not part of the page's parameters.
     */
    private int animationStyle;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getAnimationStyle() {
        return animationStyle;
    }

    public void setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
    }
}
