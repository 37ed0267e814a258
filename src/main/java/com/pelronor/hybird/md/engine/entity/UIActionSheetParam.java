/*
 * Title, cancel and destructive labels plus the other button labels.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * md.actionSheet 的参数
 */
public class UIActionSheetParam {
    public String title;
    public String cancelTitle;
    public String destructiveTitle;
    public String[] buttons;
}
