package stubserver;

import stubserver.Store.Account;
import stubserver.Store.Credential;
import stubserver.Store.Photo;
import stubserver.Store.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the photo service's server: its web pages. The feed page that the
 * app's Feed tab shows (it talks to the app through window.Android), the pages that connect a
 * social network (/mobile/connect...), and small pages of a photo and of a social post.
 */
final class Pages {
	private static final int FEED_PAGE_SIZE = 50;
	private static final String[] CONNECT_SITES = { "twitter", "tumblr", "flickr", "foursquare" };

	private final Store s;

	Pages(Store store) {
		s = store;
	}

	/** Answers a page request; false when there is no such page. */
	boolean handle(Request r) throws IOException {
		String path = r.path;
		if (path.equals("/feed")) {
			r.sendHtml(feed(r));
		} else if (path.equals("/mobile/connect")) {
			connect(r);
		} else if (path.equals("/mobile/connect_authorize")) {
			authorize(r);
		} else if (path.equals("/mobile/connect_done")) {
			r.sendHtml(page("Connected", "<p>Your account is connected.</p>"));
		} else if (path.equals("/mobile/connect_error")) {
			r.sendHtml(page("Not connected", "<p>The account could not be connected.</p>"));
		} else if (path.startsWith("/p/") && s.photo(path.substring(3)) != null && Store.visible(s.photo(path.substring(3)), null)) {
			Photo p = s.photo(path.substring(3));
			r.sendHtml(photoPage(p, Store.name(p.owner)));
		} else if (path.matches("/social/post/(facebook|twitter)/[^/]+") && s.socialPost(path.split("/")[3], path.split("/")[4]) != null) {
			String site = path.split("/")[3];
			Photo p = s.socialPost(site, path.split("/")[4]);
			r.sendHtml(photoPage(p, s.linkedAccount(p.owner, site).name + " on " + site));
		} else {
			return false;
		}
		return true;
	}

	// ---- feed

	private String feed(Request r) {
		String token = r.param("access_token");
		User me = token == null ? null : s.sessions.get(token);
		if (me == null) {
			return page("Photos", "<p>Share your photos and see the photos of the people you follow.</p>"
					+ button("Sign up", "Android.openSignup()") + button("Log in", "Android.openLogin()")
					+ button("Explore", "Android.openExplore()") + script("null"));
		}
		List<Photo> followed = new ArrayList<Photo>();
		for (Photo p : s.newestFirst()) {
			if (me.following.contains(p.owner) && "public".equals(p.album)) {
				followed.add(p);
			}
		}
		int from = 0;
		for (int i = 0; i < followed.size(); i++) {
			if (followed.get(i).id.equals(r.param("before"))) {
				from = i + 1;
			}
		}
		List<Photo> shown = followed.subList(from, Math.min(followed.size(), from + FEED_PAGE_SIZE));
		StringBuilder html = new StringBuilder();
		if (me.following.isEmpty()) {
			html.append("<p>Follow people to see their photos here.</p>").append(button("Find people", "Android.openExplore()"))
					.append(button("Connect your networks", "Android.openConnectScreen()"));
		} else if (shown.isEmpty()) {
			html.append("<p>No photos yet from the people you follow.</p>").append(button("Find more people", "Android.openExplore()"));
		}
		for (int i = 0; i < shown.size(); i++) {
			Photo p = shown.get(i);
			html.append("<div class=\"item\"><div class=\"who\" onclick=\"Android.openWall('").append(p.owner.id).append("')\">")
					.append("<img class=\"face\" src=\"").append(s.userJson(p.owner, me).get("photo_url")).append("\"> ")
					.append(esc(Store.name(p.owner))).append("</div>")
					.append("<img class=\"photo\" data-src=\"").append(s.imageUrl(p.id + "_med.jpg")).append("\" width=\"").append(p.med.width)
					.append("\" height=\"").append(p.med.height).append("\" onclick=\"openPhoto(").append(i).append(")\">")
					.append("<div class=\"title\">").append(esc(p.title == null ? "" : p.title)).append("</div>")
					.append("<div class=\"meta\"><span data-time=\"").append(p.created).append("\"></span> · ").append(p.likers.size())
					.append(" likes · ").append(p.comments.size()).append(" comments · <a href=\"#\" onclick=\"share(").append(i)
					.append(");return false\">Share</a></div></div>");
		}
		if (from + FEED_PAGE_SIZE < followed.size()) {
			html.append("<p><a href=\"/feed?before=").append(shown.get(shown.size() - 1).id).append("\">Older photos</a></p>");
		}
		Map<String, Object> body = Json.obj("photos", s.photosJson(shown, me));
		return page("Feed", html + script(Json.write(body)));
	}

	/**
	 * The page's script: openPhoto and share for the items, onDisplay() (the tab is shown again:
	 * refreshes the times) and onScrollStop(y) (loads the pictures down to two screens below y),
	 * and on load pageLoaded() and cachePage(path, html).
	 */
	private static String script(String feedJson) {
		return "<script>\n"
				+ "var feed = " + feedJson + ";\n"
				+ "function openPhoto(i) { var p = feed.photos[i]; Android.openPhotoWithPostcard(p.id, p.user.id, JSON.stringify(feed)); }\n"
				+ "function share(i) { var p = feed.photos[i]; Android.launchShareIntent(p.source_url, p.title || 'A photo'); }\n"
				+ "function ago(t) { var s = Math.max(0, Date.now() / 1000 - t);\n"
				+ "  return s < 3600 ? Math.floor(s / 60) + ' min ago' : s < 86400 ? Math.floor(s / 3600) + ' h ago' : Math.floor(s / 86400) + ' d ago'; }\n"
				+ "function onDisplay() { var els = document.querySelectorAll('[data-time]');\n"
				+ "  for (var i = 0; i < els.length; i++) els[i].textContent = ago(els[i].getAttribute('data-time')); }\n"
				+ "function onScrollStop(y) { var imgs = document.querySelectorAll('img[data-src]');\n"
				+ "  for (var i = 0; i < imgs.length; i++) if (imgs[i].offsetTop < y + 2 * window.innerHeight) {\n"
				+ "    imgs[i].src = imgs[i].getAttribute('data-src'); imgs[i].removeAttribute('data-src'); } }\n"
				+ "window.onload = function() { onDisplay(); onScrollStop(0);\n"
				+ "  if (window.Android) { Android.pageLoaded(); Android.cachePage(location.pathname + location.search, document.documentElement.outerHTML); } };\n"
				+ "</script>";
	}

	// ---- connect

	private void connect(Request r) throws IOException {
		String site = r.param("site");
		User me = r.param("access_token") == null ? null : s.sessions.get(r.param("access_token"));
		if (me == null || !Arrays.asList(CONNECT_SITES).contains(site)) {
			r.redirect("/mobile/connect_error");
			return;
		}
		StringBuilder form = new StringBuilder("<form action=\"/mobile/connect_authorize\" method=\"get\">")
				.append("<input type=\"hidden\" name=\"site\" value=\"").append(site).append("\">")
				.append("<input type=\"hidden\" name=\"access_token\" value=\"").append(esc(r.param("access_token"))).append("\">");
		// Unlike Twitter's own sign-in, this form only offers a choice among the Store's preset
		// Twitter accounts and asks for no password.
		if (site.equals("twitter")) {
			form.append("<p>Twitter account: <select name=\"account\">");
			for (Account a : s.twitter) {
				form.append("<option value=\"").append(esc(a.username)).append("\">@").append(esc(a.username)).append(" (")
						.append(esc(a.name)).append(")</option>");
			}
			form.append("</select></p>");
		} else {
			form.append("<p>Your name on ").append(site).append(": <input name=\"account\" value=\"").append(esc(me.username)).append("\"></p>");
		}
		form.append("<button type=\"submit\">Connect</button> <a href=\"/mobile/connect_error\">Cancel</a></form>");
		r.sendHtml(page("Connect " + site, "<p>Allow Photos to use your " + site + " account?</p>" + form));
	}

	private void authorize(Request r) throws IOException {
		String site = r.param("site");
		String name = r.param("account") == null ? "" : r.param("account").trim();
		User me = r.param("access_token") == null ? null : s.sessions.get(r.param("access_token"));
		if (me == null || name.isEmpty() || !Arrays.asList(CONNECT_SITES).contains(site)) {
			r.redirect("/mobile/connect_error");
			return;
		}
		// For tumblr, flickr and foursquare, no site is contacted: the typed name is stored with a
		// fresh token as the credential.
		if (!site.equals("twitter")) {
			me.credentials.put(site, new Credential(s.newToken(), null, name));
			r.redirect("/mobile/connect_done");
			return;
		}
		Account account = Store.account(s.twitter, name);
		User linked = account == null ? null : s.linkedUser("twitter", account);
		if (account == null || (linked != null && linked != me)) {
			r.redirect("/mobile/connect_error");
			return;
		}
		String token = s.newToken(), secret = s.newToken();
		s.twitterTokens.put(token + " " + secret, account);
		me.credentials.put("twitter", new Credential(token, secret, account.id));
		r.redirect("/mobile/connect_done?twitter_token=" + token + "&twitter_secret=" + secret);
	}

	// ---- small pages

	private String photoPage(Photo p, String by) {
		return page(p.title == null || p.title.isEmpty() ? "A photo" : p.title, "<img src=\"" + s.imageUrl(p.id + "_lrg.jpg")
				+ "\" style=\"max-width:100%\"><p>" + esc(p.title == null ? "" : p.title) + "</p><p>by " + esc(by) + "</p>");
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:0;padding:8px;background:#111;color:#eee}"
				+ "a{color:#8cf}.item{margin-bottom:16px}.face{width:32px;height:32px;vertical-align:middle}"
				+ ".photo{width:100%;height:auto;background:#333}.meta{font-size:small;color:#aaa}"
				+ "button{margin:4px;padding:8px 16px}</style></head>\n<body>" + body + "</body></html>\n";
	}

	private static String button(String label, String onclick) {
		return "<button onclick=\"" + onclick + "\">" + esc(label) + "</button>";
	}

	static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
