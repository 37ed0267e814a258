/*
 * Numbers start as an empty list rather than null.
 */
package com.pelronor.hybird.md.engine.entity;

import java.util.ArrayList;

/**
 * md.sms 的参数
 */
public class SmsParam {
    public ArrayList<String> numbers = new ArrayList<>();
    public String text;
    public boolean silent;
}
