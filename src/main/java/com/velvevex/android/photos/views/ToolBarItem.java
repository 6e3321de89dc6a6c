/*
 * Holds a view id, an icon resource and a text resource for one toolbar item, where a resource of
 * 0 means none. Each Predefined constant builds its item once when the enum is set up, so getItem
 * always returns the same object.
 */
package com.velvevex.android.photos.views;

import com.velvevex.android.photos.R;

public class ToolBarItem {
    @SuppressWarnings("unused")
    private static final String TAG = "ToolBarItem";

    
    public enum Predefined {
        SHARE(R.id.toolBarItemShare, android.R.drawable.ic_menu_share, 0),
        SET_ALBUM(R.id.toolBarItemSetAlbum, android.R.drawable.ic_lock_idle_lock, 0),
        /**
         * The text resource is 0 for all three constants, so ToolBar shows each of them with its
         * icon only.
         */
        DELETE(R.id.toolBarItemDelete, android.R.drawable.ic_menu_delete, 0);
        
        ToolBarItem mItem;
        
        private Predefined(int id, int iconResId, int textResId) {
            mItem = new ToolBarItem(id, iconResId, textResId);
        }
        
        public ToolBarItem getItem() {
            return mItem;
        }
    }
    
    private int mId;
    private int mIconResId;
    private int mTextResId;
    
    public ToolBarItem(int id, int iconResId, int textResId) {
        mId = id;
        mIconResId = iconResId;
        mTextResId = textResId;
    }
    
    public int getId() {
        return mId;
    }
    
    public int getIconResId() {
        return mIconResId;
    }
    
    public int getTextResId() {
        return mTextResId;
    }
}
