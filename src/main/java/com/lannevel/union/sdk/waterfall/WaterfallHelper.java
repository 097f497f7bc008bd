/*
 * Builds per-slot request lists for a waterfall of ad layers by taking a leading slice of a given
 * layer list and storing it in the static caches of WaterfallCache, keyed by slot id. Each fill
 * method first works out a cutoff, either from the wfSort of the first ad already cached for the
 * slot or, for bidding, from cpm comparisons. It then clears or creates that slot's Vector so each
 * call replaces the previous contents. When lcnLevel has reached a positive getLcnCount(), every
 * fill also keeps only layers whose cpm is at most getLrqc(). Errors are caught, so callers get a
 * default cutoff or a partly filled cache rather than an exception.
 */
package com.lannevel.union.sdk.waterfall;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import app.logging.TagLogger;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.utils.ComparatorSort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * 获取瀑布流组装的offset等辅助类
 */
public class WaterfallHelper {

    /**
     * Returns the wfSort of the first ad in the slot's wfCache, else wfFallbackCache, else
     * wfExtraCache, checked in that order, lowered by one when that list holds more ads than
     * getWfReqCount. For example, a wfSort of "5" with 3 cached ads and a request count of 2 gives
     * 4. It returns -1 when no list has an ad or when any step throws, such as a non-numeric
     * wfSort.
     */
    public static int getWfEndSort(long slotId) {
        int wfEndSort = -1;
        try {
            int reqCount = AdTool.getAdTool().getAdxManager().getWfReqCount(slotId);
            if (WaterfallCache.wfCache.size() > 0 && WaterfallCache.wfCache.containsKey(slotId) && WaterfallCache.wfCache.get(slotId) != null && WaterfallCache.wfCache.get(slotId).size() > 0) {
                wfEndSort = Integer.parseInt(WaterfallCache.wfCache.get(slotId).get(0).getWfSort());
                if(WaterfallCache.wfCache.get(slotId).size() > reqCount){
                    wfEndSort--;
                }
            } else if (WaterfallCache.wfFallbackCache.size() > 0 && WaterfallCache.wfFallbackCache.containsKey(slotId) && WaterfallCache.wfFallbackCache.get(slotId) != null && WaterfallCache.wfFallbackCache.get(slotId).size() > 0) {
                wfEndSort = Integer.parseInt(WaterfallCache.wfFallbackCache.get(slotId).get(0).getWfSort());
                if(WaterfallCache.wfFallbackCache.get(slotId).size() > reqCount){
                    wfEndSort--;
                }
            } else if (WaterfallCache.wfExtraCache.size() > 0 && WaterfallCache.wfExtraCache.containsKey(slotId) && WaterfallCache.wfExtraCache.get(slotId) != null && WaterfallCache.wfExtraCache.get(slotId).size() > 0) {
                wfEndSort = Integer.parseInt(WaterfallCache.wfExtraCache.get(slotId).get(0).getWfSort());
                 if(WaterfallCache.wfExtraCache.get(slotId).size() > reqCount){
                    wfEndSort--;
                }
            }
        } catch (Exception e) {
        }
        TagLogger.debug("UAD_LOG", "wfEndSort -->" + wfEndSort);
        return wfEndSort;
    }

    /**
     * Fills wfFillCache for the slot with the first layers of wfSoList, or with the whole list
     * when there is no cached end sort.
     */
    public static void fillWfCache(long slotID, int fillType, List<AdSetting.Data.As.Wf.So> wfSoList) {
        try {
            // The slot's Vector is emptied before the end sort is read, so a failure later in the
            // method leaves it empty or only partly filled.
            if (WaterfallCache.wfFillCache.containsKey(slotID)) {
                WaterfallCache.wfFillCache.get(slotID).clear();
            } else {
                WaterfallCache.wfFillCache.put(slotID, new Vector<>());
            }
            int wfOffset = getWfEndSort(slotID);
            TagLogger.debug("UAD_LOG","wfOffset= "+wfOffset);
            if (wfOffset >= 0) {
                // Any fillType other than 1 stops one layer earlier. With an end sort of 4 and
                // fillType 2, only layers 0 to 2 are taken. An end sort of 0 then becomes -1, and
                // the loop below adds nothing.
                if (fillType != 1) {
                    wfOffset = wfOffset - 1;
                }
                // Clamps the cutoff so get(j) stays within wfSoList.
                if (wfOffset > wfSoList.size()) {
                    wfOffset = wfSoList.size();
                }
                for (int j = 0; j < wfOffset; j++) {
                    // The cpm limit applies only while lcnLevel has reached getLcnCount() and that
                    // count is positive. Otherwise every layer in range is added. A cpm that does
                    // not parse ends the fill through the catch block.
                    if (WaterfallCache.lcnLevel >= AdTool.getAdTool().getAdxManager().getLcnCount() && AdTool.getAdTool().getAdxManager().getLcnCount() > 0) {
                        if (Double.parseDouble(wfSoList.get(j).getCpm()) <= AdTool.getAdTool().getAdxManager().getLrqc()){
                            TagLogger.debug("UAD_RETRY_CPM_LOG", slotID + " handleWfMap wfSoList.get(j).getCpm() " + wfSoList.get(j).getCpm());
                            WaterfallCache.wfFillCache.get( slotID).add(wfSoList.get(j));
                        }
                    } else {
                        WaterfallCache.wfFillCache.get(slotID).add(wfSoList.get(j));
                    }
                }
            } else {
                // A negative end sort means nothing is cached for the slot, so every layer is a
                // candidate, still subject to the same cpm limit.
                for (int j = 0; j < wfSoList.size(); j++) {
                    if (WaterfallCache.lcnLevel >= AdTool.getAdTool().getAdxManager().getLcnCount() && AdTool.getAdTool().getAdxManager().getLcnCount() > 0) {
                        if (Double.parseDouble(wfSoList.get(j).getCpm()) <= AdTool.getAdTool().getAdxManager().getLrqc()){
                            TagLogger.debug("UAD_RETRY_CPM_LOG",slotID + "handleWfMap wfSoList.get(j).getCpm() " + wfSoList.get(j).getCpm());
                            WaterfallCache.wfFillCache.get(slotID).add(wfSoList.get(j));
                        }
                    } else {
                        WaterfallCache.wfFillCache.get( slotID).add(wfSoList.get(j));
                    }
                }
            }
            TagLogger.debug("UAD_LOG","slotId="+slotID+" 瀑布流缓存size= "+ WaterfallCache.wfFillCache.get( slotID).size());
        } catch (Exception e) {
            TagLogger.debug("UAD_LOG", "handleWfMap error:" + e.getMessage());
        }

    }

    /**
     * Like fillWfCache, but writes otherAdCache and takes the cutoff from getOtherAdEndSort with
     * no fillType adjustment. A cutoff of 0 therefore leaves the slot's cache empty, while -1
     * takes the whole list.
     */
    public static void fillOtherAdCache(long slotId, List<AdSetting.Data.As.Wf.So> wfSoList) {
        try {
            int otherAdOffset = getOtherAdEndSort(slotId);
            TagLogger.debug("UAD_LOG","otherAdOffset= "+otherAdOffset);
            if (WaterfallCache.otherAdCache.containsKey(slotId)) {
                WaterfallCache.otherAdCache.get(slotId).clear();
            } else {
                WaterfallCache.otherAdCache.put(slotId, new Vector<>());
            }
            if (otherAdOffset >= 0) {
                // Bounds the cutoff to the list length before indexing.
                if (otherAdOffset > wfSoList.size()) {
                    otherAdOffset = wfSoList.size();
                }
                for (int j = 0; j < otherAdOffset; j++) {
                    // Same cpm limit as the other fills: once lcnLevel reaches a positive
                    // getLcnCount(), layers above getLrqc() are dropped.
                    if (WaterfallCache.lcnLevel >= AdTool.getAdTool().getAdxManager().getLcnCount() && AdTool.getAdTool().getAdxManager().getLcnCount() > 0) {
                        if (Double.parseDouble(wfSoList.get(j).getCpm()) <= AdTool.getAdTool().getAdxManager().getLrqc()){
                            TagLogger.debug("UAD_RETRY_CPM_LOG",slotId + "  wfSoList.get(j).getCpm() " + wfSoList.get(j).getCpm());
                            WaterfallCache.otherAdCache.get(slotId).add(wfSoList.get(j));
                        }
                    } else {
                        WaterfallCache.otherAdCache.get(slotId).add(wfSoList.get(j));
                    }
                }
            } else {
                for (int j = 0; j < wfSoList.size(); j++) {
                    if (WaterfallCache.lcnLevel >= AdTool.getAdTool().getAdxManager().getLcnCount() && AdTool.getAdTool().getAdxManager().getLcnCount() > 0) {
                        if (Double.parseDouble(wfSoList.get(j).getCpm()) <= AdTool.getAdTool().getAdxManager().getLrqc()){
                            TagLogger.debug("UAD_RETRY_CPM_LOG",slotId + "  wfSoList.get(j).getCpm() " + wfSoList.get(j).getCpm());
                            WaterfallCache.otherAdCache.get(slotId).add(wfSoList.get(j));
                        }
                    } else {
                        WaterfallCache.otherAdCache.get(slotId).add(wfSoList.get(j));
                    }
                }
            }
        } catch (Exception e) {
            TagLogger.debug("UAD_LOG", "handlerOtherADMap error:" + e.getMessage());
        }
    }

    /**
     * Fills biddingCache under the bidding slot id with layers 0 through the offset from
     * getBiddingOffset, inclusive. For example, an offset of 2 takes the first three layers.
     */
    public static void fillBiddingCache(List<AdSetting.Data.As.Wf.So> allWfSoList) {
        try {
            long biddingSlotId = AdTool.getAdTool().getAdxManager().getBiddingSlotId();
            int wfOffset = getBiddingOffset(allWfSoList);
            TagLogger.debug("UAD_LOG","从顶部到"+"第"+wfOffset+"层进行竞价请求");
            if (WaterfallCache.biddingCache.containsKey(biddingSlotId)) {
                WaterfallCache.biddingCache.get(biddingSlotId).clear();
            } else {
                WaterfallCache.biddingCache.put(biddingSlotId, new Vector<>());
            }
            // A negative offset, which getBiddingOffset returns for an empty list, leaves the
            // just-cleared cache empty.
            if (wfOffset < 0) {
                return;
            }
            // The loop bound is inclusive, so the offset is clamped to the last index rather than
            // to the size.
            if (wfOffset + 1> allWfSoList.size()) {
                wfOffset = allWfSoList.size()-1;
            }
            for (int j = 0; j < wfOffset+1; j++) {
                // Layers above getLrqc() are skipped only while lcnLevel has reached a positive
                // getLcnCount().
                if (WaterfallCache.lcnLevel >= AdTool.getAdTool().getAdxManager().getLcnCount() && AdTool.getAdTool().getAdxManager().getLcnCount() > 0) {
                    if (Double.parseDouble(allWfSoList.get(j).getCpm()) <= AdTool.getAdTool().getAdxManager().getLrqc()){
                        TagLogger.debug("UAD_RETRY_CPM_LOG",biddingSlotId + " wfSoList.get(j).getCpm() " + allWfSoList.get(j).getCpm());
                        WaterfallCache.biddingCache.get(biddingSlotId).add(allWfSoList.get(j));
                    }
                } else {
                    WaterfallCache.biddingCache.get(biddingSlotId).add(allWfSoList.get(j));
                }
            }
            TagLogger.debug("UAD_LOG","slotId="+biddingSlotId+" 04瀑布流缓存size= "+ WaterfallCache.biddingCache.get(biddingSlotId).size());
        } catch (Exception e) {
            TagLogger.debug("UAD_LOG", "handleWfMap error:" + e.getMessage());
        }
    }


    /**
     * Gives the cutoff for fillOtherAdCache. It reads the first ad's wfSort from wfCache, else
     * from wfFallbackCache, with no request-count adjustment and no wfExtraCache step. It returns
     * -1 when neither list has an ad or parsing fails.
     */
    public static int getOtherAdEndSort(long slotId) {
        int otherAdEndSort = -1;
        try {
            AdTool.getAdTool().getAdxManager().getCacheSize(slotId);
            if (WaterfallCache.wfCache.size() > 0 && WaterfallCache.wfCache.containsKey(slotId) && WaterfallCache.wfCache.get(slotId) != null && WaterfallCache.wfCache.get(slotId).size() >= 1) {
                    otherAdEndSort = Integer.parseInt(WaterfallCache.wfCache.get(slotId).get(0).getWfSort());
            } else if (WaterfallCache.wfFallbackCache.size() > 0 && WaterfallCache.wfFallbackCache.containsKey(slotId) && WaterfallCache.wfFallbackCache.get(slotId) != null && WaterfallCache.wfFallbackCache.get(slotId).size() >= 1) {
                    otherAdEndSort = Integer.parseInt(WaterfallCache.wfFallbackCache.get(slotId).get(0).getWfSort());
            }
        } catch (Exception e) {
        }
        TagLogger.debug("UAD_LOG", "OtherAD EndSort -->" + otherAdEndSort);
        return otherAdEndSort;
    }

    /**
     * Performs the same three-cache lookup and request-count decrement as getWfEndSort, but logs
     * under UAD_RETRY_LOG. fillWfRetryCache relies on it for its cutoff.
     */
    public static int getWfRetryEndSort(long slotId) {
        int wfEndSort = -1;
        try {
            int reqCount = AdTool.getAdTool().getAdxManager().getWfReqCount(slotId);

            if (WaterfallCache.wfCache.size() > 0 && WaterfallCache.wfCache.containsKey(slotId) && WaterfallCache.wfCache.get(slotId) != null && WaterfallCache.wfCache.get(slotId).size() > 0) {
                wfEndSort = Integer.parseInt(WaterfallCache.wfCache.get(slotId).get(0).getWfSort());
                if(WaterfallCache.wfCache.get(slotId).size() > reqCount){
                    wfEndSort--;
                }
            } else if (WaterfallCache.wfFallbackCache.size() > 0 && WaterfallCache.wfFallbackCache.containsKey(slotId) && WaterfallCache.wfFallbackCache.get(slotId) != null && WaterfallCache.wfFallbackCache.get(slotId).size() > 0) {
                wfEndSort = Integer.parseInt(WaterfallCache.wfFallbackCache.get(slotId).get(0).getWfSort());
                if(WaterfallCache.wfFallbackCache.get(slotId).size() > reqCount){
                    wfEndSort--;
                }
            } else if (WaterfallCache.wfExtraCache.size() > 0 && WaterfallCache.wfExtraCache.containsKey(slotId) && WaterfallCache.wfExtraCache.get(slotId) != null && WaterfallCache.wfExtraCache.get(slotId).size() > 0) {
                wfEndSort = Integer.parseInt(WaterfallCache.wfExtraCache.get(slotId).get(0).getWfSort());
                if(WaterfallCache.wfExtraCache.get(slotId).size() > reqCount){
                    wfEndSort--;
                }
            }
        } catch (Exception e) {
        }
        TagLogger.debug("UAD_RETRY_LOG", "wfEndSort -->" + wfEndSort);
        return wfEndSort;
    }

    /**
     * 04场景竞价偏移
     */
    private static int getBiddingOffset(List<AdSetting.Data.As.Wf.So> wfAfter) {
        // The default is the last index, so all layers are bid on when no comparison succeeds. An
        // empty list yields -1, which makes fillBiddingCache return early.
        int biddingOffset = wfAfter.size() - 1;
        try {
            List<UnionRewardVideoAd> biddingList = new ArrayList<>();
            if (WaterfallSlotState.isBiddingSlot()) {
                // Takes the first cached ad of the bidding slot and of each eligible buffered
                // slot. This assumes each of those wfCache lists is present and non-empty.
                biddingList.add(WaterfallCache.wfCache.get(AdTool.getAdTool().getAdxManager().getBiddingSlotId()).get(0));
            }
            List<Long> slotIdBuff = AdTool.getAdTool().getAdxManager().getSlotIdBuff();
            for (int i = 0; i < slotIdBuff.size(); i++) {
                if (WaterfallSlotState.isSlotEligible(slotIdBuff.get(i))) {
                    biddingList.add(WaterfallCache.wfCache.get(slotIdBuff.get(i)).get(0));
                }
            }
            // Only the first ad after sorting with ComparatorSort is compared. If no ad was
            // collected, get(0) throws and the default offset is kept. This happens only when
            // wfAfter is not empty, since the loop never runs otherwise.
            Collections.sort(biddingList, new ComparatorSort());
            // Picks the first layer whose cpm does not exceed that ad's cpm. For example, layer
            // cpms 9, 7, 5, 3 against an ad cpm of 6 give offset 2.
            for (int i = 0; i < wfAfter.size(); i++) {
                if (Double.parseDouble(wfAfter.get(i).getCpm()) <= Double.parseDouble(biddingList.get(0).getCpm())) {
                    biddingOffset = i;
                    break;
                }
            }
        } catch (Exception e) {
            TagLogger.error("UAD_LOG", "getBiddingOffset error:" + e.getMessage());
        }
        TagLogger.debug("UAD_LOG", "04场景请求偏移biddingOffset -->" + biddingOffset);
        return biddingOffset;
    }

    /**
     * 按重试结束层级填充重试瀑布流缓存
     */
    public static void fillWfRetryCache(long slotId, List<AdSetting.Data.As.Wf.So> wfRetryReqSort) {
        try {
            if (WaterfallCache.wfRetryFillCache.containsKey(slotId)) {
                WaterfallCache.wfRetryFillCache.get(slotId).clear();
            } else {
                WaterfallCache.wfRetryFillCache.put(slotId, new Vector<>());
            }
            int wfReqEndSort = getWfRetryEndSort(slotId);
            // An end sort of 0 means the whole list is retried. A negative end sort makes the loop
            // run zero times, leaving the slot's retry cache empty.
            if (wfReqEndSort == 0) {
                wfReqEndSort = wfRetryReqSort.size();
            }
            for (int j = 0; j < wfReqEndSort; j++) {
                // Iterations past the end of the list are skipped, so an end sort beyond the list
                // takes the whole list.
                if (j < wfRetryReqSort.size()) {
                    // Applies the same cpm limit as the other fills: when lcnLevel has reached a
                    // positive getLcnCount(), only layers with cpm at most getLrqc() are kept.
                    if (WaterfallCache.lcnLevel >= AdTool.getAdTool().getAdxManager().getLcnCount() && AdTool.getAdTool().getAdxManager().getLcnCount() > 0) {
                        if (Double.parseDouble(wfRetryReqSort.get(j).getCpm()) <= AdTool.getAdTool().getAdxManager().getLrqc()){
                            TagLogger.debug("UAD_RETRY_CPM_LOG", slotId + " handleWfRetryMap wfSoList.get(j).getCpm() " + wfRetryReqSort.get(j).getCpm());
                            WaterfallCache.wfRetryFillCache.get(slotId).add(wfRetryReqSort.get(j));
                        }
                    } else {
                        WaterfallCache.wfRetryFillCache.get(slotId).add(wfRetryReqSort.get(j));
                    }
                }
            }
            TagLogger.debug("UAD_RETRY_LOG","从顶部到"+"第"+wfReqEndSort+"层重试");
        } catch (Exception e) {
            TagLogger.debug("UAD_RETRY_LOG", "handleWfRetryMap error:" + e.getMessage());
        }
    }
}
