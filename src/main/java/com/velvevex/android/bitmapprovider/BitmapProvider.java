/*
 * Runs Bitmap copying, creation and BitmapFactory decoding on one background thread owned by a
 * lazily created singleton, and reports each result through a callback. Each public method wraps
 * its platform call in an anonymous Job, and the Job constructor puts that job on a blocking
 * queue. The worker thread's run loop takes jobs one at a time, in queue order. A job that hits
 * OutOfMemoryError decrements the retry count stored on its callback and goes back to the tail of
 * the queue until the count runs out; the callback then receives a null bitmap with
 * RESULT_CODE_OOM. Callbacks therefore run on the worker thread, not on the caller's thread.
 */
package com.velvevex.android.bitmapprovider;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Works like Bitmap, but it is asynchronous and cares about OutOfMemoryErrors
 *
 */
public class BitmapProvider implements Runnable {
    private static final String THREAD_NAME = "BitmapProvider";
    /**
     * Result code passed to onBitmapReady when the job's maker returned a non-null bitmap.
     */
    public static final int RESULT_CODE_OK = 0;
    /**
     * Passed with a null bitmap when the maker returned null without throwing, as the
     * BitmapFactory decode methods do when the data cannot be decoded.
     */
    public static final int RESULT_CODE_CORRUPT = 1;
    /**
     * Passed with a null bitmap once OutOfMemoryError has used up the callback's retries.
     */
    public static final int RESULT_CODE_OOM = 2;
    
    private static final String TAG = "BitmapProvider";
    
    /**
     * FIFO shared by every Job constructor, which adds to it, and the worker loop, its only
     * reader; it is created without a capacity, so put only waits if Integer.MAX_VALUE entries are
     * already queued.
     */
    private LinkedBlockingQueue<Runnable> mJobQueue;
    private Thread mThread;
    
    /**
     * Set once by getIntance; the worker thread started along with it is never stopped.
     */
    private static BitmapProvider mInstance = null;
    
    private BitmapProvider() {
        mThread = null;
        mJobQueue = new LinkedBlockingQueue<Runnable>();
        
        // The thread is started inside the constructor, so it is already running when getIntance
        // returns the instance.
        mThread = new Thread(this, THREAD_NAME);
        mThread.start();
    }
    
    /**
     * Synchronized on the class so that concurrent first calls create only one instance, and
     * therefore only one worker thread.
     */
    synchronized public static BitmapProvider getIntance() {
        if (mInstance == null) {
            mInstance = new BitmapProvider();
        }
        
        return mInstance;
    }
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("BitmapProvider cannot be cloned, as it is a Singleton Class");
    }
    
    /**
     * Worker loop: take blocks while the queue is empty, and each job runs to completion before
     * the next is taken, so jobs never overlap.
     */
    public void run() {
        while (true) {
            try {
                Runnable job = mJobQueue.take();
                job.run();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                Log.e(TAG, "Job failed", e);
            }
        }
    }
    
    /**
     * Base for every request. The constructor enqueues the instance itself, so creating an
     * anonymous subclass is what schedules the work, and no separate submit call exists.
     */
    private abstract class Job implements Runnable {
        OnBitmapReadyCallback callback;
        
        public Job(final OnBitmapReadyCallback callback) {
            this.callback = callback;
            try {
                mJobQueue.put(this);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Each public method implements this with a single platform call. An OutOfMemoryError must
         * propagate out of it so the handler in run can choose between a retry and
         * RESULT_CODE_OOM.
         */
        public abstract Bitmap makeBitmap() throws OutOfMemoryError;
        
        @Override
        public void run() {
            try {
                final Bitmap bitmap = makeBitmap();
                
                // A null result is reported as RESULT_CODE_CORRUPT, not treated as an error.
                callback.onBitmapReady(bitmap, bitmap == null ? RESULT_CODE_CORRUPT : RESULT_CODE_OK);
            } catch (OutOfMemoryError e) {
                Log.d(TAG, "OOM");
                
                // The counter lives on the callback, so jobs that share one callback object also
                // share one budget. Example: retries 3 leaves 2 and then 1 after the first two
                // failures, and the job is requeued each time; the third failure leaves 0 and is
                // reported as OOM, so there are three attempts in all. Retries of 0 or 1 gives a
                // single attempt.
                --callback.retries;
                
                if (callback.retries > 0) {
                    try {
                        // Putting the job back at the tail lets every job queued in the meantime
                        // run before the retry.
                        mJobQueue.put(this);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                } else {
                    // The failed bitmap is never delivered here; the callback gets null together
                    // with the OOM code.
                    callback.onBitmapReady(null, RESULT_CODE_OOM);
                }
            }
        }
    }
    
    /**
     * Caller-supplied receiver; onBitmapReady is invoked on the BitmapProvider worker thread.
     */
    public static abstract class OnBitmapReadyCallback {
        /**
         * Remaining attempts; Job.run decrements it on the worker thread after each
         * OutOfMemoryError.
         */
        public int retries;
        
        public OnBitmapReadyCallback(int retries) {
            this.retries = retries;
        }
        
        public abstract void onBitmapReady(Bitmap bitmap, int resultCode);
    }
    
    /**
     * Each public method returns at once, and the result arrives later through callback. Arguments
     * are captured by reference and read only when the job runs, so changes made to a Bitmap,
     * array or Options in between are seen by the job.
     */
    public void copy(final Bitmap src, final Config config, final boolean isMutable,
            final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return src.copy(config, isMutable);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }
    
    public void createBitmap(final Bitmap source, final int x, final int y,
            final int width, final int height, final Matrix m, final boolean filter,
            final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return Bitmap.createBitmap(source, x, y, width, height, m, filter);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }
    
    public void createBitmap(final int width, final int height, final Config config,
            final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return Bitmap.createBitmap(width, height, config);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }
    
    public void createBitmap(final Bitmap source, final int x, final int y,
            final int width, final int height, final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return Bitmap.createBitmap(source, x, y, width, height);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }

    public void createBitmap(final int[] colors, final int offset, final int stride,
            final int width, final int height, final Config config, final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return Bitmap.createBitmap(colors, offset, stride, width, height, config);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }
    
    public void createBitmap(final Bitmap src, final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return Bitmap.createBitmap(src);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }

    public void createBitmap(final int[] colors, final int width, final int height, final Config config,
            final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return Bitmap.createBitmap(colors, width, height, config);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }
    
    public void createScaledBitmap(final Bitmap src, final int dstWidth, final int dstHeight,
            final boolean filter, final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }
    
    public void extractAlpha(final Bitmap src, final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return src.extractAlpha();
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }

    public void extractAlpha(final Bitmap src, final Paint paint, final int[] offsetXY, final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return src.extractAlpha(paint, offsetXY);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }
    
    public void decodeByteArray(final byte[] data, final int offset, final int length, final Options opts,
            final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return BitmapFactory.decodeByteArray(data, offset, length, opts);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }
    
    public void decodeByteArray(final byte[] data, final int offset, final int length,
            final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return BitmapFactory.decodeByteArray(data, offset, length);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }
    
    public void decodeFile(final String pathName, final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return BitmapFactory.decodeFile(pathName);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }
    
    public void decodeFile(final String pathName, final Options opts,
            final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return BitmapFactory.decodeFile(pathName, opts);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }
    
    public void decodeFileDescriptor(final FileDescriptor fd, final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return BitmapFactory.decodeFileDescriptor(fd);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }

    public void decodeFileDescriptor(final FileDescriptor fd, final Rect outPadding,
            final Options opts, final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return BitmapFactory.decodeFileDescriptor(fd, outPadding, opts);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }
    
    public void decodeResource(final Resources res, final int id,
            final Options opts, final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return BitmapFactory.decodeResource(res, id, opts);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }
    
    public void decodeResource(final Resources res, final int id,
            final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return BitmapFactory.decodeResource(res, id);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }

    public void decodeResourceStream(final Resources res, final TypedValue value,
            final InputStream is, final Rect pad, final Options opts,
            final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return BitmapFactory.decodeResourceStream(res, value, is, pad, opts);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }

    /**
     * A retry after OutOfMemoryError passes the same InputStream object again; the stream is not
     * reopened.
     */
    public void decodeStream(final InputStream is, final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return BitmapFactory.decodeStream(is);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }

    public void decodeStream(final InputStream is, final Rect outPadding,
            final Options opts, final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    return BitmapFactory.decodeStream(is, outPadding, opts);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }

    /**
     * Decodes a file subsampled by the smallest integer factor that brings both dimensions within
     * maxWidth by maxHeight. It uses two decodeFile passes that share one Options object.
     */
    public void decodeApproxResizedFile(final String pathName,
            final int maxWidth, final int maxHeight, final OnBitmapReadyCallback callback) {
        new Job(callback) {
            
            @Override
            public Bitmap makeBitmap() {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass only reads the image dimensions into outWidth and outHeight,
                    // without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(pathName, options);
                    int width = options.outWidth;
                    int height = options.outHeight;
                    int scale=1;
                    // Linear search upward from 1 using integer division. Example: a 4000x3000
                    // image with a 1024x768 limit tries scale 2 (2000x1500) and scale 3
                    // (1333x1000), then stops at 4 (1000x750).
                    while (true) {
                        if (width / scale <= maxWidth && height / scale <= maxHeight) {
                            break;
                        }
                        scale++;
                    }
                    // inSampleSize sets how many source pixels per side map to one output pixel;
                    // clearing inJustDecodeBounds makes the second pass allocate the real bitmap.
                    options.inSampleSize = scale;
                    options.inJustDecodeBounds = false;
                    return BitmapFactory.decodeFile(pathName, options);
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        };
    }
}
