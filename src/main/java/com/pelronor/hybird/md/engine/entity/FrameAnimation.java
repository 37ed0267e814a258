/*
 * The curve starts as linear; scale and translation are optional x/y pairs that stay null unless
 * set.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * md.animation 的参数（frame 动画）
 */
public class FrameAnimation {
    public String name;
    public long duration;
    public String curve = "linear";
    public int repeatCount;
    public Point scale;
    public Point translation;

    public static class Point {
        public float x;
        public float y;
    }
}
