/* Stand-in for the AWS Mobile SDK class CognitoCredentialsProvider: an identity pool kept on the
 * device. The logins map to a stable identity id, and each refresh hands out new random temporary
 * credentials (access key, secret key, session token). */
package com.amazonaws.auth;

import android.content.SharedPreferences;
import android.util.Base64;

import com.amazonaws.regions.Regions;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class CognitoCredentialsProvider {

    /** Lifetime of one set of temporary credentials. */
    private static final long CREDENTIALS_LIFETIME = 60 * 60 * 1000L;
    private static final String ACCESS_KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Set by a test: the identity service cannot be reached, so getCredentials throws. */
    public static boolean unreachable;

    private final String identityPoolId;
    private final Regions region;
    private final SharedPreferences cache;
    private final String identityIdKey;
    private Map<String, String> logins = new HashMap<>();
    private String identityId;
    private AWSSessionCredentials credentials;
    private long credentialsExpiry;

    protected CognitoCredentialsProvider(String identityPoolId, Regions region, SharedPreferences cache) {
        this.identityPoolId = identityPoolId;
        this.region = region;
        this.cache = cache;
        this.identityIdKey = "identityId." + identityPoolId;
    }

    public synchronized Map<String, String> getLogins() {
        return new HashMap<>(logins);
    }

    /**
     * New logins drop the current credentials, so the next getCredentials is for their identity.
     */
    public synchronized void setLogins(Map<String, String> logins) {
        this.logins = new HashMap<>(logins);
        credentials = null;
    }

    /**
     * With logins, the identity of the first provider by name: the same provider and token subject
     * always give the same id. Without logins, the id cached on the device, or a new one.
     */
    public synchronized String getIdentityId() {
        if (!logins.isEmpty()) {
            String provider = new TreeMap<>(logins).firstKey();
            String name = identityPoolId + "|" + provider + "|" + subjectOf(logins.get(provider));
            identityId = region.getName() + ":" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
            cache.edit().putString(identityIdKey, identityId).apply();
        } else if (identityId == null) {
            identityId = cache.getString(identityIdKey, null);
            if (identityId == null) {
                identityId = region.getName() + ":" + UUID.randomUUID();
                cache.edit().putString(identityIdKey, identityId).apply();
            }
        }
        return identityId;
    }

    /**
     * The current temporary credentials, or new ones once they have expired or the logins changed.
     */
    public synchronized AWSSessionCredentials getCredentials() {
        if (unreachable) {
            throw new RuntimeException("Unable to execute HTTP request: the identity service cannot be reached");
        }
        if (credentials == null || System.currentTimeMillis() >= credentialsExpiry) {
            getIdentityId();
            StringBuilder accessKey = new StringBuilder("ASIA");
            for (int i = 0; i < 16; i++) {
                accessKey.append(ACCESS_KEY_CHARS.charAt(RANDOM.nextInt(ACCESS_KEY_CHARS.length())));
            }
            credentials = new SessionCredentials(accessKey.toString(), randomBase64(30), randomBase64(96));
            credentialsExpiry = System.currentTimeMillis() + CREDENTIALS_LIFETIME;
        }
        return credentials;
    }

    /**
     * Forgets the logins, the credentials and the cached identity id.
     */
    public synchronized void clear() {
        logins = new HashMap<>();
        credentials = null;
        identityId = null;
        cache.edit().remove(identityIdKey).apply();
    }

    /**
     * The "sub" claim of a JWT-shaped token; any other token stands for itself.
     */
    private static String subjectOf(String token) {
        String[] parts = token.split("\\.");
        if (parts.length > 1) {
            try {
                JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
                if (claims.has("sub")) {
                    return claims.getString("sub");
                }
            } catch (IllegalArgumentException | JSONException e) {
                // not a JWT
            }
        }
        return token;
    }

    private static String randomBase64(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.encodeToString(random, Base64.NO_WRAP);
    }

    private static final class SessionCredentials implements AWSSessionCredentials {
        private final String accessKeyId;
        private final String secretKey;
        private final String sessionToken;

        SessionCredentials(String accessKeyId, String secretKey, String sessionToken) {
            this.accessKeyId = accessKeyId;
            this.secretKey = secretKey;
            this.sessionToken = sessionToken;
        }

        @Override
        public String getAWSAccessKeyId() {
            return accessKeyId;
        }

        @Override
        public String getAWSSecretKey() {
            return secretKey;
        }

        @Override
        public String getSessionToken() {
            return sessionToken;
        }
    }
}
