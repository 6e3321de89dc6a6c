/*
 * A mutable width and height pair, as returned by BitmapUtils.getScaledSize.
 */
package com.velvevex.android.photos.bitmap;

public class BitmapSize {
	public int width;
	public int height;

	public BitmapSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
