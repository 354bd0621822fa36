package com.google.ads;

/** Stand-in for the ad service's banner size: the ad service is not rebuilt here. */
public class AdSize {
    public static final AdSize a = new AdSize();
}
