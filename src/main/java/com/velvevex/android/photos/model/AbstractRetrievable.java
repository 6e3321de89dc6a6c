/*
 * Base for locally stored entities. It keeps the local retrieval time as a database column that
 * Jackson skips, and it bases equality, hashing and toString only on getId, which subclasses
 * supply.
 */
package com.velvevex.android.photos.model;

import com.j256.ormlite.field.DatabaseField;
import com.velvevex.android.photos.operations.Retrievable;

import org.codehaus.jackson.annotate.JsonIgnore;

public abstract class AbstractRetrievable implements Retrievable {

	/**
	 * Local time at which this entity was retrieved, independent of the
	 * update time known by the backend.
	 */
	@DatabaseField(columnName = "retrievedTime")
	private long locallyUpdatedTime;

	@Override
	@JsonIgnore
	public long getRetrievedTime() {
		return locallyUpdatedTime;
	}

	@Override
	public void setRetrievedTime(long locallyUpdatedtime) {
		this.locallyUpdatedTime = locallyUpdatedtime;
	}

	@Override
	public boolean equals(Object o) {
		boolean equals;
		if (o == this) {
			equals = true;
		} else {
			if (!(o instanceof AbstractRetrievable)) {
				equals = false;
			} else {
				final AbstractRetrievable retrievable = (AbstractRetrievable) o;
				equals = this.getId().equals(retrievable.getId());
			}
		}
		return equals;
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	@Override
	public String toString() {
		return "Id: " + getId();
	}
}
