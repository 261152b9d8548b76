package com.zensarel.webservice;

import android.content.Context;

import com.zensarel.R;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit client for the DRB API. Every request is signed with AWS Signature Version 4
 * (service "execute-api") using the temporary keys stored in DRBPreference at sign-in.
 */
public class APIFactoryDRB {

    private static final String SERVICE = "execute-api";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Builds a client whose base URL is site_watch_api_environment plus "/". The signature is
     * computed from the request actually sent (method, encoded path, query and body), which
     * httpMethod and url name.
     *
     * @param httpMethod method of the request the caller is about to make
     * @param url        full URL of that request
     * @param path       null at every call
     */
    public static Retrofit getRetrofitClientDRB(final Context context, String httpMethod, String url, String path) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return chain.proceed(sign(context, chain.request()));
            }
        }).build();
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.site_watch_api_environment) + "/")
                .client(client)
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
                        // @Body maps are sent as JSON.
                        return new Converter<Map<?, ?>, RequestBody>() {
                            @Override
                            public RequestBody convert(Map<?, ?> value) {
                                return RequestBody.create(JSON, new JSONObject(value).toString());
                            }
                        };
                    }
                })
                .build();
    }

    /**
     * Adds x-amz-date, x-amz-security-token and the Authorization header to the request.
     */
    private static Request sign(Context context, Request request) throws IOException {
        DRBPreference preference = DRBPreference.getInstance(context);
        String token = preference.getValue(PreferenceKeys.SESSION_TOKEN);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String amzDate = format.format(new Date());

        HttpUrl url = request.url();
        String host = url.port() == HttpUrl.defaultPort(url.scheme()) ? url.host() : url.host() + ":" + url.port();
        TreeMap<String, String> headers = new TreeMap<>();
        headers.put("host", host);
        headers.put("x-amz-date", amzDate);
        headers.put("x-amz-security-token", token);

        // Query parameters sorted by encoded name, then by encoded value.
        List<String[]> parameters = new ArrayList<>();
        for (int i = 0; i < url.querySize(); i++) {
            String value = url.queryParameterValue(i);
            parameters.add(new String[]{uriEncode(url.queryParameterName(i), false), uriEncode(value == null ? "" : value, false)});
        }
        parameters.sort(Comparator.comparing((String[] p) -> p[0]).thenComparing(p -> p[1]));
        List<String> query = new ArrayList<>();
        for (String[] parameter : parameters) {
            query.add(parameter[0] + "=" + parameter[1]);
        }

        Buffer body = new Buffer();
        if (request.body() != null) {
            request.body().writeTo(body);
        }

        // The path as sent is encoded once more: AWS encodes path segments twice for every
        // service but S3.
        String authorization = authorization(request.method(), uriEncode(url.encodedPath(), true), String.join("&", query),
                headers, hex(sha256(body.readByteArray())), amzDate, context.getString(R.string.aws_region), SERVICE,
                preference.getValue(PreferenceKeys.ACCESS_KEY), preference.getValue(PreferenceKeys.SECRET_KEY));
        return request.newBuilder()
                .header("x-amz-date", amzDate)
                .header("x-amz-security-token", token)
                .header("Authorization", authorization)
                .build();
    }

    /**
     * Builds the AWS4-HMAC-SHA256 Authorization value.
     *
     * @param canonicalUri   the path, already encoded as the canonical request needs it
     * @param canonicalQuery the encoded, sorted query string
     * @param headers        the signed headers, by lower-case name
     * @param payloadHash    hex SHA-256 of the body
     */
    static String authorization(String method, String canonicalUri, String canonicalQuery, TreeMap<String, String> headers,
                                String payloadHash, String amzDate, String region, String service,
                                String accessKey, String secretKey) {
        StringBuilder canonicalHeaders = new StringBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            canonicalHeaders.append(header.getKey()).append(':').append(header.getValue().trim()).append('\n');
        }
        String signedHeaders = String.join(";", headers.keySet());
        String canonicalRequest = method + "\n" + canonicalUri + "\n" + canonicalQuery + "\n" + canonicalHeaders
                + "\n" + signedHeaders + "\n" + payloadHash;
        String date = amzDate.substring(0, 8);
        String scope = date + "/" + region + "/" + service + "/aws4_request";
        String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                + hex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
        byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), date);
        key = hmac(key, region);
        key = hmac(key, service);
        key = hmac(key, "aws4_request");
        return "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + scope + ", SignedHeaders=" + signedHeaders
                + ", Signature=" + hex(hmac(key, stringToSign));
    }

    /**
     * Percent-encodes every byte except the unreserved characters (and "/" when keepSlash).
     */
    private static String uriEncode(String value, boolean keepSlash) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || (keepSlash && c == '/')) {
                encoded.append(c);
            } else {
                encoded.append(String.format("%%%02X", b & 0xff));
            }
        }
        return encoded.toString();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
