package com.velvevex.android.photos.bitmap;

import java.net.URI;

/**
 * Something with an image in up to three sizes, each held in a local file and available at a URI.
 */
public interface BitmapSource {

	public enum Type {
		THM, MED, LRG
	}

	/**
	 * The remote address of the image in the given size, or null when there is none.
	 */
	public URI getUri(Type type);

	/**
	 * The local file that holds, or will hold, the image in the given size.
	 */
	public String getAbsoluteFileName(Type type);

	public String getTitle();
}
