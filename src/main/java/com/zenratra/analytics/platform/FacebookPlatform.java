/*
 * Reads the FACEBOOK_SWITCH manifest flag and logs its value when DLog debug is on.
 */
package com.zenratra.analytics.platform;

import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.utils.AppUtils;
import com.zenratra.utils.DLog;

public class FacebookPlatform {
    public static void initialize(){
        boolean facebookSwitch=AppUtils.getMetaDataBoolean(AppInitializer.application,"FACEBOOK_SWITCH");
        if (DLog.isDebug()) {
            DLog.d("FacebookPla switch==>" + facebookSwitch);
        }

    }
}
