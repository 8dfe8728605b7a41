package com.mivorio.dev137436.app246205;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attributes) {
		super(context, attributes);

		// Make sure OnDraw is called in case we can do hardware acceleration
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attributes, int defStyleAttr) {
		super(context, attributes, defStyleAttr);

		// Make sure OnDraw is called in case we can do hardware acceleration
		setWillNotDraw(false);
	}

	@Override public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Canvas.isHardwareAccelerated needs API 14, and the limits are read only from a
		// hardware-accelerated canvas.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}

		// Drawing is switched off again, so onDraw stops being called after this first pass.
		setWillNotDraw(true);
	}
}
