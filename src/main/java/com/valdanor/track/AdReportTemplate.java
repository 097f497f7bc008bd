/*
 * Holds an ad's three lists of tracking URLs, for shake, win and load reports, as given and null
 * until set; setters return this for chaining. The tests put placeholders such as __WIN_PRICE__
 * and __WIDTH__ in them for the report manager to fill.
 */
package com.valdanor.track;

import java.util.List;

/**
 * The tracking URLs of an ad.
 */
public class AdReportTemplate {

    private List<String> shakeUrls;

    private List<String> winUrls;

    private List<String> loadUrls;

    public List<String> getShakeUrls() {
        return shakeUrls;
    }

    public AdReportTemplate setShakeUrls(List<String> shakeUrls) {
        this.shakeUrls = shakeUrls;
        return this;
    }

    public List<String> getWinUrls() {
        return winUrls;
    }

    public AdReportTemplate setWinUrls(List<String> winUrls) {
        this.winUrls = winUrls;
        return this;
    }

    public List<String> getLoadUrls() {
        return loadUrls;
    }

    public AdReportTemplate setLoadUrls(List<String> loadUrls) {
        this.loadUrls = loadUrls;
        return this;
    }
}
