// Part of the WeChat Open SDK stand-in (no SDK counterpart): plays the WeChat app's authorization
// page for a SendAuth.Req. Plain views built in code: a nickname field (the WeChat user) and Allow
// and Deny buttons. Allow asks the local stand-in service for a one-time code (POST authorize next
// to the app's string wechat_api_url, off the main thread; stubs/parse-server/signin-standin.js),
// which registers the WeChat account on first use; then, as WeChat does, it starts the app's
// <package>.wxapi.WXEntryActivity with a SendAuth.Resp in its extras (ERR_OK and the code). Deny
// or Back answer ERR_USER_CANCEL.
package com.tencent.mm.opensdk.standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class WXAuthorizeActivity extends Activity {

    /** Request extras besides the SendAuth.Req's: the caller's WeChat app id and package. */
    public static final String EXTRA_APP_ID = "_wxapi_standin_appid";
    public static final String EXTRA_APP_PACKAGE = "_mmessage_appPackage";

    /** View tags of the page's field and buttons. */
    public static final String TAG_NICKNAME = "nickname";
    public static final String TAG_ALLOW = "allow";
    public static final String TAG_DENY = "deny";

    private static final String API_URL_STRING = "wechat_api_url";
    private static final String DEFAULT_API_URL = "http://127.0.0.1:1337/wechat/sns/";
    private static final int TIMEOUT_MS = 15000;

    private SendAuth.Req request;
    private String appId;
    private String appPackage;
    private EditText nicknameField;
    private Button allowButton;
    private TextView statusText;
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        request = new SendAuth.Req(extras);
        appId = extras.getString(EXTRA_APP_ID, "");
        appPackage = extras.getString(EXTRA_APP_PACKAGE, getPackageName());
        setTitle("WeChat");

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        page.setPadding(pad, pad, pad, pad);

        TextView heading = new TextView(this);
        heading.setText("WeChat authorization");
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        page.addView(heading);

        TextView info = new TextView(this);
        info.setText(getApplicationInfo().loadLabel(getPackageManager())
                + " asks for your WeChat profile (nickname and head image). Scope: " + request.scope);
        info.setPadding(0, dp(8), 0, dp(16));
        page.addView(info);

        nicknameField = new EditText(this);
        nicknameField.setHint("WeChat nickname");
        nicknameField.setTag(TAG_NICKNAME);
        nicknameField.setSingleLine(true);
        nicknameField.setInputType(InputType.TYPE_CLASS_TEXT);
        page.addView(nicknameField);

        allowButton = button(page, "Allow", TAG_ALLOW, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allow();
            }
        });
        button(page, "Deny", TAG_DENY, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(BaseResp.ErrCode.ERR_USER_CANCEL, null);
            }
        });

        statusText = new TextView(this);
        statusText.setPadding(0, dp(16), 0, 0);
        page.addView(statusText);
        setContentView(page);
    }

    private Button button(LinearLayout page, String text, String tag, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setTag(tag);
        button.setOnClickListener(listener);
        page.addView(button);
        return button;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onBackPressed() {
        answer(BaseResp.ErrCode.ERR_USER_CANCEL, null);
    }

    private void allow() {
        final String nickname = nicknameField.getText().toString().trim();
        if (nickname.isEmpty()) {
            nicknameField.setError("Enter your WeChat nickname");
            return;
        }
        allowButton.setEnabled(false);
        statusText.setText("Authorizing…");
        final String authorizeUrl = authorizeUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject().put("nickname", nickname)
                            .put("appid", appId).put("scope", request.scope);
                    final String code = post(authorizeUrl, body).getString("code");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            answer(BaseResp.ErrCode.ERR_OK, code);
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The page stays open: try again, or Deny.
                            statusText.setText("Authorization failed: " + e.getMessage());
                            allowButton.setEnabled(true);
                        }
                    });
                }
            }
        }, "WXAuthorizeActivity-authorize").start();
    }

    /** authorize, next to the app's wechat_api_url (…/wechat/sns/ → …/wechat/authorize). */
    private String authorizeUrl() {
        int id = getResources().getIdentifier(API_URL_STRING, "string", getPackageName());
        String base = id == 0 ? DEFAULT_API_URL : getString(id);
        try {
            return new URL(new URL(base.endsWith("/") ? base : base + "/"), "../authorize").toString();
        } catch (java.net.MalformedURLException e) {
            throw new IllegalStateException("Bad " + API_URL_STRING + ": " + base, e);
        }
    }

    /** Answers the request as WeChat does: the app's WXEntryActivity gets the SendAuth.Resp. */
    private void answer(int errCode, String code) {
        if (answered) {
            return;
        }
        answered = true;
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.errStr = errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "user cancelled" : null;
        resp.code = code;
        resp.state = request.state;
        resp.transaction = request.transaction;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        startActivity(new Intent()
                .setClassName(appPackage, appPackage + ".wxapi.WXEntryActivity")
                .putExtras(extras));
        finish();
    }

    private static JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : read(in);
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url + ": " + text);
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
