package com.velvevex.android.photos.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * File copies through {@link RandomAccessFile} channels.
 */
public final class RandomAccessFileUtils {

	private RandomAccessFileUtils() {
		throw new UnsupportedOperationException("Sorry, you cannot instantiate an utility class!");
	}

	/**
	 * Copies src to a destination that does not exist yet.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		copyFile(src, dst, false);
	}

	/**
	 * Copies src to dst, creating dst's parent directories.
	 * 
	 * @param overwrite whether an existing dst is replaced; if not, an existing dst is an error
	 */
	public static void copyFile(File src, File dst, boolean overwrite) throws IOException {
		if (!overwrite && dst.exists()) {
			throw new IOException("Destination already exists: " + dst);
		}
		File parent = dst.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Unable to create directory " + parent);
		}
		RandomAccessFile in = new RandomAccessFile(src, "r");
		try {
			RandomAccessFile out = new RandomAccessFile(dst, "rw");
			try {
				out.setLength(0);
				FileChannel inChannel = in.getChannel();
				FileChannel outChannel = out.getChannel();
				long size = inChannel.size();
				long position = 0;
				while (position < size) {
					position += inChannel.transferTo(position, size - position, outChannel);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
