/*
 * Runs both parts of the library as an app would: four reports go to a local stub server and what
 * it received is printed, then four layer caches are filled from one list of five layers and
 * printed. Nothing is asserted, so the run fails only if something throws.
 */
import android.content.Context;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.AdxManager;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.waterfall.WaterfallCache;
import com.lannevel.union.sdk.waterfall.WaterfallHelper;
import com.valdanor.ad.AdReport;
import com.valdanor.ad.Impression;
import com.valdanor.report.ReportManager;
import com.valdanor.report.TrackStats;
import com.valdanor.track.AdReportTemplate;
import com.valdanor.util.SdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import stubs.ReportServer;

/**
 * The library as an app calls it, with Robolectric as the Android host and stubs/ReportServer as
 * the report servers. Run it with: mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's captured log to standard out, so TagLogger lines appear next to the
        // printed results.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        ReportServer server = ReportServer.start();

        // Reports
        SdkConfig.getInstance().setPrefix("v1");
        // Sixteen UTF-8 bytes, so the win price is ciphered with AES-128.
        SdkConfig.getInstance().setKey("0123456789abcdef");
        ReportManager reports = ReportManager.getInstance();
        reports.init(context, "demo-app", "demo-token");
        // The win price 150 fills __WIN_PRICE__ in the load and win URLs; the shake URL takes size
        // and touch placeholders instead.
        AdReport ad = new AdReport()
                .setImpression(new Impression().setImpId("imp-42"))
                .setWinPrice(150)
                .setTemplate(new AdReportTemplate()
                        .setLoadUrls(Arrays.asList(server.url("/load?price=__WIN_PRICE__")))
                        .setWinUrls(Arrays.asList(server.url("/win?price=__WIN_PRICE__")))
                        .setShakeUrls(Arrays.asList(server.url("/shake?w=__WIDTH__&h=__HEIGHT__&x=__DOWN_X__"))));
        reports.trackLoad(ad, "1");
        reports.trackWin(ad, "2");
        // 320 and 480 fill __WIDTH__ and __HEIGHT__; in the report tests, __DOWN_X__ with no touch
        // point becomes -999.
        reports.trackShake(ad, 320, 480, "4");
        reports.trackEvent("5", "imp-42", new TrackStats().setIsLandingPageLoad(1).setLandingPageLoadTime(250));
        // Reports are sent on pool threads, so the main thread blocks until all four requests
        // arrive or 10 seconds pass.
        server.await(4, 10000);
        // A request can reach the server before its entry leaves the store, which awaitSent in the
        // report tests also allows for; this pause lets those deletions finish before the flush.
        Thread.sleep(500);
        reports.flushReports(); // all four were sent, so nothing is left to resend
        Thread.sleep(500);
        System.out.println("The report servers received:");
        for (ReportServer.Request request : server.requests()) {
            System.out.println("  " + request);
        }
        server.stop();

        // Waterfall: slot 1 holds an ad from layer 3, slot 2 is the bidding slot
        AdxManager adx = AdTool.getAdTool().getAdxManager();
        // One ad against a request count of 1 does not exceed it, so slot 1's end sort stays at
        // its ad's layer, 3, instead of dropping to 2.
        adx.setWfReqCount(1L, 1);
        adx.setBiddingSlotId(2L);
        adx.getSlotIdBuff().add(1L);
        // Slot 1's ad sits at layer 3 with cpm 25; slot 2's ad, at layer 1 with cpm 12, gives the
        // bidding slot a non-empty cache, which is what WaterfallSlotState checks.
        WaterfallCache.wfCache.put(1L, new Vector<>(Arrays.asList(new UnionRewardVideoAd("3", "25"))));
        WaterfallCache.wfCache.put(2L, new Vector<>(Arrays.asList(new UnionRewardVideoAd("1", "12"))));
        List<AdSetting.Data.As.Wf.So> layers = new ArrayList<>();
        for (String cpm : new String[] {"40", "30", "20", "10", "5"}) {
            layers.add(new AdSetting.Data.As.Wf.So(cpm));
        }
        // In the helper test, end sort 3 keeps three layers with argument 1 and two with argument
        // 2.
        WaterfallHelper.fillWfCache(1L, 2, layers);
        WaterfallHelper.fillOtherAdCache(1L, layers);
        WaterfallHelper.fillBiddingCache(layers);
        WaterfallHelper.fillWfRetryCache(1L, layers);
        System.out.println("Layer cpms (40 30 20 10 5) each cache holds:");
        System.out.println("  wfFillCache[1]      " + cpms(WaterfallCache.wfFillCache.get(1L)));
        System.out.println("  otherAdCache[1]     " + cpms(WaterfallCache.otherAdCache.get(1L)));
        System.out.println("  biddingCache[2]     " + cpms(WaterfallCache.biddingCache.get(2L)));
        System.out.println("  wfRetryFillCache[1] " + cpms(WaterfallCache.wfRetryFillCache.get(1L)));
    }

    /**
     * Flattens a layer list to its cpm strings so that each cache prints as a list.
     */
    private static List<String> cpms(List<AdSetting.Data.As.Wf.So> layers) {
        List<String> cpms = new ArrayList<>();
        for (AdSetting.Data.As.Wf.So layer : layers) {
            cpms.add(layer.getCpm());
        }
        return cpms;
    }
}
