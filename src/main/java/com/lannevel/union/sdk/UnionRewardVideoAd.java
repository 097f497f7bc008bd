package com.lannevel.union.sdk;

/**
 * A loaded reward-video ad as the waterfall caches hold it.
 */
public class UnionRewardVideoAd {

    /**
     * Text such as "3". A value that is not a number gives the slot an end sort of -1.
     */
    private final String wfSort;

    private final String cpm;

    public UnionRewardVideoAd(String wfSort, String cpm) {
        this.wfSort = wfSort;
        this.cpm = cpm;
    }

    /**
     * The waterfall layer the ad was loaded from.
     */
    public String getWfSort() {
        return wfSort;
    }

    public String getCpm() {
        return cpm;
    }
}
