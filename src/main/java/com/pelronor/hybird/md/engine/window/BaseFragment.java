/*
 * Keeps the host activity as an MDActivity once the Fragment is attached; the cast in onAttach
 * throws ClassCastException for any other host.
 */
package com.pelronor.hybird.md.engine.window;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * 窗口Fragment基类，持有宿主MDActivity
 */
public class BaseFragment extends Fragment {

    protected MDActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MDActivity) context;
    }
}
