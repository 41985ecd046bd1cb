package com.norrerix.clinicalsense.helper;

import com.norrerix.clinicalsense.ClinicalSenseApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP calls of the app's server. GET answers can be kept in the cache folder for a given age.
 */
public class NetworkHelper {

    private static final int TIMEOUT = 15000;

    public JSONArray apiJSONArray(String url) throws Exception {
        return new JSONArray(new String(get(url), "UTF-8"));
    }

    /**
     * A cached copy younger than maxAge ms, else a fresh GET that is cached.
     */
    public JSONArray cachedApiJSONArray(String url, long maxAge) throws Exception {
        return cachedApiJSONArray(url, maxAge, false);
    }

    /**
     * With cacheOnly the cached copy is read whatever its age and the network is not used, as
     * on the UI thread; null when there is none.
     */
    public JSONArray cachedApiJSONArray(String url, long maxAge, boolean cacheOnly) throws Exception {
        FileHelper fileHelper = new FileHelper(ClinicalSenseApp.getAppContext());
        String cacheFile = "api_" + Utils.sha1(url);
        if (cacheOnly || fileHelper.cacheFileExists(cacheFile, maxAge)) {
            if (!fileHelper.cacheFileExists(cacheFile, Long.MAX_VALUE))
                return null;
            return new JSONArray(new String(fileHelper.readCacheFile(cacheFile), "UTF-8"));
        }
        byte[] data = get(url);
        JSONArray result = new JSONArray(new String(data, "UTF-8"));
        fileHelper.writeCacheFile(cacheFile, data);
        return result;
    }

    /**
     * The file's bytes, null on failure.
     */
    public ByteArrayOutputStream downloadFile(String url) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(get(url));
            return out;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A form POST; the answer as text.
     */
    public StringBuffer sendPost(URL url, List<NameValuePair> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (NameValuePair param : params) {
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        byte[] answer = post(url, "application/x-www-form-urlencoded", body.toString());
        return new StringBuffer(new String(answer, "UTF-8"));
    }

    public JSONObject apiPostJSONObject(String url, JSONObject data) throws Exception {
        byte[] answer = post(new URL(url), "application/json", data.toString());
        return new JSONObject(new String(answer, "UTF-8"));
    }

    private static byte[] get(String url) throws IOException {
        HttpURLConnection connection = open(new URL(url));
        try {
            return FileHelper.readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] post(URL url, String contentType, String body) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            return FileHelper.readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }
}
