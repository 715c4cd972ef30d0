// Plain stand-in for the page of the OpenGL page-curl renderer (CurlView): it keeps the bitmap or
// colour of each side for the renderer. Sides: 1 front, 2 back, 3 both.
package com.syvozo.android.views.curl;

import android.graphics.Bitmap;
import android.graphics.Color;

public class CurlPage
{
	private final Bitmap[] textures = new Bitmap[2];
	private final int[] colors = { Color.WHITE, Color.WHITE };
	private boolean recycle = true;

	public void setTexture(Bitmap bitmap, int side)
	{
		for (int i = 0; i < 2; i++)
		{
			if ((side & (1 << i)) != 0)
			{
				if (recycle && textures[i] != null && textures[i] != bitmap)
					textures[i].recycle();
				textures[i] = bitmap;
			}
		}
	}

	public void setColor(int color, int side)
	{
		for (int i = 0; i < 2; i++)
		{
			if ((side & (1 << i)) != 0)
				colors[i] = color;
		}
	}

	/** Whether the page may recycle the bitmaps it replaces. */
	public void setRecycle(boolean recycle)
	{
		this.recycle = recycle;
	}
}
