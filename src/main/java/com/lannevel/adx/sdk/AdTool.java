package com.lannevel.adx.sdk;

/**
 * Entry point of the ad SDK: holds the one shared AdxManager.
 */
public class AdTool {

    /**
     * Created when the class loads, so every caller shares this one instance and its AdxManager.
     */
    private static final AdTool adTool = new AdTool();

    private final AdxManager adxManager = new AdxManager();

    /**
     * Private, so the instance from getAdTool is the only one.
     */
    private AdTool() {
    }

    public static AdTool getAdTool() {
        return adTool;
    }

    public AdxManager getAdxManager() {
        return adxManager;
    }
}
