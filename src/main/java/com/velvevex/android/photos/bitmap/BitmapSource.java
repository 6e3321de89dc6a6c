package com.velvevex.android.photos.bitmap;

import java.net.URI;

/**
 * Something whose image can be loaded in three sizes: from a local file, else from its URI.
 */
public interface BitmapSource {
	public enum Type {
		THM, MED, LRG
	}

	public URI getUri(Type type);

	public String getAbsoluteFileName(Type type);

	public String getTitle();
}
