/*
 * Defines a single no-argument callback method for callers to implement.
 */
package com.velvevex.android.photos.beta.util;

/**
 * Callback Interface
 */
public interface MyCallback {
    public void callback();
}
