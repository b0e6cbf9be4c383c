/*
 * Tests how ChannelUtil reads a channel name from an entry in the installed APK. Each test writes
 * a zip with one empty entry and points the application's sourceDir at it. The static cached
 * channel is cleared before every test, so caching can be tested by swapping the APK between
 * calls.
 */
package com.calvivex.channeltool;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChannelUtilTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void forgetCachedChannel() throws Exception {
        // mChannel is static, so without this reset one test's cached channel would leak into the
        // next.
        Field channel = ChannelUtil.class.getDeclaredField("mChannel");
        channel.setAccessible(true);
        channel.set(null, null);
    }

    /**
     * Robolectric installs no APK, so the temporary zip serves as one; it holds only the given
     * entry name.
     */
    private void installApk(String entryName) throws Exception {
        File apk = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.closeEntry();
        }
        context.getApplicationInfo().sourceDir = apk.getPath();
    }

    @Test
    public void channelIsWhatFollowsTheFirstAtAndIsCached() throws Exception {
        installApk("META-INF/Channel@abc@x");
        // Everything after the first '@' is the channel, so the second '@' stays in the name.
        assertEquals("abc@x", ChannelUtil.getChannel(context));
        installApk("META-INF/Channel@other");
        // Still "abc@x" although the APK changed, because the first result was cached.
        assertEquals("abc@x", ChannelUtil.getChannel(context));
    }

    @Test
    public void emptyChannelGivesCallersDefaultUncachedAndNoEntryGivesStudios() throws Exception {
        installApk("META-INF/Channel@");
        // An empty name after '@' returns the caller's default.
        assertEquals("fallback", ChannelUtil.getChannel(context, "fallback"));
        installApk("META-INF/MANIFEST.MF");
        // Returning "examplestudio" here shows the empty result was not cached, and that a missing
        // entry gives "examplestudio" rather than the caller's default.
        assertEquals("examplestudio", ChannelUtil.getChannel(context, "fallback"));
    }
}
