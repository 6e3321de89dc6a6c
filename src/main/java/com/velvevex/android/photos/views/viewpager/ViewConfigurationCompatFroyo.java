package com.velvevex.android.photos.views.viewpager;

import android.view.ViewConfiguration;

/**
 * Contains methods from API Level 8 in {@link ViewConfiguration}.
 */
class ViewConfigurationCompatFroyo {
    /**
     * Gets the slop before starting a drag of a view in a {@link ViewPager}.
     * This is distinct from the normal slop for dragging in a view. The slop
     * for dragging out of a {@link ViewPager} should be larger than regular
     * dragging slop so that it's easier to scroll within a view.
     * 
     * @return
     *          The slop distance for dragging out of {@link ViewPager}s.
     */
    public static int getScaledPagingTouchSlop(ViewConfiguration config) {
        // Call only on API level 8 or higher, because this ViewConfiguration method does not exist
        // on older platforms.
        return config.getScaledPagingTouchSlop();
    }
}
