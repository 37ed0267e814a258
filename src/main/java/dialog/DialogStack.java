/*
 * Keeps a window's dialogs in two lists: those waiting while the window is hidden and those on
 * screen. Each dialog removes itself from the on-screen list when dismissed. showPending shows
 * queued dialogs in arrival order, and dismissAll drops the queue without ever showing it.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextWatcher;

import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;
import com.pelronor.hybird.md.engine.widget.DialogFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 窗口的对话框栈：窗口可见时立即显示，隐藏时排队，窗口再次显示时依次弹出
 */
public class DialogStack {

    private final List<Dialog> pending = new ArrayList<>();
    private final List<Dialog> showing = new ArrayList<>();

    public void alert(UIAlertParam param, Context context, boolean isShow) {
        push(DialogFactory.alert(param, context), isShow);
    }

    public void confirm(UIAlertParam param, Context context, DialogFactory.ButtonClickListener listener, boolean isShow) {
        push(DialogFactory.confirm(param, context, listener), isShow);
    }

    public void prompt(UIPromptParam param, Context context, DialogFactory.ButtonClickListener listener,
                       TextWatcher textWatcher, boolean isShow) {
        push(DialogFactory.prompt(param, context, listener, textWatcher), isShow);
    }

    private void push(final Dialog dialog, boolean isShow) {
        // Set before the dialog is shown, so even a dialog the user dismisses leaves the showing
        // list.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                showing.remove(dialog);
            }
        });
        if (isShow) {
            show(dialog);
        } else {
            pending.add(dialog);
        }
    }

    private void show(Dialog dialog) {
        showing.add(dialog);
        dialog.show();
    }

    /**
     * 显示窗口隐藏期间排队的对话框
     */
    public void showPending() {
        // Copied and cleared first, so the queue is already empty before any dialog appears.
        List<Dialog> queued = new ArrayList<>(pending);
        pending.clear();
        for (Dialog dialog : queued) {
            show(dialog);
        }
    }

    public void dismissAll() {
        pending.clear();
        // Walks a copy, because each dismiss fires the listener that removes that dialog from
        // showing.
        for (Dialog dialog : new ArrayList<>(showing)) {
            dialog.dismiss();
        }
        showing.clear();
    }
}
