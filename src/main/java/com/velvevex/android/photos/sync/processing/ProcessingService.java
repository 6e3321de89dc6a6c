/*
 * Renders the UNFILTERED photos into their upload files on one worker thread. A client sends
 * message 1 through the bound Messenger, and startProcessing answers 2, records the client and
 * starts a worker unless one is alive. The worker decodes each original, rotates it, applies the
 * transformations and filter in native memory, writes the result and saves the new status. The
 * main thread then sends 3 to every recorded client and stops the service.
 */
package com.velvevex.android.photos.sync.processing;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.velvevex.android.photos.bitmap.BitmapUtils;
import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.imageprocessing.ImageProcessing;
import com.velvevex.android.photos.imageprocessing.filters.PhotoFilter.PhotoType;
import com.velvevex.android.photos.imageprocessing.transformations.Transformation;
import com.velvevex.android.photos.model.UserPhoto;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns each tagged photo (UNFILTERED) into its final image at full size: the original with its
 * transformations and filter, written to the upload file. The photo becomes FILTERED, or
 * FILTERING_FAILED when that fails.
 * <p>
 * Bound with a Messenger: message 1 (with replyTo) starts a run; the service answers 2 when it
 * starts and 3 when it has finished.
 */
public class ProcessingService extends Service {

	private static final String TAG = "ProcessingService";

	/**
	 * The handler uses the looper of the thread that creates the service, the main thread.
	 * startProcessing and the completion runnable therefore both run there and share mReplyTos.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler(this));
	private Thread mWorker;
	private final List<Messenger> mReplyTos = new ArrayList<Messenger>();

	private static class IncomingHandler extends Handler {
		private final ProcessingService mService;

		IncomingHandler(ProcessingService service) {
			mService = service;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				mService.startProcessing(msg.replyTo);
			} else {
				super.handleMessage(msg);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	/**
	 * Message 2 is sent before the alive check, so a request that only joins a running worker is
	 * still acknowledged. It then gets the 3 of that run.
	 */
	private void startProcessing(final Messenger replyTo) {
		reply(replyTo, 2);
		mReplyTos.add(replyTo);
		if (mWorker != null && mWorker.isAlive()) {
			return;
		}
		// Created here on the main thread, so the completion runnable runs on the main thread
		// rather than on the worker.
		final Handler handler = new Handler();
		mWorker = new Thread(new Runnable() {
			@Override
			public void run() {
				processAll();
				handler.post(new Runnable() {
					@Override
					public void run() {
						for (Messenger pending : mReplyTos) {
							reply(pending, 3);
						}
						mReplyTos.clear();
						stopSelf();
					}
				});
			}
		}, TAG);
		mWorker.start();
	}

	/**
	 * A client whose Messenger is gone only causes a logged warning, and the other clients are
	 * still answered.
	 */
	private static void reply(Messenger replyTo, int what) {
		try {
			replyTo.send(Message.obtain(null, what));
		} catch (RemoteException e) {
			Log.w(TAG, e);
		}
	}

	private void processAll() {
		try {
			Dao<UserPhoto, String> dao = Data.getDao(UserPhoto.class);
			// Each photo has its own try block, so a failure marks only that photo as
			// FILTERING_FAILED and raises its failure count. OutOfMemoryError is caught too, since
			// it is not an Exception. The status is saved either way.
			for (UserPhoto photo : dao.queryForEq(UserPhoto.STATUS, UserPhoto.Status.UNFILTERED)) {
				try {
					process(photo);
					photo.setStatus(UserPhoto.Status.FILTERED);
				} catch (Exception e) {
					Log.w(TAG, e);
					photo.incrementProcessingFailureCount();
					photo.setStatus(UserPhoto.Status.FILTERING_FAILED);
				} catch (OutOfMemoryError e) {
					Log.w(TAG, e);
					photo.incrementProcessingFailureCount();
					photo.setStatus(UserPhoto.Status.FILTERING_FAILED);
				}
				dao.update(photo);
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	private void process(UserPhoto photo) throws Exception {
		String originalFile = photo.getTempOriginalAbsoluteFileName();
		// Photos brought over from the older version have their original among the saved ones.
		if (!new File(originalFile).exists()) {
			originalFile = photo.getOriginalAbsoluteFileName();
		}
		Bitmap bitmap = BitmapFactory.decodeFile(originalFile);
		// decodeFile returns null when the file cannot be read. Throwing here marks the photo as
		// failed instead of failing later on a null bitmap.
		if (bitmap == null) {
			throw new java.io.FileNotFoundException("Unable to read " + originalFile);
		}
		ImageProcessing.RotateAngle exifAngle = ImageProcessing.RotateAngle
				.fromIntAngle(ImageProcessing.getExifOrientation(originalFile));
		bitmap = ImageProcessing.rotate(bitmap, exifAngle, PhotoType.FILTER_FINAL);

		ImageProcessing.setOriginalPixelsIntoNative(bitmap, PhotoType.FILTER_FINAL);
		bitmap.recycle();
		try {
			for (Transformation transformation : photo.getTransformations()) {
				transformation.apply(PhotoType.FILTER_FINAL);
			}
			// Any status other than MEMORY_OK becomes an exception, so the photo ends up
			// FILTERING_FAILED.
			int status = photo.getFilterEnum().applyToFinal();
			if (status != ImageProcessing.MEMORY_OK) {
				throw new Exception("Filter " + photo.getFilterEnum() + " failed with status " + status);
			}
			int finalType = PhotoType.FILTER_FINAL.asInt();
			// The bitmap is sized from the native FILTER_FINAL image, whose dimensions the native
			// steps set, not from the decoded bitmap.
			bitmap = Bitmap.createBitmap(ImageProcessing.nativeGetWidth(finalType),
					ImageProcessing.nativeGetHeight(finalType), Bitmap.Config.ARGB_8888);
			ImageProcessing.setProcessedPixelsFromNative(bitmap, PhotoType.FILTER_FINAL);
		} finally {
			// Frees the native buffer even when a transformation or the filter throws.
			ImageProcessing.nativeReleaseMemory(PhotoType.FILTER_FINAL.asInt());
		}

		File uploadFile = new File(photo.getUploadAbsoluteFileName());
		BitmapUtils.writeBitmapInFile(uploadFile, bitmap);
		bitmap.recycle();
		// The digest is taken from the file as written, so it matches the bytes that will be
		// uploaded.
		photo.updateMD5(md5(uploadFile));
	}

	/**
	 * Streams the file through MD5 in 8192-byte chunks and returns the 16-byte digest as 32
	 * lowercase hex digits. %02x keeps leading zeros, so a byte 0x0a becomes "0a".
	 */
	private static String md5(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
