/*
 * Loads the drawable on the calling thread and sets it directly, with no scaling or caching of its
 * own.
 */
package com.garvalix.tajwidmp3;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Puts a screen's background image into its ImageView. The screens clear it again in onDestroy.
 */
public class ImageLoader {
	public static void loadImage(ImageView imageView, Resources resources, int drawableId) {
		imageView.setImageDrawable(resources.getDrawable(drawableId));
	}
}
