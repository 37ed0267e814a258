/*
 * A plain LinearLayout whose chat box and autofocus setters accept values but do nothing with
 * them.
 */
package com.pelronor.hybird.module.chatBox;

import android.content.Context;
import android.widget.LinearLayout;

public class ChatBoxLayout extends LinearLayout{

	public ChatBoxLayout(Context context) {
		super(context);
	}

	public void setUiChatBox(ChatBox uiChatBox){
		
	}
	
	public void setAutoFocus(boolean isAutoFocus){
	}
}
