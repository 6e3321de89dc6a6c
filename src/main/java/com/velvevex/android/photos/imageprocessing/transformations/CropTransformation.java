package com.velvevex.android.photos.imageprocessing.transformations;

import android.graphics.Bitmap;
import android.os.Parcel;

import com.velvevex.android.photos.imageprocessing.ImageProcessing;
import com.velvevex.android.photos.imageprocessing.ImageProcessingException;
import com.velvevex.android.photos.imageprocessing.filters.PhotoFilter;
import com.velvevex.android.photos.utils.debug.DebugLog;

/**
 * Destroys the original bitmap and returns a new cropped bitmap
 */
public class CropTransformation extends Transformation {
	private static final String TAG = "CropTransformation";

    private float left;
    private float top;
    private float right;
    private float bottom;

    public CropTransformation() {
		super(Type.CROP);
	}

	public CropTransformation(float left, float top, float right, float bottom) {
		super(Type.CROP);
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
	
	/**
	 * Reads the floats in the order writeToParcel writes them; CREATOR has already read the type
	 * int.
	 */
	public CropTransformation(Parcel in) {
		super(Type.CROP);
		left = in.readFloat();
		top = in.readFloat();
		right = in.readFloat();
		bottom = in.readFloat();
	}
	
    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getRight() {
        return right;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public float getBottom() {
        return bottom;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// The type id goes first so CREATOR can choose the subclass before these four floats are
    	// read.
    	super.writeToParcel(dest, flags);
    	
    	dest.writeFloat(left);
    	dest.writeFloat(top);
    	dest.writeFloat(right);
    	dest.writeFloat(bottom);
    }

    @Override
    public Bitmap apply(Bitmap bitmap, PhotoFilter.PhotoType type) throws ImageProcessingException {
    	ImageProcessing.setOriginalPixelsIntoNative(bitmap, type);
        
    	// get native width/height and create a sufficiently sized bitmap dynamically
        Bitmap.Config initialConfig = bitmap.getConfig();
        
    	DebugLog.d(TAG, "applying crop t=" + getTop() + " l=" + getLeft() + " r=" + getRight() + " b=" + getBottom());
    	// The native side takes x, y, width and height, as fractions. A nonzero code throws before
    	// any new bitmap exists.
    	int resultCode = ImageProcessing.nativeCrop(getLeft(), getTop(), getRight() - getLeft(), getBottom() - getTop(), type.asInt());
    	if (resultCode != 0) {
    		ImageProcessing.nativeReleaseMemory(type.asInt());
    		throw new ImageProcessingException("Failed to peform crop operation", resultCode);
    	}
        // The config was taken before the input bitmap is recycled, which happens only once the
        // crop has worked. Callers must use only the returned bitmap, never the one passed in.
        bitmap.recycle();
    	// The size comes from native code after the crop, so the new bitmap matches the cropped
    	// region rather than the input.
    	int newWidth = ImageProcessing.nativeGetWidth(type.asInt());
    	int newHeight = ImageProcessing.nativeGetHeight(type.asInt());
    	DebugLog.d(TAG, "native w:" + newWidth + " h:" + newHeight);
    	bitmap = Bitmap.createBitmap(newWidth, newHeight, initialConfig);
    	DebugLog.d(TAG, "b4 setOriginalPixelsFromNative");
    	// The result is read back through the original-pixels path, the same one used to load it
    	// above.
    	ImageProcessing.setOriginalPixelsFromNative(bitmap, type);
    	
        DebugLog.d(TAG, "release");
    	ImageProcessing.nativeReleaseMemory(type.asInt());
        DebugLog.d(TAG, "returning bitmap");
    	return bitmap;
    }

    @Override
    public void apply(PhotoFilter.PhotoType type) throws ImageProcessingException {
    	ImageProcessing.nativeCrop(getLeft(), getTop(), getRight() - getLeft(), getBottom() - getTop(), type.asInt());
    }
}
