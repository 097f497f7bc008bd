/*
 * Holds the waterfall's per-slot state in static maps that every caller shares: three of loaded
 * ads and four of layer lists to request. As ConcurrentHashMaps, none of them takes a null key or
 * value.
 */
package com.lannevel.union.sdk.waterfall;

import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.union.sdk.UnionRewardVideoAd;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The waterfall's caches, keyed by slot id: the ads loaded for each slot, and the layers to
 * request for it.
 */
public class WaterfallCache {

    /**
     * In the helper tests, a slot's end sort is read from this map first, then from
     * wfFallbackCache, then from wfExtraCache.
     */
    public static final Map<Long, List<UnionRewardVideoAd>> wfCache = new ConcurrentHashMap<>();

    public static final Map<Long, List<UnionRewardVideoAd>> wfFallbackCache = new ConcurrentHashMap<>();

    public static final Map<Long, List<UnionRewardVideoAd>> wfExtraCache = new ConcurrentHashMap<>();

    public static final Map<Long, List<AdSetting.Data.As.Wf.So>> wfFillCache = new ConcurrentHashMap<>();

    public static final Map<Long, List<AdSetting.Data.As.Wf.So>> otherAdCache = new ConcurrentHashMap<>();

    public static final Map<Long, List<AdSetting.Data.As.Wf.So>> biddingCache = new ConcurrentHashMap<>();

    public static final Map<Long, List<AdSetting.Data.As.Wf.So>> wfRetryFillCache = new ConcurrentHashMap<>();

    /**
     * A plain static int, not volatile; in the helper tests, once it reaches AdxManager's lcn
     * count only layers with cpm at or below lrqc are kept.
     */
    public static int lcnLevel;
}
