/*
 * Orders ads by their cpm read as a double, so the ad with the highest cpm sorts first.
 */
package com.lannevel.union.sdk.utils;

import com.lannevel.union.sdk.UnionRewardVideoAd;

import java.util.Comparator;

/**
 * Orders ads by cpm, highest first.
 */
public class ComparatorSort implements Comparator<UnionRewardVideoAd> {

    @Override
    public int compare(UnionRewardVideoAd first, UnionRewardVideoAd second) {
        // Swapping the arguments puts larger cpms first; a cpm that does not parse as a number
        // throws.
        return Double.compare(Double.parseDouble(second.getCpm()), Double.parseDouble(first.getCpm()));
    }
}
