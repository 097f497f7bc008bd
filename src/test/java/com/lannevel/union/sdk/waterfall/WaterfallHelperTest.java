/*
 * Pins down how WaterfallHelper picks layers from a slot's list: an end sort read from the first
 * non-empty ad cache and lowered by one when that cache holds more ads than the slot's request
 * count, a prefix of the list up to it, a cpm ceiling once the lcn level is reached, and the whole
 * list when the end sort is missing, past the list or not a number. Every test writes the static
 * caches and the shared AdxManager, and reset undoes that.
 */
package com.lannevel.union.sdk.waterfall;

import static org.junit.Assert.assertEquals;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.AdxManager;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.union.sdk.UnionRewardVideoAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class WaterfallHelperTest {

    private static final long SLOT = 1L;

    private final AdxManager adxManager = AdTool.getAdTool().getAdxManager();

    /**
     * Without this, ads and settings left by one test would change the end sorts of the next.
     */
    @After
    public void reset() {
        for (Map<Long, ?> cache : Arrays.asList(WaterfallCache.wfCache, WaterfallCache.wfFallbackCache,
                WaterfallCache.wfExtraCache, WaterfallCache.wfFillCache, WaterfallCache.otherAdCache,
                WaterfallCache.biddingCache, WaterfallCache.wfRetryFillCache)) {
            cache.clear();
        }
        WaterfallCache.lcnLevel = 0;
        // Zero is also what getWfReqCount returns for a slot that was never set.
        adxManager.setWfReqCount(SLOT, 0);
        adxManager.setLcnCount(0);
        adxManager.setLrqc(0);
        adxManager.setBiddingSlotId(0);
        adxManager.getSlotIdBuff().clear();
    }

    private static List<AdSetting.Data.As.Wf.So> layers(String... cpms) {
        List<AdSetting.Data.As.Wf.So> layers = new ArrayList<>();
        for (String cpm : cpms) {
            layers.add(new AdSetting.Data.As.Wf.So(cpm));
        }
        return layers;
    }

    /**
     * Every ad gets cpm 10, since only the layer number and the ad count matter to the end sort.
     */
    private static void cache(Map<Long, List<UnionRewardVideoAd>> cache, long slotId, String wfSort, int count) {
        List<UnionRewardVideoAd> ads = new Vector<>();
        for (int i = 0; i < count; i++) {
            ads.add(new UnionRewardVideoAd(wfSort, "10"));
        }
        cache.put(slotId, ads);
    }

    private static List<String> cpms(List<AdSetting.Data.As.Wf.So> layers) {
        List<String> cpms = new ArrayList<>();
        for (AdSetting.Data.As.Wf.So layer : layers) {
            cpms.add(layer.getCpm());
        }
        return cpms;
    }

    @Test
    public void fillWfCacheTakesTheLayersAboveTheCachedAd() {
        List<AdSetting.Data.As.Wf.So> all = layers("50", "40", "30", "20", "10");
        // With no cached ad there is no end sort, so the whole list is taken.
        WaterfallHelper.fillWfCache(SLOT, 2, all);
        assertEquals(cpms(all), cpms(WaterfallCache.wfFillCache.get(SLOT)));

        adxManager.setWfReqCount(SLOT, 1);
        cache(WaterfallCache.wfCache, SLOT, "3", 1);
        // One ad does not exceed the request count of 1, so the end sort stays 3 and argument 1
        // keeps three layers.
        WaterfallHelper.fillWfCache(SLOT, 1, all);
        assertEquals(Arrays.asList("50", "40", "30"), cpms(WaterfallCache.wfFillCache.get(SLOT)));
        // Argument 2 keeps one layer fewer than argument 1.
        WaterfallHelper.fillWfCache(SLOT, 2, all);
        assertEquals(Arrays.asList("50", "40"), cpms(WaterfallCache.wfFillCache.get(SLOT)));
    }

    @Test
    public void fillOtherAdCacheUsesTheFallbackCacheWithoutDecrement() {
        // The request count is 0 after reset, so three ads exceed it, yet the other-ad end sort
        // stays 2 and keeps two layers.
        cache(WaterfallCache.wfFallbackCache, SLOT, "2", 3);
        WaterfallHelper.fillOtherAdCache(SLOT, layers("50", "40", "30"));
        assertEquals(Arrays.asList("50", "40"), cpms(WaterfallCache.otherAdCache.get(SLOT)));
    }

    @Test
    public void fillBiddingCacheStopsAtTheBestCachedCpm() {
        adxManager.setBiddingSlotId(7L);
        List<AdSetting.Data.As.Wf.So> all = layers("30", "20", "10");
        // Slot 7 has no cached ad yet, so every layer goes into its bidding list.
        WaterfallHelper.fillBiddingCache(all);
        assertEquals(cpms(all), cpms(WaterfallCache.biddingCache.get(7L)));

        WaterfallCache.wfCache.put(7L, new Vector<>(Arrays.asList(new UnionRewardVideoAd("1", "12"))));
        WaterfallCache.wfCache.put(8L, new Vector<>(Arrays.asList(new UnionRewardVideoAd("1", "25"))));
        adxManager.getSlotIdBuff().add(8L);
        // Slot 9 is buffered with no cache entry, checking that an empty slot in the buffer is
        // passed over.
        adxManager.getSlotIdBuff().add(9L);

        WaterfallHelper.fillBiddingCache(all);

        // Of the cached cpms 12 and 25, only layers above 12 remain, so 10 goes while 20 stays
        // though it is under 25.
        assertEquals(Arrays.asList("30", "20"), cpms(WaterfallCache.biddingCache.get(7L)));
    }

    @Test
    public void fillWfRetryCacheTakesTheLayersToTheRetryEndSort() {
        List<AdSetting.Data.As.Wf.So> all = layers("50", "40", "30");
        WaterfallHelper.fillWfRetryCache(SLOT, all);
        // With no cached ad the retry list is empty, unlike the fill list, which takes everything.
        assertEquals(0, WaterfallCache.wfRetryFillCache.get(SLOT).size());

        adxManager.setWfReqCount(SLOT, 1);
        cache(WaterfallCache.wfCache, SLOT, "2", 1);
        WaterfallHelper.fillWfRetryCache(SLOT, all);
        // Layer 2 keeps the first two layers.
        assertEquals(Arrays.asList("50", "40"), cpms(WaterfallCache.wfRetryFillCache.get(SLOT)));

        cache(WaterfallCache.wfCache, SLOT, "0", 1);
        WaterfallHelper.fillWfRetryCache(SLOT, all);
        // Layer 0 takes the whole list.
        assertEquals(cpms(all), cpms(WaterfallCache.wfRetryFillCache.get(SLOT)));
    }

    @Test
    public void endSortIsLoweredWhenTheCacheHoldsMoreAdsThanTheRequestCount() {
        adxManager.setWfReqCount(SLOT, 2);
        cache(WaterfallCache.wfCache, SLOT, "5", 3);
        // Three ads against a request count of 2 lower layer 5 to 4 for the fill and retry end
        // sorts, but the other-ad end sort stays 5.
        assertEquals(4, WaterfallHelper.getWfEndSort(SLOT));
        assertEquals(4, WaterfallHelper.getWfRetryEndSort(SLOT));
        assertEquals(5, WaterfallHelper.getOtherAdEndSort(SLOT));

        adxManager.setWfReqCount(SLOT, 3);
        // With a count of 3 the ads no longer exceed it, so the end sort stays 5.
        assertEquals(5, WaterfallHelper.getWfEndSort(SLOT));
    }

    @Test
    public void endSortComesFromTheFirstNonEmptyCacheInOrder() {
        adxManager.setWfReqCount(SLOT, 5);
        cache(WaterfallCache.wfExtraCache, SLOT, "2", 1);
        // The extra cache feeds the fill end sort but not the other-ad one, which gives -1.
        assertEquals(2, WaterfallHelper.getWfEndSort(SLOT));
        assertEquals(-1, WaterfallHelper.getOtherAdEndSort(SLOT));

        cache(WaterfallCache.wfFallbackCache, SLOT, "4", 1);
        // The fallback cache outranks the extra cache.
        assertEquals(4, WaterfallHelper.getWfEndSort(SLOT));
        assertEquals(4, WaterfallHelper.getOtherAdEndSort(SLOT));

        cache(WaterfallCache.wfCache, SLOT, "6", 1);
        // wfCache outranks both.
        assertEquals(6, WaterfallHelper.getWfEndSort(SLOT));
        assertEquals(6, WaterfallHelper.getOtherAdEndSort(SLOT));
    }

    @Test
    public void reachedLcnCountKeepsOnlyLayersAtOrBelowLrqc() {
        List<AdSetting.Data.As.Wf.So> all = layers("30", "20", "15", "10");
        adxManager.setLcnCount(2);
        adxManager.setLrqc(15);
        WaterfallCache.lcnLevel = 1;
        WaterfallHelper.fillWfCache(SLOT, 1, all);
        // Level 1 is below the lcn count of 2, so no ceiling applies.
        assertEquals(cpms(all), cpms(WaterfallCache.wfFillCache.get(SLOT)));

        WaterfallCache.lcnLevel = 2;
        WaterfallHelper.fillWfCache(SLOT, 1, all);
        WaterfallHelper.fillOtherAdCache(SLOT, all);
        // At level 2 the lrqc of 15 applies, so only layers at or below 15 stay, 15 included, in
        // both lists.
        assertEquals(Arrays.asList("15", "10"), cpms(WaterfallCache.wfFillCache.get(SLOT)));
        assertEquals(Arrays.asList("15", "10"), cpms(WaterfallCache.otherAdCache.get(SLOT)));
    }

    @Test
    public void offsetsPastTheListAreClamped() {
        cache(WaterfallCache.wfCache, SLOT, "8", 1);
        adxManager.setWfReqCount(SLOT, 1);
        List<AdSetting.Data.As.Wf.So> all = layers("50", "40", "30", "20", "10");
        WaterfallHelper.fillWfCache(SLOT, 1, all);
        WaterfallHelper.fillOtherAdCache(SLOT, all);
        // End sort 8 lies past the five layers, so both lists take the whole list without error.
        assertEquals(cpms(all), cpms(WaterfallCache.wfFillCache.get(SLOT)));
        assertEquals(cpms(all), cpms(WaterfallCache.otherAdCache.get(SLOT)));
    }

    @Test
    public void nonNumericWfSortTakesTheWholeList() {
        cache(WaterfallCache.wfCache, SLOT, "top", 1);
        List<AdSetting.Data.As.Wf.So> all = layers("50", "40", "30");
        // A layer name that does not parse gives -1, the same as having no cached ad.
        assertEquals(-1, WaterfallHelper.getWfEndSort(SLOT));
        WaterfallHelper.fillWfCache(SLOT, 2, all);
        assertEquals(cpms(all), cpms(WaterfallCache.wfFillCache.get(SLOT)));
    }
}
