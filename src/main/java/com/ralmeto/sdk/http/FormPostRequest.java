/*
 * Sends a form-encoded POST to the URL given at construction and reports the outcome through a
 * DefaultCallback. post builds a PostTask and runs execute on the calling thread. execute encodes
 * the params with encodeParams, writes them as the request body, reads the whole response into one
 * string, and gives onSuccess a ResponseBody over that text. Exceptions from the request go to
 * onError. Exceptions thrown inside onSuccess are logged and also passed to onError. encodeParams
 * reuses the instance's builder field and resets it on each call.
 */
package com.ralmeto.sdk.http;

import com.ralmeto.sdk.trainer.AppLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class FormPostRequest extends RequestBase {
    /**
     * Scratch buffer shared by every encodeParams call on this instance; it is cleared at the
     * start of each call.
     */
    StringBuilder builder = new StringBuilder();
    private String url;

    public FormPostRequest(String url) {
        super();
        this.url = url;
    }

    /**
     * Joins the pairs as key=value separated by & in HashMap iteration order, so pair order is not
     * fixed. A null map gives null and an empty map gives an empty string; for example {a="x y"}
     * becomes "a=x+y".
     */
    String encodeParams(HashMap<String, String> params) {
        builder.setLength(0);
        if (params == null) return null;

        Set<String> keys = params.keySet();
        Iterator<String> keyIterator = keys.iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            String value = params.get(key);
            builder.append(formEncode(key) + "=" + formEncode(value));
            // The & is added only when another key follows, so the result has no trailing
            // separator.
            if (keyIterator.hasNext()) builder.append("&");
        }
        String s = builder.toString();
        return s;
    }

    private static String formEncode(String s) {
        try {
            // String.valueOf turns a null key or value into the text "null" before encoding. UTF-8
            // is a charset every Java platform must support, so the catch only wraps a checked
            // exception.
            return URLEncoder.encode(String.valueOf(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    class PostTask {
        private HashMap<String, String> params = null;
        final String url;
        DefaultCallback callback;

        PostTask(HashMap<String, String> params, DefaultCallback callback, String url) {
            this.url = url;
            this.params = params;
            this.callback = callback;
        }

        /**
         * Returns null on every path; the outcome reaches the caller only through the callback.
         */
        protected String execute() {
            String urlParameters = encodeParams(params);
            HttpURLConnection connection = null;

            try {
                //Create connection
                URL url = new URL(this.url);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // The encoded string is plain ASCII after URLEncoder, so its byte count equals its
                // length and matches exactly what is written below.
                if (urlParameters != null && urlParameters.length() > 0) {
                    connection.setRequestProperty("Content-Length",
                            "" + Integer.toString(urlParameters.getBytes().length));
                } else {
                    connection.setRequestProperty("Content-Length", "0");
                }

                connection.setRequestProperty("Content-Language", "en-US");

                connection.setUseCaches(false);

                connection.setDoInput(true);
                // Output must be enabled before getOutputStream is called, or HttpURLConnection
                // rejects the write.
                connection.setDoOutput(true);

                //Send request
                DataOutputStream wr = new DataOutputStream(
                        connection.getOutputStream());

                if (urlParameters != null && urlParameters.length() > 0) {
                    wr.write(urlParameters.getBytes());
                }
                // The body is flushed and closed before getInputStream, so the request is complete
                // before the response is read.
                wr.flush();
                wr.close();

                //Get Response
                InputStream is = connection.getInputStream();
                // getInputStream throws for HTTP error statuses, and that failure lands in the
                // outer catch and onError.
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;

                StringBuffer response = new StringBuffer();
                // Each line is stored with a trailing carriage return, so "a\nb\n" arrives as
                // "a\rb\r".
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();
                final String body = response.toString();

                // getStream builds a new stream from the string on every call, so the body can be
                // read more than once.
                ResponseBody resp = new ResponseBody() {
                    @Override
                    public String getBody() {
                        try {
                            return body;

                        } catch (Exception e) {
                            AppLog.logError(e);
                        }
                        return null;
                    }

                    @Override
                    public ResponseStream getStream() {
                        if (body == null) {
                            return null;
                        }
                        ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes());
                        return new ResponseStream(in);
                    }
                };
                // A failure inside onSuccess is logged and sent to onError, so one request can
                // reach both callbacks.
                try {
                    callback.onSuccess(resp);
                } catch (Exception e) {
                    AppLog.logError(e);
                    callback.onError(e);
                }
                return null;

            } catch (Exception e) {
                // With no callback, the failure is only printed to standard error.
                if (callback != null) {
                    callback.onError(e);
                } else {
                    e.printStackTrace();
                }
                return null;

            } finally {
                // Runs on both success and failure, so the connection is released either way.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Blocks the caller until the response has been read and the callback has returned.
     */
    public void post(HashMap<String, String> params, DefaultCallback callback) {
        new PostTask(params, callback, url).execute();
    }
}
