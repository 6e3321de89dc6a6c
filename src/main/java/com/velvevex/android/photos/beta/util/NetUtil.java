/*
 * Static HTTP helpers over one shared Apache DefaultHttpClient. createHttpClient returns the
 * cached client or, once it has been garbage-collected, builds a new one. A new client gets
 * HTTP/1.1, 120-second timeouts, a thread-safe pool for http and https, a UTF-8 content charset
 * and any stored basic credentials. getUrl and both postUrl variants return the response body as
 * text, or an empty string on failure, and downloadFile saves a body to a file via a temp file.
 * setBasicAuth stores credentials in static fields so every later client gets them.
 */
package com.velvevex.android.photos.beta.util;

import android.util.Log;

import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.migration.FileUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class NetUtil {
    private static final String TAG = "NetUtil";

    private static final String STRING_TEMP = ".temp";

    private static final String STRING_CHARSET = "http.protocol.content-charset";

    private static final String STRING_UTF8 = "UTF-8";

    private static final int HTTP_TIMEOUT = 120000; // 120s

    private static final String STRING_HTTPS = "https";

    private static final String STRING_HTTP = "http";

    /**
     * Only weakly held, so the client can be collected between calls; each rebuild reapplies
     * credentials through setAuth.
     */
    private static WeakReference<DefaultHttpClient> sHttpClientWeakRef = null;
    
    private static String sHostname = null;
    private static String sUsername = null;
    private static String sPassword = null;

    /**
     * Every request method calls this, so they reuse one client while it is still reachable.
     */
    private static DefaultHttpClient createHttpClient() {
        DefaultHttpClient httpclient = null;
        if (sHttpClientWeakRef != null) {
            httpclient = sHttpClientWeakRef.get();
            if (httpclient != null)
                return httpclient;
        }
        HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Default ports are 80 for http and 443 for https.
        schemeRegistry.register(new Scheme(STRING_HTTP, PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme(STRING_HTTPS, SSLSocketFactory
                .getSocketFactory(), 443));

        // Connect timeout, socket read timeout and the wait for a pooled connection each use
        // 120000 ms.
        HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
        ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);

        // A thread-safe pool lets several threads execute requests on the shared client at once.
        final ClientConnectionManager cm = new ThreadSafeClientConnManager(
                params, schemeRegistry);
        httpclient = new DefaultHttpClient(cm, params);
        httpclient.getParams().setParameter(STRING_CHARSET, STRING_UTF8);

        setAuth(httpclient);
        
        sHttpClientWeakRef = new WeakReference<DefaultHttpClient>(httpclient);
        return httpclient;
    }

    /**
     * Seeded with the time; used only to make temp file names unique.
     */
    private static Random rng = createRandomNumberGenerator();

    private static Random createRandomNumberGenerator() {
        return new Random(System.currentTimeMillis());
    }

    /**
     * The status code is not checked, so an error page body is returned like any other; a missing
     * entity or any exception gives "".
     */
    public static String getUrl(String url) {
        if (LightboxPhotos.ENABLE_DEV_FEATURES)
            Log.d(TAG + ".getUrl", url);
        HttpGet httpget = new HttpGet(url);
        try {
            HttpResponse response = createHttpClient().execute(httpget);
            HttpEntity resEntity = response.getEntity();
            if (resEntity != null) {
                return EntityUtils.toString(resEntity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Aborting releases the connection back to the pool.
            httpget.abort();
        }
        return "";
    }

    public static String postUrl(String url, List<NameValuePair> params) {
        if (LightboxPhotos.ENABLE_DEV_FEATURES)
            Log.d(TAG + ".postUrl", url);
        HttpPost httppost = new HttpPost(url);
        try {
            // Form parameters are URL-encoded as UTF-8.
            UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(params,
                    STRING_UTF8);

            httppost.setEntity(p_entity);
            HttpResponse response = createHttpClient().execute(httppost);
            HttpEntity resEntity = response.getEntity();
            if (resEntity != null) {
                return EntityUtils.toString(resEntity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            httppost.abort();
        }
        return "";
    }

    /**
     * Returns "" when there is no entity or a protocol or IO error occurs.
     */
    public static String postUrl(String url, MultipartEntity multipartEntity) {
        if (LightboxPhotos.ENABLE_DEV_FEATURES)
            Log.d(TAG + ".postUrl", url);

        HttpPost httppost = new HttpPost(url);
        String strResponse = "";
        DataInputStream in = null;
        try {
            httppost.setEntity(multipartEntity);
            HttpResponse mHttpResponse = createHttpClient().execute(httppost);
            HttpEntity resEntity = mHttpResponse.getEntity();

            if (resEntity != null) {
                StringBuilder str = new StringBuilder();

                // get the response as stream
                in = new DataInputStream(new BufferedInputStream(resEntity
                        .getContent()));

                String line;
                // readLine drops line terminators, so lines are joined without separators and one
                // '\n' ends the text; "a\nb\n" becomes "ab\n".
                while ((line = in.readLine()) != null) {
                    str.append(line);
                }
                str.append('\n');
                // Releases the connection once the body has been read.
                resEntity.consumeContent();
                strResponse = str.toString();
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            httppost.abort();
        } catch (IOException e) {
            e.printStackTrace();
            httppost.abort();
        } finally {
            // Runs on every path; in is still null when there was no entity or the request failed.
            FileUtil.closeSilently(in);
        }
        return strResponse;
    }

    /**
     * Downloads to a unique temp file and then renames it, so the target never holds a partial
     * file. Returns true only when the rename succeeds, and false when the response has no entity
     * or a status outside 2xx.
     */
    public static boolean downloadFile(String url, String newFilePath,
            ByteBuffer buffer) {
        if (LightboxPhotos.ENABLE_DEV_FEATURES)
            Log.d(TAG + ".downloadFile", url + " -> " + newFilePath);
        // Also stays false when any protocol or IO exception is caught below.
        boolean ret = false;

        HttpGet httpget = null;
        try {
            httpget = new HttpGet(url);
        } catch (Exception e) {
            // catches for example:
            // java.lang.IllegalArgumentException
            e.printStackTrace();
            return false;
        }

        // Example: target "/p/a.jpg", time 1000 and random 42 give "/p/a.jpg.1000.42.temp"; time
        // plus random number keep concurrent downloads to the same target from sharing a temp
        // file.
        final String tempFileName = new StringBuilder()
                .append(newFilePath).append('.')
                .append(System.currentTimeMillis()).append('.')
                .append(rng.nextLong()).append(STRING_TEMP).toString();
        
        InputStream stream = null;
        try {

            HttpResponse response = createHttpClient().execute(httpget);
            HttpEntity entity = response.getEntity();
            int status = response.getStatusLine().getStatusCode();
            if (entity != null && (status < 200 || status >= 300)) {
                // Releases the connection; an error body is not saved.
                entity.consumeContent();
                entity = null;
            }
            if (entity != null) {

                stream = entity.getContent();
                // The caller's buffer is passed on for the copy.
                FileUtil.writeInputStreamToFile(stream, tempFileName, buffer);
                entity.consumeContent();
                ret = FileUtil.renameFile(tempFileName, newFilePath);

            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            // There was a protocol error
            httpget.abort();
            // Deletes the partial temp file after a failed download.
            FileUtil.deleteFile(tempFileName);
        } catch (IOException e) {
            e.printStackTrace();
            // There was an IO Error
            httpget.abort();
            FileUtil.deleteFile(tempFileName);
        } finally {
            // Closes the body stream on every path.
            FileUtil.closeSilently(stream);
        }

        return ret;
    }
    
    /**
     * Stores the credentials and applies them to the cached client, building one if none is
     * cached; later rebuilt clients receive them from createHttpClient.
     */
    public static void setBasicAuth(String hostname, String username, String password) {
        sHostname = hostname;
        sUsername = username;
        sPassword = password;
        
        setAuth(createHttpClient());
    }
    
    private static void setAuth(DefaultHttpClient httpClient) {
        // All three values must be set; credentials are scoped to this host on ports 443 and 80
        // for any realm, so other hosts or ports get none.
        if ( (sHostname != null) && (sUsername != null) && (sPassword != null)) {
            httpClient.getCredentialsProvider().setCredentials(
                    new AuthScope(sHostname, 443, AuthScope.ANY_REALM), 
                    new UsernamePasswordCredentials(sUsername, sPassword));
            httpClient.getCredentialsProvider().setCredentials(
                    new AuthScope(sHostname, 80, AuthScope.ANY_REALM), 
                    new UsernamePasswordCredentials(sUsername, sPassword));
            
        }
    }
}
