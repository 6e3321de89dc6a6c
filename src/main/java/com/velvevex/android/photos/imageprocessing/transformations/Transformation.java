/*
 * Base type for replayable photo edits, each tagged with a Type code. Jackson picks the subclass
 * from the JSON "type" property by name. A Parcel write puts the type's int first, and CREATOR
 * reads it back to choose the subclass, which then reads its own fields. Subclasses work either on
 * a bitmap or on native data already loaded for a PhotoType.
 */
package com.velvevex.android.photos.imageprocessing.transformations;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvevex.android.photos.imageprocessing.ImageProcessingException;
import com.velvevex.android.photos.imageprocessing.filters.PhotoFilter;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="type")
// NOTE: also update CREATOR below when adding subclasses!
@JsonSubTypes({
    @JsonSubTypes.Type(value = FlipTransformation.class, name="FLIP"),
    @JsonSubTypes.Type(value = Rotate90Transformation.class, name="ROTATE_90"),
    @JsonSubTypes.Type(value = CropTransformation.class, name="CROP")
})
public abstract class Transformation implements Parcelable {
	private static final String TAG = "Transformation";

    protected Type mType;

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    // This constructor leaves mType null, so writeToParcel throws NullPointerException unless
    // setType is called first.
    public Transformation() {
    	
    }
    
    public Transformation(Type type) {
    	mType = type;
    }
    
    @Override
    public int describeContents() {
    	return 0;
    }
    
	@Override
	public void writeToParcel(Parcel dest, int flags){
		// The type int must be written first because CREATOR reads it before any subclass fields;
		// CROP, for example, writes 0 and then four floats.
		dest.writeInt(mType.asInt());
	}
	
    public abstract Bitmap apply(Bitmap bitmap, PhotoFilter.PhotoType type) throws ImageProcessingException;
    
    public abstract void apply(PhotoFilter.PhotoType type) throws ImageProcessingException;
    
    public enum Type {
        UNKNOWN(-1),
        CROP(0),
        FLIP(1),
        ROTATE_90(2);
        
        private int mValue;
        
        Type(int value) {
            mValue = value;
        }
        
        public int asInt() {
            return mValue;
        }
        
        /**
         * Scans every constant in turn; an unmatched value such as 7 yields UNKNOWN rather than
         * throwing.
         */
        public static Type fromInt(int val) {
            Type[] types = Type.values();
            for (Type type : types) {
                if (type.asInt() == val) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }  
    
    public static final Parcelable.Creator<Transformation> CREATOR = new Parcelable.Creator<Transformation>() {
		@Override
		public Transformation[] newArray(int size) {
			return new Transformation[size];
		}
		
		@Override
		public Transformation createFromParcel(Parcel source) {
			Transformation transformation = null;
			Type type = Type.fromInt(source.readInt());
			// UNKNOWN has no case here, so an unrecognised code makes createFromParcel return
			// null.
			switch(type) {
				case CROP:
					transformation = new CropTransformation(source);
					break;
				case FLIP:
		    		transformation = new FlipTransformation();
					break;
				case ROTATE_90:
		    		transformation = new Rotate90Transformation();
					break;
			}
			return transformation;
		}
	};
}
