/*
 * Describes a photo by remote URLs and local files for its full image and its thumbnail.
 */
package com.velvevex.android.photos.migration;

import java.io.File;

public interface GLPhoto {
	String getPhotoUrl();
	String getThumbUrl();
	
	File getPhotoFile();
	File getThumbFile();
	
	String getPhotoFilePath();
	String getThumbFilePath();
}
