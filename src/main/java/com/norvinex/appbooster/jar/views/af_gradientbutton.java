package com.norvinex.appbooster.jar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.Button;

public class af_gradientbutton extends Button {

	boolean right = false;
	
	final float scale;
	public af_gradientbutton(Context context, boolean right) {
		super(context);
		this.right = right;
		scale = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public void onDraw (Canvas canvas)
	{
		Shader gradientButton;
		
		int w = this.getWidth();
		int h = this.getHeight();
		
		int[] gradient_colors = null;
		if (!this.isPressed()) {
			
			if (!right) {
				gradient_colors = new int[] {
						0xFF333333, 0xFF646464, 0xFF757575, 0xFF646464, 0xFF757575
				};
			} else {
				gradient_colors = new int[] {
						0xFF333333, 0xFFFF5B00, 0xFFFF4F00, 0xFFF93300, 0xFFF93300
				};
			}
		} else {
			gradient_colors = new int[] {
					0xFF131313, 0xFF444444, 0xFF555555, 0xFF444444, 0xFF555555
				};
		}
		float[] gradient_positions = new float[] {
			0.0f, 0.04f, 0.49f, 0.5f, 1.0f
		};
		gradientButton = new LinearGradient(
		  0.0f, 0.0f, 0.0f, h,
		  gradient_colors,
		  gradient_positions,
		  Shader.TileMode.MIRROR
		);
		
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		p.setShader(gradientButton);
						
		canvas.drawRoundRect(new RectF(0.0f, 0.0f, w, h),
				(int)(5 * scale + 0.5f),
				(int)(5 * scale + 0.5f),
				p);
			
		super.onDraw(canvas);
	}

}
