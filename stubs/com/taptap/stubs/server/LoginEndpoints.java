// Stand-in for the sign-in service (the platform's account authorization, which can't be had here) and its token
// exchange: grants the requested scopes for the account named in the setting "taptap.login.account"
// (openid, unionid, name, avatar and tokens made from it); the value "cancel" makes the user decline.
package com.taptap.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class LoginEndpoints {
    public static final String ACCOUNT_PROPERTY = "taptap.login.account";

    /** Pending authorization codes: code -> {account, client_id, scope}. */
    private static final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
    /** Issued access tokens: kid -> {account, mac_key, client_id}. */
    private static final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();

    private LoginEndpoints() {
    }

    public static void install(LocalServer server) {
        server.handle("/oauth2/v1/authorize", CoreEndpoints.json(request -> {
            JSONObject body = new JSONObject(request.body);
            String account = System.getProperty(ACCOUNT_PROPERTY, "");
            if (body.optString("client_id").isEmpty()) return CoreEndpoints.error(400, "invalid_client", "client_id is required");
            if (account.equals("cancel")) return CoreEndpoints.error(400, "access_denied", "the user declined");
            if (account.isEmpty()) return CoreEndpoints.error(403, "login_required", "no account is signed in");
            JSONArray scopes = body.optJSONArray("scopes");
            StringBuilder scope = new StringBuilder();
            for (int i = 0; scopes != null && i < scopes.length(); i++) scope.append(i == 0 ? "" : " ").append(scopes.getString(i));
            String code = UUID.randomUUID().toString();
            // Codes kept here never expire and are only dropped when redeemed, whereas OAuth 2.0
            // requires an authorization code to expire shortly after it is issued.
            codes.put(code, new JSONObject().put("account", account).put("client_id", body.getString("client_id"))
                    .put("scope", scope.toString()));
            return CoreEndpoints.ok(new JSONObject().put("code", code));
        }));
        server.handle("/oauth2/v1/token", CoreEndpoints.json(request -> {
            JSONObject body = new JSONObject(request.body);
            JSONObject grant = codes.remove(body.optString("code"));
            if (grant == null || !grant.getString("client_id").equals(body.optString("client_id"))) {
                return CoreEndpoints.error(400, "invalid_grant", "unknown or used authorization code");
            }
            String account = grant.getString("account");
            String clientId = grant.getString("client_id");
            String kid = random();
            String macKey = random();
            tokens.put(kid, new JSONObject().put("account", account).put("mac_key", macKey).put("client_id", clientId));
            JSONObject data = new JSONObject()
                    .put("kid", kid).put("token_type", "mac").put("mac_key", macKey).put("mac_algorithm", "hmac-sha-1")
                    .put("scope", grant.getString("scope"))
                    .put("openid", hash(clientId + ":" + account)).put("unionid", hash(account))
                    .put("name", account).put("avatar", server.baseUrl() + "/avatar/" + account + ".png")
                    .put("email", account + "@players.example")
                    .put("sdk_token", new JSONObject().put("kid", random()).put("mac_key", random()));
            return CoreEndpoints.ok(data);
        }));
    }

    /**
     * Checks a request's MAC authorization against the issued tokens; answers the account name, or null.
     * For the endpoints of services that require a signed-in user.
     */
    public static String verify(LocalServer.Request request) {
        String header = request.header("Authorization");
        if (header == null || !header.startsWith("MAC ")) return null;
        Map<String, String> f = new java.util.HashMap<>();
        for (String part : header.substring(4).split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) f.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replace("\"", ""));
        }
        JSONObject token = tokens.get(f.get("id"));
        if (token == null) return null;
        try {
            java.net.URI uri = request.exchange.getRequestURI();
            String host = request.header("Host");
            String hostName = host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
            int port = host.contains(":") ? Integer.parseInt(host.substring(host.indexOf(':') + 1)) : 80;
            String path = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            // The ext field is always left empty here, whatever the header carries, and the
            // timestamp and nonce are never checked for age or reuse, unlike MAC access
            // authentication, where the server rejects stale timestamps and repeated nonces.
            String normalized = f.get("ts") + "\n" + f.get("nonce") + "\n" + request.method() + "\n" + path + "\n"
                    + hostName + "\n" + port + "\n\n";
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(token.getString("mac_key").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(normalized.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(f.get("mac")) ? token.getString("account") : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String hash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 12; i++) out.append(String.format("%02x", digest[i]));
        return out.toString();
    }
}
