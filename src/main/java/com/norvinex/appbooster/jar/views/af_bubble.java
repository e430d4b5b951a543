package com.norvinex.appbooster.jar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class af_bubble extends Drawable {

  final Paint pBack;
  final Paint pText;
  final Paint pBubble;
  String count = null;
  float size_pixel;

  public af_bubble(Context c, int size, int bgcolor) {    
	DisplayMetrics dm = c.getResources().getDisplayMetrics();
	int border = size > 20 ? 2 : 1;
	
	size_pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, dm);
    
    pText = new Paint();
    pText.setColor(Color.WHITE);
    pText.setTextAlign(Align.CENTER);
    pText.setAntiAlias(true);

    pBubble = new Paint();
    pBubble.setAntiAlias(true);
    pBubble.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, border, dm));
    
    pBack = new Paint();
    pBack.setColor(bgcolor);
    pBack.setAntiAlias(true);
    
    pText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size - border * 2 - 4, dm));
    pText.setTypeface(Typeface.DEFAULT_BOLD);
    
    count = "!";
    
    setBounds(0, 0, (int)size_pixel, (int)size_pixel);
  }

  @Override
  public void draw(Canvas canvas) {
		
	canvas.drawRect(0, 0, size_pixel, size_pixel, pBack);
	  
    pBubble.setColor(Color.RED);
    pBubble.setStyle(Paint.Style.FILL);
    
    canvas.drawCircle(size_pixel / 2.0f, size_pixel / 2.0f, size_pixel / 2.0f - 1.0f, pBubble);
    
    pBubble.setColor(Color.WHITE);
    pBubble.setStyle(Paint.Style.STROKE);
    
    canvas.drawCircle(size_pixel / 2.0f, size_pixel / 2.0f, size_pixel / 2.0f - 1.0f, pBubble);
    
    canvas.drawText(count, size_pixel / 2.0f, size_pixel / 2.0f + (pText.descent() - pText.ascent()) / 2 - pText.descent(), pText);
  }

  @Override
  public void setAlpha(int alpha) {
    // Has no effect
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    pText.setColorFilter(cf);
    pBubble.setColorFilter(cf);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.OPAQUE;
  }
  
  public void setString(String text) {
	  if (text.length() > 1) count = "!";
	  else count = text;
	  invalidateSelf();
  }
}
