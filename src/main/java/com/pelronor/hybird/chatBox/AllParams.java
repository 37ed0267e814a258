package com.pelronor.hybird.chatBox;

import android.graphics.Color;

public class AllParams {

	/** Colours of the chat box input field (ChatBoxEditText). */
	public static class Constans {
		/**
		 * Plain Color constants, so no resources or context are needed.
		 */
		public static final int INPUT_BOX_BORDER_COLOR = Color.LTGRAY;
		public static final int INPUT_BOX_BG_COLOR = Color.WHITE;
	}
}
