package com.velvevex.android.photos.tasks;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

/**
 * Utility class for parameterized tasks that need access to an object that could go away due to Activity re-creation.
 * The held object can be replaced with setRef and read with getRef.
 * On the other hand, cancel will cancel the task and clear the held reference to the object
 * 
 * @param <TReference> object type that will be used to pass contextual information to the task, i.e. a activity, view, integer or even a string.
 * @param <TResult> object type that will be returned by this task
 */
public abstract class BackgroundTaskWeak<TReference, TResult> extends BackgroundTask<TResult> {

    private static final String TAG = "BackgroundTaskWeak";

    /**
     * Held weakly so a pending task does not keep a re-created Activity or View alive; getRef
     * returns null once the referent is collected.
     */
    private WeakReference<TReference> mWeakReference;
    
    public BackgroundTaskWeak(TReference reference) {
    	this(reference, null);
    }
    
    public BackgroundTaskWeak(TReference reference, ExecutorService executorService) {
    	super(executorService);
    	mWeakReference = new WeakReference<TReference>(reference);
    }
    
    @Override
    public void cancel() {
    	super.cancel();
    	// Clearing here means getRef returns null after cancel, so completion code must handle a
    	// null reference.
    	mWeakReference.clear();
    }
    
    public TReference getRef() {
    	return mWeakReference.get();
    }
    
    public void setRef(TReference ref) {
    	// only one ref should be set
    	mWeakReference.clear();
    	// Later getRef calls see only this new object; a null argument makes getRef return null.
    	mWeakReference = new WeakReference<TReference>(ref);
    }
}
