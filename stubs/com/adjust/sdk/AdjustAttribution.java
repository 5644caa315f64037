// Stand-in for the Adjust SDK's attribution data (see Adjust).
package com.adjust.sdk;

/**
 * Only network here; the real class also holds tracker and campaign fields.
 */
public class AdjustAttribution {
    public String network;
}
