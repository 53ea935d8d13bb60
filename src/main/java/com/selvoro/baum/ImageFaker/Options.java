package com.selvoro.baum.ImageFaker;

/**
 * Options for the image creator app
 */

public class Options {


    /**
     * Ad campaign type
     */
    protected final static String AD_TYPE = "ad1";

    /**
     * Interval for showing a new ad
     */
    protected final static int AD_INTERVAL = 15000;

    /**
     * Link to the publisher's apps in the Android Market
     */
    protected final static String LINK_MARKET = "market://search?q=pub:\"Sample Studio\"";


}
