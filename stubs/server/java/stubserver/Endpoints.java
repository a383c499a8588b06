/*
 * Part of the server stand-in (see StubServer): the list of dynamic endpoints, one register call per area.
 * Everything else is served as files from the data folder.
 */
package stubserver;

import java.util.Map;

final class Endpoints {
    private Endpoints() {
    }

    static void register(Map<String, StubServer.Endpoint> map) {
        AdEndpoints.register(map);
        CameraEndpoints.register(map);
        AuthEndpoints.register(map);
        ShopEndpoints.register(map);
        WeChatEndpoints.register(map);
    }
}
