package com.velvevex.android.photos.activities;

import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.network.NetworkUtils;
import com.velvevex.android.photos.operations.AbstractOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.webservices.responses.lightbox.PhotoListResponse;

import java.util.LinkedHashSet;
import java.util.List;

public class PhotosLoader<TPhoto extends AbstractPhoto> implements OperationListener<TPhoto> {
    private static final String TAG = "PhotosLoader";
    
    public interface Listener<TPhoto> {
        public void onPhotoListUpdated();
        
        public List<AbstractPhoto> getPhotoList();
        public Operation<TPhoto> getPhotoOperation(AbstractPhoto context);

        public void showLoading();
        public void hideLoading();
        
        public void displayError(Exception ex);
        
        public void initializeTopPanelFromContext();
    }

    private Listener<TPhoto> mListener;

    private List<AbstractPhoto> mPhotoList;
    private LinkedHashSet<AbstractPhoto> mPhotoSet;

    /**
     * Context returned by the last successful photo operation
     */
    private PhotoListResponse.PhotoContext mContext;

    private String mCurrentOperationId;
    
    private boolean mEndReached;
    private boolean mOnError;

    public PhotosLoader(Listener<TPhoto> listener) {
        mListener = listener;
        
        mPhotoList = mListener.getPhotoList();
        mPhotoSet = new LinkedHashSet<AbstractPhoto>(mPhotoList);
    }

    private boolean isLoading() {
        return (mCurrentOperationId != null) && AbstractOperation.isRunning(mCurrentOperationId);
    }

    public void load() {
        loadFrom(null);
    }

    public void loadMoreIfPossible() {
        if (!mOnError &&                  // Do not attempt to load more in case of error
            !mEndReached &&               // Do not load past the end of the list
            !mPhotoList.isEmpty()) {      // Not loaded yet or canceled
            loadFrom(mPhotoList.get(mPhotoList.size() - 1));
        }
    }

    private void loadFrom(AbstractPhoto startPhoto) {
        if (!isLoading()) {
            if (startPhoto == null) {
                mEndReached = false;
                mOnError = false;
            }

            Operation<TPhoto> photoOperation = mListener.getPhotoOperation(startPhoto);
            if (photoOperation != null) {
                mCurrentOperationId = photoOperation.getId();
                mListener.showLoading();
                photoOperation.executeAsync(this);
            }
        }
    }

    public void clear() {
        mPhotoSet.clear();
    }

    public void resetError() {
        mOnError = false;
    }

    public PhotoListResponse.PhotoContext getContext() {
        return mContext;
    }

    @Override
    public void onSuccess(Operation<TPhoto> operation, List<TPhoto> photoList) {
        mOnError = false;
        mListener.hideLoading();

        mContext = (PhotoListResponse.PhotoContext) operation.getContext();
        
        updateListIfNeeded(operation, photoList);
    }
    
    @Override
    public void onFailure(Operation<TPhoto> operation, Exception e) {
        mOnError = true;
        mListener.hideLoading();

        // Display the error only if we have no items or it isn't a network error 
        if (mPhotoList.isEmpty() || !NetworkUtils.isNetworkException(e)) {
            mListener.displayError(e);
        }
    }

    private void updateListIfNeeded(Operation<?> operation, List<TPhoto> list) {
        final String startId = (String) operation.getApiRequest().getUrlParameters().get("id");
        final boolean updateAll = (startId == null);

        // The end is reached when no limit was requested, or the number of received photos
        // is less than the requested number
        final Long limit = (Long) operation.getApiRequest().getUrlParameters().get("limit");
        if (limit == null || list.size() < limit) {
            mEndReached = true;
        }

        // If we are updating all the items in the list clear the current list
        if (updateAll) {
            mPhotoSet.clear();
            
            mListener.initializeTopPanelFromContext();
        }
        
        // Add or modify the list of items
        mPhotoSet.addAll(list);
         
        mPhotoList.clear();
        mPhotoList.addAll(mPhotoSet);
        
        mListener.onPhotoListUpdated();
    }
}
