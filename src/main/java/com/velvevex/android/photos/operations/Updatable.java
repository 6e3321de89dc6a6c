/*
 * Contract for objects that record local edits not yet synced: a set of changed field names and a
 * deleted flag, with methods to mark and clear them.
 */
package com.velvevex.android.photos.operations;

import java.util.Set;

public interface Updatable {
	public static final String LOCALLY_UPDATED_FIELDS = "locallyUpdatedFields";
	public static final String IS_LOCALLY_DELETED = "isLocallyDeleted";
	
	public Set<String> getLocallyUpdatedFields();
	public boolean isMarkedAsLocallyDeleted();
	public void clearLocallyUpdatedFieldsMarks();
	public void markAsLocallyUpdated(String tableField);
	public void markAsLocallyDeleted();
	
}
