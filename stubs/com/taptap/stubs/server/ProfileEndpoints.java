// Stand-in for the profile and relation servers (they can't be had here): a user's card computed from
// the ids asked for (its leaderboard from the leaderboard stand-in), the signed-in player's follow state
// kept in memory and changed by follow/unfollow, chat and invite accepted for followed users and refused otherwise.
package com.taptap.stubs.server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProfileEndpoints {
    /** sdk user ids the player follows, and those that follow the player. */
    public static final Set<String> following = ConcurrentHashMap.newKeySet();
    public static final Set<String> followers = ConcurrentHashMap.newKeySet();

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
                + "\"friendship\":" + friendshipJson(id) + "}");
    }

    private static LocalServer.Response friendship(LocalServer.Request r, boolean follow) {
        String userId = userId(r);
        if (userId == null) return error(400, "缺少用户标识");
        if (follow) following.add(userId); else following.remove(userId);
        return ok(friendshipJson(userId));
    }

    private static LocalServer.Response relationAction(LocalServer.Request r) {
        String userId = userId(r);
        if (userId == null) return error(400, "缺少用户标识");
        if (!following.contains(userId)) return error(403, "只能与关注的用户互动");
        return ok("{\"user_id\":" + quote(userId) + ",\"accepted\":true}");
    }

    private static String userId(LocalServer.Request r) {
        Matcher m = USER_ID.matcher(r.body);
        return m.find() && !m.group(1).isEmpty() ? m.group(1) : null;
    }

    private static String friendshipJson(String id) {
        return "{\"following\":" + following.contains(id) + ",\"followed_by\":" + followers.contains(id) + "}";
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
