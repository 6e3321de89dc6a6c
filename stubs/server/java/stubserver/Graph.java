/*
 * Answers the app's Facebook Graph calls from the in-memory Store and sends each reply as JSON,
 * with failures as a 400 error object; unlike Facebook, oauth/authorize hands out a token for any
 * named account in a plain JSON reply, with no sign-in or consent step.
 */
package stubserver;

import stubserver.Store.Account;
import stubserver.Store.SocialComment;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Part of the stand-in for the photo service's server: the Graph calls of the Facebook stand-in
 * (stubs/android/com/facebook/android) under /graph/: the stand-in sign-in (oauth/authorize),
 * "me", and comments and likes on the Facebook posts of the server's photos.
 */
final class Graph {

	private static final class GraphError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String type;
		final int code;

		GraphError(String type, int code, String message) {
			super(message);
			this.type = type;
			this.code = code;
		}
	}

	private final Store s;

	Graph(Store store) {
		s = store;
	}

	void handle(Request r) throws IOException {
		String[] path = r.path.length() > "/graph/".length() ? r.path.substring("/graph/".length()).split("/") : new String[0];
		try {
			r.sendJson(200, answer(r, path));
		} catch (GraphError e) {
			r.sendJson(400, Json.obj("error", Json.obj("message", e.getMessage(), "type", e.type, "code", e.code)));
		}
	}

	private Object answer(Request r, String[] path) {
		String call = r.method + " " + String.join("/", path);
		if (call.equals("GET oauth/authorize")) {
			return authorize(r.param("account"));
		}
		Account me = s.facebookTokens.get(r.param("access_token") == null ? "" : r.param("access_token"));
		if (me == null) {
			throw new GraphError("OAuthException", 190, "Invalid OAuth access token.");
		}
		if (call.equals("GET me")) {
			return Json.obj("id", me.id, "name", me.name, "username", me.username);
		}
		if (path.length == 2 && s.socialPost("facebook", path[0]) != null) {
			String postId = path[0];
			if (call.equals("GET " + postId + "/comments")) {
				return comments(postId, r.param("limit"));
			}
			if (call.equals("POST " + postId + "/comments")) {
				return comment(postId, me, r.param("message"));
			}
			if (call.equals("POST " + postId + "/likes")) {
				if (!s.facebookLikes.containsKey(postId)) {
					s.facebookLikes.put(postId, new LinkedHashSet<Account>());
				}
				s.facebookLikes.get(postId).add(me);
				return Json.obj("success", true);
			}
		}
		throw new GraphError("GraphMethodException", 100, "Unsupported " + r.method.toLowerCase(Locale.US) + " request.");
	}

	/** Signs in the named account (its username or id), or the first account when none is named. */
	private Object authorize(String accountName) {
		Account account = accountName == null ? (s.facebook.isEmpty() ? null : s.facebook.get(0)) : Store.account(s.facebook, accountName);
		if (account == null) {
			throw new GraphError("OAuthException", 1, "No Facebook account " + accountName + ".");
		}
		String token = s.newToken();
		s.facebookTokens.put(token, account);
		return Json.obj("access_token", token, "expires_in", 60 * 24 * 3600);
	}

	private Object comments(String postId, String limit) {
		List<Object> data = new ArrayList<Object>();
		List<SocialComment> comments = s.facebookComments.get(postId);
		int max = limit == null ? 25 : Integer.parseInt(limit);
		if (comments != null) {
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			iso.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The reply holds only data, with no paging object as Facebook's lists carry, so a
			// caller cannot page past the first limit comments.
			for (SocialComment c : comments.subList(0, Math.min(max, comments.size()))) {
				data.add(Json.obj("id", c.id, "from", Json.obj("id", c.from.id, "name", c.from.name), "message", c.message,
						"created_time", iso.format(new Date(c.created * 1000))));
			}
		}
		return Json.obj("data", data);
	}

	private Object comment(String postId, Account from, String message) {
		if (message == null || message.trim().isEmpty()) {
			throw new GraphError("OAuthException", 100, "(#100) A message is required.");
		}
		SocialComment c = new SocialComment();
		c.id = postId + "_" + s.nextId();
		c.from = from;
		c.message = message;
		c.created = Store.now();
		if (!s.facebookComments.containsKey(postId)) {
			s.facebookComments.put(postId, new ArrayList<SocialComment>());
		}
		s.facebookComments.get(postId).add(c);
		return Json.obj("id", c.id);
	}
}
