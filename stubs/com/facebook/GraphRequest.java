/* Stand-in for the Facebook SDK class GraphRequest: a Graph API request. The /me request is answered from the
   profile the access token was given with: the fields asked for in the "fields" parameter (id and name when
   none is given) among id, name, email, first_name and last_name. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers the request on the main thread.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<String> fields = Arrays.asList(parameters.getString("fields", "id,name").split("\\s*,\\s*"));
                JSONObject me = new JSONObject();
                try {
                    if (fields.contains("id"))
                        me.put("id", accessToken.userId);
                    if (fields.contains("name"))
                        me.put("name", accessToken.name);
                    if (fields.contains("email"))
                        me.put("email", accessToken.email);
                    if (fields.contains("first_name"))
                        me.put("first_name", accessToken.firstName);
                    if (fields.contains("last_name"))
                        me.put("last_name", accessToken.lastName);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
