package com.pelronor.hybird.module.chatBox;

/**
 * The chat box a ChatBoxLayout is given (only named as a type by the layout).
 */
public class ChatBox {
}
