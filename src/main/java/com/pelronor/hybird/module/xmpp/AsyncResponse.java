/*
 * Plain data holder for an asynchronous reply, carrying payload, task type, numeric code, message
 * and success flag in public fields.
 */
package com.pelronor.hybird.module.xmpp;

public class AsyncResponse {

    public String rspData;

    public String taskType;

    public int code;

    public String msg;

    public boolean status;

    public AsyncResponse() {

    }

    public AsyncResponse(boolean status, String taskType) {
        this.status = status;
        this.taskType = taskType;
    }


}
