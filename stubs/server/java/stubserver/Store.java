package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the photo service's server: everything it holds, in memory, loaded from
 * the seed (stubserver/seed.json and stubserver/places.json on the class path), and the JSON shapes
 * of its entities.
 */
final class Store {
	static final String[] SITES = { "facebook", "twitter", "flickr", "tumblr", "foursquare" };

	static final class User {
		String id, username, email, password, displayname, description;
		int pictureVersion;
		final Set<User> following = new LinkedHashSet<User>();
		final Set<User> blocked = new HashSet<User>();
		final Map<String, Credential> credentials = new HashMap<String, Credential>();
	}

	static final class Credential {
		final String token, secret, sourceId;

		Credential(String token, String secret, String sourceId) {
			this.token = token;
			this.secret = secret;
			this.sourceId = sourceId;
		}
	}

	static final class Photo {
		String id, title, description, album, postTo;
		User owner;
		long filter, sourceTime, created, updated;
		Object place, meta;
		int views;
		Images.Size lrg, med;
		final Set<User> likers = new LinkedHashSet<User>();
		final List<Comment> comments = new ArrayList<Comment>();

		boolean postedTo(String site) {
			return postTo != null && postTo.toLowerCase(Locale.US).contains(site);
		}

		int score() {
			return likers.size() + comments.size();
		}
	}

	static final class Comment {
		String id, text;
		User user;
		long created;
	}

	/** An account of the Facebook or Twitter stand-in; friends are the accounts it follows. */
	static final class Account {
		String id, name, username;
		final List<Account> friends = new ArrayList<Account>();
	}

	static final class SocialComment {
		String id, message;
		Account from;
		long created;
	}

	static final class Event {
		long id;
		User to; // null: for everybody
		String text, target;
	}

	final String root;
	final Images images = new Images();
	final List<User> users = new ArrayList<User>();
	final List<Photo> photos = new ArrayList<Photo>();
	final Map<String, User> sessions = new HashMap<String, User>();
	final Map<String, String> clients = new HashMap<String, String>();
	final List<Account> facebook = new ArrayList<Account>();
	final List<Account> twitter = new ArrayList<Account>();
	final Map<String, Account> facebookTokens = new HashMap<String, Account>();
	/** Key: token + " " + secret. */
	final Map<String, Account> twitterTokens = new HashMap<String, Account>();
	final List<Map<String, Object>> categories = new ArrayList<Map<String, Object>>();
	final List<Event> events = new ArrayList<Event>();
	final List<Map<String, Object>> flags = new ArrayList<Map<String, Object>>();
	final Map<String, List<SocialComment>> facebookComments = new HashMap<String, List<SocialComment>>();
	final Map<String, Set<Account>> facebookLikes = new HashMap<String, Set<Account>>();
	final Map<String, Set<Account>> retweets = new HashMap<String, Set<Account>>();
	final List<Map<String, Object>> places;
	Map<String, Object> motd;

	private final SecureRandom mRandom = new SecureRandom();
	private long mNextId = 100;

	@SuppressWarnings("unchecked")
	Store(String root) {
		this.root = root;
		places = (List<Map<String, Object>>) Json.parse(resource("places.json"));
		loadSeed((Map<String, Object>) Json.parse(resource("seed.json")));
	}

	String nextId() {
		return Long.toString(mNextId++);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	String newToken() {
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			token.append(String.format("%02x", mRandom.nextInt(256)));
		}
		return token.toString();
	}

	// ---- look-ups

	User user(String id) {
		for (User u : users) {
			if (u.id.equals(id)) {
				return u;
			}
		}
		return null;
	}

	User userByName(String usernameOrEmail) {
		for (User u : users) {
			if (u.username.equalsIgnoreCase(usernameOrEmail) || (u.email != null && u.email.equalsIgnoreCase(usernameOrEmail))) {
				return u;
			}
		}
		return null;
	}

	Photo photo(String id) {
		for (Photo p : photos) {
			if (p.id.equals(id)) {
				return p;
			}
		}
		return null;
	}

	static Account account(List<Account> accounts, String idOrName) {
		for (Account a : accounts) {
			if (a.id.equals(idOrName) || a.username.equalsIgnoreCase(idOrName)) {
				return a;
			}
		}
		return null;
	}

	Account twitterAccount(String token, String secret) {
		return twitterTokens.get(token + " " + secret);
	}

	/** The user who linked the given account of a site, or null. */
	User linkedUser(String site, Account account) {
		for (User u : users) {
			Credential c = u.credentials.get(site);
			if (c != null && c.sourceId.equals(account.id)) {
				return u;
			}
		}
		return null;
	}

	/** The account of a site that a user linked, or null. */
	Account linkedAccount(User user, String site) {
		Credential c = user.credentials.get(site);
		return c == null ? null : account(site.equals("facebook") ? facebook : twitter, c.sourceId);
	}

	List<User> followers(User user) {
		List<User> result = new ArrayList<User>();
		for (User u : users) {
			if (u.following.contains(user)) {
				result.add(u);
			}
		}
		return result;
	}

	static boolean blockedBetween(User a, User b) {
		return a != null && b != null && (a.blocked.contains(b) || b.blocked.contains(a));
	}

	/** Whether the viewer (null: logged out) may open the photo: its owner, or any album but private. */
	static boolean visible(Photo p, User viewer) {
		return p.owner == viewer || !"private".equals(p.album);
	}

	/** The user's public photos, newest first. */
	List<Photo> publicPhotos(User owner) {
		List<Photo> result = new ArrayList<Photo>();
		for (Photo p : newestFirst()) {
			if (p.owner == owner && "public".equals(p.album)) {
				result.add(p);
			}
		}
		return result;
	}

	List<Photo> newestFirst() {
		List<Photo> result = new ArrayList<Photo>(photos);
		Collections.sort(result, (a, b) -> a.created != b.created ? Long.compare(b.created, a.created) : Long.compare(Long.parseLong(b.id), Long.parseLong(a.id)));
		return result;
	}

	/** Post ids of the social stand-ins: account id + "_" + photo id. */
	static String postId(Account account, Photo photo) {
		return account.id + "_" + photo.id;
	}

	/** The photo of a social post, if the post exists: the photo's owner linked that account and posted it there. */
	Photo socialPost(String site, String postId) {
		int sep = postId.indexOf('_');
		if (sep < 0) {
			return null;
		}
		Account account = account(site.equals("facebook") ? facebook : twitter, postId.substring(0, sep));
		Photo photo = photo(postId.substring(sep + 1));
		if (account == null || photo == null || !photo.postedTo(site) || linkedUser(site, account) != photo.owner) {
			return null;
		}
		return photo;
	}

	void notify(User to, String text, String target) {
		Event e = new Event();
		e.id = Long.parseLong(nextId());
		e.to = to;
		e.text = text;
		e.target = target;
		events.add(e);
	}

	static String name(User u) {
		return u.displayname != null && !u.displayname.isEmpty() ? u.displayname : u.username;
	}

	// ---- JSON shapes

	String imageUrl(String fileName) {
		return root + "/images/" + fileName;
	}

	Map<String, Object> userJson(User u, User viewer) {
		int publicCount = publicPhotos(u).size();
		return Json.obj("id", u.id, "username", u.username, "displayname", u.displayname, "description", u.description,
				"photo_url", imageUrl("user" + u.id + "v" + u.pictureVersion + ".jpg"),
				"following", viewer != null && viewer.following.contains(u), "public_photos_count", publicCount,
				"followers_count", followers(u).size(), "following_count", u.following.size());
	}

	List<Object> usersJson(List<User> list, User viewer) {
		List<Object> result = new ArrayList<Object>();
		for (User u : list) {
			result.add(userJson(u, viewer));
		}
		return result;
	}

	Map<String, Object> photoJson(Photo p, User viewer) {
		int reposts = 0;
		Account twitterAccount = linkedAccount(p.owner, "twitter");
		if (twitterAccount != null && retweets.containsKey(postId(twitterAccount, p))) {
			reposts = retweets.get(postId(twitterAccount, p)).size();
		}
		return Json.obj("id", p.id, "short_id", Long.toString(Long.parseLong(p.id), 36), "title", p.title,
				"description", p.description, "source_url", root + "/p/" + p.id,
				"lrg_url", imageUrl(p.id + "_lrg.jpg"), "lrg_width", p.lrg.width, "lrg_height", p.lrg.height,
				"med_url", imageUrl(p.id + "_med.jpg"), "med_width", p.med.width, "med_height", p.med.height,
				"thm_url", imageUrl(p.id + "_thm.jpg"), "created_time", p.created, "updated_time", p.updated,
				"like_count", p.likers.size(), "comment_count", p.comments.size(), "view_count", p.views,
				"repost_count", reposts, "like", viewer != null && p.likers.contains(viewer),
				"user", userJson(p.owner, viewer), "place", p.place);
	}

	List<Object> photosJson(List<Photo> list, User viewer) {
		List<Object> result = new ArrayList<Object>();
		for (Photo p : list) {
			result.add(photoJson(p, viewer));
		}
		return result;
	}

	/** The owner's view of a photo. */
	Map<String, Object> userPhotoJson(Photo p) {
		Map<String, Object> json = photoJson(p, p.owner);
		json.putAll(Json.obj("album", p.album, "filter", p.filter, "post_to", p.postTo, "source_time", p.sourceTime, "meta", p.meta));
		return json;
	}

	Map<String, Object> commentJson(Comment c, User viewer) {
		return Json.obj("id", c.id, "created_time", c.created, "text", c.text, "user", userJson(c.user, viewer));
	}

	Map<String, Object> credentialsJson(User u) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (String site : SITES) {
			Credential c = u.credentials.get(site);
			result.put(site, c == null ? Json.obj("source_id", "") : Json.obj("token", c.token, "source_id", c.sourceId, "secret", c.secret));
		}
		return Json.obj("credentials", result);
	}

	// ---- seed

	@SuppressWarnings("unchecked")
	private void loadSeed(Map<String, Object> seed) {
		long now = now();
		for (String site : new String[] { "facebook", "twitter" }) {
			List<Account> accounts = site.equals("facebook") ? facebook : twitter;
			List<Map<String, Object>> list = (List<Map<String, Object>>) seed.get(site);
			for (Map<String, Object> a : list) {
				Account account = new Account();
				account.id = nextId();
				account.username = (String) a.get("username");
				account.name = (String) a.get("name");
				accounts.add(account);
			}
			for (Map<String, Object> a : list) {
				for (Object friend : (List<Object>) a.get("friends")) {
					account(accounts, (String) a.get("username")).friends.add(account(accounts, (String) friend));
				}
			}
		}
		List<Map<String, Object>> seedUsers = (List<Map<String, Object>>) seed.get("users");
		for (Map<String, Object> s : seedUsers) {
			User u = new User();
			u.id = nextId();
			u.username = (String) s.get("username");
			u.password = (String) s.get("password");
			u.email = (String) s.get("email");
			u.displayname = (String) s.get("displayname");
			u.description = (String) s.get("description");
			users.add(u);
			images.putThumbnail("user" + u.id + "v0.jpg", Images.solid((String) s.get("colour"), Images.THM, Images.THM));
			if (s.get("facebook") != null) {
				Account account = account(facebook, (String) s.get("facebook"));
				String token = newToken();
				facebookTokens.put(token, account);
				u.credentials.put("facebook", new Credential(token, null, account.id));
			}
			if (s.get("twitter") != null) {
				Account account = account(twitter, (String) s.get("twitter"));
				String token = newToken(), secret = newToken();
				twitterTokens.put(token + " " + secret, account);
				u.credentials.put("twitter", new Credential(token, secret, account.id));
			}
		}
		for (Map<String, Object> s : seedUsers) {
			for (Object followed : (List<Object>) s.get("follows")) {
				userByName((String) s.get("username")).following.add(userByName((String) followed));
			}
		}
		for (Map<String, Object> s : (List<Map<String, Object>>) seed.get("photos")) {
			Photo p = new Photo();
			p.id = nextId();
			p.owner = userByName((String) s.get("user"));
			p.title = (String) s.get("title");
			p.album = (String) s.get("album");
			p.postTo = (String) s.get("post_to");
			p.created = now - 3600 * (Long) s.get("hours_ago");
			p.updated = p.created;
			p.sourceTime = p.created;
			p.place = s.get("place");
			Images.Size[] sizes = images.putPhoto(p.id, Images.solid((String) s.get("colour"), ((Long) s.get("width")).intValue(), ((Long) s.get("height")).intValue()));
			p.lrg = sizes[0];
			p.med = sizes[1];
			for (Object liker : (List<Object>) s.get("likes")) {
				p.likers.add(userByName((String) liker));
			}
			for (Map<String, Object> c : (List<Map<String, Object>>) s.get("comments")) {
				Comment comment = new Comment();
				comment.id = nextId();
				comment.user = userByName((String) c.get("user"));
				comment.text = (String) c.get("text");
				comment.created = p.created + 600;
				p.comments.add(comment);
			}
			photos.add(p);
		}
		for (Map<String, Object> c : (List<Map<String, Object>>) seed.get("categories")) {
			List<User> members = new ArrayList<User>();
			for (Object name : (List<Object>) c.get("users")) {
				members.add(userByName((String) name));
			}
			Map<String, Object> category = Json.obj("id", nextId(), "title", c.get("title"));
			category.put("users", members);
			categories.add(category);
		}
		motd = (Map<String, Object>) seed.get("motd");
		for (Map<String, Object> n : (List<Map<String, Object>>) seed.get("notifications")) {
			notify(null, (String) n.get("text"), (String) n.get("target"));
		}
	}

	private static String resource(String name) {
		try (InputStream in = Store.class.getResourceAsStream("/stubserver/" + name)) {
			if (in == null) {
				throw new IllegalStateException("Missing stubserver/" + name + " on the class path");
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
