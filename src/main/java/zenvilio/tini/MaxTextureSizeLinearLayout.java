/*
 * LinearLayout that draws once to read the hardware canvas's maximum bitmap size into
 * TextureSize's static fields, then turns its own drawing back off.
 */
package zenvilio.tini;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// Layouts skip onDraw by default; clearing the flag lets the first draw reach it.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet, int style) {
		super(context, attributeSet, style);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// record the maximum bitmap size of the hardware canvas, then stop drawing
		if (Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated()) {
			TextureSize.maxWidth = canvas.getMaximumBitmapWidth();
			TextureSize.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// Runs on a software canvas too, where TextureSize is left unchanged.
		setWillNotDraw(true);
	}
}
