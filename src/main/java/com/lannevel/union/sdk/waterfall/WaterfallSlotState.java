package com.lannevel.union.sdk.waterfall;

import com.lannevel.adx.sdk.AdTool;

/**
 * Which slots have a cached ad to bid with.
 */
public class WaterfallSlotState {

    /**
     * True only when the bidding slot holds at least one ad in wfCache.
     */
    public static boolean isBiddingSlot() {
        return isSlotEligible(AdTool.getAdTool().getAdxManager().getBiddingSlotId());
    }

    public static boolean isSlotEligible(long slotId) {
        return AdTool.getAdTool().getAdxManager().getCacheSize(slotId) > 0;
    }
}
