// Stand-in for the leaderboard server and its web page (they can't be had here): leaderboards defined
// in memory, each keeping the best submitted score of each player, ranked high to low; pages with a
// continuation token, the player's own score and the scores around it, a user's leaderboards by group
// (the profile card's filter), and a small page that calls the bridge handlers as the real page would.
package com.taptap.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LeaderboardEndpoints {
    static final int PAGE_SIZE = 10;
    private static final Map<String, Board> boards = new LinkedHashMap<>();
    private static final Pattern ITEM = Pattern.compile(
            "\\{[^{}]*?\"leaderboard_id\"\\s*:\\s*\"([^\"]*)\"[^{}]*?\"score\"\\s*:\\s*(-?\\d+)[^{}]*}");

    private LeaderboardEndpoints() {
    }

    private static final class Board {
        final String id;
        final String name;
        final String group;
        /** Best score by open id, in submit order (ties keep the earlier player first). */
        final Map<String, Long> scores = new LinkedHashMap<>();

        Board(String id, String name, String group) {
            this.id = id;
            this.name = name;
            this.group = group;
        }

        synchronized List<Map.Entry<String, Long>> ranked(java.util.function.Predicate<String> who) {
            List<Map.Entry<String, Long>> list = new ArrayList<>();
            for (Map.Entry<String, Long> e : scores.entrySet()) if (who.test(e.getKey())) list.add(Map.entry(e.getKey(), e.getValue()));
            list.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            return list;
        }
    }

    /** Defines (or keeps) a leaderboard: the game's leaderboard configuration on the server. */
    public static synchronized void define(String id, String name, String group) {
        boards.putIfAbsent(id, new Board(id, name, group));
    }

    public static void install(LocalServer server) {
        server.handle("/leaderboard/v1/scores", r -> "POST".equals(r.method()) ? submit(r) : page(r));
        server.handle("/leaderboard/v1/my-score", LeaderboardEndpoints::myScore);
        server.handle("/leaderboard/v1/user-centered-scores", LeaderboardEndpoints::centered);
        server.handle("/leaderboard/v1/user-scores", LeaderboardEndpoints::userScores);
        server.handle("/leaderboard/", LeaderboardEndpoints::webPage);
    }

    /** The leaderboard a profile card shows for a user: the first one the user has a score on. */
    static synchronized String cardLeaderboard(String sdkUserId) {
        String openId = sdkUserId.startsWith("sdk_") ? sdkUserId.substring(4) : sdkUserId;
        for (Board b : boards.values()) {
            List<Map.Entry<String, Long>> ranked = b.ranked(p -> true);
            for (int i = 0; i < ranked.size(); i++) {
                if (ranked.get(i).getKey().equals(openId)) {
                    return "{\"leaderboard_id\":" + ProfileEndpoints.quote(b.id) + ",\"leaderboard_name\":"
                            + ProfileEndpoints.quote(b.name) + ",\"score\":{\"rank\":" + (i + 1)
                            + ",\"rank_display\":\"No." + (i + 1) + "\"}}";
                }
            }
        }
        return "null";
    }

    private static synchronized Board board(LocalServer.Request r) {
        return boards.get(r.param("leaderboard_id"));
    }

    private static java.util.function.Predicate<String> collection(LocalServer.Request r, String player) {
        if (!"friends".equals(r.param("collection"))) return p -> true;
        return p -> p.equals(player) || ProfileEndpoints.isFollowing(player, ProfileEndpoints.sdkUserId(p, null));
    }

    private static LocalServer.Response submit(LocalServer.Request r) {
        String player = ProfileEndpoints.player(r);
        if (player == null) return ProfileEndpoints.error(401, "未登录");
        Matcher m = ITEM.matcher(r.body);
        StringBuilder items = new StringBuilder();
        while (m.find()) {
            Board b;
            synchronized (LeaderboardEndpoints.class) {
                b = boards.get(m.group(1));
            }
            if (b == null) return ProfileEndpoints.error(404, "排行榜不存在: " + m.group(1));
            long score = Long.parseLong(m.group(2));
            boolean best;
            synchronized (b) {
                Long old = b.scores.get(player);
                best = old == null || score > old;
                if (best) b.scores.put(player, score);
            }
            items.append(items.length() == 0 ? "" : ",").append("{\"leaderboard_id\":").append(ProfileEndpoints.quote(b.id))
                    .append(",\"new_best\":").append(best).append(",\"raw_score\":").append(score).append('}');
        }
        if (items.length() == 0) return ProfileEndpoints.error(400, "没有要提交的分数");
        return ProfileEndpoints.ok("{\"items\":[" + items + "]}");
    }

    private static LocalServer.Response page(LocalServer.Request r) {
        String player = ProfileEndpoints.player(r);
        Board b = board(r);
        if (b == null) return ProfileEndpoints.error(404, "排行榜不存在");
        List<Map.Entry<String, Long>> ranked = b.ranked(collection(r, player));
        String token = r.param("continuation_token");
        int from = token == null || token.isEmpty() ? 0 : Integer.parseInt(token);
        int to = Math.min(ranked.size(), from + PAGE_SIZE);
        String next = to < ranked.size() ? String.valueOf(to) : "";
        return ProfileEndpoints.ok("{\"leaderboard\":" + info(b) + ",\"scores\":" + scores(ranked, from, to)
                + ",\"next_continuation_token\":" + ProfileEndpoints.quote(next) + "}");
    }

    private static LocalServer.Response myScore(LocalServer.Request r) {
        String player = ProfileEndpoints.player(r);
        if (player == null) return ProfileEndpoints.error(401, "未登录");
        Board b = board(r);
        if (b == null) return ProfileEndpoints.error(404, "排行榜不存在");
        List<Map.Entry<String, Long>> ranked = b.ranked(collection(r, player));
        int i = indexOf(ranked, player);
        return ProfileEndpoints.ok("{\"leaderboard\":" + info(b) + ",\"current_score\":"
                + (i < 0 ? "null" : score(ranked.get(i), i)) + "}");
    }

    private static LocalServer.Response centered(LocalServer.Request r) {
        String player = ProfileEndpoints.player(r);
        if (player == null) return ProfileEndpoints.error(401, "未登录");
        Board b = board(r);
        if (b == null) return ProfileEndpoints.error(404, "排行榜不存在");
        List<Map.Entry<String, Long>> ranked = b.ranked(collection(r, player));
        String max = r.param("max_results");
        int count = max == null ? PAGE_SIZE : Math.max(1, Integer.parseInt(max));
        int i = indexOf(ranked, player);
        int from = i < 0 ? 0 : Math.max(0, Math.min(i - count / 2, ranked.size() - count));
        int to = i < 0 ? 0 : Math.min(ranked.size(), from + count);
        return ProfileEndpoints.ok("{\"leaderboard\":" + info(b) + ",\"scores\":" + scores(ranked, from, to) + "}");
    }

    private static LocalServer.Response userScores(LocalServer.Request r) {
        String sdkUserId = r.param("sdk_user_id");
        if (sdkUserId == null || sdkUserId.isEmpty()) return ProfileEndpoints.error(400, "缺少用户标识");
        String openId = sdkUserId.startsWith("sdk_") ? sdkUserId.substring(4) : sdkUserId;
        Map<String, StringBuilder> groups = new LinkedHashMap<>();
        synchronized (LeaderboardEndpoints.class) {
            for (Board b : boards.values()) {
                List<Map.Entry<String, Long>> ranked = b.ranked(p -> true);
                int i = indexOf(ranked, openId);
                StringBuilder g = groups.computeIfAbsent(b.group, k -> new StringBuilder());
                g.append(g.length() == 0 ? "" : ",").append("{\"id\":").append(ProfileEndpoints.quote(b.id))
                        .append(",\"name\":").append(ProfileEndpoints.quote(b.name))
                        .append(i < 0 ? "" : ",\"rank\":" + (i + 1) + ",\"rank_display\":\"No." + (i + 1) + "\"").append('}');
            }
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, StringBuilder> g : groups.entrySet()) {
            out.append(out.length() == 0 ? "" : ",").append("{\"name\":").append(ProfileEndpoints.quote(g.getKey()))
                    .append(",\"leaderboards\":[").append(g.getValue()).append("]}");
        }
        return ProfileEndpoints.ok("{\"groups\":[" + out + "]}");
    }

    private static int indexOf(List<Map.Entry<String, Long>> ranked, String player) {
        for (int i = 0; i < ranked.size(); i++) if (ranked.get(i).getKey().equals(player)) return i;
        return -1;
    }

    private static String info(Board b) {
        return "{\"id\":" + ProfileEndpoints.quote(b.id) + ",\"name\":" + ProfileEndpoints.quote(b.name) + "}";
    }

    private static String scores(List<Map.Entry<String, Long>> ranked, int from, int to) {
        StringBuilder s = new StringBuilder("[");
        for (int i = from; i < to; i++) s.append(i == from ? "" : ",").append(score(ranked.get(i), i));
        return s.append(']').toString();
    }

    private static String score(Map.Entry<String, Long> e, int index) {
        return "{\"rank\":" + (index + 1) + ",\"rank_display\":\"No." + (index + 1) + "\",\"score\":" + e.getValue()
                + ",\"score_display\":\"" + e.getValue() + "\",\"user\":{\"openid\":" + ProfileEndpoints.quote(e.getKey())
                + ",\"name\":" + ProfileEndpoints.quote("Player " + e.getKey()) + "}}";
    }

    /** The leaderboard page: lists the scores and calls the SDK's bridge handlers as the real page does. */
    private static LocalServer.Response webPage(LocalServer.Request r) {
        return new LocalServer.Response(200, PAGE, "text/html; charset=utf-8");
    }

    private static final String PAGE = """
            <!doctype html><html><head><meta charset="utf-8"><title>排行榜</title></head><body>
            <h3 id="name"></h3><ol id="scores"></ol><button id="share">分享</button>
            <script>
            function call(h, d) {
              var r = window.TapSDKApi ? TapSDKApi.notice(JSON.stringify({handlerName: h, data: d || {}})) : null;
              return r ? JSON.parse(r) : null;
            }
            var q = new URLSearchParams(location.search), env = call('tapEnv') || {};
            call('getCommonParams');
            call('showNativeClose', {status: 'true'});
            document.getElementById('share').hidden = !env.isSharingEnable;
            document.getElementById('share').onclick = function () {
              var c = document.createElement('canvas'); c.width = 64; c.height = 64;
              c.getContext('2d').fillRect(0, 0, 64, 64);
              call('openImgShareWindow', {base64Image: c.toDataURL('image/png'), fileExtension: 'png'});
            };
            fetch('v1/scores?' + q.toString()).then(function (x) { return x.json(); }).then(function (body) {
              document.getElementById('name').textContent = body.data.leaderboard.name;
              body.data.scores.forEach(function (s) {
                var li = document.createElement('li');
                li.textContent = s.rank_display + ' ' + s.user.name + ' ' + s.score_display;
                li.onclick = function () { call('openTapUserCard', {open_id: s.user.openid}); };
                document.getElementById('scores').appendChild(li);
              });
            });
            </script></body></html>
            """;
}
