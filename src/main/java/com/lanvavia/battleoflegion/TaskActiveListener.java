/*
 * Reward sink that SDKAgent.onResume calls with the resumed activity as the context.
 */
package com.lanvavia.battleoflegion;

import android.content.Context;

/**
 * Told the coins of each finished reward task.
 */
public interface TaskActiveListener {
    void onReward(Context context, int coins);
}
