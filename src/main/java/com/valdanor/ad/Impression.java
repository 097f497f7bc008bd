/*
 * Carries the impression id; the setter returns this for chaining.
 */
package com.valdanor.ad;

public class Impression {

    private String impId;

    public String getImpId() {
        return impId;
    }

    public Impression setImpId(String impId) {
        this.impId = impId;
        return this;
    }
}
