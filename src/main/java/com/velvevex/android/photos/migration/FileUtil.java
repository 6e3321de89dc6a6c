package com.velvevex.android.photos.migration;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class FileUtil {
    private static final String TAG = "FileUtil";

    private static final String FILE_ROOT = Environment.getExternalStorageDirectory().toString();
    public static final String PHOTO_DIRECTORY = FILE_ROOT + File.separatorChar + "Lightbox" + File.separatorChar;
    public static final String PHOTO_CACHE_DIRECTORY = PHOTO_DIRECTORY + ".Cache" + File.separatorChar;
    public static final String PHOTO_ORIGINALS_DIRECTORY = PHOTO_DIRECTORY + "LightboxOriginal" + File.separatorChar;
    public static final String PHOTO_TEMP_DIRECTORY = PHOTO_DIRECTORY + ".Temp" + File.separatorChar;
    public static final String PHOTO_ORIGINALS_DIRECTORY_OLD = PHOTO_DIRECTORY + ".Originals" + File.separatorChar;
    public static final String HTTP_PREFIX = "http://";
    public static final String HTTPS_PREFIX = "https://";
    /**
     * Seeded from the clock at class load.
     */
    private static Random rng = getRandomNumberGenerator();
    
    private static Random getRandomNumberGenerator() {
    	return new Random(System.currentTimeMillis());
    }

    private static MessageDigest md = getMessageDigest();
    
    private static MessageDigest getMessageDigest() {
		MessageDigest digest = null;
		try {
		  digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
		  // do nothing
		}
		return digest;
    }

    /**
     * Synchronized because the shared MessageDigest holds state between calls. An empty string is
     * returned when MD5 is unavailable.
     */
    private static synchronized String digest(String s) {
    	String str = "";
    	if (md != null) {
    		md.reset();
	    	byte[] result = md.digest(s.getBytes());
	    	StringBuffer sb = new StringBuffer();
    		for (int i=0; i<result.length; i++) {
    			sb.append(Integer.toHexString(0xFF & result[i]));
    		}
    		str = sb.toString();    		
    	} 
    	return str;
    }
    
    /**
     * Creates the photo, cache, originals and temp directories
     */
    public static void createPhotoDirectory() {
        File dirs = new File(PHOTO_DIRECTORY);
        dirs.mkdirs();
        File dirs2 = new File(PHOTO_CACHE_DIRECTORY);
        dirs2.mkdirs();
        File dirs3 = new File(PHOTO_ORIGINALS_DIRECTORY);
        dirs3.mkdirs();
        File dirs4 = new File(PHOTO_TEMP_DIRECTORY);
        dirs4.mkdirs();
    }

    public static String generateUniquePhotoFilename() {
        // Time alone names the file, so two calls in the same millisecond give the same name.
        return PHOTO_DIRECTORY + "Lightbox_" + System.currentTimeMillis() + ".jpg";
    }

    public static String generateUniqueOriginalFilename() {
        return PHOTO_ORIGINALS_DIRECTORY + "Lightbox_" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Synchronized around the shared Random. The random part keeps names apart within one
     * millisecond.
     */
    public static synchronized String generateUniqueCacheFilename() {
        return PHOTO_CACHE_DIRECTORY + "cache_" + System.currentTimeMillis() + "_" + rng.nextLong() + ".jpg";
    }

    public static String generatePhotoFilenameFromUrl(String url) {
    	String prefixlessUrl = url;
    	if (url.startsWith(HTTP_PREFIX)) {
    		// replace removes every occurrence of the prefix text, not only the leading one.
    		prefixlessUrl = url.replace(HTTP_PREFIX, "");
    	} else if (url.startsWith(HTTPS_PREFIX)) {
    		prefixlessUrl = url.replace(HTTPS_PREFIX, "");
    	}
    	// Encoding turns slashes into escapes, so the whole URL becomes one file name. Names over
    	// 100 characters are cut and given an MD5 suffix so that long URLs sharing a prefix stay
    	// apart.
    	String filename = URLEncoder.encode(prefixlessUrl);
    	if (filename.length() > 100) {
    		filename = new StringBuilder().append(filename.substring(0, 100)).append("_").append(digest(filename)).toString();
    	}
    	return PHOTO_CACHE_DIRECTORY + filename;
    }

    public static String generateFileName(String url) {
    	String filename = url;
    	
    	// compute the path if this is a URL
    	if (filename.startsWith(HTTP_PREFIX) || filename.startsWith(HTTPS_PREFIX)) {
        	// Non-URL input is used as a file path as is.
        	filename = generatePhotoFilenameFromUrl(url);
    	}
    	return filename;
    }

    public static String generateDeviceOriginatingFileName(String url) {
		String prefixlessUrl;
		if (url.startsWith(HTTP_PREFIX)) {
			prefixlessUrl = url.replace(HTTP_PREFIX, "");
		} else if (url.startsWith(HTTPS_PREFIX)) {
			prefixlessUrl = url.replace(HTTPS_PREFIX, "");
		} else {
            // Anything not starting with an HTTP or HTTPS prefix is taken as a local path and
            // returned unchanged.
            return url;
		}
		String filename = URLEncoder.encode(prefixlessUrl);
		if (filename.length() > 100) {
			filename = new StringBuilder().append(filename.substring(0, 100)).append("_").append(digest(filename)).toString();
		}
		// Unlike generatePhotoFilenameFromUrl, this places the name in the photo directory rather
		// than the cache.
		filename = PHOTO_DIRECTORY + filename;
		return filename;
	}

    /**
     * load the bitmap and resize it to fit within maxWidth x maxHeight
     * @param url can be URL, or path name
     * @param maxWidth maximum width of the result
     * @param maxHeight maximum height of the result
     * @return resized bitmap
     */
    public static Bitmap loadResizedBitmap(String url, int maxWidth, int maxHeight) {
    	String filename = generateFileName(url);

    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	opts.inInputShareable = true;
        opts.inPurgeable = true;
        // The first decode only reads the image bounds to choose a sample size. No pixels are
        // allocated.
        opts.inJustDecodeBounds = true;
        opts.inSampleSize = 1;

		// check to determine if the file is a directory instead of a file
		File file = new File(generateFileName(url));
		// A directory at the derived path gives null before any decode is tried.
		if (file.isDirectory()) {
			return null;
		}
        // pass options with inJustDecodeBounds=true
        // to estimate the necessary inSampleSize
        BitmapFactory.decodeFile(filename, opts);
        
        // initially, no need to sample;
        // keep increasing the sample size as long as resulting image
        // is greater than intended bitmap
        float w2 = opts.outWidth;
        float h2 = opts.outHeight;
        // Grow the sample size while the next factor still leaves both sides above the limit.
        // Example: 4000x3000 into 800x600 gives 2, 3, 4, then stops because 4000/5 is not above
        // 800.
        while (w2/(opts.inSampleSize+1) > maxWidth && h2/(opts.inSampleSize+1) > maxHeight) {
        		opts.inSampleSize++;
        }
        
        // now get the actual image
        opts.inJustDecodeBounds = false;
    	Bitmap bitmap = BitmapFactory.decodeFile(filename, opts);
    	// After the real decode these hold the sampled size, e.g. about 1000x750 for the example
    	// above.
    	w2 = opts.outWidth;
        h2 = opts.outHeight;
    	Bitmap scaledBitmap = null;
    	if (bitmap != null && w2 > 0 && h2 > 0) {
	        // resize if needed to fit within the maximum size,
	   		// keeping the aspect ratio
	   		if (w2 > maxWidth)  {
	   			// Width is fitted first, then height, so both limits hold and the aspect ratio is
	   			// kept. Example: 1000x750 into 800x600 gives 800x600.
	   			h2 = maxWidth * h2 / w2;
	   			w2 = maxWidth;
	   		}
	   		if (h2 > maxHeight) {
	   			w2 = maxHeight * w2 / h2;
	   			h2 = maxHeight;
	   		}
	   		scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) w2, (int) h2, true);	   		
	   		// The sampled source is recycled once scaled, unless it is itself returned. Null is
	   		// returned if decoding failed or reported a zero size.
	   		if (scaledBitmap != bitmap) {
	   			bitmap.recycle();
	   		}
    	} 
    	return scaledBitmap;
    }

    /** loads bitmap from file.
     *
     * @param url can be URL, or path name
     * @param options decoding options, may be null
     * @return bitmap
     */
    public static Bitmap loadBitmap(String url, BitmapFactory.Options options) throws OutOfMemoryError {
    	String filename = generateFileName(url);
    	Bitmap bitmap = null;
		// check to determine if the file is a directory instead of a file
		File file = new File(filename);
		if (file.isDirectory()) {
			return null;
		}
		try {
			// One retry after an OutOfMemoryError. A second one propagates to the caller.
			bitmap = BitmapFactory.decodeFile(filename, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// retry
			bitmap = BitmapFactory.decodeFile(filename, options);
		}
		return bitmap;
    }


    /** loads bitmap from file.
     * 
     * @param url can be URL, or path name
     * @return bitmap
     */
    public static synchronized Bitmap loadBitmap(String url) throws OutOfMemoryError {
        // Null options decode with BitmapFactory defaults.
        return loadBitmap(url, null);
    }
    
    public static void saveBitmap(String filename, Bitmap bitmap) {
        // Null or recycled bitmaps are skipped without writing anything. Output is JPEG at quality
        // 100.
        if (bitmap != null && !bitmap.isRecycled()) {
            FileOutputStream out;
            try {
                out = new FileOutputStream(filename);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** 
     * Copies the stream into the given file, creating the file if needed.
     * 
     * @param inStream source stream
     * @param outFileName destination file path
     * @param bb copy buffer, or null to allocate one
     * @return true on success
     */
    public static boolean writeInputStreamToFile(InputStream inStream, String outFileName, ByteBuffer bb) {
    	OutputStream out = null;
        try  {
        	File outFile = new File(outFileName);
    		// Existing content is truncated when the stream opens below.
    		outFile.createNewFile();
            out = new FileOutputStream(outFileName);
            ReadableByteChannel src = Channels.newChannel(inStream);
            WritableByteChannel dest = Channels.newChannel(out);
            fastChannelCopy(src, dest, bb);
            // Closing the channels closes the wrapped streams. The finally block closes out again.
            src.close();
            dest.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		} finally {
            closeSilently(out);
        }
        return true;
    }    
        
    /**
     * Copies all data from src to dest through the given buffer.
     * @param src source channel
     * @param dest destination channel
     * @param byteBuffer copy buffer, or null to allocate one
     * @throws IOException
     */
    private static void fastChannelCopy( final ReadableByteChannel src, final WritableByteChannel dest, ByteBuffer byteBuffer) throws IOException {
    	ByteBuffer buffer = byteBuffer;
    	// A caller-supplied buffer is used in place. Its contents and position are changed by the
    	// copy.
    	if (byteBuffer == null) {
    		buffer = ByteBuffer.allocate( 16 * 1024 );
    	}
    	// compact keeps any bytes a partial write left behind, so no data is lost between reads.
    	while (src.read(buffer) != -1) {
    		buffer.flip();
    		dest.write(buffer);
    		buffer.compact();
    	}
    	// After end of stream, whatever is still buffered is drained.
    	buffer.flip();
    	while (buffer.hasRemaining()) {
    		dest.write(buffer);
    	}
    }  
    

    public static void closeSilently(InputStream is) {
        if (is == null) return; // nothing to do.
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void closeSilently(OutputStream os) {
        if (os == null) return; // nothing to do.
        try {
        	// Flush before close so buffered bytes reach the file.
        	os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean fileExists(String filename) {
        boolean result;
        if (filename == null) {
            result = false;
        } else {
            File f = new File(filename);
            result = f.exists();
        }
    	return result;
    }

    public static boolean deleteFile(String filename) {
        boolean result;
        if (filename == null) {
            result = false;
        } else {
            File f = new File(filename);
            result = f.delete();
        }
        return result;
    }

    public static boolean isDirEmpty(File file) {
        // A plain file or missing path gives false.
        if (file.isDirectory()) {
           final File[] files = file.listFiles();
           if (files.length == 0) {
              return true;
           }
        }
        return false;
    }

    public static boolean deleteDirectory(String filename) {
        File f = new File(filename);
        if (f.isDirectory()){
           // Only direct children are deleted. A non-empty subdirectory stays, so the final delete
           // then fails and returns false.
           for (File file : f.listFiles()) {
              file.delete();
           }
        }
        return f.delete();
    }

    public static boolean renameFile(String oldname, String newname) {
        boolean result;
        if (oldname == null || newname == null) {
            result = false;
        } else {
            File fOld = new File(oldname);
            File fNew = new File(newname);
            result = fOld.renameTo(fNew);
        }
        return result;

    }

    public static void copyfile(File sf, File df) {
    	InputStream in = null;
    	OutputStream out = null;
		try {
			in = new FileInputStream(sf);
        out = new FileOutputStream(df);
        //Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
        System.out.println("File copied.");
    	} catch (FileNotFoundException ex) {
    		ex.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
		} finally {
			closeSilently(in);
			closeSilently(out);
		}
    }

    public static boolean saveAssetToFile(AssetManager assetManager, String assetName, String outFilename) {
    	InputStream in = null;
    	boolean result = false;
		try {
			in = assetManager.open(assetName);
			// A null buffer makes the copy allocate 16 KiB itself.
			result = writeInputStreamToFile(in, outFilename, null);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeSilently(in);
		}
    	return result;
    }

    public static boolean saveDataToFile(String outFilename, byte[] data) {
    	FileOutputStream f = null;
		try {
			f = new FileOutputStream( outFilename );
			f.write(data);
		} catch (IOException e) {
			if (f != null) {
				try {
					f.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// Cleared so the finally block does not close the stream a second time.
				f = null;
			}
			return false;
		} finally {
			if (f != null) {
				try {
					f.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
    }

}
