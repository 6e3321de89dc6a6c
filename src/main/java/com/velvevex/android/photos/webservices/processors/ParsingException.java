package com.velvevex.android.photos.webservices.processors;

/**
 * Thrown by implementations of the {@link Processor} interface
 * if a parsing error occurred.
 */
public class ParsingException extends Exception {
    /**
     * TAG is never referenced. The annotation silences the warning.
     */
    @SuppressWarnings("unused")
    private static final String TAG = ParsingException.class.getSimpleName();
    
    /**
     * Wraps the underlying failure, which stays available through getCause().
     */
    public ParsingException(Throwable throwable) {
        super(throwable);
    }
}
