/*
 * Reads a distribution channel name from the installed APK and caches it for the process.
 * getChannel returns the cached value when it is non-empty. Otherwise getChannelFromApk opens the
 * APK as a zip and takes the first entry whose name starts with META-INF/Channel. It returns the
 * text after that entry's first @ and falls back to DEFAULT_CHANNEL when no entry matches.
 */
package com.calvivex.channeltool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelUtil {

    private static final String CHANNEL_KEY = "Channel";
    private static final String DEFAULT_CHANNEL = "examplestudio";
    /**
     * Process-wide cache, reused once non-empty even if a different default is passed later.
     */
    private static String mChannel;

    public static String getChannel(Context context) {
        return getChannel(context, DEFAULT_CHANNEL);
    }

    public static String getChannel(Context context, String defaultChannel) {
        //内存中存在，直接取
        if (!TextUtils.isEmpty(mChannel)) {
            return mChannel;
        }

        //获取渠道号
        mChannel = getChannelFromApk(context, CHANNEL_KEY);

        //未找到渠道号，使用默认渠道
        if (TextUtils.isEmpty(mChannel)) {
            // Reached only when an entry matched but gave an empty channel (no @, or nothing after
            // it), because a missing entry yields DEFAULT_CHANNEL; the cache stays empty, so the
            // next call scans the APK again.
            return defaultChannel;
        }

        //返回渠道号
        return mChannel;
    }

    /**
     * 获取渠道号
     *
     * @param context    上下文
     * @param channelKey key
     */
    private static String getChannelFromApk(Context context, String channelKey) {
        //从apk包中获取
        ApplicationInfo appinfo = context.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;

        long timeMillis = System.currentTimeMillis();
        //默认放在meta-inf/里， 所以需要再拼接一下
        String key = "META-INF/" + channelKey;

        String ret = "";
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<? extends ZipEntry> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // This is a prefix test, so META-INF/ChannelX@y also matches; zip order decides
                // which of several matches wins.
                if (entryName.startsWith(key)) {
                    ret = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String channel = "";
        if (!TextUtils.isEmpty(ret)) {
            String[] split = ret.split("@");
            if (split != null && split.length >= 2) {
                // Keeps everything after the first @: META-INF/Channel@abc@v2 splits into three
                // parts and yields abc@v2.
                channel = ret.substring(split[0].length() + 1);
            }

            System.out.println("-----------------------------");
            System.out.println("渠道号：" + channel + "，解压获取渠道号耗时:"
                    + (System.currentTimeMillis() - timeMillis) + "ms");
            System.out.println("-----------------------------");

        } else {
            System.out.println("未解析到相应的渠道号，使用默认内部渠道号");
            channel = DEFAULT_CHANNEL;
        }
        return channel;
    }
}
