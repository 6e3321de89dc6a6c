package com.velvevex.android.photos.migration;

import com.velvevex.android.photos.LightboxPhotosApplication;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.AbstractOperation;
import com.velvevex.android.photos.operations.Operation;

import java.util.Collections;
import java.util.List;

public class MigrationOperation extends AbstractOperation<Void> {

    private static final String TAG = "MigrationOperation";
    
    public static Operation<Void> create() {
        return new MigrationOperation();
    }
    
    private MigrationOperation() {
        super(Void.class, null);
    }

    @Override
    public String getId() {
        return "com.velvevex.android.photos.migration.MigrationOperation";
    }

    @Override
    public List<Void> executeLocalOperationSync() throws Exception {
        // Only executeSync is supported; the split local and server steps always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Void> executeServerOperationSync() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Void> executeSync() throws Exception {
        
        // Check whether a v1 user session exists
        String existingAccessToken = CurrentUser.getAccessToken();
        String existingUsername     = CurrentUser.getUserName();
        MigrationHelper migrationHelper 
                        = new MigrationHelper(
                                LightboxPhotosApplication.getGlobalApplicationContext());
        // A stored access token means a v1 session existed. Login is attempted first so photos can
        // be attached to the full current user.
        if (existingAccessToken != null) {
            // Determine the userId, handle any network errors
            try {
                CurrentUser.createLoginOperation(existingAccessToken)
                .executeSync();
                // Migrate photos
                migrationHelper.migrateUserFromV1ToV2(CurrentUser.get());
            } catch (Exception e) {
                // Even if the login fails, still migrate photos
                migrationHelper.migrateUserFromV1ToV2(
                        new User(
                                "", existingUsername));
            }
        } else if (migrationHelper.doesDatabaseExist()){
            // Only migrate photos if there is a database
            migrationHelper.migrateUserFromV1ToV2(new User("", ""));
        }
        
        // Move the old original files into the new originals folder
        migrationHelper.migrateHiddenOriginals();
        
        // Show the tabs of the social networks the user was connected to
        MigrationHelper.migrateSocialNetworkTabs();
        
        // Mark migration completed
        CurrentUser.setMigrationFromV1Performed();
        
        return Collections.emptyList();
    }

}
