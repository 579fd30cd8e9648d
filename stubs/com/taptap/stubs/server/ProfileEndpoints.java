// Stand-in for the profile and relation servers (they can't be had here): a user's card computed from
// the ids asked for (its leaderboard from the leaderboard stand-in), the signed-in player's follow state
// kept in memory and changed by follow/unfollow, chat and invite accepted for followed users and refused otherwise.
package com.taptap.stubs.server;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProfileEndpoints {
    /** By signed-in player (open id): the sdk user ids followed, and those that follow the player. */
    static final Map<String, Set<String>> following = new ConcurrentHashMap<>();
    public static final Map<String, Set<String>> followers = new ConcurrentHashMap<>();

    private static final Pattern USER_ID = Pattern.compile("\"user_id\"\\s*:\\s*\"([^\"]*)\"");

    private ProfileEndpoints() {
    }

    public static void install(LocalServer server) {
        server.handle("/profile/v1/card", ProfileEndpoints::card);
        server.handle("/relation/v1/follow", r -> friendship(r, true));
        server.handle("/relation/v1/unfollow", r -> friendship(r, false));
        server.handle("/relation/v1/chat", ProfileEndpoints::relationAction);
        server.handle("/relation/v1/invite", ProfileEndpoints::relationAction);
    }

    /** The sdk user id a card's ids name. */
    public static String sdkUserId(String openId, String unionId) {
        return "sdk_" + (openId != null && !openId.isEmpty() ? openId : unionId);
    }

    private static LocalServer.Response card(LocalServer.Request r) {
        String openId = r.param("open_id");
        String unionId = r.param("union_id");
        if ((openId == null || openId.isEmpty()) && (unionId == null || unionId.isEmpty())) {
            return error(400, "缺少用户标识");
        }
        String id = sdkUserId(openId, unionId);
        int seed = Math.abs(id.hashCode());
        int completed = seed % 31;
        return ok("{\"user\":{\"name\":" + quote("Player " + id.substring(4)) + ",\"avatar\":null,"
                + "\"background_image\":{\"color\":\"0x" + String.format("%06X", seed & 0xFFFFFF) + "\",\"url\":null},"
                + "\"sdk_user_id\":" + quote(id) + ",\"is_deleted\":false,\"is_deactivated\":false},"
                + "\"spent_tips\":" + quote((seed % 500 + 1) + " 小时") + ","
                + "\"achievement\":{\"completed_count\":" + completed + ",\"achievements_total\":30,"
                + "\"has_platinum\":" + (completed == 30) + "},"
                + "\"leaderboard\":" + LeaderboardEndpoints.cardLeaderboard(id) + ","
                + "\"friendship\":" + friendshipJson(player(r), id) + "}");
    }

    private static LocalServer.Response friendship(LocalServer.Request r, boolean follow) {
        String player = player(r);
        if (player == null) return error(401, "未登录");
        String userId = userId(r);
        if (userId == null) return error(400, "缺少用户标识");
        if (follow) set(following, player).add(userId); else set(following, player).remove(userId);
        return ok(friendshipJson(player, userId));
    }

    private static LocalServer.Response relationAction(LocalServer.Request r) {
        String player = player(r);
        if (player == null) return error(401, "未登录");
        String userId = userId(r);
        if (userId == null) return error(400, "缺少用户标识");
        if (!isFollowing(player, userId)) return error(403, "只能与关注的用户互动");
        return ok("{\"user_id\":" + quote(userId) + ",\"accepted\":true}");
    }

    private static String userId(LocalServer.Request r) {
        Matcher m = USER_ID.matcher(r.body);
        return m.find() && !m.group(1).isEmpty() ? m.group(1) : null;
    }

    static boolean isFollowing(String player, String sdkUserId) {
        return player != null && set(following, player).contains(sdkUserId);
    }

    private static Set<String> set(Map<String, Set<String>> map, String player) {
        return map.computeIfAbsent(player, k -> ConcurrentHashMap.newKeySet());
    }

    private static String friendshipJson(String player, String id) {
        return "{\"following\":" + isFollowing(player, id) + ",\"followed_by\":"
                + (player != null && set(followers, player).contains(id)) + "}";
    }

    /** The open id of the signed-in player whose MAC authorization the request carries, or null. */
    static String player(LocalServer.Request r) {
        String account = LoginEndpoints.verify(r);
        if (account == null) return null;
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256")
                    .digest((r.header("X-Tap-Client-Id") + ":" + account).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 12; i++) out.append(String.format("%02x", digest[i]));
            return out.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static LocalServer.Response ok(String data) {
        return new LocalServer.Response(200, "{\"success\":true,\"data\":" + data + "}");
    }

    static LocalServer.Response error(int status, String msg) {
        return new LocalServer.Response(status, "{\"success\":false,\"data\":{\"code\":" + status
                + ",\"error\":\"bad_request\",\"msg\":" + quote(msg) + "}}");
    }
}
