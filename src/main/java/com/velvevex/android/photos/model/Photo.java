package com.velvevex.android.photos.model;

/**
 * A photo of any user as the server shows it.
 */
public class Photo extends AbstractPhoto {
	private static final String TAG = "Photo";

	private Place place;

	public Photo() {
		super();
	}

	@Override
	public Place getPlace() {
		return place;
	}

	@Override
	public void setPlace(Place place) {
		this.place = place;
	}
}
