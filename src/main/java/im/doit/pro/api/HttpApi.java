/*
 * Sends JSON requests and file uploads to a server over one shared Apache HttpClient, and turns
 * each reply into a Response holding a status code and a text body. Request builders attach common
 * headers and an optional UTF-8 JSON entity, and executeHttpRequest runs them on the shared
 * client. handleResponse maps the status, and getBody reads the body, detecting gzip by its first
 * two bytes rather than by headers. Credentials live on the client's provider under the host/port
 * scope set at construction, so setAuthScope must run before setCredentials for a new scope. Image
 * downloads use a separate client per call that follows 302 redirects and is shut down afterwards.
 */
package im.doit.pro.api;

import android.os.Build;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.exception.DoitConnectionException;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.utils.Logger;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.ByteArrayBuffer;

public class HttpApi {

    private static final String JSON_TYPE = "application/json;charset=utf-8";

    /**
     * Read (socket) timeout in seconds; createHttpParams multiplies by 1000, so 30 becomes 30000
     * ms.
     */
    private static final int TIMEOUT = 30;

    /**
     * Connect timeout in seconds, converted the same way: 30 becomes 30000 ms.
     */
    private static final int CONN_TIMEOUT = 30;

    /**
     * Built lazily by getUserAgentInfo on first use and reused for every later request.
     */
    private String mUserAgentInfo;

    /**
     * Scope that setCredentials stores under and hasCredentials looks up; replacing it does not
     * move credentials stored under an earlier scope.
     */
    protected AuthScope mAuthScope;

    /**
     * Shared by every request except getImageFromServer; the thread-safe connection manager lets
     * several threads execute on it at once.
     */
    protected final DefaultHttpClient mHttpClient;

    public HttpApi(String host, int port) {
        // The scope is set first so it is ready for any later setCredentials call.
        setAuthScope(host, port);
        mHttpClient = createHttpClient();
    }

    private DefaultHttpClient createHttpClient() {
        final SchemeRegistry schemeRegistry = new SchemeRegistry();

        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));

        // If the SSL factory cannot be obtained, the error is only printed and the registry has no
        // https scheme, so https URLs cannot be resolved by this client.
        try {
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("https",
                    sslSocketFactory, 443));
        } catch (Exception e) {
            e.printStackTrace();
        }

        final HttpParams params = createHttpParams();
        // With redirects off, a 3xx reply reaches handleResponse unchanged and falls into its
        // default branch with its own code and body.
        HttpClientParams.setRedirecting(params, false);

        final ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(manager, params);
    }

    /**
     * Closes the pooled connections; mHttpClient is final, so this instance is not rebuilt
     * afterwards.
     */
    public void shutDown() {
        if (mHttpClient != null) {
            ClientConnectionManager cm = mHttpClient.getConnectionManager();
            cm.shutdown();
        }
    }

    private HttpParams createHttpParams() {
        final HttpParams params = new BasicHttpParams();

        // With stale checking off, pooled connections are not probed before reuse;
        // executeHttpRequest instead closes expired ones before each call.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, CONN_TIMEOUT * 1000);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        return params;
    }

    /**
     * Both values must be non-empty to be stored for mAuthScope; otherwise clear() removes every
     * credential on the provider, not just those for this scope.
     */
    public void setCredentials(String username, String password) {
        if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
            mHttpClient.getCredentialsProvider().setCredentials(mAuthScope, new UsernamePasswordCredentials(
                    username, password));
        } else {
            mHttpClient.getCredentialsProvider().clear();
        }
    }

    /**
     * True only when credentials exist for the current mAuthScope.
     */
    public boolean hasCredentials() {
        return mHttpClient.getCredentialsProvider()
                .getCredentials(mAuthScope) != null;
    }

    public void setAuthScope(String host, int port) {
        mAuthScope = new AuthScope(host, port);
    }

    /**
     * A null data sends a POST with no entity. Timeouts surface as DoitConnectionException; other
     * failures come back as Response(444, "Error").
     */
    public Response doHttpPost(String apiUrl, String data)
            throws DoitConnectionException {
        HttpRequestBase post = createHttpPost(apiUrl, data);
        return handleRequest(post);
    }

    /**
     * Same flow as doHttpPost, but as a PUT.
     */
    public Response doHttpPut(String apiUrl, String data)
            throws DoitConnectionException {
        HttpRequestBase put = createHttpPut(apiUrl, data);
        return handleRequest(put);
    }

    public Response doHttpGet(String apiUrl) throws DoitConnectionException {
        HttpRequestBase get = createHttpGet(apiUrl);
        return handleRequest(get);
    }

    /**
     * The boundary "doit_android" given to the entity must match the one in the Content-type
     * header below, and the part is named "uploaded". Unlike handleRequest, any IOException,
     * timeouts included, yields null instead of an exception or a 444 Response.
     */
    public Response sendFile(String apiUrl, ByteArrayBody file) {
        MultipartEntity multiPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, "doit_android",
                Charset.defaultCharset());
        multiPartEntity.addPart("uploaded", file);
        HttpRequestBase post = new HttpPost(apiUrl);
        post.addHeader("User-Agent", getUserAgentInfo());
        post.setHeader("Accept", JSON_TYPE);
        post.setHeader("Content-type", "multipart/form-data; boundary=doit_android");
        post.addHeader("Accept-Encoding", "gzip,deflate");
        ((HttpPost) post).setEntity(multiPartEntity);
        try {
            HttpResponse response = executeHttpRequest(post);
            return handleResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Both timeout types are IOException subclasses, so their clauses must precede the IOException
     * clause to be rethrown as DoitConnectionException. Every other failure is printed and falls
     * through to the 444 result.
     */
    private Response handleRequest(HttpRequestBase request) throws DoitConnectionException {
        try {
            Logger.d("handleRequest start");
            final HttpResponse response = executeHttpRequest(request);
            Logger.d("handleRequest finish");
            return handleResponse(response);
        } catch (ConnectTimeoutException e) { //处理timeout
            throw new DoitConnectionException("ConnectTimeoutException : " + e.getMessage());
        } catch (SocketTimeoutException e) {
            throw new DoitConnectionException("SocketTimeoutException : " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after a non-timeout failure; code 444 with body "Error" marks a local
        // failure, not a server reply.
        return new Response(444, "Error");
    }


    /**
     * 200, 400, 403, 500, 401 and any other status copy the code and read the body; 404 discards
     * the body and leaves it unset. For example, a 302 lands in the default branch with code 302
     * and whatever body came with it.
     */
    private Response handleResponse(HttpResponse response) throws IOException {
        Response res = new Response();
        int statusCode = response.getStatusLine().getStatusCode();
        switch (statusCode) {
            case 200:
            case 500:
            case 400:
            case 403:
                try {
                    res.code = response.getStatusLine().getStatusCode();
                    res.body = getBody(response);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case 401:
                res.code = HttpStatus.SC_UNAUTHORIZED;
                res.body = getBody(response);
                break;
            case 404:
                // Consuming the entity releases the connection back to the pool even though no
                // body is kept.
                response.getEntity().consumeContent();
                res.code = HttpStatus.SC_NOT_FOUND;
                break;
            default:
                try {
                    res.code = response.getStatusLine().getStatusCode();
                    res.body = getBody(response);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return null;
                }
                break;
        }
        return res;
    }

    /**
     * Peeks at two bytes and rewinds so nothing is lost, wraps the stream in GZIPInputStream when
     * they match the gzip signature, then decodes UTF-8 in 100-char chunks. Any exception is
     * printed and null is returned.
     */
    private String getBody(HttpResponse response) {

        try {
            InputStream inputStream = response.getEntity().getContent();
            BufferedInputStream is = new BufferedInputStream(inputStream);
            // A mark limit of 2 keeps reset valid after reading the two header bytes.
            is.mark(2);
            byte[] header = new byte[2];
            int result = is.read(header);//读取buffer
            is.reset();
            int headerKey = 0;
            // An empty body returns -1, leaves headerKey at 0, takes the plain path, and produces
            // an empty string.
            if (result != -1)
                headerKey = getShort(header);
            InputStream in;
            // 0x1f8b is the two-byte gzip signature; checking content covers servers that compress
            // because Accept-Encoding asks for gzip.
            if (headerKey == 0x1f8b) {
                Logger.d("use Gzip");
                in = new GZIPInputStream(is);//使用gzip解压
            } else {
                Logger.d("not use Gzip");
                in = is;
            }

            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[100];
            int length;
            StringBuffer bf = new StringBuffer();
            // read returns -1 at end of stream, which ends the loop.
            while ((length = reader.read(buffer)) > 0) {
                bf.append(buffer, 0, length);
            }
            String bodyString = bf.toString();
            is.close();
            reader.close();
            return bodyString;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Combines two bytes big-endian: {0x1f, 0x8b} gives 0x1f00 | 0x8b = 0x1f8b. Masking the second
     * byte stops 0x8b, which is negative as a Java byte, from sign-extending over the high bits.
     */
    private int getShort(byte[] data) {
        return ((data[0] << 8) | data[1] & 0xFF);
    }


    private HttpGet createHttpGet(String apiUrl) {
        final HttpGet get = new HttpGet(apiUrl);
        addHeader(get);
        return get;
    }

    /**
     * User-Agent and Accept-Encoding are added, while Accept and Content-type are set, replacing
     * any earlier value; GET requests get the JSON Content-type too.
     */
    private void addHeader(HttpRequestBase base) {
        base.addHeader("User-Agent", getUserAgentInfo());
        base.setHeader("Accept", JSON_TYPE);
        base.setHeader("Content-type", JSON_TYPE);
        base.addHeader("Accept-Encoding", "gzip,deflate");
    }

    /**
     * UTF-8 is always supported, so the checked encoding exception is turned into an unchecked
     * one.
     */
    private HttpPost createHttpPost(String apiUrl, String data) {

        final HttpPost post = new HttpPost(apiUrl);

        addHeader(post);

        try {
            addBody(data, post);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(
                    "Unable to encode http parameters.");
        }

        return post;
    }

    private HttpPut createHttpPut(String apiUrl, String data) {

        final HttpPut put = new HttpPut(apiUrl);

        addHeader(put);

        try {
            addBody(data, put);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(
                    "Unable to encode http parameters.");
        }

        return put;
    }

    /**
     * With null data no entity is attached; otherwise the string is encoded as UTF-8 and labelled
     * with the JSON content type.
     */
    private void addBody(String data, HttpEntityEnclosingRequestBase base) throws UnsupportedEncodingException {
        if (data != null) {
            StringEntity entity = new StringEntity(data, HTTP.UTF_8);
            entity.setContentType(JSON_TYPE);
            base.setEntity(entity);
        }

    }

    /**
     * On IOException the request is aborted so its connection is not left held, then the exception
     * is rethrown so handleRequest can classify timeouts.
     */
    private HttpResponse executeHttpRequest(HttpRequestBase request)
            throws IOException {
        try {

            mHttpClient.getConnectionManager().closeExpiredConnections();

            return mHttpClient.execute(request);

        } catch (IOException e) {
            request.abort();
            throw e;
        }
    }

    /**
     * Builds a fresh client for each call, with redirects handled by the custom handler below, and
     * never uses the shared client or its credentials. Returns the bytes only for 200 with
     * content. A 404 returns null quietly, while other statuses or any exception also set the
     * saveDownloadAvatars flag before returning null.
     */
    public byte[] getImageFromServer(String imageUrl) {
        DefaultHttpClient client = null;
        try {
            final SchemeRegistry schemeRegistry = new SchemeRegistry();

            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));

            try {
                SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
                schemeRegistry.register(new Scheme("https",
                        sslSocketFactory, 443));
            } catch (Exception e) {
                e.printStackTrace();
            }

            final HttpParams params = createHttpParams();
            // Redirecting is enabled here, but the custom handler decides which replies are
            // followed.
            HttpClientParams.setRedirecting(params, true);

            ClientConnectionManager manager = new ThreadSafeClientConnManager(
                    params, schemeRegistry);

            client = new DefaultHttpClient(manager, params);
            final HttpGet get = new HttpGet(imageUrl);
            get.addHeader("User-Agent", getUserAgentInfo());
            client.setRedirectHandler(new RedirectHandler() {

                @Override
                public boolean isRedirectRequested(HttpResponse response,
                                                   HttpContext context) {
                    // Only 302 is followed; 301, 303 and 307 come back as the response and reach
                    // the default branch.
                    return response.getStatusLine().getStatusCode() == 302;
                }

                @Override
                public URI getLocationURI(HttpResponse response,
                                          HttpContext context) throws ProtocolException {
                    // Takes the last location header value; a malformed value is printed and null
                    // is returned.
                    if (response.getStatusLine().getStatusCode() == 302) {
                        // the last "location" header wins
                        Header[] headers = response.getHeaders("location");
                        String url = null;
                        for (Header header : headers) {
                            url = header.getValue();
                        }
                        try {
                            return new URI(url);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            });
            final HttpResponse response = client.execute(get);

            if (response != null) {

                final int responseCode = response.getStatusLine().getStatusCode();
                ByteArrayBuffer baf;
                switch (responseCode) {
                    case 200:
                        // Reads byte by byte into a growable buffer that starts at 1024 bytes.
                        InputStream is = response.getEntity().getContent();
                        if (is != null) {
                            baf = new ByteArrayBuffer(1024);
                            int buffer;
                            while ((buffer = is.read()) != -1) {
                                baf.append(buffer);
                            }
                            is.close();
                            return baf.toByteArray();
                        } else {
                            // A 200 without a content stream breaks out and returns null without
                            // setting the flag.
                            response.getEntity().consumeContent();
                        }
                        break;
                    case 404:
                        response.getEntity().consumeContent();
                        return null;
                    default:
                        // Every status other than 200 and 404 sets the flag before the body is
                        // discarded.
                        PrefUtils.saveDownloadAvatars(true);
                        response.getEntity().consumeContent();
                        break;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            PrefUtils.saveDownloadAvatars(true);
        } finally {
            // Runs whether the call returned or threw, so the per-call client's connections are
            // always closed.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        return null;
    }

    /**
     * Built once, e.g. "Doit.im for Android" plus the version name with no space, then " (package;
     * versionCode; [width,height]; ) ", then " (Android; release; device; locale; zone id (GMT
     * offset) offset seconds; manufacturer:…; Model:…) ". If an exception occurs partway, the
     * partial info is still cached.
     */
    private String getUserAgentInfo() {
        if (StringUtils.isEmpty(mUserAgentInfo)) {
            StringBuffer userAgent = new StringBuffer("Doit.im for Android").append(DoitApp.getVersionName());
            StringBuffer info = new StringBuffer();
            try {
                //client info
                info.append(" (");
                info.append(DoitApp.context().getPackageName())
                        .append("; ").append(DoitApp.getVersionCode())
                        .append("; ").append("[").append(DoitApp.getScreenWidth())
                        .append(",").append(DoitApp.getScreenHeight()).append("]").append("; ")
                        .append(") ");

                TimeZone tz = TimeZone.getDefault();
                info.append(" (")
                        .append("Android; ").append(Build.VERSION.RELEASE)
                        .append("; ").append(Build.DEVICE)
                        .append("; ").append(LocalSettings.getLocaleInfo())
                        .append("; ").append(tz.getID())
                        .append(" (").append(DateUtils.getGMTOffset()).append(")")
                        .append(" offset ").append(tz.getRawOffset() / 1000);
                // Daylight status is checked only when the string is built, and the cached value
                // keeps it from then on.
                if (tz.inDaylightTime(new Date())) {
                    info.append(" (Daylight)");
                }
                info.append("; ");
                //Build info
                info.append("manufacturer:").append(Build.MANUFACTURER)
                        .append("; ").append("Model:").append(Build.MODEL);
                info.append(") ");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Caching makes later calls skip every lookup above; the raw offset is in seconds,
            // e.g. UTC+8 gives 28800000 ms / 1000 = 28800.
            mUserAgentInfo = userAgent.append(info).toString();
        }
        return mUserAgentInfo;

    }
}
