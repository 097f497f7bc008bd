/*
 * Runs ReportManager against a local stub server and checks what arrives: each track call's URL or
 * body, the ciphered win price, a single win report per ad, resending of stored requests, retries
 * on failure, the no-network path and the store's file round trip. setUp re-inits the singleton
 * before each test and tearDown stops the server. Sends run on pool threads, so the tests poll
 * rather than check right away.
 */
package com.valdanor.report;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.valdanor.ad.AdReport;
import com.valdanor.ad.Impression;
import com.valdanor.storage.ReportStore;
import com.valdanor.track.AdReportTemplate;
import com.valdanor.track.TrackRequest;
import com.valdanor.util.SdkConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {

    private static final String KEY = "0123456789abcdef";

    private ReportServer server;
    private Context context;
    private ReportManager manager;

    @Before
    public void setUp() throws Exception {
        server = ReportServer.start();
        context = RuntimeEnvironment.getApplication();
        SdkConfig.getInstance().setPrefix("v1");
        SdkConfig.getInstance().setKey(KEY);
        manager = ReportManager.getInstance();
        // Re-initialising every time matters because callsBeforeInitDoNothing clears the manager's
        // fields and the singleton outlives each test.
        manager.init(context, "app-1", "token");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls every 20 ms and fails the test after 15 seconds.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until the server has count requests and every report is out of the store. */
    private List<ReportServer.Request> awaitSent(int count) throws InterruptedException {
        // A request can reach the server before its entry leaves the store, so both conditions are
        // awaited.
        waitUntil(() -> server.requests().size() >= count && manager.reportStore.getAll().isEmpty());
        return server.requests();
    }

    private static AdReport adReport(int winPrice) {
        return new AdReport().setImpression(new Impression().setImpId("imp-1"))
                .setWinPrice(winPrice).setTemplate(new AdReportTemplate());
    }

    /**
     * Reverses SdkConfig.encrypt with the same key: URL-safe Base64 decoding, then AES/ECB
     * decryption to UTF-8 text.
     */
    private static String decrypt(String cipherText) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getUrlDecoder().decode(cipherText)), UTF_8);
    }

    @Test
    public void callsBeforeInitDoNothing() throws Exception {
        // These fields are package-private, so this test, in the same package, can put the manager
        // back into its uninitialised state.
        manager.initialized = false;
        manager.client = null;
        manager.reportStore = null;
        AdReport adReport = adReport(150);
        adReport.getTemplate().setLoadUrls(Arrays.asList(server.url("/load")))
                .setWinUrls(Arrays.asList(server.url("/win"))).setShakeUrls(Arrays.asList(server.url("/shake")));

        manager.trackLoad(adReport, "1");
        manager.trackWin(adReport, "1");
        manager.trackShake(adReport, 1, 1, "1");
        manager.trackEvent("1", "imp-1", new TrackStats());
        // None of these calls may throw; the shake flag staying false shows trackShake did not
        // mark the ad.
        manager.flushReports();
        assertFalse(adReport.isShakeTracked());

        manager.init(context, "app-1", "token");
        manager.trackLoad(adReport, "1");
        // The first request to arrive is /load, so none of the earlier calls got there before it.
        assertEquals("/load", awaitSent(1).get(0).path);
    }

    @Test
    public void trackLoadSendsEachLoadUrlWithTheCipheredWinPrice() throws Exception {
        AdReport adReport = adReport(150);
        adReport.getTemplate().setLoadUrls(Arrays.asList(
                server.url("/load/1?p=__WIN_PRICE__"), server.url("/load/2?p=__WIN_PRICE__")));

        manager.trackLoad(adReport, "1");

        List<ReportServer.Request> requests = awaitSent(2);
        assertEquals(2, requests.size());
        HashSet<String> paths = new HashSet<>();
        for (ReportServer.Request request : requests) {
            assertEquals("GET", request.method);
            // The placeholder becomes the prefix, a "!" and the cipher text, so splitting on
            // "?p=v1!" leaves the path and the ciphered price.
            String[] pathAndPrice = request.path.split("\\?p=v1!");
            paths.add(pathAndPrice[0]);
            assertEquals("150", decrypt(pathAndPrice[1]));
        }
        // Compared as a set because the two sends run on separate pool threads in no fixed order.
        assertEquals(new HashSet<>(Arrays.asList("/load/1", "/load/2")), paths);
    }

    @Test
    public void trackWinSendsTheWinUrlsOncePerAd() throws Exception {
        AdReport adReport = adReport(150);
        adReport.getTemplate().setWinUrls(Arrays.asList(server.url("/win?p=__WIN_PRICE__")));

        manager.trackWin(adReport, "2");
        // The second call for the same ad must not send again.
        manager.trackWin(adReport, "2");

        List<ReportServer.Request> requests = awaitSent(1);
        assertEquals(1, requests.size());
        // AES/ECB uses no IV, so the same price and key give the same cipher text and the path can
        // be compared exactly.
        assertEquals("/win?p=v1!" + SdkConfig.getInstance().encrypt("150"), requests.get(0).path);
    }

    @Test
    public void trackShakeFillsTheSizeAndTouchPlaceholders() throws Exception {
        AdReport adReport = adReport(0);
        adReport.getTemplate().setShakeUrls(Arrays.asList(server.url(
                "/shake?w=__WIDTH__&h=__HEIGHT__&dx=__DOWN_X__&dy=__DOWN_Y__&ux=__UP_X__&uy=__UP_Y__")));

        manager.trackShake(adReport, 320, 480, "4");

        ReportServer.Request request = awaitSent(1).get(0);
        assertEquals("GET", request.method);
        // Width and height are filled in; with no touch point passed, the four touch placeholders
        // become -999.
        assertEquals("/shake?w=320&h=480&dx=-999&dy=-999&ux=-999&uy=-999", request.path);
    }

    @Test
    public void trackEventPostsTheSetStatsToTheEventEndpoint() throws Exception {
        manager.trackEvent("5", "imp-1", new TrackStats().setIsLandingPageLoad(1).setLandingPageLoadTime(250));

        ReportServer.Request request = awaitSent(1).get(0);
        assertEquals("POST", request.method);
        assertEquals("/s.gif", request.path);
        // The body is form-encoded key=value pairs, and the two stats set on TrackStats close it
        // in the order shown.
        assertTrue(request.body.startsWith("sdk_version=3.4.0&request_id="));
        assertTrue(request.body.contains("&imp_id=imp-1&"));
        assertTrue(request.body.contains("&app_id=app-1&app_bundle_id=" + context.getPackageName() + "&"));
        assertTrue(request.body.endsWith("&is_landing_page_load=1&landing_page_load_time=250"));
    }

    @Test
    public void flushReportsResendsStoredLoadsWinsShakesAndEvents() throws Exception {
        // Types 0, 2 and 4 hold URLs sent as GET; type 3 holds the form body "a=1", posted to
        // /s.gif.
        for (TrackRequest request : Arrays.asList(TrackRequest.create("imp-1", server.url("/load"), 0),
                TrackRequest.create("imp-1", server.url("/win"), 2), TrackRequest.create("imp-1", "a=1", 3),
                TrackRequest.create("imp-1", server.url("/shake"), 4))) {
            manager.reportStore.save(request);
        }

        manager.flushReports();

        // A store freshly created from the file being empty shows that flushReports also rewrote
        // the file after the deletions.
        waitUntil(() -> server.requests().size() == 4 && ReportStore.create(context).getAll().isEmpty());
        assertTrue(manager.reportStore.getAll().isEmpty());
        HashSet<String> sent = new HashSet<>();
        for (ReportServer.Request request : server.requests()) {
            // Request.toString gives the method, the path and any body, so one set compares all
            // four sends whatever their order.
            sent.add(request.toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("GET /load", "GET /win", "POST /s.gif a=1", "GET /shake")), sent);
    }

    @Test
    public void failedSendIsRetriedThenReportedAndLeftStored() throws Exception {
        // Every request now gets a 500, so no send can succeed.
        server.setStatus(500);
        AdReport adReport = adReport(0);
        adReport.getTemplate().setLoadUrls(Arrays.asList(server.url("/load")));

        manager.trackLoad(adReport, "1");

        waitUntil(() -> !ShadowLog.getLogsForTag("_V_ErrorReporter").isEmpty());
        assertEquals("trace exception status:500", ShadowLog.getLogsForTag("_V_ErrorReporter").get(0).msg);
        // Four requests for one URL: the first try plus three retries.
        assertEquals(4, server.requests().size());
        // The failed request stays in the store for a later flush.
        assertEquals(1, manager.reportStore.getAll().size());
    }

    @Test
    public void winPriceOfZeroLeavesThePlaceholder() throws Exception {
        AdReport adReport = adReport(0);
        adReport.getTemplate().setWinUrls(Arrays.asList(server.url("/win?p=__WIN_PRICE__")));

        manager.trackWin(adReport, "2");

        // A win price of 0 skips the substitution, so the placeholder is sent as written.
        assertEquals("/win?p=__WIN_PRICE__", awaitSent(1).get(0).path);
    }

    @Test
    public void trackEventWithoutNetworkStoresNothing() {
        // Robolectric's shadow now reports no active network, so the event must be neither sent
        // nor stored.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        manager.trackEvent("5", "imp-1", new TrackStats());

        assertTrue(manager.reportStore.getAll().isEmpty());
    }

    @Test
    public void storeFlushedAndCreatedAgainHoldsTheSameRequests() {
        ReportStore store = ReportStore.create(context);
        List<TrackRequest> saved = Arrays.asList(TrackRequest.create("imp-1", "http://a/?x=1&y=\"2\"", 0),
                TrackRequest.create("imp-2", "a=1&b=2", 3));
        for (TrackRequest request : saved) {
            store.save(request);
        }
        store.flush();

        // A second store read from the same file must list the same requests in the same order,
        // with the quotes and ampersands in their content intact.
        List<TrackRequest> read = ReportStore.create(context).getAll();
        assertEquals(saved.size(), read.size());
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.get(i).getId(), read.get(i).getId());
            assertEquals(saved.get(i).getImpId(), read.get(i).getImpId());
            assertEquals(saved.get(i).getContent(), read.get(i).getContent());
            assertEquals(saved.get(i).getType(), read.get(i).getType());
        }
    }
}
