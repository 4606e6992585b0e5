/*
 * Paints the whole view with a radial gradient on every draw, fading from a grey centre to black.
 * The three constructors pass straight to View, so the look does not depend on XML attributes or
 * style.
 */
package com.teltavik.gem.genericclient.gradient;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class RadialGradientView extends View {

	public RadialGradientView(Context context) {
		super(context);
	}

	public RadialGradientView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RadialGradientView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Each side is divided as an integer before the larger third is taken, so a 300x600 view
		// gives max(100, 200) = 200. With CLAMP, every pixel more than that distance from the
		// centre stays black.
		float radius = Math.max(getHeight() / 3, getWidth() / 3);
		RadialGradient shader = new RadialGradient(getWidth()/2, getHeight()/2, radius,
				new int[]{Color.parseColor("#585858"), Color.BLACK}, new float[]{0.0f, 1.0f}, Shader.TileMode.CLAMP);
		paint.setDither(true);
		paint.setShader(shader);
		// Fills the full view bounds, so the gradient also covers the corners beyond the radius.
		canvas.drawRect(0.0f,0.0f, getWidth(), getHeight(),  paint);

	}
}
