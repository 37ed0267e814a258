/*
 * Title, colours and optional buttons; Serializable so WindowParam can write it into a Parcel.
 */
package com.pelronor.hybird.md.engine.entity;

import java.io.Serializable;

/**
 * 窗口的导航栏
 */
public class NavigationBar implements Serializable {
    public String title;
    public String background;
    public String textColor;
    public NavBtnInfo leftBtn;
    public NavBtnInfo rightBtn;
}
