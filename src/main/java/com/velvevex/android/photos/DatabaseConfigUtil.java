/*
 * Standalone entry point that writes the ORMLite table configuration file from the entity classes
 * listed in DatabaseHelper.DATA_CLASSES.
 */
package com.velvevex.android.photos;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.velvevex.android.photos.data.DatabaseHelper;

/**
 * Generates the ormlite_config.txt file for ORMLite.
 */
public class DatabaseConfigUtil extends OrmLiteConfigUtil {

	public static void main(String[] args) throws Exception {
		writeConfigFile("ormlite_config.txt", DatabaseHelper.DATA_CLASSES);
	}
}
