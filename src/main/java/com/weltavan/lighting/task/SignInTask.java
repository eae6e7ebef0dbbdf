/*
 * Signs a user in by the route that loginType selects, then runs shared post-login steps: refresh
 * the locally cached avatar, fetch the user's currentLocation and link this device's installation
 * to the user. The Facebook and WeChat routes also copy name and picture onto the user. Every step
 * blocks on the network, so all of them run in doInBackground. Any exception is kept and sent to
 * onError on the UI thread instead of onSignedIn.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.data.ParseRepository;
import com.weltavan.lighting.util.AppUtils;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import bolts.Task;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignInTask extends AsyncTask<String, Void, ParseUser> {

    private Context context;

    private Fragment activity;

    /**
     * 1 signs in as an anonymous guest, 2 uses Facebook, and 3 uses WeChat with the code in
     * params[0]. Any other value calls ParseRepository.logIn with params[0] and params[1].
     */
    private int loginType;

    private SignInCallback callback;

    /**
     * Maps class name and object id to the avatar URL the cached file came from, so a later
     * sign-in can tell whether that file is stale.
     */
    private AppPreferences avatarCache;

    private Exception error;

    public SignInTask(Fragment activity, int loginType, SignInCallback callback) {
        this.activity = activity;
        this.context = activity.getContext();
        this.loginType = loginType;
        this.callback = callback;
        this.avatarCache = new AppPreferences(context);
    }

    /**
     * Copies non-empty email and name onto the user and finishes with a blocking save. An avatar
     * URL is downloaded, uploaded as a ParseFile, stored on the user and written to the cache
     * directory. The cache path uses the same scheme the post-login check builds, and the URL is
     * recorded in avatarCache so that check treats the file as current.
     */
    private void saveProfile(ParseUser user, String email, String name, String avatarUrl) throws ParseException {
        if (email != null && !email.isEmpty()) {
            user.setEmail(email);
        }
        if (name != null && !name.isEmpty()) {
            user.put("name", name);
        }

        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            String ext = AppUtils.getFileExtension(avatarUrl);
            byte[] imageBytes = AppUtils.downloadBytes(avatarUrl);
            // An empty or failed download leaves the avatar unset, but the email and name are
            // still saved.
            if (imageBytes != null && imageBytes.length > 0) {
                ParseFile parseFile = new ParseFile("avatar." + ext, imageBytes);
                parseFile.save();
                user.put("avatar", parseFile);

                String url = parseFile.getUrl();
                String cachePath = context.getCacheDir() + File.separator +
                        user.getObjectId() + parseFile.getName();
                avatarCache.setObjectImage(user.getClass().getSimpleName(), user.getObjectId(), url);
                AppUtils.writeBytesToFile(imageBytes, cachePath);
            }
        }

        user.save();
    }

    @Override
    protected ParseUser doInBackground(String... params) {
        ParseUser user = null;
        try {
            if (loginType == 2) {
                user = ParseRepository.logInWithFacebook(activity, null);
                // A null Facebook login result becomes an exception with a localized message, so
                // the caller sees onError.
                if (user == null) {
                    throw new Exception(
                            activity.getString(R.string.err_facebook_login_failed));
                }
                // Profile data is copied only on the first Facebook sign-in; returning users keep
                // what was saved earlier.
                if (user.isNew()) {
                    GraphRequest req = GraphRequest.newMeRequest(
                            AccessToken.getCurrentAccessToken(), null);
                    Bundle parameters = new Bundle();
                    parameters.putString("fields",
                            "id, name, email, gender, picture.width(230).height(230), birthday");
                    req.setParameters(parameters);
                    GraphResponse res = req.executeAndWait();
                    JSONObject obj = res.getJSONObject();
                    // Email is read only when present. Name and picture.data.url are required, and
                    // getString throws if either is missing.
                    String email = obj.has("email") ? obj.getString("email") : null;
                    String name = obj.getString("name");
                    String avatarUrl = obj.getJSONObject("picture")
                            .getJSONObject("data").getString("url");
                    saveProfile(user, email, name, avatarUrl);
                }
            } else if (loginType == 3) {
                final String appId = "YOUR_WECHAT_APP_ID";
                final String appSecret = "YOUR_WECHAT_APP_SECRET";
                // The code from the first execute argument is exchanged for an access token and
                // openid with the authorization_code grant.
                String url = context.getString(R.string.wechat_api_url) + "oauth2/access_token?appid=" +
                        appId + "&secret=" + appSecret + "&code=" + params[0] +
                        "&grant_type=authorization_code";

                String res = AppUtils.fetchText(url);
                JSONObject json = new JSONObject(res);
                String accessToken = json.getString("access_token");
                String openId = json.getString("openid");

                Map<String, String> authData = new HashMap<>();
                authData.put("access_token", accessToken);
                authData.put("id", openId);
                // Waits on the async login, then rethrows its error so the outer catch records it.
                Task<ParseUser> task = ParseUser.logInWithInBackground("wechat", authData);
                task.waitForCompletion();
                user = task.getResult();
                Exception error = task.getError();
                if (error != null) {
                    throw error;
                }

                url = context.getString(R.string.wechat_api_url) + "userinfo?access_token=" +
                        accessToken + "&openid=" + openId;
                res = AppUtils.fetchText(url);
                JSONObject userObj = new JSONObject(res);
                String nickname = userObj.getString("nickname");
                String headImgUrl = userObj.getString("headimgurl");
                // WeChat gives no email here, so only nickname and head image are saved, and this
                // runs on every WeChat sign-in, not just the first.
                saveProfile(user, null, nickname, headImgUrl);
            } else if (loginType == 1) {
                user = ParseRepository.logInAnonymously();
                user.put("name", context.getString(R.string.guest));
                user.save();
            } else {
                user = ParseRepository.logIn(params[0], params[1]);
            }

            ParseFile avatar = user.getParseFile("avatar");
            if (avatar != null) {
                String objectId = user.getObjectId();
                final String className = user.getClass().getSimpleName();
                String imageUrl = avatarCache.getObjectImage(className, objectId);
                String latestImageUrl = avatar.getUrl();
                // Same path scheme as saveProfile: object id joined directly to the file name. For
                // example, id abc and name x.jpg give cacheDir/abcx.jpg.
                String localImagePath = context.getCacheDir() + File.separator + objectId + avatar.getName();
                File file = new File(localImagePath);
                // Refresh the cached avatar when its URL changed or the local copy is missing
                if (!imageUrl.equals(latestImageUrl) || !file.exists()) {
                    avatarCache.setObjectImage(className, objectId, latestImageUrl);
                    AppUtils.downloadFile(latestImageUrl, localImagePath);
                }
            }

            // MainActivity's first screens read the current location's name as soon as they open.
            user.getParseObject("currentLocation").fetchIfNeeded();

            // Saved synchronously, so onSignedIn is reached only after the installation is linked
            // to the user.
            ParseObject installation = ParseInstallation.getCurrentInstallation();
            installation.put("user", user);
            installation.save();
        } catch (Exception e) {
            // A failure after the login itself still yields onError, because onPostExecute ignores
            // the returned user whenever error is set.
            error = e;
        }

        return user;
    }

    @Override
    protected void onPostExecute(ParseUser user) {
        if (error == null) {
            if (callback != null) {
                callback.onSignedIn(user);
            }
        } else {
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    public interface SignInCallback {
        void onSignedIn(ParseUser user);
        void onError(Exception e);
    }

}
