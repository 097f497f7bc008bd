package com.lannevel.adx.sdk.entity;

/**
 * Ad settings of a slot. So is one layer of the slot's waterfall.
 */
public class AdSetting {

    public static class Data {

        public static class As {

            public static class Wf {

                public static class So {

                    /**
                     * The layer's cpm as text, such as "40". Nothing here checks that it is a
                     * number.
                     */
                    private final String cpm;

                    public So(String cpm) {
                        this.cpm = cpm;
                    }

                    public String getCpm() {
                        return cpm;
                    }
                }
            }
        }
    }
}
