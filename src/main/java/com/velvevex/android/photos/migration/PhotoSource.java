package com.velvevex.android.photos.migration;

import java.io.File;

/** Interface that describes classes that are responsible for providing
 *  photos.
 */
public interface PhotoSource {
	public String getUrl();
	public String getFilePath();
	public File getFile();
}
