// Part of the Facebook SDK stand-in (no SDK counterpart): the calls to the local stand-in service
// (stubs/parse-server/signin-standin.js, under the app's string facebook_api_url) that take the
// place of Facebook's login dialog and Graph API. Blocking: call off the main thread.
package com.facebook;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class StandInService {

    private static final int TIMEOUT_MS = 15000;

    private StandInService() {
    }

    /** POST login {name, email}: registers or finds the account; {userId, token, expires}. */
    static JSONObject logIn(Context context, String name, String email) throws IOException, JSONException {
        JSONObject body = new JSONObject().put("name", name).put("email", email);
        return request(FacebookSdk.getApiUrl(context) + "login", body);
    }

    /** GET me?access_token=&fields=: the Graph API's answer for the token's user. */
    static JSONObject me(Context context, String accessToken, String fields) throws IOException, JSONException {
        Uri.Builder url = Uri.parse(FacebookSdk.getApiUrl(context) + "me").buildUpon()
                .appendQueryParameter("access_token", accessToken);
        if (fields != null) {
            url.appendQueryParameter("fields", fields);
        }
        return request(url.build().toString(), null);
    }

    /** GET (body null) or POST a JSON body; the JSON answer, or an IOException with the error. */
    private static JSONObject request(String url, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : read(in);
            if (status >= 400) {
                String message = text;
                try {
                    message = new JSONObject(text).getJSONObject("error").getString("message");
                } catch (JSONException ignored) {
                    // not a Graph error body: keep the text
                }
                throw new IOException("HTTP " + status + " from " + url.replaceAll("access_token=[^&]*", "access_token=…") + ": " + message);
            }
            return new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
