// Stand-in for the game engine's JavaScript bridge: the game's scripts are not here, so each
// evaluated call is recorded for a run to read.
package org.cocos2dx.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Cocos2dxJavascriptJavaBridge {
    public static final List<String> evaluated = new CopyOnWriteArrayList<>();

    private Cocos2dxJavascriptJavaBridge() {
    }

    public static int evalString(String script) {
        evaluated.add(script);
        // Returns 1 without running anything, unlike the engine's native call.
        return 1;
    }
}
