/*
 * Title, message and button labels of an alert or confirm dialog.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * md.alert / md.confirm 的参数
 */
public class UIAlertParam {
    public String title;
    public String msg;
    public String[] buttons;
}
