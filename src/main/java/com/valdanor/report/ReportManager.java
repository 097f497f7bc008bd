/*
 * Sends ad-tracking reports through a shared ReportClient once init has supplied the client, store
 * and context: load, win and shake URLs go as GET requests and event data as a POST body. Each
 * public tracker first saves a TrackRequest to reportStore, then hands the send to TaskExecutor. A
 * successful callback deletes that request, so anything left behind is replayed by flushReports.
 * sendGet and sendPost make up to four attempts two seconds apart before reporting false, and
 * every entry point returns early until init has run.
 */
package com.valdanor.report;

import android.content.Context;
import android.os.Build;

import com.valdanor.exception.TraceException;
import com.valdanor.http.HttpResponse;
import com.valdanor.util.AppInfo;
import app.logging.TagLogger;
import com.valdanor.util.NetworkUtil;
import com.valdanor.util.SdkConfig;
import com.valdanor.client.ReportClient;
import com.valdanor.executor.TaskExecutor;
import com.valdanor.track.AdReportTemplate;
import com.valdanor.track.TrackRequest;
import com.valdanor.crash.ErrorReporter;
import com.valdanor.storage.ReportStore;
import com.valdanor.ad.AdReport;
import com.valdanor.ad.ReportCallback;
import com.valdanor.config.ReportConstants;
import com.valdanor.config.ReportTypeResolver;

import java.util.Timer;
import java.util.TimerTask;

public class ReportManager {

    /**
     * Created lazily by getInstance; every caller shares this one instance and its state.
     */
    private static ReportManager instance;
    ReportClient client;
    ReportStore reportStore;
    /**
     * Checked at the top of each send, track and flush method; until init sets it, those calls
     * only log and return without ever invoking a callback.
     */
    boolean initialized = false;
    String appId;
    private Context context;

    private ReportManager() {
    }

    public static ReportManager getInstance() {
        if (null == instance) {
            instance = new ReportManager();
        }
        return instance;
    }

    /**
     * Produces the __WIN_PRICE__ substitution: the config prefix, a literal "!", then the
     * encrypted decimal text of the price, so 150 becomes prefix + "!" + encrypt("150").
     */
    private String buildWinPrice(int winPrice) {
        return SdkConfig.getInstance().getPrefix() + "!" + SdkConfig.getInstance().encrypt(String.valueOf(winPrice));
    }

    /**
     * Runs the request on the calling thread and answers only through callback: true on status
     * 200, false once attempts are exhausted. Attempts count from 1, and any non-200 status or
     * exception schedules the next attempt 2000 ms later on a fresh Timer, whose thread then makes
     * the call.
     */
    final void sendGet(final String url, final int attempt, final int timeout, final int type, final ReportCallback<Boolean> callback) {
        if (!initialized) {
            TagLogger.debug("ReportManager", "is not Init, just return");
            return;
        }
        try {
            // Attempt 5 is reached only after four failed sends, so the caller gets false roughly
            // eight seconds after the first try (four 2000 ms waits).
            if (attempt > 4) {
                callback.onResult(false);
                return;
            }
            HttpResponse response = client.get(url, type);
            if (response.getStatusCode() == 200) {
                callback.onResult(true);
            } else {
                // Turning a non-200 status into an exception routes it into the same retry path as
                // network errors.
                throw new TraceException("trace exception status:" + response.getStatusCode());
            }
        } catch (final Exception e) {
            // Only the fourth failure is forwarded to ErrorReporter, so a request that keeps
            // failing is reported once, not four times.
            if (attempt == 4) {
                ErrorReporter.getInstance().report(e);
            }
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside run ends the one-shot timer's thread after it has fired.
                    timer.cancel();
                    sendGet(url, attempt + 1, timeout, type, callback);
                }
            }, 2000);
            e.printStackTrace();
        }
    }

    /**
     * Same attempt, delay and reporting rules as sendGet, but posts body; the same byte array is
     * reused for every retry.
     */
    final void sendPost(final String url, final byte[] body, final int attempt,
                        final int timeout, final int type, final ReportCallback<Boolean> callback
    ) {
        if (!initialized) {
            TagLogger.debug("ReportManager", "is not Init, just return");
            return;
        }
        try {
            if (attempt > 4) {
                callback.onResult(false);
                return;
            }
            HttpResponse response = client.post(url, body, type);
            if (response.getStatusCode() == 200) {
                callback.onResult(true);
            } else {
                throw new TraceException("trace exception status:" + response.getStatusCode());
            }
        } catch (final Exception e) {
            if (attempt == 4) {
                ErrorReporter.getInstance().report(e);
            }
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    sendPost(url, body, attempt + 1, timeout, type, callback);
                }
            }, 2000);
            e.printStackTrace();
        }
    }

    /**
     * Must run before any track or flush call; calling it again builds a new client and store and
     * swaps them in.
     */
    public void init(Context context, String appId, String serviceToken) {
        this.client = ReportClient.create(appId);
        this.reportStore = ReportStore.create(context);
        this.context = context;
        this.appId = appId;
        initialized = true;
    }

    /**
     * Sends each template shake URL after filling its placeholders: width and height take
     * finalShakeX and finalShakeY, and the four down/up coordinates are fixed at -999. A null
     * template or URL list ends the call with nothing saved.
     */
    public void trackShake(final AdReport adReport,
                           final int finalShakeX,
                           final int finalShakeY,
                           final String endMessageCode) {
        if (!initialized) {
            TagLogger.debug("ReportManager", "is not Init, just return");
            return;
        }
        // Resolved once and reused for every URL's live send; replayed requests use
        // ReportConstants.DEFAULT_TYPE instead.
        final int replyType = ReportTypeResolver.getInstance().resolve(endMessageCode);
        AdReportTemplate adReportTemplate = adReport.getTemplate();
        if (null == adReportTemplate || null == adReportTemplate.getShakeUrls()) {
            return;
        }
        // Ties every request saved by this call to the ad's impression.
        final String impId = adReport.getImpression().getImpId();
        for (int i = 0; i < adReportTemplate.getShakeUrls().size(); i++) {
            String shakeUrl = adReportTemplate.getShakeUrls().get(i);
            String shakeReplace =
                    shakeUrl.replace("__WIDTH__", String.valueOf(finalShakeX))
                            .replace("__HEIGHT__", String.valueOf(finalShakeY))
                            .replace("__DOWN_X__", String.valueOf(-999))
                            .replace("__DOWN_Y__", String.valueOf(-999))
                            .replace("__UP_X__", String.valueOf(-999))
                            .replace("__UP_Y__", String.valueOf(-999));
            final int finalI = i;
            // Type 4 is resent as a GET by flushReports.
            final TrackRequest request = TrackRequest.create(impId, shakeReplace, 4);
            // Saved before sending so that, if no callback ever returns true, flushReports can
            // still find and resend it.
            reportStore.save(request);
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    sendGet(shakeReplace, 1, 2000, replyType, new ReportCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean result) {
                            // A null or false result leaves the saved request in place for
                            // flushReports.
                            if (null != result && result) {
                                //success
                                reportStore.delete(request.getId());
                                // Only the first URL logs success, giving one log line per shake
                                // rather than one per URL.
                                if (finalI == 0) {
                                    TagLogger.debug("ReportManager", "impId is: " + impId + " track shake success");
                                }
                            }
                        }

                        @Override
                        public void onResult(Exception e) {
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds a form-style query string of SDK, app and device fields plus any TrackStats values
     * that are set, and posts it to the fixed report endpoint. Without a network connection it
     * returns before saving, so the event is dropped rather than queued.
     */
    public void trackEvent(final String eventName, String impId, TrackStats trackStats) {
        if (!initialized) {
            TagLogger.debug("ReportManager", "is not Init, just return");
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(context)) {
            return;
        }
        // request_id and report_time read currentTimeMillis separately, so they may differ by a
        // millisecond.
        String content = new StringBuilder()
                .append("sdk_version=").append("3.4.0")
                .append("&request_id=").append(System.currentTimeMillis())
                .append("&imp_id=").append(impId)
                .append("&report_time=").append(System.currentTimeMillis())
                .append("&app_id=").append(appId)
                .append("&app_bundle_id=").append(context.getPackageName())
                .append("&app_version=").append(AppInfo.getVersionName(context))
                .append("&os=").append("android")
                .append("&os_version=").append(Build.VERSION.RELEASE)
                .append("&model=").append(Build.MODEL)
                .toString();

        StringBuilder trackEvent = new StringBuilder(content);

        // -1 marks a TrackStats value as unset, so it is left out; stats with only isRender set to
        // 1 add just "&is_render=1".
        if (trackStats.getIsRender() != -1) {
            trackEvent.append("&is_render=").append(trackStats.getIsRender());
        }
        if (trackStats.getRenderTime() != -1) {
            trackEvent.append("&render_time=").append(trackStats.getRenderTime());
        }
        if (trackStats.getIsLandingPageLoad() != -1) {
            trackEvent.append("&is_landing_page_load=").append(trackStats.getIsLandingPageLoad());
        }
        if (trackStats.getLandingPageLoadTime() != -1) {
            trackEvent.append("&landing_page_load_time=").append(trackStats.getLandingPageLoadTime());
        }
        if (trackStats.getIsDeeplinkLoad() != -1) {
            trackEvent.append("&is_deeplink_load=").append(trackStats.getIsDeeplinkLoad());
        }

        // Type 3 tells flushReports to resend the content as a POST body to the same endpoint.
        final TrackRequest request = TrackRequest.create(impId, trackEvent.toString(), 3);
        reportStore.save(request);
        // getBytes() uses the platform default charset; flushReports encodes the stored copy the
        // same way.
        final byte[] body = trackEvent.toString().getBytes();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                sendPost("https://report.example/s.gif", body, 1, 2000,
                        ReportTypeResolver.getInstance().resolve(eventName),
                        new ReportCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean result) {
                                if (null != result && result) {
                                    //success
                                    reportStore.delete(request.getId());
                                }
                            }

                            @Override
                            public void onResult(Exception e) {
                            }
                        });

            }
        });
    }

    /**
     * Resends, on the executor thread, every request still held in reportStore, meaning those
     * whose earlier sends never reported success. Each request's first attempt happens inside this
     * loop, one after another, while failed attempts continue on their own timers.
     */
    public void flushReports() {
        if (!initialized) {
            TagLogger.debug("ReportManager", "is not Init, just return");
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (final TrackRequest request : reportStore.getAll()) {
                    if (null == request) {
                        continue;
                    }
                    // types 0-2 and 4 hold a URL to resend as GET, type 3 an event body to POST; others are skipped
                    switch (request.getType()) {
                        case 0:
                        case 1:
                        case 2:
                        case 4:
                            sendGet(request.getContent(), 1, 2000
                                    , ReportConstants.DEFAULT_TYPE, new ReportCallback<Boolean>() {
                                        @Override
                                        public void onResult(Boolean result) {
                                            if (null != result && result) {
                                                //success
                                                reportStore.delete(request.getId());
                                            }
                                        }

                                        @Override
                                        public void onResult(Exception e) {
                                        }
                                    });
                            break;
                        case 3:
                            sendPost("https://report.example/s.gif", request.getContent().getBytes(),
                                    1, 2000, ReportConstants.DEFAULT_TYPE,
                                    new ReportCallback<Boolean>() {
                                        @Override
                                        public void onResult(Boolean result) {
                                            if (null != result && result) {
                                                //success
                                                reportStore.delete(request.getId());
                                            }
                                        }

                                        @Override
                                        public void onResult(Exception e) {
                                        }
                                    });
                    }
                }
                // Runs after the loop has made each first attempt; deletes from retries that
                // succeed later happen after this call.
                reportStore.flush();
            }
        });
    }

    /**
     * Sends the template's win URLs once per adReport: the flag is set before the template checks,
     * so a later call returns early even when this one found no template or URLs.
     */
    public void trackWin(final AdReport adReport,
                         String endMessageCode) {
        if (!initialized) {
            TagLogger.debug("ReportManager", "is not Init, just return");
            return;
        }
        final int replyType = ReportTypeResolver.getInstance().resolve(endMessageCode);
        final String impId = adReport.getImpression().getImpId();

        if (adReport.isShakeTracked()) {
            return;
        }
        adReport.setShakeTracked(true);

        AdReportTemplate adReportTemplate = adReport.getTemplate();
        if (null == adReportTemplate) {
            return;
        }

        if (null == adReportTemplate.getWinUrls() || adReportTemplate.getWinUrls().isEmpty()) {
            return;
        }
        final int winPrice = adReport.getWinPrice();
        for (int i = 0; i < adReportTemplate.getWinUrls().size(); i++) {
            String winUrl = adReportTemplate.getWinUrls().get(i);
            // A price of 0 leaves the __WIN_PRICE__ placeholder in the URL as is.
            if (winPrice != 0) {
                winUrl = winUrl.replace("__WIN_PRICE__", buildWinPrice(winPrice));
            }
            final String finalReportUrl = winUrl;
            // Type 2 marks a win URL, replayed by flushReports as a GET.
            final TrackRequest request = TrackRequest.create(impId, winUrl, 2);
            reportStore.save(request);

            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    sendGet(finalReportUrl, 1, 2000, replyType, new ReportCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean result) {
                            if (null != result && result) {
                                //success
                                reportStore.delete(request.getId());
                            }
                        }

                        @Override
                        public void onResult(Exception e) {
                        }
                    });
                }
            });
        }

    }

    /**
     * Sends each load URL of the template with the win price filled in as trackWin does, but with
     * no once-only guard, so repeated calls send and save again.
     */
    public void trackLoad(final AdReport adReport, String endMessageCode) {
        if (!initialized) {
            TagLogger.debug("ReportManager", "is not Init, just return");
            return;
        }
        final int replyType = ReportTypeResolver.getInstance().resolve(endMessageCode);
        AdReportTemplate adReportTemplate = adReport.getTemplate();
        if (null == adReportTemplate) {
            return;
        }

        if (null == adReportTemplate.getLoadUrls() || adReportTemplate.getLoadUrls().isEmpty()) {
            return;
        }
        int winPrice = adReport.getWinPrice();
        final String impId = adReport.getImpression().getImpId();

        for (int i = 0; i < adReportTemplate.getLoadUrls().size(); i++) {
            String loadUrl = adReportTemplate.getLoadUrls().get(i);
            if (winPrice != 0) {
                loadUrl = loadUrl.replace("__WIN_PRICE__", buildWinPrice(winPrice));
            }
            final String finalReportUrl = loadUrl;
            // Type 0 marks a load URL, replayed by flushReports as a GET.
            final TrackRequest request = TrackRequest.create(impId, finalReportUrl, 0);
            reportStore.save(request);
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    sendGet(finalReportUrl, 1, 2000, replyType, new ReportCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean result) {
                            if (null != result && result) {
                                reportStore.delete(request.getId());
                            }
                        }

                        @Override
                        public void onResult(Exception e) {
                        }
                    });
                }
            });
        }
    }

}
