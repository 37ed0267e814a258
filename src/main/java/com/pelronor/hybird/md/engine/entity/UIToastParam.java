package com.pelronor.hybird.md.engine.entity;

/**
 * md.toast 的参数：duration 毫秒，location 为 top / middle / bottom
 */
public class UIToastParam {
    public String msg;
    /**
     * 0 when not given.
     */
    public int duration;
    public String location;
}
