/*
 * Drives SkegnManager against the stub engine and reads what reaches the game from the "Unity" log
 * tag. started() runs the required order: callback, engine, then recording session. The engine
 * handle is static, so every test deletes it afterwards to leave the next test with none.
 */
package com.calvivex.offlineSkegn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SkegnManagerTest {

    private final SkegnManager manager = new SkegnManager();

    private SkegnManager started(String config) {
        manager.initCallback(RuntimeEnvironment.getApplication());
        manager.initEngine(config);
        // The third argument must be valid JSON, since the engine stub rejects params it cannot
        // parse.
        manager.startRecord("Speech", "OnResult", "{\"refText\":\"hello\"}");
        return manager;
    }

    private static List<ShadowLog.LogItem> sent() {
        // The player stub logs each game message under "Unity" as "object.method: message".
        return ShadowLog.getLogsForTag("Unity");
    }

    @After
    public void deleteEngine() {
        manager.deleteEngine();
    }

    @Test
    public void sessionSendsOneResultCountingAllFedAudio() {
        // Two feeds of 100 and 60 bytes should be reported together as 160.
        started("{}").feedAudio(new byte[100]);
        manager.feedAudio(new byte[60]);
        manager.stopRecord();
        // Exactly one message, so stopping sends the result once.
        assertEquals(1, sent().size());
        String message = sent().get(0).msg;
        assertTrue(message, message.startsWith("Speech.OnResult: {"));
        assertTrue(message, message.contains("\"audioBytes\":160"));
    }

    @Test
    public void cancelledSessionSendsNothing() {
        started("{}").feedAudio(new byte[100]);
        // Cancel drops the session, so the later stop has nothing to report.
        manager.cancelEngine();
        manager.stopRecord();
        assertEquals(0, sent().size());
    }

    @Test
    public void rejectedConfigMakesStartStopAndDeleteResetsEngine() {
        started("not json");
        // Unparseable config leaves the handle at 0, and the start that follows logs "===>stop
        // record" under "17kouyu".
        assertEquals(0, SkegnManager.engine);
        boolean stopped = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("17kouyu")) stopped |= item.msg.equals("===>stop record");
        assertTrue(stopped);

        manager.initEngine("{}");
        assertNotEquals(0, SkegnManager.engine);
        manager.deleteEngine();
        assertEquals(0, SkegnManager.engine);
        // A second delete with no engine must leave the handle at 0 without failing.
        manager.deleteEngine();
        assertEquals(0, SkegnManager.engine);
    }
}
