/*
 * Alert-style fields plus the input's default text and input type.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * md.prompt 的参数：text 为输入框的默认内容，type 为输入类型
 */
public class UIPromptParam {
    public String title;
    public String msg;
    public String text;
    public String type;
    public String[] buttons;
}
