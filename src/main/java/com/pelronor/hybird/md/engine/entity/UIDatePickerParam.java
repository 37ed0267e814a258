package com.pelronor.hybird.md.engine.entity;

/**
 * md.openPicker 的参数：type 为 date / time / date_time，date 形如 "2017-01-20 12:30"
 */
public class UIDatePickerParam {
    /**
     * Defaults to a date-only picker.
     */
    public String type = "date";
    public String date;
    public String title;
}
