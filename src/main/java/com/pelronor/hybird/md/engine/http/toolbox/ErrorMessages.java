package com.pelronor.hybird.md.engine.http.toolbox;

import com.pelronor.hybird.md.engine.http.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Turns a VolleyError into the text and JSON the pages get.
 */
public class ErrorMessages {

    public static String getMessage(VolleyError error) {
        Throwable cause = error.getCause();
        // An HTTP status takes priority over any cause.
        if (error.statusCode > 0) {
            return "server error " + error.statusCode;
        } else if (cause instanceof SocketTimeoutException) {
            return "request timed out";
        } else if (cause instanceof UnknownHostException || cause instanceof ConnectException) {
            return "network unavailable";
        }
        // Other errors keep their own message, such as "canceled".
        return error.getMessage();
    }

    /** {"statusCode": HTTP status or 0, "msg": getMessage(error)} */
    public static String toJson(VolleyError error) {
        JSONObject json = new JSONObject();
        try {
            json.put("statusCode", error.statusCode);
            json.put("msg", getMessage(error));
        } catch (JSONException e) {
            // keys and values are plain: cannot happen
        }
        // Example: {"statusCode":404,"msg":"server error 404"}.
        return json.toString();
    }
}
