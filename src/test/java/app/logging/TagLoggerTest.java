package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagLoggerTest {

    @Test
    public void logsUnderThePrefixedTagAtItsLevel() {
        // Clears earlier entries, so the count below covers only these two calls.
        ShadowLog.clear();
        Exception cause = new Exception("boom");

        TagLogger.info("Net", "connected");
        TagLogger.warning("Net", "slow", cause);

        // TagLogger prefixes the tag with "_V_", so "Net" is logged under "_V_Net".
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("_V_Net");
        assertEquals(2, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("connected", logs.get(0).msg);
        // info takes no throwable, so none is attached.
        assertNull(logs.get(0).throwable);
        assertEquals(Log.WARN, logs.get(1).type);
        assertEquals("slow", logs.get(1).msg);
        assertSame(cause, logs.get(1).throwable);
    }
}
