// Stand-in for the compliance server (it can't be had here): app config by client id, a user's identity
// state (age range from the birth date on record for the user id or for the signed-in platform account,
// remaining play time of the day), payment limit checks and payment submission with a running monthly
// total, all computed from the requests and the records below.
package com.taptap.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ComplianceEndpoints {
    private static final String PATH = "/compliance/v1/";
    static final int MINOR_SECONDS = 3600, ADULT_SECONDS = 86400;

    private static final Map<String, Integer> ageLimits = new ConcurrentHashMap<>();
    private static final Map<String, LocalDate> birthDates = new ConcurrentHashMap<>();
    private static final Map<String, Integer> played = new ConcurrentHashMap<>();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Map<String, Integer> monthTotals = new ConcurrentHashMap<>();

    private ComplianceEndpoints() {
    }

    /** Records a real-name identity: the user's birth date and the seconds played today. */
    public static void addUser(String userId, LocalDate birthDate, int playedSeconds) {
        birthDates.put(userId, birthDate);
        played.put(userId, playedSeconds);
    }

    /** The youngest age an app admits (0 when never set). */
    public static void setAgeLimit(String clientId, int age) {
        ageLimits.put(clientId, age);
    }

    public static void install(LocalServer server) {
        server.handle(PATH + "config", r -> {
            String clientId = r.param("client_id");
            if (clientId == null || clientId.isBlank()) return error(400, "invalid client_id");
            return ok(Map.of("clientId", clientId, "ageLimit", ageLimits.getOrDefault(clientId, 0)));
        });
        server.handle(PATH + "identity", r -> {
            String userId = r.param("user_id");
            if (userId == null || userId.isBlank()) return error(400, "user_id is required");
            if ("POST".equals(r.method()) && !birthDates.containsKey(userId)) {
                String account = LoginEndpoints.verify(r);
                if (account != null && birthDates.containsKey(account)) addUser(userId, birthDates.get(account), played.get(account));
            }
            Map<String, Object> state = new HashMap<>(Map.of("identified", birthDates.containsKey(userId)));
            int range = ageRange(userId);
            if (range >= 0) {
                int allowed = range >= 18 ? ADULT_SECONDS : MINOR_SECONDS;
                String token = tokens.entrySet().stream().filter(e -> e.getValue().equals(userId))
                        .map(Map.Entry::getKey).findFirst().orElseGet(() -> UUID.randomUUID().toString().replace("-", ""));
                tokens.put(token, userId);
                state.putAll(Map.of("ageRange", range, "remainingTime", Math.max(0, allowed - played.get(userId)),
                        "accessToken", token));
            }
            return ok(state);
        });
        server.handle(PATH + "payment/", r -> {
            String userId = tokens.get(String.valueOf(r.header("Compliance-Token")));
            if (userId == null) return error(401, "unknown compliance token");
            int amount = body(r).optInt("amount", -1);
            if (amount < 0) return error(400, "amount is required");
            String month = userId + "@" + LocalDate.now().withDayOfMonth(1);
            int total = monthTotals.getOrDefault(month, 0);
            if (r.path.endsWith("/submit")) {
                monthTotals.merge(month, amount, Integer::sum);
                return ok(Map.of("amount", amount, "monthTotal", total + amount));
            }
            return ok(check(ageRange(userId), amount, total));
        });
    }

    /** The payment rules for minors: single and monthly caps by age range, in cents; none under 8. */
    private static Map<String, Object> check(int range, int amount, int monthTotal) {
        if (range >= 18) return Map.of("status", true);
        if (range < 8) return refused("根据国家相关规定，当前您无法使用充值相关功能。");
        int single = range >= 16 ? 10000 : 5000, month = single * 4;
        if (amount > single) return refused("单笔充值不得超过 " + single / 100 + " 元。");
        if (monthTotal + amount > month) {
            return refused("本月充值不得超过 " + month / 100 + " 元，已充值 " + monthTotal / 100.0 + " 元。");
        }
        return Map.of("status", true);
    }

    private static Map<String, Object> refused(String description) {
        return Map.of("status", false, "title", "健康消费提示", "description", description);
    }

    private static int ageRange(String userId) {
        LocalDate birth = birthDates.get(userId);
        if (birth == null) return -1;
        int age = Period.between(birth, LocalDate.now()).getYears();
        return age >= 18 ? 18 : age >= 16 ? 16 : age >= 8 ? 8 : 0;
    }

    private static JSONObject body(LocalServer.Request r) {
        try {
            return new JSONObject(r.body);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static LocalServer.Response ok(Map<String, ?> json) {
        return new LocalServer.Response(200, new JSONObject(json).toString());
    }

    private static LocalServer.Response error(int status, String message) {
        return new LocalServer.Response(status, new JSONObject(Map.of("success", false,
                "data", Map.of("code", status, "msg", message))).toString());
    }
}
