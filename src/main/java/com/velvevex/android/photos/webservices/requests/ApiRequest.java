package com.velvevex.android.photos.webservices.requests;

import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.webservices.processors.JacksonProcessor;
import com.velvevex.android.photos.webservices.processors.ParsingException;
import com.velvevex.android.photos.webservices.responses.ApiException;
import com.velvevex.android.photos.webservices.responses.ApiResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * One call of a web service, made by ApiRequests from its name. A URL parameter whose name
 * appears as a token in the path (e.g. {photoId}) replaces the token; the others go to the query
 * string. The response is parsed into the response class of the request.
 */
public class ApiRequest {
	private static final String TAG = "ApiRequest";

	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String DELETE = "DELETE";

	private static final String ACCESS_TOKEN = "access_token";
	private static final String UTF_8 = "UTF-8";

	private static HttpClient sHttpClient;

	private final String mMethod;
	private final String mBaseUrl;
	private final String mPath;
	private final Class<? extends ApiResponse<?>> mResponseClass;
	private final boolean mSendsAccessToken;
	private final Map<String, Object> mUrlParameters = new LinkedHashMap<String, Object>();
	private HttpEntity mBody;

	public ApiRequest(String method, String baseUrl, String path, Class<? extends ApiResponse<?>> responseClass,
			boolean sendsAccessToken) {
		mMethod = method;
		mBaseUrl = baseUrl;
		mPath = path;
		mResponseClass = responseClass;
		mSendsAccessToken = sendsAccessToken;
	}

	public String getMethod() {
		return mMethod;
	}

	public String getBaseUrl() {
		return mBaseUrl;
	}

	/**
	 * The path with its tokens, e.g. "/photos/{photoId}/".
	 */
	public String getPath() {
		return mPath;
	}

	/**
	 * The value is kept as given (e.g. a Long) and sent as its string form.
	 */
	public void addUrlParameter(String name, Object value) {
		mUrlParameters.put(name, value);
	}

	public Map<String, Object> getUrlParameters() {
		return mUrlParameters;
	}

	/**
	 * Sent form-urlencoded.
	 */
	public void setBody(Map<String, String> body) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : body.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		try {
			mBody = new UrlEncodedFormEntity(pairs, UTF_8);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setBody(MultipartEntity body) {
		mBody = body;
	}

	/**
	 * The full URL; the access token is added while a user is logged in.
	 */
	public String getUrl() throws UnsupportedEncodingException {
		String path = mPath;
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Object> parameter : mUrlParameters.entrySet()) {
			final String token = "{" + parameter.getKey() + "}";
			final String value = String.valueOf(parameter.getValue());
			if (path.contains(token)) {
				path = path.replace(token, URLEncoder.encode(value, UTF_8).replace("+", "%20"));
			} else {
				query.add(new BasicNameValuePair(parameter.getKey(), value));
			}
		}
		if (mSendsAccessToken && CurrentUser.isLoggedIn()) {
			query.add(new BasicNameValuePair(ACCESS_TOKEN, CurrentUser.getAccessToken()));
		}
		final String url = mBaseUrl + path;
		return query.isEmpty() ? url : url + "?" + URLEncodedUtils.format(query, UTF_8);
	}

	/**
	 * Sends the request and parses the response. An HTTP error whose body cannot be parsed gives
	 * an ApiException with the HTTP status; errors inside a parsed response are left to the
	 * caller (ApiResponse.hasError).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ApiResponse<?> execute() throws Exception {
		final HttpRequestBase request;
		if (POST.equals(mMethod)) {
			request = new HttpPost(getUrl());
		} else if (DELETE.equals(mMethod)) {
			request = new HttpDelete(getUrl());
		} else {
			request = new HttpGet(getUrl());
		}
		if (mBody != null && request instanceof HttpEntityEnclosingRequestBase) {
			((HttpEntityEnclosingRequestBase) request).setEntity(mBody);
		}

		final HttpResponse response = getHttpClient().execute(request);
		final StatusLine status = response.getStatusLine();
		final HttpEntity entity = response.getEntity();
		final String text = (entity != null) ? EntityUtils.toString(entity, UTF_8) : "";
		try {
			return (ApiResponse<?>) new JacksonProcessor().parse((Class) mResponseClass, IOUtils.toInputStream(text, UTF_8));
		} catch (ParsingException e) {
			if (status.getStatusCode() >= 300) {
				throw new ApiException(status.getStatusCode(), status.getReasonPhrase());
			}
			throw e;
		}
	}

	/**
	 * The connection manager is given its socket factories: HttpClient's own TLS factory cannot
	 * be loaded on Android, whose platform holds older copies of the hostname verifier classes it
	 * reads when it loads.
	 */
	private static synchronized HttpClient getHttpClient() {
		if (sHttpClient == null) {
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(20000)
					.setConnectionRequestTimeout(20000)
					.setSocketTimeout(60000)
					.build();
			Registry<ConnectionSocketFactory> socketFactories = RegistryBuilder.<ConnectionSocketFactory> create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory())
					.register("https", new TlsSocketFactory())
					.build();
			PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactories);
			connectionManager.setDefaultMaxPerRoute(10);
			connectionManager.setMaxTotal(20);
			sHttpClient = HttpClientBuilder.create()
					.setConnectionManager(connectionManager)
					.setDefaultRequestConfig(config)
					.build();
		}
		return sHttpClient;
	}

	/**
	 * TLS over the platform's default SSL socket factory, checking the host name with the
	 * platform's default verifier.
	 */
	private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
		private final SSLSocketFactory mSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			if (localAddress != null) {
				socket.bind(localAddress);
			}
			socket.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket sslSocket = (SSLSocket) mSocketFactory.createSocket(socket, target, port, true);
			sslSocket.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, sslSocket.getSession())) {
				sslSocket.close();
				throw new SSLPeerUnverifiedException("Host name '" + target + "' does not match the certificate");
			}
			return sslSocket;
		}
	}
}
