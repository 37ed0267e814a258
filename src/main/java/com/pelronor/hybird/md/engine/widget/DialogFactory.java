/*
 * Builds the engine's native dialogs. alert, confirm and prompt go through build, which fills in
 * default labels when no buttons are given, puts up to three labels on the positive, negative and
 * neutral buttons, and reports a press as a 1-based index. These three return the dialog unshown
 * for the caller to show. showDatePicker instead reads an initial value, picks a time picker, a
 * date picker or a date-then-time chain, and shows it itself.
 */
package com.pelronor.hybird.md.engine.widget;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIDatePickerParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 对话框工厂：提示框、确认框、输入框、进度框、日期时间选择器
 */
public class DialogFactory {

    /**
     * 按钮点击回调，buttonIndex从1开始
     */
    public interface ButtonClickListener {
        void onClick(int buttonIndex);
    }

    /**
     * date_time类型选择完日期和时间后回调，month从0开始
     */
    public interface DateTimeSetListener {
        void onDateTimeSet(int year, int month, int day, int hour, int minute);
    }

    /**
     * With no listener, the button only closes the dialog.
     */
    public static AlertDialog alert(UIAlertParam param, Context context) {
        if (param == null) {
            param = new UIAlertParam();
        }
        return build(context, param.title, param.msg, param.buttons, new String[]{"确定"}, null, null);
    }

    public static AlertDialog confirm(UIAlertParam param, Context context, ButtonClickListener listener) {
        if (param == null) {
            param = new UIAlertParam();
        }
        // With the default labels, index 1 is the first label and index 2 the second.
        return build(context, param.title, param.msg, param.buttons, new String[]{"取消", "确定"}, null, listener);
    }

    public static AlertDialog prompt(UIPromptParam param, Context context, ButtonClickListener listener, TextWatcher textWatcher) {
        if (param == null) {
            param = new UIPromptParam();
        }
        // The field becomes the dialog's view. Its text reaches the caller only through
        // textWatcher, since the listener gets just a button index.
        EditText editText = new EditText(context);
        // The watcher is added first so a default text also reaches it.
        editText.addTextChangedListener(textWatcher);
        editText.setText(param.text);
        // Any other type keeps the EditText's default input type.
        if ("number".equals(param.type)) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if ("password".equals(param.type)) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        return build(context, param.title, param.msg, param.buttons, new String[]{"取消", "确定"}, editText, listener);
    }

    /**
     * 最多三个按钮：第1个为positive，第2个negative，第3个neutral，which取反即为1起的下标
     */
    private static AlertDialog build(Context context, String title, String msg, String[] buttons, String[] defaults,
                                     View view, final ButtonClickListener listener) {
        // Null or empty buttons fall back to the defaults, and labels after the third are not
        // shown.
        if (buttons == null || buttons.length == 0) {
            buttons = defaults;
        }
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // Android's BUTTON_POSITIVE, NEGATIVE and NEUTRAL are -1, -2 and -3, so
                    // negating gives 1, 2 and 3 in label order. With buttons {"No","Yes"}, "Yes"
                    // is the negative button and reports 2.
                    listener.onClick(-which);
                }
            }
        };
        // Because the dialog can't be cancelled, the back key does not close it and every close
        // goes through a button. A null view leaves plain message content.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setView(view).setCancelable(false).setPositiveButton(buttons[0], click);
        if (buttons.length > 1) {
            builder.setNegativeButton(buttons[1], click);
        }
        if (buttons.length > 2) {
            builder.setNeutralButton(buttons[2], click);
        }
        return builder.create();
    }

    public static ProgressDialog createProgressDialog(Context context) {
        return new ProgressDialog(context);
    }

    /**
     * type: "date"（默认）, "time", "date_time"（先选日期再选时间）；date为初始值
     */
    public static void showDatePicker(UIDatePickerParam param, final Context context,
                                      DatePickerDialog.OnDateSetListener dateListener,
                                      TimePickerDialog.OnTimeSetListener timeListener,
                                      final DateTimeSetListener dateTimeListener) {
        // Only "time" and "date_time" are special-cased, so any other type also gets the date
        // picker.
        String type = param == null || MDTextUtil.isEmpty(param.type) ? "date" : param.type;
        Calendar calendar = Calendar.getInstance();
        // date reads as "yyyy-MM-dd HH:mm", "yyyy-MM-dd" or "HH:mm"; an unreadable one starts at now
        String[] patterns = param == null || MDTextUtil.isEmpty(param.date) ? new String[0]
                : new String[]{"yyyy-MM-dd HH:mm", "yyyy-MM-dd", "HH:mm"};
        for (String pattern : patterns) {
            try {
                // A value that matches no pattern leaves the calendar at the current moment.
                calendar.setTime(new SimpleDateFormat(pattern, Locale.US).parse(param.date));
                break;
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        // Read before branching, so the time picker chained after the date picker in date_time
        // starts at the initial time.
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);
        Dialog dialog;
        if ("time".equals(type)) {
            // true asks for the 24-hour view.
            dialog = new TimePickerDialog(context, timeListener, hour, minute, true);
        } else {
            if ("date_time".equals(type)) {
                // date_time replaces the given dateListener. The picked date opens a time picker,
                // and only dateTimeListener gets the combined year, month, day, hour and minute.
                dateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, final int year, final int month, final int day) {
                        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int min) {
                                dateTimeListener.onDateTimeSet(year, month, day, hourOfDay, min);
                            }
                        }, hour, minute, true).show();
                    }
                };
            }
            // DatePickerDialog takes a 0-based month, the same as Calendar.MONTH, so the value
            // passes through unchanged.
            dialog = new DatePickerDialog(context, dateListener, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
        // The title goes only on the first dialog, not on the time picker chained from date_time.
        if (param != null && !MDTextUtil.isEmpty(param.title)) {
            dialog.setTitle(param.title);
        }
        dialog.show();
    }
}
