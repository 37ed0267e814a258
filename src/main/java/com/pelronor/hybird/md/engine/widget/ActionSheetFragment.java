/*
 * Shows an action sheet as an AlertDialog list, set up through a Builder. Builder.show creates the
 * fragment, hands it the builder and shows it under the tag, and onCreateDialog then reads every
 * setting from that builder. The rows are the destructive title (when set) followed by the
 * buttons. A tap on the first row goes to the destructive listener when a destructive title is
 * set; any other tap goes to the item listener with its index into buttons. The negative button
 * takes the cancel label and leads to the cancel listener.
 */
package com.pelronor.hybird.md.engine.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 底部操作菜单：标题、破坏性按钮（列表首项）、其他按钮、取消按钮
 */
public class ActionSheetFragment extends DialogFragment {

    public interface ActionSheetCancelListener {
        void onCancel();
    }

    public interface ActionSheetDestructiveListener {
        void onDestructive();
    }

    /**
     * itemIndex为buttons中的下标，从0开始
     */
    public interface ActionSheetItemListener {
        void onItemClick(int itemIndex);
    }

    /**
     * Set by Builder.show before the fragment is shown. Both onCreateDialog and onCancel read
     * their settings and listeners from it.
     */
    private Builder builder;

    public static Builder createBuilder(FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Builder b = builder;
        List<String> items = new ArrayList<>();
        // A destructive row takes index 0 and moves every button down one row.
        if (b.destructiveTitle != null) {
            items.add(b.destructiveTitle);
        }
        if (b.buttons != null) {
            items.addAll(Arrays.asList(b.buttons));
        }
        return new AlertDialog.Builder(b.context)
                .setTitle(b.title)
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For example, a destructive "Delete" with buttons {"Share","Copy"} gives
                        // the rows Delete, Share, Copy. Tapping Copy gives which=2, so
                        // onItemClick(1) is called.
                        if (b.destructiveTitle != null && which == 0) {
                            b.destructiveListener.onDestructive();
                        } else {
                            b.itemListener.onItemClick(b.destructiveTitle != null ? which - 1 : which);
                        }
                    }
                })
                .setNegativeButton(b.cancelTitle != null ? b.cancelTitle : "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button's own click only dismisses the dialog, so it is routed
                        // through onCancel to reach the same listener as back and outside taps.
                        onCancel(dialog);
                    }
                })
                .create();
    }

    /**
     * 取消按钮、返回键和点击外部都算取消
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        builder.cancelListener.onCancel();
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        private Context context;
        private String title;
        private String destructiveTitle;
        private String cancelTitle;
        /**
         * Used when setTag is never called.
         */
        private String tag = "actionSheet";
        private String[] buttons;
        private ActionSheetCancelListener cancelListener;
        private ActionSheetDestructiveListener destructiveListener;
        private ActionSheetItemListener itemListener;

        /**
         * Not public: a builder comes from createBuilder.
         */
        Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDestructiveTitle(String destructiveTitle) {
            this.destructiveTitle = destructiveTitle;
            return this;
        }

        public Builder setCancelTitle(String cancelTitle) {
            this.cancelTitle = cancelTitle;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setButtons(String[] buttons) {
            this.buttons = buttons;
            return this;
        }

        public Builder setCancelListener(ActionSheetCancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public Builder setDestructiveListener(ActionSheetDestructiveListener destructiveListener) {
            this.destructiveListener = destructiveListener;
            return this;
        }

        public Builder setItemClickListener(ActionSheetItemListener itemListener) {
            this.itemListener = itemListener;
            return this;
        }

        public void show() {
            // Each call makes a new fragment sharing this builder, so later changes to the builder
            // affect sheets that are still open.
            ActionSheetFragment fragment = new ActionSheetFragment();
            fragment.builder = this;
            fragment.show(fragmentManager, tag);
        }
    }
}
