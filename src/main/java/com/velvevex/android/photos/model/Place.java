/*
 * Describes a venue that ORMLite stores under its id and that also travels through a Parcel.
 * writeToParcel and createFromParcel go field by field in the same order: id, foursquareId, name,
 * addr, lat, lng, distance, category. A field added to one must be added at the same place in the
 * other, or every later field is read into the wrong member.
 */
package com.velvevex.android.photos.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

/**
 * A venue a photo can be tagged with; places found through Foursquare carry its venue id.
 */
public class Place extends AbstractRetrievable implements Parcelable {
	private static final String TAG = "Place";

	/**
	 * This is the ORMLite primary key, so createOrUpdate replaces the stored row that has the same
	 * id.
	 */
	@DatabaseField(id = true)
	private String id;

	@DatabaseField
	private String foursquareId;

	@DatabaseField
	private String name;

	@DatabaseField
	private String addr;

	/**
	 * lat and lng are boxed Doubles so a venue can have no known position. That is why they go
	 * through writeValue and readValue, which keep a null, rather than writeDouble.
	 */
	@DatabaseField
	private Double lat;

	@DatabaseField
	private Double lng;

	/**
	 * This is a primitive, so a place whose distance was never set reads and parcels as 0.
	 */
	@DatabaseField
	private int distance;

	@DatabaseField
	private String category;

	public Place() {
		super();
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFoursquareId() {
		return foursquareId;
	}

	public void setFoursquareId(String foursquareId) {
		this.foursquareId = foursquareId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLng() {
		return lng;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

	/**
	 * Distance in metres from where the search was made.
	 */
	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(foursquareId);
		dest.writeString(name);
		dest.writeString(addr);
		dest.writeValue(lat);
		dest.writeValue(lng);
		dest.writeInt(distance);
		dest.writeString(category);
	}

	public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
		@Override
		public Place createFromParcel(Parcel source) {
			Place place = new Place();
			place.id = source.readString();
			place.foursquareId = source.readString();
			place.name = source.readString();
			place.addr = source.readString();
			// readValue returns Object, so the value is cast back to Double. A null written by
			// writeValue comes back as null, not 0.0.
			place.lat = (Double) source.readValue(Double.class.getClassLoader());
			place.lng = (Double) source.readValue(Double.class.getClassLoader());
			place.distance = source.readInt();
			place.category = source.readString();
			return place;
		}

		@Override
		public Place[] newArray(int size) {
			return new Place[size];
		}
	};
}
