/*
 * Adds a request interceptor that sends HTTP Basic credentials up front. For each request whose
 * target auth state has no scheme yet, it looks up credentials for the target host and port in the
 * client's credentials provider. When it finds some, it sets them with a BasicScheme. Once a
 * scheme is set, later requests skip the lookup.
 */
package im.doit.pro.api;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;

/**
 * Sends the stored credentials as HTTP Basic auth with the first request, without waiting for a
 * challenge.
 */
public class HttpApiWithBasicAuth extends HttpApi {

    private final HttpRequestInterceptor mPreemptiveAuth = new HttpRequestInterceptor() {
        @Override
        public void process(HttpRequest request, HttpContext context) {
            HttpClientContext clientContext = HttpClientContext.adapt(context);
            AuthState authState = clientContext.getTargetAuthState();
            // An auth state that already has a scheme is left alone, so existing auth is not
            // replaced.
            if (authState != null && authState.getAuthScheme() == null) {
                AuthScope scope = new AuthScope(clientContext.getTargetHost().getHostName(),
                        clientContext.getTargetHost().getPort());
                Credentials credentials = mHttpClient.getCredentialsProvider().getCredentials(scope);
                // With no stored credentials, the request goes out without auth.
                if (credentials != null) {
                    authState.update(new BasicScheme(), credentials);
                }
            }
        }
    };

    public HttpApiWithBasicAuth(String host, int port) {
        super(host, port);
        // Index 0 makes this interceptor run before the others added to the client.
        mHttpClient.addRequestInterceptor(mPreemptiveAuth, 0);
    }
}
