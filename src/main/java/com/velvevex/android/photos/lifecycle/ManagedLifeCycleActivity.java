package com.velvevex.android.photos.lifecycle;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens: a support-library FragmentActivity, so that screens can host
 * fragments and dialog fragments.
 */
public class ManagedLifeCycleActivity extends FragmentActivity {
}
