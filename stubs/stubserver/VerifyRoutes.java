// Part of the local stand-in server (see StubServer): the routes it serves for one host.
package stubserver;

final class VerifyRoutes {
    private VerifyRoutes() {
    }

    static void register() {
    }
}
