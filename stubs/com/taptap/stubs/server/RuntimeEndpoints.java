// Stand-in for the servers the ad core fetches through HttpClient (ad and tracking endpoints, which
// can't be had here): /runtime/echo describes the request it got, /runtime/redirect answers 302 to the
// "to" parameter.
package com.taptap.stubs.server;

public final class RuntimeEndpoints {
    private RuntimeEndpoints() {
    }

    public static void install(LocalServer server) {
        server.handle("/runtime/echo", request -> new LocalServer.Response(200,
                "{\"method\":\"" + request.method() + "\",\"length\":" + request.body.length()
                        + ",\"type\":\"" + request.header("Content-Type") + "\"}"));
        server.handle("/runtime/redirect", request -> {
            request.exchange.getResponseHeaders().set("Location", request.param("to"));
            return new LocalServer.Response(302, "");
        });
    }
}
