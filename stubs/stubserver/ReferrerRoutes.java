// Part of the local stand-in server (see StubServer): the referrer ad server. Each post is kept
// in StubServer.received(); the reply is a plain acknowledgement.
package stubserver;

final class ReferrerRoutes {
    private ReferrerRoutes() {
    }

    static void register() {
        StubServer.route("adserver.example", "/threepoker/", request -> StubServer.Reply.text("ok"));
    }
}
