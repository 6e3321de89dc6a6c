package com.velvevex.android.photos.webservices.responses.lightbox;

/**
 * The {@link LightboxApiResponse} of {@link CredentialsContainer}.
 */
public class CredentialListResponse extends LightboxApiResponse<CredentialsContainer> {
	private static final String TAG = "CredentialListResponse";

    public CredentialListResponse() {
        super();
    }

    /**
     * Used for the API request where only the {@link CredentialsContainer}
     * is returned
     *
     * @param body
     */
    public void setBody(CredentialsBody body) {
        // Passes the container through as content. A body without a container gives null.
        setContent(body.getCredentials());
    }

    /**
     * Wrapper class for the {@link CredentialsContainer}
     */
	public static class CredentialsBody {
        private CredentialsContainer mCredentialsContainer;

        public CredentialsContainer getCredentials() {
            return mCredentialsContainer;
        }
        public void setCredentials(CredentialsContainer container) {
            mCredentialsContainer = container;
        }
	}
}
