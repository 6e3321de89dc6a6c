/*
 * Holds a message of the day and moves it between Android components through a Parcel.
 * writeToParcel and CREATOR must keep the same field order (type, text, href), because a Parcel is
 * read back in the order it was written.
 */
package com.velvevex.android.photos.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The message of the day: how to show it (type), its text and an optional link.
 */
public class Motd implements Parcelable {
	private static final String TAG = "Motd";

	/**
	 * The ordinals are used as dialog ids.
	 */
	public enum Type {
		DO_NOTHING, TOAST, DIALOG_EXIT, DIALOG_OK, DIALOG_OKCANCEL
	}

	private Type type;
	private String text;
	private String href;

	public Motd() {
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The type is written by its constant name, and a null type stays null, so an unset type
		// survives the round trip.
		dest.writeString(type == null ? null : type.name());
		dest.writeString(text);
		dest.writeString(href);
	}

	public static final Parcelable.Creator<Motd> CREATOR = new Parcelable.Creator<Motd>() {
		@Override
		public Motd createFromParcel(Parcel source) {
			Motd motd = new Motd();
			final String type = source.readString();
			// Type.valueOf throws IllegalArgumentException for a name that is no longer a Type
			// constant.
			motd.type = (type == null) ? null : Type.valueOf(type);
			motd.text = source.readString();
			motd.href = source.readString();
			return motd;
		}

		@Override
		public Motd[] newArray(int size) {
			return new Motd[size];
		}
	};
}
