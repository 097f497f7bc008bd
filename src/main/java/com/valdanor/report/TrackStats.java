/*
 * Holds optional metrics for trackEvent, each starting at -1 to mean unset so the event omits it;
 * setters return this so calls can be chained.
 */
package com.valdanor.report;

public class TrackStats {

    /**
     * No range check: any value other than -1, including other negatives, is sent by trackEvent.
     */
    private int renderTime = -1;

    private int isRender = -1;

    private int isLandingPageLoad = -1;

    private int landingPageLoadTime = -1;

    private int isDeeplinkLoad = -1;

    public int getRenderTime() {
        return renderTime;
    }


    /**
     * Passing -1 clears the value, since trackEvent treats -1 as unset.
     */
    public TrackStats setIsDeeplinkLoad(int isDeeplinkLoad) {
        this.isDeeplinkLoad = isDeeplinkLoad;
        return this;
    }

    public int getIsLandingPageLoad() {
        return isLandingPageLoad;
    }

    public TrackStats setLandingPageLoadTime(int landingPageLoadTime) {
        this.landingPageLoadTime = landingPageLoadTime;
        return this;
    }

    public int getLandingPageLoadTime() {
        return landingPageLoadTime;
    }

    public int getIsDeeplinkLoad() {
        return isDeeplinkLoad;
    }


    public TrackStats setIsLandingPageLoad(int isLandingPageLoad) {
        this.isLandingPageLoad = isLandingPageLoad;
        return this;

    }

    public int getIsRender() {
        return isRender;
    }

}
