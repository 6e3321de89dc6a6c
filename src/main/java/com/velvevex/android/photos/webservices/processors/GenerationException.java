package com.velvevex.android.photos.webservices.processors;

/**
 * Thrown by implementations of the {@link Processor} interface
 * if a generation error occurred.
 */
public class GenerationException extends Exception {
    /**
     * TAG is never referenced. The annotation silences the unused warning.
     */
    @SuppressWarnings("unused")
    private static final String TAG = GenerationException.class.getSimpleName();
    
    /**
     * The cause is kept so callers can get the original failure from getCause().
     */
    public GenerationException(Throwable throwable) {
        super(throwable);
    }
}
