/*
 * Maps request names to their method, base url key, path and response class, and builds an
 * ApiRequest for a name. The single factory, made on first use, registers every definition in its
 * constructor. createApiRequest looks the name up, resolves the base url through
 * retrieveBaseUrlForKey, which prefers an override over the default, and decides whether the
 * access token is sent. Overrides can change at any time, while the definitions stay fixed after
 * construction.
 */
package com.velvevex.android.photos.webservices.requests;

import com.velvevex.android.photos.webservices.responses.ApiResponse;
import com.velvevex.android.photos.webservices.responses.foursquare.FoursquareVenuesResponse;
import com.velvevex.android.photos.webservices.responses.lightbox.CategoryListResponse;
import com.velvevex.android.photos.webservices.responses.lightbox.CommentListResponse;
import com.velvevex.android.photos.webservices.responses.lightbox.CredentialListResponse;
import com.velvevex.android.photos.webservices.responses.lightbox.EmptyListResponse;
import com.velvevex.android.photos.webservices.responses.lightbox.EmptyResponse;
import com.velvevex.android.photos.webservices.responses.lightbox.LoginResponse;
import com.velvevex.android.photos.webservices.responses.lightbox.MotdResponse;
import com.velvevex.android.photos.webservices.responses.lightbox.NotificationResponse;
import com.velvevex.android.photos.webservices.responses.lightbox.PhotoListResponse;
import com.velvevex.android.photos.webservices.responses.lightbox.SignupResponse;
import com.velvevex.android.photos.webservices.responses.lightbox.SocialPhotoResponse;
import com.velvevex.android.photos.webservices.responses.lightbox.UserListResponse;
import com.velvevex.android.photos.webservices.responses.lightbox.UserPhotoListResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The web services the app calls, by name: method, base url key, path and response class.
 */
public final class ApiRequests {

	/**
	 * Keys, not urls: each definition stores one of these, and the url is resolved only when a
	 * request is created, so an override applies to every request created after it.
	 */
	public static final String LIGHTBOX_API_REQUEST_BASE = "lightbox_api_request_base";
	public static final String LIGHTBOX_FEED_REQUEST_BASE = "lightbox_feed_request_base";
	public static final String FOURSQUARE_API_REQUEST_BASE = "foursquare_api_request_base";

	/**
	 * Built lazily by defaultApiRequestFactory, which is synchronized so concurrent first calls
	 * share one instance.
	 */
	private static ApiRequestFactory sDefaultApiRequestFactory;

	private ApiRequests() {
		throw new UnsupportedOperationException("Sorry, you cannot instantiate an utility class!");
	}

	public static synchronized ApiRequestFactory defaultApiRequestFactory() {
		if (sDefaultApiRequestFactory == null) {
			sDefaultApiRequestFactory = new DefaultApiRequestFactory();
		}
		return sDefaultApiRequestFactory;
	}

	/**
	 * Immutable description of one endpoint; it keeps the base url key rather than the url so the
	 * url can still be overridden after registration.
	 */
	private static class RequestDefinition {
		final String mMethod;
		final String mBaseUrlKey;
		final String mPath;
		final Class<? extends ApiResponse<?>> mResponseClass;

		RequestDefinition(String method, String baseUrlKey, String path, Class<? extends ApiResponse<?>> responseClass) {
			mMethod = method;
			mBaseUrlKey = baseUrlKey;
			mPath = path;
			mResponseClass = responseClass;
		}
	}

	private static class DefaultApiRequestFactory implements ApiRequestFactory {
		/**
		 * Filled only in the constructor and only read afterwards.
		 */
		private final Map<String, String> mDefaultBaseUrls = new HashMap<String, String>();
		/**
		 * Written by overrideBaseUrlForKey at any time, hence a concurrent map; it holds only keys
		 * with a non-empty override.
		 */
		private final Map<String, String> mOverriddenBaseUrls = new ConcurrentHashMap<String, String>();
		/**
		 * Keyed by request name; adding a name twice keeps the last definition, since put
		 * replaces.
		 */
		private final Map<String, RequestDefinition> mRequests = new HashMap<String, RequestDefinition>();

		DefaultApiRequestFactory() {
			mDefaultBaseUrls.put(LIGHTBOX_API_REQUEST_BASE, "https://api.photos.example/api");
			// The feed key has its own entry even with the same default, so feed requests can be
			// pointed elsewhere without moving the other requests.
			mDefaultBaseUrls.put(LIGHTBOX_FEED_REQUEST_BASE, "https://api.photos.example/api");
			mDefaultBaseUrls.put(FOURSQUARE_API_REQUEST_BASE, "https://api.foursquare.com/v2");

			final String get = ApiRequest.GET;
			final String post = ApiRequest.POST;
			final String delete = ApiRequest.DELETE;
			final String api = LIGHTBOX_API_REQUEST_BASE;

			add("login", post, api, "/login", LoginResponse.class);
			add("signup", post, api, "/signup", SignupResponse.class);

			add("getSignupSuggestedUsers", get, api, "/featured/users/signup/", UserListResponse.class);
			add("getFeaturedUsers", get, api, "/featured/users/", CategoryListResponse.class);
			add("getFeaturedPhotos", get, api, "/featured/photos/", PhotoListResponse.class);

			// ApiRequest fills the tokens from url parameters of the same names, e.g. userId 42
			// and siteName "twitter" give "/users/42/suggested/twitter/".
			add("getSuggestedUsers", get, api, "/users/{userId}/suggested/{siteName}/", UserListResponse.class);
			add("getFacebookFriends", get, api, "/users/facebook_friends/", UserListResponse.class);
			add("getUserInfo", get, api, "/users/{userId}/", UserListResponse.class);
			add("getUserByUsername", get, api, "/users/", UserListResponse.class);
			add("searchUsers", get, api, "/users/search/", UserListResponse.class);
			add("getFollowers", get, api, "/users/{userId}/followers/", UserListResponse.class);
			add("getFollowing", get, api, "/users/{userId}/following/", UserListResponse.class);
			add("followUser", post, api, "/users/{userId}/following/{followId}/", UserListResponse.class);
			// Same path as followUser; only the HTTP method tells following from unfollowing.
			add("unfollowUser", delete, api, "/users/{userId}/following/{followId}/", UserListResponse.class);
			add("multiFollow", post, api, "/users/{userId}/following/", UserListResponse.class);
			add("blockUser", post, api, "/blocks/{userId}/", EmptyResponse.class);
			add("unblockUser", delete, api, "/blocks/{userId}/", EmptyResponse.class);

			add("getPhoto", get, api, "/photos/{photoId}/", PhotoListResponse.class);
			add("getPhotoLikers", get, api, "/photos/{photoId}/likers/", UserListResponse.class);
			add("getUserLikes", get, api, "/users/{userId}/likes/", PhotoListResponse.class);
			add("likePhoto", post, api, "/users/{userId}/likes/{photoId}/", EmptyResponse.class);
			add("unlikePhoto", delete, api, "/users/{userId}/likes/{photoId}/", EmptyResponse.class);
			add("getComments", get, api, "/photos/{photoId}/comments/", CommentListResponse.class);
			add("commentPhoto", post, api, "/photos/{photoId}/comments/", CommentListResponse.class);
			add("removeComment", delete, api, "/photos/{photoId}/comments/{commentId}/", EmptyResponse.class);
			add("flagPhoto", post, api, "/photos/{photoId}/flags/", EmptyResponse.class);
			add("getWallPhotos", get, api, "/users/{userId}/wall/", PhotoListResponse.class);

			add("getUserPhotos", get, api, "/users/{userId}/photos/", UserPhotoListResponse.class);
			add("uploadUserPhoto", post, api, "/photos/", UserPhotoListResponse.class);
			add("updateUserPhoto", post, api, "/photos/{photoId}/", UserPhotoListResponse.class);
			add("deleteUserPhoto", delete, api, "/photos/{photoId}/", EmptyListResponse.class);

			add("getCredentials", get, api, "/users/{userId}/credentials/", CredentialListResponse.class);
			add("postCredential", post, api, "/users/{userId}/credentials/{siteName}/", CredentialListResponse.class);
			add("deleteCredential", delete, api, "/users/{userId}/credentials/{siteName}/", CredentialListResponse.class);
			add("postProfilePicture", post, api, "/users/{userId}/profile_picture/", EmptyResponse.class);

			add("getNotification", get, api, "/notification/", NotificationResponse.class);
			add("getMotd", get, api, "/motd/", MotdResponse.class);

			// Feed requests still send the access token, because only the Foursquare key is
			// excluded in createApiRequest.
			add("getSocialFeed", get, LIGHTBOX_FEED_REQUEST_BASE, "/social/feed/", SocialPhotoResponse.class);
			add("retweet", post, LIGHTBOX_FEED_REQUEST_BASE, "/social/retweet/", EmptyResponse.class);

			// The only definition on the Foursquare key, so it is the only request created without
			// the user's access token.
			add("searchVenues", get, FOURSQUARE_API_REQUEST_BASE, "/venues/search", FoursquareVenuesResponse.class);
		}

		private void add(String name, String method, String baseUrlKey, String path, Class<? extends ApiResponse<?>> responseClass) {
			mRequests.put(name, new RequestDefinition(method, baseUrlKey, path, responseClass));
		}

		/**
		 * Takes the name of a request, e.g. "getPhoto".
		 */
		@Override
		public ApiRequest createApiRequest(String tokenizedUrl) {
			// A null or unregistered name finds no definition and ends in IllegalArgumentException
			// instead of a request with no url.
			final RequestDefinition definition = mRequests.get(tokenizedUrl);
			if (definition == null) {
				throw new IllegalArgumentException("Unknown request: " + tokenizedUrl);
			}
			// Only the app's own server gets the user's access token.
			final boolean sendsAccessToken = !FOURSQUARE_API_REQUEST_BASE.equals(definition.mBaseUrlKey);
			// The base url is read now, so a later override does not change a request already
			// created.
			return new ApiRequest(definition.mMethod, retrieveBaseUrlForKey(definition.mBaseUrlKey), definition.mPath,
					definition.mResponseClass, sendsAccessToken);
		}

		@Override
		public String retrieveBaseUrlForKey(String key) {
			final String overridden = mOverriddenBaseUrls.get(key);
			// An override wins whenever one is set; e.g. after
			// overrideBaseUrlForKey(LIGHTBOX_FEED_REQUEST_BASE, url) feed requests use that url
			// while the api key keeps its default. An unknown key gives null.
			return (overridden != null) ? overridden : mDefaultBaseUrls.get(key);
		}

		/**
		 * A null or empty url goes back to the default.
		 */
		@Override
		public void overrideBaseUrlForKey(String key, String url) {
			// An empty url counts as no override and is removed; a null url cannot be stored
			// anyway, because a ConcurrentHashMap rejects null values.
			if (url == null || url.length() == 0) {
				mOverriddenBaseUrls.remove(key);
			} else {
				mOverriddenBaseUrls.put(key, url);
			}
		}
	}
}
