/*
 * Performs one blocking HTTP request with the Apache HttpClient and returns the response body as a
 * string, or null. Method 2 sends a POST with the parameters as a form body, and method 1 sends a
 * GET with them in the query string. Each call builds its own client, sets 10-second connect and
 * read timeouts, and shuts the client down after reading the body. Network and protocol failures
 * are printed and turn into a null return, so callers must check for null. Both callers shown run
 * it inside doInBackground because it blocks.
 */
package com.jalsavio.kr.nfarm_vipm.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpClientHelper {
    /**
     * Nothing shown ever sets this to true, so POST bodies use UrlEncodedFormEntity's default
     * charset, while GET query strings always use UTF-8.
     */
    private boolean utf8Encoding = false;

    public String request(String url, int method, List<NameValuePair> sendParam) {
        String responseStr = null;

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpRequestBase request = null;
            HttpResponse response = null;
            HttpParams params     = httpClient.getParams();

            // Both limits are in milliseconds: 10 s to connect and 10 s of read inactivity, after
            // which the timeout exceptions below lead to a null return.
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 10000);

            if (method == 2) {
                request = new HttpPost(url);

                if ( sendParam != null ) {
                    HttpPost post       = (HttpPost) request;
                    HttpEntity entity = null;

                    if (utf8Encoding) {
                        entity = new UrlEncodedFormEntity(sendParam, "utf-8");
                    } else {
                        entity = new UrlEncodedFormEntity(sendParam);
                    }

                    post.setEntity(entity);
                }

                response = httpClient.execute(request);

            } else if (method == 1) {
                if (sendParam != null) {
                    // For example, parameters a=1 and b="x y" produce "?a=1&b=x+y", because
                    // URLEncodedUtils encodes a space as "+".
                    url += ("?" + URLEncodedUtils.format(sendParam, "utf-8"));
                }

                request = new HttpGet(url);
                response = httpClient.execute(request);
            }

            HttpEntity entity = response.getEntity();


            // A response with no entity leaves responseStr null, the same result as a failure.
            if (entity != null)
                responseStr = EntityUtils.toString(entity);
            // The shutdown is only reached on success; after an exception the method goes straight
            // to the catch blocks.
            httpClient.getConnectionManager().shutdown();

        } catch (ConnectTimeoutException e) {
            e.printStackTrace();

        } catch (SocketTimeoutException e) {
            e.printStackTrace();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return responseStr;
    }
}
