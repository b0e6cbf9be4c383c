// Stand-in for the Java entry of the native speech evaluation engine, which can't be had here:
// it evaluates no speech. It keeps sessions, counts the audio bytes fed to them, and on stop
// hands the callback a JSON result with the session's id, its params and that count.
package com.stkouyu;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SkEgn {

    public interface skegn_callback { int run(byte[] id, int id_len, byte[] data, int size); }

    private static final class Session {
        String id;
        JSONObject params;
        skegn_callback callback;
        long audioBytes;
    }

    // Each handle that skegn_new gave and skegn_delete did not forget, with its session or null.
    private static final Map<Long, Session> engines = new HashMap<>();
    private static long lastHandle = 0;

    public static synchronized long skegn_new(String cfg, Context context) {
        try {
            new JSONObject(cfg);
        } catch (JSONException e) {
            return 0;
        }
        engines.put(++lastHandle, null);
        return lastHandle;
    }

    public static synchronized int skegn_start(long engine, String params, byte[] id, skegn_callback callback, Context context) {
        if (!engines.containsKey(engine)) return -1;
        Session session = new Session();
        try {
            session.params = new JSONObject(params);
        } catch (JSONException e) {
            return -1;
        }
        session.id = UUID.randomUUID().toString().replace("-", "");
        byte[] idBytes = session.id.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(idBytes, 0, id, 0, Math.min(idBytes.length, id.length));
        session.callback = callback;
        engines.put(engine, session);
        return 0;
    }

    public static synchronized void skegn_feed(long engine, byte[] data, int size) {
        Session session = engines.get(engine);
        if (session != null) session.audioBytes += size;
    }

    public static void skegn_stop(long engine) {
        Session session;
        synchronized (SkEgn.class) {
            session = engines.get(engine);
            if (session == null) return;
            engines.put(engine, null);
        }
        byte[] result;
        try {
            result = new JSONObject().put("id", session.id).put("params", session.params)
                    .put("audioBytes", session.audioBytes).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        byte[] id = session.id.getBytes(StandardCharsets.US_ASCII);
        session.callback.run(id, id.length, result, result.length);
    }

    public static synchronized void skegn_cancel(long engine) {
        engines.replace(engine, null);
    }

    public static synchronized void skegn_delete(long engine) {
        engines.remove(engine);
    }
}
