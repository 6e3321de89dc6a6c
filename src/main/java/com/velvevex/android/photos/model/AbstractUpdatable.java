/*
 * Adds local change tracking to retrievable entities. The names of locally edited fields live in
 * one comma-separated database column, and a separate flag records local deletion. Reads split the
 * column into a sorted set, and markAsLocallyUpdated rewrites the column from that set, so names
 * stay sorted and unique.
 */
package com.velvevex.android.photos.model;

import com.j256.ormlite.field.DatabaseField;
import com.velvevex.android.photos.operations.Updatable;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public abstract class AbstractUpdatable extends AbstractRetrievable implements Updatable {
	private static final String TAG = AbstractUpdatable.class.getSimpleName();
	private static final Pattern SPLITTER = Pattern.compile(",");

	/**
	 * Comma-separated names of the fields updated locally.
	 */
	@DatabaseField(columnName = "locallyUpdatedFields")
	private String locallyUpdatedFields;

	@DatabaseField(columnName = "isLocallyDeleted")
	private boolean isLocallyDeleted;

	/**
	 * Returns a fresh TreeSet on each call, so edits to it reach the stored string only when
	 * written back, as markAsLocallyUpdated does.
	 */
	private Set<String> getModifiableLocallyUpdatedFields() {
		Set<String> fieldsSet;
		fieldsSet = new TreeSet<String>();

		if (locallyUpdatedFields != null && locallyUpdatedFields.length() > 0) {
			fieldsSet.addAll(Arrays.asList(SPLITTER.split(locallyUpdatedFields)));
		}

		return fieldsSet;
	}

	@Override
	public Set<String> getLocallyUpdatedFields() {
		return (locallyUpdatedFields != null && locallyUpdatedFields.length() > 0) ? Collections
				.unmodifiableSet(getModifiableLocallyUpdatedFields()) : Collections.<String> emptySet();
	}

	@Override
	public void markAsLocallyUpdated(String fieldName) {
		// Example: starting from "title", marking "description" and then "title" gives
		// "description,title". A name containing a comma would be read back as two names.
		final Set<String> set = getModifiableLocallyUpdatedFields();
		set.add(fieldName);
		final StringBuilder sb = new StringBuilder();
		for (String s : set) {
			sb.append(s).append(SPLITTER.pattern());
		}
		// Drops the trailing comma; the set holds at least the name just added, so the builder is
		// never empty here.
		locallyUpdatedFields = sb.substring(0, sb.length() - 1);
	}

	@Override
	public void markAsLocallyDeleted() {
		this.isLocallyDeleted = true;
	}

	@Override
	public void clearLocallyUpdatedFieldsMarks() {
		// Clears only the update marks; the deletion flag keeps its value.
		locallyUpdatedFields = null;
	}

	@Override
	public boolean isMarkedAsLocallyDeleted() {
		return this.isLocallyDeleted;
	}

}
