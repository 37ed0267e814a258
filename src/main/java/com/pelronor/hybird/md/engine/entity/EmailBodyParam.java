/*
 * Recipients and attachments start as empty lists rather than null.
 */
package com.pelronor.hybird.md.engine.entity;

import java.util.ArrayList;

/**
 * md.mail 的参数
 */
public class EmailBodyParam {
    public ArrayList<String> recipients = new ArrayList<>();
    public String subject;
    public String body;
    public ArrayList<String> attachments = new ArrayList<>();
}
