/*
 * Bundles what the report calls need for one ad; each setter returns this, so an ad can be built
 * in one chained expression as the tests do.
 */
package com.valdanor.ad;

import com.valdanor.track.AdReportTemplate;

/**
 * An ad to report on: its impression, its tracking URLs and its win price.
 */
public class AdReport {

    private AdReportTemplate template;

    private Impression impression;

    /**
     * In the tests, a price of 0 leaves the win-price placeholder in the URLs unfilled.
     */
    private int winPrice;

    /**
     * Stays false when trackShake is called before init, per the tests.
     */
    private boolean shakeTracked;

    public AdReportTemplate getTemplate() {
        return template;
    }

    public AdReport setTemplate(AdReportTemplate template) {
        this.template = template;
        return this;
    }

    public Impression getImpression() {
        return impression;
    }

    public AdReport setImpression(Impression impression) {
        this.impression = impression;
        return this;
    }

    public int getWinPrice() {
        return winPrice;
    }

    public AdReport setWinPrice(int winPrice) {
        this.winPrice = winPrice;
        return this;
    }

    public boolean isShakeTracked() {
        return shakeTracked;
    }

    public AdReport setShakeTracked(boolean shakeTracked) {
        this.shakeTracked = shakeTracked;
        return this;
    }
}
