package com.lannevel.adx.sdk;

import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.waterfall.WaterfallCache;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The slot settings the waterfall reads; the app sets them.
 */
public class AdxManager {

    /**
     * Per-slot request counts. A slot that was never set reads as 0.
     */
    private final Map<Long, Integer> wfReqCounts = new ConcurrentHashMap<>();

    /**
     * A Vector, so single adds and reads from different threads are synchronized.
     */
    private final List<Long> slotIdBuff = new Vector<>();

    /**
     * Volatile, so a value set on one thread is seen by waterfall code on other threads.
     */
    private volatile int lcnCount;

    private volatile double lrqc;

    private volatile long biddingSlotId;

    public int getWfReqCount(long slotId) {
        Integer count = wfReqCounts.get(slotId);
        return count == null ? 0 : count;
    }

    public void setWfReqCount(long slotId, int count) {
        wfReqCounts.put(slotId, count);
    }

    public int getLcnCount() {
        return lcnCount;
    }

    public void setLcnCount(int lcnCount) {
        this.lcnCount = lcnCount;
    }

    /**
     * The cpm ceiling of the layers requested once the lcn count is reached.
     */
    public double getLrqc() {
        return lrqc;
    }

    public void setLrqc(double lrqc) {
        this.lrqc = lrqc;
    }

    public long getBiddingSlotId() {
        return biddingSlotId;
    }

    public void setBiddingSlotId(long biddingSlotId) {
        this.biddingSlotId = biddingSlotId;
    }

    /**
     * Returns the live list, not a copy. Callers add slot ids to it in place.
     */
    public List<Long> getSlotIdBuff() {
        return slotIdBuff;
    }

    /**
     * The number of ads that WaterfallCache.wfCache holds for the slot.
     */
    public int getCacheSize(long slotId) {
        // A slot with no entry in wfCache counts as 0 ads.
        List<UnionRewardVideoAd> ads = WaterfallCache.wfCache.get(slotId);
        return ads == null ? 0 : ads.size();
    }
}
