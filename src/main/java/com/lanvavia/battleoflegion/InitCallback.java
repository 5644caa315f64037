/*
 * Brackets SDK start: onStart runs at once on the caller's thread, onEnd after the config has
 * loaded.
 */
package com.lanvavia.battleoflegion;

public interface InitCallback {
    void onStart();

    void onEnd();
}
