/*
 * Sends a GET, or a form-encoded POST, with HttpURLConnection and reads the whole reply as UTF-8
 * text. Timeouts, bad URLs, failed I/O and non-2xx statuses all end in the single result "error",
 * so callers must check for that text before using the body. toHeaderMap turns the stored Headers
 * JSON text and the User-Agent into request properties for each call.
 */
package com.lannerel.pro.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Blocking HTTP requests; callers run them off the main thread.
 */
public class HttpClient {

    /**
     * The body of the answer on HTTP 2xx, else "error". A postData map makes it a form POST;
     * headers is JSON object text such as {"Referer":"http://host/"} and userAgent the User-Agent,
     * both empty or null for none.
     */
    public String request(String url, HashMap<String, String> postData, String headers, String userAgent) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds to connect and fifteen between reads; either timeout throws, and the
            // catch below turns that into "error".
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);

            // Headers are set before any body is written, because request properties can't be
            // changed once the connection is open.
            for (Map.Entry<String, String> header : toHeaderMap(headers, userAgent).entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            // A non-null map makes this a POST even when it is empty, and then the body is zero
            // bytes.
            if (postData != null) {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> field : postData.entrySet()) {
                    if (form.length() > 0) form.append('&');
                    // Keys and values are percent-encoded, so {"q":"a b","n":"1"} gives q=a+b&n=1
                    // or n=1&q=a+b, since HashMap order is not fixed.
                    form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
                }

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // This is set after the header loop, so it replaces any Content-Type given in the
                // Headers JSON.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }

            // getResponseCode sends the request and reads the status line; a redirect or error
            // status returns before any body is read.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                return "error";
            }

            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1, with no size limit, so the whole
                // body is held in memory.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }

                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            return "error";
        } finally {
            // disconnect runs on every path, including the early returns above.
            if (connection != null) connection.disconnect();
        }
    }

    /** The Headers JSON text and the User-Agent as one header map; bad JSON counts as none. */
    public static HashMap<String, String> toHeaderMap(String headers, String userAgent) {
        HashMap<String, String> headerMap = new HashMap<>();

        if (headers != null && !headers.trim().isEmpty()) {
            try {
                JSONObject headerObject = new JSONObject(headers);
                for (Iterator<String> keys = headerObject.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    headerMap.put(key, headerObject.getString(key));
                }
            } catch (Exception ignored) {
                // Clearing drops headers copied before the failure, so partly valid JSON adds none
                // rather than some.
                headerMap.clear();
            }
        }

        if (userAgent != null && !userAgent.isEmpty()) {
            // The User-Agent argument goes in last, so it replaces a "User-Agent" key from the
            // JSON.
            headerMap.put("User-Agent", userAgent);
        }

        return headerMap;
    }
}
