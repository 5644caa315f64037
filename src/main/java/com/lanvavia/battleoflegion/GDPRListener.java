package com.lanvavia.battleoflegion;

import com.zenratra.core.plugin.ConsentAgreement;

/**
 * The consent result (agree, disagree), registered with PluginCore.
 */
public interface GDPRListener extends ConsentAgreement {
}
