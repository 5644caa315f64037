/*
 * Empty serializable model in the self-ad package; it carries no data.
 */
package com.lanvavia.battleoflegion.adboost.model;

import java.io.Serializable;

public class SelfMarketInfo implements Serializable {
}
