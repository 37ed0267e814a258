package com.pelronor.hybird.md.engine.entity;

import java.io.Serializable;

/**
 * 导航栏按钮：type 为 "img" 或 "txt"，imgType 为 back / add / more
 */
public class NavBtnInfo implements Serializable {
    /**
     * Serializable so it can go inside WindowParam; defaults to a text button.
     */
    public String type = "txt";
    public String imgType = "";
    public String text;
}
