/*
 * Draws the edit text's own background: on every draw it strokes a rounded border and then fills
 * the same rectangle, both colors taken from Constans, before the normal text drawing runs on top.
 */
package com.pelronor.hybird.module.chatBox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.EditText;

import com.pelronor.hybird.chatBox.AllParams.Constans;

public class ChatBoxEditText extends EditText{

	/**
	 * Reused across draws; init sets the stroke width once, onDraw switches style and color for
	 * each pass.
	 */
	private Paint mPaint;
    private RectF mRectF;
	
	public ChatBoxEditText(Context context) {
		super(context);
		init();
	}

  private void init() {
        mPaint = new Paint();
        mPaint.setStrokeWidth(2.0f);
        mRectF = new RectF();
    }
  
  @Override
  protected void onDraw(Canvas canvas) {
  	// Set style border
      mPaint.setStyle(Paint.Style.STROKE);
      mPaint.setColor(Constans.INPUT_BOX_BORDER_COLOR);
      // Draw a rounded rect
    	  mRectF.set(2 + getScrollX(), 2 + getScrollY()  ,
                  this.getWidth() - 3   + getScrollX(),  this.getHeight() + getScrollY() - 1);
          canvas.drawRoundRect(mRectF, 5, 5, mPaint);
          // Set bg color
          mPaint.setColor(Constans.INPUT_BOX_BG_COLOR);
          mPaint.setStyle(Paint.Style.FILL);
          canvas.drawRoundRect(mRectF, 5, 5, mPaint);

      // Runs after the box so the text and cursor paint over the fill.
      super.onDraw(canvas);
  }
	
	
}
