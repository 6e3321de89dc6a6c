/*
 * Requests under /api are answered from a route table that the constructor fills: each route has
 * an HTTP method, a slash-separated pattern whose "*" parts become handler arguments, and a
 * handler. handle tries the routes in the order they were added and runs the first whose path and
 * method both match; a path that matches only with another method gives 405, and no match gives
 * 404. Handlers read the request's parameters, look up and change the shared Store, and report
 * failures by throwing Fail, whose status and message go into the envelope in place of a body. The
 * caller is found by looking up the access_token parameter in the Store's sessions; auth requires
 * a caller, and self also requires that the caller is the user named in the path.
 */
package stubserver;

import stubserver.Store.Account;
import stubserver.Store.Comment;
import stubserver.Store.Credential;
import stubserver.Store.Event;
import stubserver.Store.Photo;
import stubserver.Store.User;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the photo service's server: the app's API under /api, as
 * the app's ApiRequests names it (envelope {status, message, body}; access_token auth).
 */
final class Api {

	/** An answer other than 200: its status and the text for people. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private interface Handler {
		/** Returns the body, or null for a Void result. */
		Object handle(Request r, String[] args);
	}

	private static final class Route {
		final String method;
		final String[] pattern;
		final Handler handler;

		Route(String method, String pattern, Handler handler) {
			this.method = method;
			this.pattern = pattern.split("/");
			this.handler = handler;
		}

		/** The path's values at the "*" places, or null when the path does not match. */
		String[] match(String[] path) {
			if (path.length != pattern.length) {
				return null;
			}
			List<String> args = new ArrayList<String>();
			for (int i = 0; i < path.length; i++) {
				if (pattern[i].equals("*")) {
					args.add(path[i]);
				} else if (!pattern[i].equals(path[i])) {
					return null;
				}
			}
			return args.toArray(new String[0]);
		}
	}

	private final Store s;
	private final List<Route> mRoutes = new ArrayList<Route>();

	Api(Store store) {
		s = store;
		// literal paths before the ones with tokens in the same place
		route("POST", "login", (r, a) -> login(r));
		route("POST", "signup", (r, a) -> signup(r));
		route("GET", "featured/users/signup", (r, a) -> signupSuggestedUsers(r));
		route("GET", "featured/users", (r, a) -> featuredUsers(r));
		route("GET", "featured/photos", (r, a) -> Json.obj("photos", s.photosJson(page(popular(), r), me(r))));
		route("GET", "users/search", (r, a) -> searchUsers(r));
		route("GET", "users/facebook_friends", (r, a) -> facebookFriends(r));
		route("GET", "users", (r, a) -> userByUsername(r));
		route("GET", "users/*", (r, a) -> Json.obj("users", Arrays.asList(s.userJson(user(a[0]), me(r)))));
		route("GET", "users/*/suggested/*", (r, a) -> suggestedUsers(r, a[0], a[1]));
		route("GET", "users/*/followers", (r, a) -> followList(r, a[0], true));
		route("GET", "users/*/following", (r, a) -> followList(r, a[0], false));
		route("POST", "users/*/following", (r, a) -> multiFollow(r, a[0]));
		route("POST", "users/*/following/*", (r, a) -> Json.obj("users", Arrays.asList(s.userJson(follow(self(r, a[0]), user(a[1])), me(r)))));
		route("DELETE", "users/*/following/*", (r, a) -> unfollow(r, a[0], a[1]));
		route("POST", "blocks/*", (r, a) -> block(r, a[0]));
		route("DELETE", "blocks/*", (r, a) -> unblock(r, a[0]));
		route("GET", "users/*/likes", (r, a) -> userLikes(r, a[0]));
		route("POST", "users/*/likes/*", (r, a) -> like(r, a[0], a[1]));
		route("DELETE", "users/*/likes/*", (r, a) -> unlike(r, a[0], a[1]));
		route("GET", "users/*/wall", (r, a) -> wall(r, a[0]));
		route("GET", "users/*/photos", (r, a) -> userPhotos(r, a[0]));
		route("GET", "users/*/credentials", (r, a) -> s.credentialsJson(self(r, a[0])));
		route("POST", "users/*/credentials/*", (r, a) -> postCredential(r, a[0], a[1]));
		route("DELETE", "users/*/credentials/*", (r, a) -> deleteCredential(r, a[0], a[1]));
		route("POST", "users/*/profile_picture", (r, a) -> profilePicture(r, a[0]));
		route("POST", "photos", (r, a) -> upload(r));
		route("GET", "photos/*", (r, a) -> photo(r, a[0]));
		route("POST", "photos/*", (r, a) -> update(r, a[0]));
		route("DELETE", "photos/*", (r, a) -> deletePhoto(r, a[0]));
		route("GET", "photos/*/likers", (r, a) -> Json.obj("users", s.usersJson(new ArrayList<User>(visiblePhoto(a[0], me(r)).likers), me(r))));
		route("GET", "photos/*/comments", (r, a) -> comments(r, a[0]));
		route("POST", "photos/*/comments", (r, a) -> comment(r, a[0]));
		route("DELETE", "photos/*/comments/*", (r, a) -> uncomment(r, a[0], a[1]));
		route("POST", "photos/*/flags", (r, a) -> flag(r, a[0]));
		route("GET", "notification", (r, a) -> notification(r));
		route("GET", "motd", (r, a) -> Json.obj("motd", s.motd));
		route("GET", "social/feed", (r, a) -> socialFeed(r));
		route("POST", "social/retweet", (r, a) -> retweet(r));
	}

	private void route(String method, String pattern, Handler handler) {
		mRoutes.add(new Route(method, pattern, handler));
	}

	/** Answers a request whose path starts with /api/. */
	void handle(Request r) throws java.io.IOException {
		String[] path = r.path.substring("/api/".length()).split("/");
		int status = 404;
		String message = "Nothing at " + r.path;
		Object body = null;
		for (Route route : mRoutes) {
			String[] args = route.match(path);
			if (args == null) {
				continue;
			}
			if (!route.method.equals(r.method)) {
				status = 405;
				message = r.method + " is not allowed on " + r.path;
				continue;
			}
			try {
				body = route.handler.handle(r, args);
				status = 200;
				message = "OK";
			} catch (Fail f) {
				status = f.status;
				message = f.getMessage();
			}
			break;
		}
		r.sendJson(status, Json.obj("status", status, "message", message, "body", status == 200 ? body : null));
	}

	// ---- callers and look-ups

	/** The logged-in caller, or null. */
	private User me(Request r) {
		String token = r.param("access_token");
		return token == null ? null : s.sessions.get(token);
	}

	private User auth(Request r) {
		User me = me(r);
		if (me == null) {
			throw new Fail(401, "Please log in again.");
		}
		return me;
	}

	/** The caller, who must be the user named in the path. */
	private User self(Request r, String userId) {
		User me = auth(r);
		if (!me.id.equals(userId)) {
			throw new Fail(403, "You can only do this for yourself.");
		}
		return me;
	}

	private User user(String id) {
		User u = s.user(id);
		if (u == null) {
			throw new Fail(404, "No such user.");
		}
		return u;
	}

	private Photo visiblePhoto(String id, User viewer) {
		Photo p = s.photo(id);
		if (p == null || !Store.visible(p, viewer)) {
			throw new Fail(404, "No such photo.");
		}
		return p;
	}

	private Photo ownPhoto(String id, User me) {
		Photo p = s.photo(id);
		if (p == null || p.owner != me) {
			throw new Fail(404, "No such photo.");
		}
		return p;
	}

	private static String required(Request r, String name, String message) {
		String value = r.param(name);
		if (value == null || value.trim().isEmpty()) {
			throw new Fail(400, message);
		}
		return value.trim();
	}

	private Account facebookAccount(String token) {
		Account a = token == null ? null : s.facebookTokens.get(token);
		if (a == null) {
			throw new Fail(412, "The Facebook sign-in is no longer valid.");
		}
		return a;
	}

	private Account twitterAccount(String token, String secret) {
		Account a = s.twitterAccount(token, secret);
		if (a == null) {
			throw new Fail(412, "The Twitter connection is no longer valid.");
		}
		return a;
	}

	/** Photos in the given order, or reversed for order=ASC; the page after the photo "id", "limit" long. */
	private static List<Photo> page(List<Photo> newestFirst, Request r) {
		List<Photo> list = new ArrayList<Photo>(newestFirst);
		if ("ASC".equalsIgnoreCase(r.param("order"))) {
			Collections.reverse(list);
		}
		int from = 0;
		if (r.param("id") != null) {
			from = list.size();
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).id.equals(r.param("id"))) {
					from = i + 1;
				}
			}
		}
		int limit = r.param("limit") == null ? 50 : Integer.parseInt(r.param("limit"));
		return list.subList(from, Math.min(list.size(), from + limit));
	}

	private List<Photo> popular() {
		List<Photo> list = new ArrayList<Photo>();
		for (Photo p : s.newestFirst()) {
			if ("public".equals(p.album)) {
				list.add(p);
			}
		}
		Collections.sort(list, (a, b) -> b.score() - a.score());
		return list;
	}

	// ---- accounts

	private Object login(Request r) {
		User user;
		if (r.param("username") == null && r.param("access_token") != null) {
			user = auth(r);
			return credentialsBody(r, user, r.param("access_token"));
		}
		String username = required(r, "username", "Enter your username or email.");
		String password = r.param("password");
		if (username.equals("fb:")) {
			Account account = facebookAccount(password);
			user = s.linkedUser("facebook", account);
			if (user == null) {
				throw new Fail(400, "No Photos account is linked to this Facebook account. Sign up first.");
			}
			user.credentials.put("facebook", new Credential(password, null, account.id));
		} else {
			user = s.userByName(username);
			if (user == null || user.password == null || !user.password.equals(password)) {
				throw new Fail(400, "Wrong username or password.");
			}
		}
		String token = s.newToken();
		s.sessions.put(token, user);
		return credentialsBody(r, user, token);
	}

	/** The login/signup body; keeps the caller's client id and secret when the server knows them. */
	private Map<String, Object> credentialsBody(Request r, User user, String token) {
		String clientId = r.param("client_id");
		String clientSecret = r.param("client_secret");
		if (clientId == null || clientSecret == null || !clientSecret.equals(s.clients.get(clientId))) {
			clientId = s.newToken();
			clientSecret = s.newToken();
			s.clients.put(clientId, clientSecret);
		}
		Map<String, Object> userJson = s.userJson(user, user);
		userJson.put("access_token", token);
		Map<String, Object> body = Json.obj("user", userJson, "client_id", clientId, "client_secret", clientSecret);
		body.putAll(s.credentialsJson(user));
		return body;
	}

	private Object signup(Request r) {
		String username = required(r, "username", "Choose a username.");
		if (!username.matches("[A-Za-z0-9_]{3,20}")) {
			throw new Fail(400, "A username has 3 to 20 letters, digits or _.");
		}
		if (s.userByName(username) != null) {
			throw new Fail(400, "The username " + username + " is taken.");
		}
		String email = required(r, "email", "Enter your email address.");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Fail(400, "Enter a valid email address.");
		}
		if (s.userByName(email) != null) {
			throw new Fail(400, "The email address " + email + " already has an account.");
		}
		String facebookToken = r.param("facebook_token");
		Account facebook = null;
		if (facebookToken != null) {
			facebook = facebookAccount(facebookToken);
			if (r.param("facebook_id") != null && !r.param("facebook_id").equals(facebook.id)) {
				throw new Fail(400, "The Facebook id does not match the Facebook sign-in.");
			}
			if (s.linkedUser("facebook", facebook) != null) {
				throw new Fail(400, "This Facebook account is already linked to another Photos account.");
			}
		} else {
			required(r, "password", "Choose a password.");
		}
		Account twitter = null;
		if (r.param("twitter_token") != null) {
			twitter = twitterAccount(r.param("twitter_token"), r.param("twitter_secret"));
			if (s.linkedUser("twitter", twitter) != null) {
				throw new Fail(400, "This Twitter account is already linked to another Photos account.");
			}
		}
		User u = new User();
		u.id = s.nextId();
		u.username = username;
		u.email = email;
		u.password = r.param("password");
		u.displayname = r.param("displayname") == null || r.param("displayname").isEmpty() ? username : r.param("displayname");
		s.images.putThumbnail("user" + u.id + "v0.jpg", Images.solid("9e9e9e", Images.THM, Images.THM));
		if (facebook != null) {
			u.credentials.put("facebook", new Credential(facebookToken, null, facebook.id));
		}
		if (twitter != null) {
			u.credentials.put("twitter", new Credential(r.param("twitter_token"), r.param("twitter_secret"), twitter.id));
		}
		s.users.add(u);
		String token = s.newToken();
		s.sessions.put(token, u);
		return credentialsBody(r, u, token);
	}

	private Object postCredential(Request r, String userId, String site) {
		User me = self(r, userId);
		if (!Arrays.asList(Store.SITES).contains(site)) {
			throw new Fail(404, "No such network.");
		}
		String token = required(r, "token", "The token is missing.");
		Account account = null;
		if (site.equals("facebook")) {
			account = facebookAccount(token);
		} else if (site.equals("twitter")) {
			account = twitterAccount(token, r.param("secret"));
		}
		if (account != null) {
			User linked = s.linkedUser(site, account);
			if (linked != null && linked != me) {
				throw new Fail(400, "This account is already linked to another Photos account.");
			}
		}
		String sourceId = account != null ? account.id : r.param("source_id") != null && !r.param("source_id").isEmpty() ? r.param("source_id") : token;
		me.credentials.put(site, new Credential(token, r.param("secret"), sourceId));
		return s.credentialsJson(me);
	}

	private Object deleteCredential(Request r, String userId, String site) {
		User me = self(r, userId);
		me.credentials.remove(site);
		return s.credentialsJson(me);
	}

	private Object profilePicture(Request r, String userId) {
		User me = self(r, userId);
		BufferedImage picture = Images.read(r.files.get("photo"));
		if (picture == null) {
			throw new Fail(400, "The picture is missing or is not an image.");
		}
		s.images.remove("user" + me.id + "v" + me.pictureVersion + ".jpg");
		me.pictureVersion++;
		s.images.putThumbnail("user" + me.id + "v" + me.pictureVersion + ".jpg", picture);
		return null;
	}

	// ---- users

	private Object signupSuggestedUsers(Request r) {
		User me = me(r);
		Set<User> result = new LinkedHashSet<User>();
		if (r.param("fb_token") != null) {
			for (Account friend : facebookAccount(r.param("fb_token")).friends) {
				User u = s.linkedUser("facebook", friend);
				if (u != null) {
					result.add(u);
				}
			}
		}
		for (Map<String, Object> category : s.categories) {
			for (Object u : (List<?>) category.get("users")) {
				result.add((User) u);
			}
		}
		return Json.obj("users", s.usersJson(suggestable(result, me), me));
	}

	/** Leaves out the caller, the users the caller follows and blocked pairs. */
	private List<User> suggestable(Iterable<User> candidates, User me) {
		List<User> result = new ArrayList<User>();
		for (User u : candidates) {
			if (u != me && (me == null || !me.following.contains(u)) && !Store.blockedBetween(u, me)) {
				result.add(u);
			}
		}
		return result;
	}

	private Object featuredUsers(Request r) {
		List<Object> result = new ArrayList<Object>();
		for (Map<String, Object> category : s.categories) {
			List<User> members = new ArrayList<User>();
			for (Object u : (List<?>) category.get("users")) {
				members.add((User) u);
			}
			result.add(Json.obj("id", category.get("id"), "title", category.get("title"), "users", s.usersJson(members, me(r))));
		}
		return Json.obj("categories", result);
	}

	private Object suggestedUsers(Request r, String userId, String site) {
		User me = self(r, userId);
		List<User> candidates = new ArrayList<User>();
		if (site.equals("twitter")) {
			Account account = s.linkedAccount(me, "twitter");
			if (account == null) {
				throw new Fail(412, "Connect your Twitter account first.");
			}
			// all the Twitter friends on the service, followed or not
			for (Account friend : account.friends) {
				User u = s.linkedUser("twitter", friend);
				if (u != null && u != me && !Store.blockedBetween(u, me)) {
					candidates.add(u);
				}
			}
			return Json.obj("users", s.usersJson(candidates, me));
		}
		candidates.addAll(s.users);
		Collections.sort(candidates, (a, b) -> s.followers(b).size() - s.followers(a).size());
		return Json.obj("users", s.usersJson(suggestable(candidates, me), me));
	}

	private Object facebookFriends(Request r) {
		User me = me(r);
		List<User> result = new ArrayList<User>();
		for (Account friend : facebookAccount(r.param("fb_token")).friends) {
			User u = s.linkedUser("facebook", friend);
			if (u != null && u != me && !Store.blockedBetween(u, me)) {
				result.add(u);
			}
		}
		return Json.obj("users", s.usersJson(result, me));
	}

	private Object userByUsername(Request r) {
		User u = s.userByName(required(r, "username", "The username is missing."));
		if (u == null || !u.username.equalsIgnoreCase(r.param("username"))) {
			throw new Fail(404, "No such user.");
		}
		return Json.obj("users", Arrays.asList(s.userJson(u, me(r))));
	}

	private Object searchUsers(Request r) {
		User me = me(r);
		String query = r.param("query") == null ? "" : r.param("query").trim().toLowerCase();
		List<User> result = new ArrayList<User>();
		for (User u : s.users) {
			if (!query.isEmpty() && !Store.blockedBetween(u, me)
					&& (u.username.toLowerCase().contains(query) || Store.name(u).toLowerCase().contains(query))) {
				result.add(u);
			}
		}
		return Json.obj("users", s.usersJson(result, me));
	}

	private Object followList(Request r, String userId, boolean followers) {
		User u = user(userId);
		List<User> list = followers ? s.followers(u) : new ArrayList<User>(u.following);
		return Json.obj("users", s.usersJson(list, me(r)), "context", Json.obj("users", Arrays.asList(s.userJson(u, me(r)))));
	}

	private User follow(User me, User other) {
		if (other == me) {
			throw new Fail(400, "You cannot follow yourself.");
		}
		if (Store.blockedBetween(me, other)) {
			throw new Fail(403, "You cannot follow " + Store.name(other) + ".");
		}
		if (me.following.add(other)) {
			s.notify(other, Store.name(me) + " started following you.", "explore");
		}
		return other;
	}

	private Object multiFollow(Request r, String userId) {
		User me = self(r, userId);
		Object ids;
		try {
			ids = Json.parse(required(r, "users", "Choose whom to follow."));
		} catch (IllegalArgumentException e) {
			throw new Fail(400, "users must be a JSON array of user ids.");
		}
		if (!(ids instanceof List)) {
			throw new Fail(400, "users must be a JSON array of user ids.");
		}
		List<User> followed = new ArrayList<User>();
		for (Object id : (List<?>) ids) {
			followed.add(follow(me, user(String.valueOf(id))));
		}
		return Json.obj("users", s.usersJson(followed, me));
	}

	private Object unfollow(Request r, String userId, String otherId) {
		User me = self(r, userId);
		User other = user(otherId);
		me.following.remove(other);
		return Json.obj("users", Arrays.asList(s.userJson(other, me)));
	}

	private Object block(Request r, String userId) {
		User me = auth(r);
		User other = user(userId);
		if (other == me) {
			throw new Fail(400, "You cannot block yourself.");
		}
		me.blocked.add(other);
		me.following.remove(other);
		other.following.remove(me);
		return null;
	}

	private Object unblock(Request r, String userId) {
		auth(r).blocked.remove(user(userId));
		return null;
	}

	// ---- photos

	private Object wall(Request r, String userId) {
		User owner = user(userId);
		return Json.obj("photos", s.photosJson(page(s.publicPhotos(owner), r), me(r)), "context",
				Json.obj("users", Arrays.asList(s.userJson(owner, me(r)))));
	}

	private Object userPhotos(Request r, String userId) {
		User me = self(r, userId);
		List<Photo> own = new ArrayList<Photo>();
		for (Photo p : s.newestFirst()) {
			if (p.owner == me) {
				own.add(p);
			}
		}
		List<Object> result = new ArrayList<Object>();
		for (Photo p : page(own, r)) {
			result.add(s.userPhotoJson(p));
		}
		return Json.obj("photos", result);
	}

	private Object userLikes(Request r, String userId) {
		User u = user(userId);
		List<Photo> liked = new ArrayList<Photo>();
		for (Photo p : s.newestFirst()) {
			if (p.likers.contains(u) && Store.visible(p, me(r))) {
				liked.add(p);
			}
		}
		return Json.obj("photos", s.photosJson(liked, me(r)));
	}

	private Object photo(Request r, String photoId) {
		Photo p = visiblePhoto(photoId, me(r));
		p.views++;
		return Json.obj("photos", Arrays.asList(s.photoJson(p, me(r))));
	}

	private Object upload(Request r) {
		User me = auth(r);
		BufferedImage picture = Images.read(r.files.get("file"));
		if (picture == null) {
			throw new Fail(400, "The photo file is missing or is not an image.");
		}
		Photo p = new Photo();
		p.id = s.nextId();
		p.owner = me;
		p.album = "private";
		p.created = Store.now();
		p.sourceTime = p.created;
		apply(p, r);
		Images.Size[] sizes = s.images.putPhoto(p.id, picture);
		p.lrg = sizes[0];
		p.med = sizes[1];
		s.photos.add(p);
		return Json.obj("photos", Arrays.asList(s.userPhotoJson(p)));
	}

	private Object update(Request r, String photoId) {
		Photo p = ownPhoto(photoId, auth(r));
		apply(p, r);
		return Json.obj("photos", Arrays.asList(s.userPhotoJson(p)));
	}

	/** Sets the fields present in the request's "json" (a UserPhoto with the changed keys only). */
	@SuppressWarnings("unchecked")
	private static void apply(Photo p, Request r) {
		Map<String, Object> json;
		try {
			json = (Map<String, Object>) Json.parse(required(r, "json", "The photo's json is missing."));
		} catch (IllegalArgumentException | ClassCastException e) {
			throw new Fail(400, "The photo's json is not a JSON object.");
		}
		if (json.containsKey("album") && !Arrays.asList("public", "private", "unlisted").contains(json.get("album"))) {
			throw new Fail(400, "album must be public, private or unlisted.");
		}
		for (Map.Entry<String, Object> e : json.entrySet()) {
			Object v = e.getValue();
			switch (e.getKey()) {
			case "title":
				p.title = (String) v;
				break;
			case "description":
				p.description = (String) v;
				break;
			case "album":
				p.album = (String) v;
				break;
			case "post_to":
				p.postTo = (String) v;
				break;
			case "filter":
				p.filter = ((Number) v).longValue();
				break;
			case "source_time":
				p.sourceTime = ((Number) v).longValue();
				break;
			case "place":
				if (v instanceof Map && ((Map<String, Object>) v).get("id") == null) {
					((Map<String, Object>) v).put("id", ((Map<String, Object>) v).get("foursquare_id"));
				}
				p.place = v;
				break;
			case "meta":
				p.meta = v;
				break;
			default:
				// other keys of the app's UserPhoto are not the app's to change
			}
		}
		p.updated = Store.now();
	}

	private Object deletePhoto(Request r, String photoId) {
		Photo p = ownPhoto(photoId, auth(r));
		s.photos.remove(p);
		for (String size : new String[] { "_lrg.jpg", "_med.jpg", "_thm.jpg" }) {
			s.images.remove(p.id + size);
		}
		return null;
	}

	private Object like(Request r, String userId, String photoId) {
		User me = self(r, userId);
		Photo p = visiblePhoto(photoId, me);
		if (p.likers.add(me) && p.owner != me) {
			s.notify(p.owner, Store.name(me) + " likes your photo" + titled(p) + ".", "feed");
		}
		return null;
	}

	private Object unlike(Request r, String userId, String photoId) {
		User me = self(r, userId);
		visiblePhoto(photoId, me).likers.remove(me);
		return null;
	}

	private static String titled(Photo p) {
		return p.title == null || p.title.isEmpty() ? "" : " \u201c" + p.title + "\u201d";
	}

	private Object comments(Request r, String photoId) {
		Photo p = visiblePhoto(photoId, me(r));
		List<Object> list = new ArrayList<Object>();
		for (Comment c : p.comments) {
			list.add(s.commentJson(c, me(r)));
		}
		return Json.obj("comments", list, "context", Json.obj("photos", Arrays.asList(s.photoJson(p, me(r)))));
	}

	private Object comment(Request r, String photoId) {
		User me = auth(r);
		Photo p = visiblePhoto(photoId, me);
		Comment c = new Comment();
		c.id = s.nextId();
		c.user = me;
		c.text = required(r, "text", "Write a comment first.");
		c.created = Store.now();
		p.comments.add(c);
		if (p.owner != me) {
			s.notify(p.owner, Store.name(me) + " commented on your photo" + titled(p) + ": " + c.text, "feed");
		}
		return Json.obj("comments", Arrays.asList(s.commentJson(c, me)), "context", Json.obj("photos", Arrays.asList(s.photoJson(p, me))));
	}

	private Object uncomment(Request r, String photoId, String commentId) {
		User me = auth(r);
		Photo p = visiblePhoto(photoId, me);
		for (Comment c : p.comments) {
			if (c.id.equals(commentId)) {
				if (c.user != me && p.owner != me) {
					throw new Fail(403, "Only its author or the photo's owner can remove a comment.");
				}
				p.comments.remove(c);
				return null;
			}
		}
		throw new Fail(404, "No such comment.");
	}

	private Object flag(Request r, String photoId) {
		User me = auth(r);
		Photo p = visiblePhoto(photoId, me);
		String type = required(r, "type", "Choose why you flag this photo.");
		if (!type.equals("nudity") && !type.equals("copyright")) {
			throw new Fail(400, "A flag is for nudity or copyright.");
		}
		s.flags.add(Json.obj("photo", p.id, "user", me.id, "type", type, "url", r.param("url"), "details", r.param("details")));
		return null;
	}

	// ---- notifications

	private Object notification(Request r) {
		User me = me(r);
		long lastId;
		try {
			lastId = r.param("lastId") == null ? 0 : Long.parseLong(r.param("lastId"));
		} catch (NumberFormatException e) {
			lastId = 0;
		}
		List<Event> unseen = new ArrayList<Event>();
		for (Event e : s.events) {
			if (e.id > lastId && (e.to == null || e.to == me)) {
				unseen.add(e);
			}
		}
		if (unseen.isEmpty()) {
			return Json.obj("id", Long.toString(lastId), "text", "", "wait", 3600);
		}
		Event newest = unseen.get(unseen.size() - 1);
		String text = unseen.size() == 1 ? newest.text : newest.text + " (and " + (unseen.size() - 1) + " more)";
		return Json.obj("id", Long.toString(newest.id), "text", text, "target", newest.target, "wait", 3600);
	}

	// ---- social networks

	private Object socialFeed(Request r) {
		String site;
		Account account;
		if (r.param("facebook_token") != null) {
			site = "facebook";
			account = facebookAccount(r.param("facebook_token"));
		} else {
			site = "twitter";
			account = twitterAccount(r.param("twitter_token"), r.param("twitter_secret"));
		}
		User viewer = r.param("username") == null ? me(r) : s.userByName(r.param("username"));
		Set<Account> accounts = new LinkedHashSet<Account>(account.friends);
		accounts.add(account);
		List<Object> result = new ArrayList<Object>();
		for (Photo p : s.newestFirst()) {
			Account poster = s.linkedAccount(p.owner, site);
			if (p.postedTo(site) && poster != null && accounts.contains(poster)) {
				result.add(socialPhotoJson(site, poster, p, account, viewer));
			}
		}
		return Json.obj("photos", result);
	}

	private Map<String, Object> socialPhotoJson(String site, Account poster, Photo p, Account reader, User viewer) {
		String postId = Store.postId(poster, p);
		Map<String, Object> json = s.photoJson(p, viewer);
		json.put("id", (site.equals("facebook") ? "fb:" : "tw:") + postId);
		if (site.equals("facebook")) {
			Set<Account> likes = s.facebookLikes.get(postId);
			json.put("like_count", likes == null ? 0 : likes.size());
			json.put("like", likes != null && likes.contains(reader));
			json.put("comment_count", s.facebookComments.containsKey(postId) ? s.facebookComments.get(postId).size() : 0);
		} else {
			json.put("like_count", 0);
			json.put("like", false);
			json.put("comment_count", 0);
		}
		json.put("source", Json.obj("url", s.root + "/social/post/" + site + "/" + postId, "site", site, "username", poster.username,
				"photo_url", s.userJson(p.owner, null).get("photo_url")));
		json.put("post", Json.obj("id", postId, "text", p.title));
		return json;
	}

	private Object retweet(Request r) {
		Account account = twitterAccount(r.param("twitter_token"), r.param("twitter_secret"));
		String postId = required(r, "post_id", "The post id is missing.");
		if (s.socialPost("twitter", postId) == null) {
			throw new Fail(404, "No such tweet.");
		}
		if (!s.retweets.containsKey(postId)) {
			s.retweets.put(postId, new LinkedHashSet<Account>());
		}
		s.retweets.get(postId).add(account);
		return null;
	}
}
