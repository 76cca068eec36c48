/*
 * Builds and caches one process-wide Apache DefaultHttpClient for the SDK's multipart uploads.
 * getHttpClient assembles connection parameters, an HTTPS socket factory over an empty key store
 * and a scheme registry. It hands them to a thread-safe connection manager, so the one cached
 * client can be shared by worker threads. The static timeout and connection-limit fields are read
 * only when that client is first built.
 */
package com.aldalin.dlpaysdk.net;

import android.content.Context;
import android.webkit.WebView;

import java.security.KeyStore;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientHelper {
	private static final int DEFAULT_SOCKET_TIMEOUT = 30*1000;
	private static final int DEFAULT_MAX_CONNECTIONS = 10;
    private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;
	
	/**
	 * Read only when the client is first built. The default of 30 * 1000 gives 30000 ms, used
	 * alike as the pool wait, the connect timeout and the socket read timeout.
	 */
	private static int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
	private static int maxConnections = DEFAULT_MAX_CONNECTIONS;
	private static DefaultHttpClient httpClient;

    private HttpClientHelper() {  
    }  
  
    /**
     * Builds a throwaway WebView only to read the platform's default user agent string.
     */
    private String getCurrentUserAgent(Context context) {    
        WebView webview = new WebView(context);    
        return webview.getSettings().getUserAgentString();
    }
    
	/**
	 * Lazily builds the client under the class lock, so concurrent first calls create it once. If
	 * any step throws, a plain DefaultHttpClient is returned without being cached, so the next
	 * call tries the full build again.
	 */
	public static synchronized DefaultHttpClient getHttpClient() {
		if (httpClient == null) {
			try {  
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());  
                // A KeyStore must be loaded before use; loading from null creates it empty.
                trustStore.load(null, null);                    
                HttpParams params = new BasicHttpParams();  
                ConnManagerParams.setTimeout(params, socketTimeout);  
                // Both the per-route and the total limit are 10, so a single host can take the
                // whole pool.
                ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(maxConnections));  
                ConnManagerParams.setMaxTotalConnections(params, DEFAULT_MAX_CONNECTIONS); 
                HttpConnectionParams.setSoTimeout(params, socketTimeout);
                HttpConnectionParams.setConnectionTimeout(params, socketTimeout); 
                HttpConnectionParams.setTcpNoDelay(params, true);
                HttpConnectionParams.setSocketBufferSize(params, DEFAULT_SOCKET_BUFFER_SIZE);
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);  
                SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);                      
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);  
                SchemeRegistry registry = new SchemeRegistry();  
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));  
                registry.register(new Scheme("https", sf, 443));  
                // The thread-safe manager lets the shared client run requests from several threads
                // at once.
                ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);  
                httpClient = new DefaultHttpClient(ccm, params);  
            } catch (Exception e) {  
                e.printStackTrace();  
                return new DefaultHttpClient();  
            }          
		}
		
		return httpClient;
	}
}
