/*
 * Wraps a native SkEgn evaluation engine for a Unity game. initCallback must run first to set the
 * context and the result callback, then initEngine creates the engine handle. Each startRecord,
 * feedAudio and stopRecord sequence drives one session, and results are sent as text to the Unity
 * object and method named by the latest startRecord.
 */
package com.calvivex.offlineSkegn;

import android.content.Context;
import android.util.Log;

import com.stkouyu.SkEgn;
import com.unity3d.player.UnityPlayer;

public class SkegnManager {
    private static final String TAG = "17kouyu";

    /**
     * Static, so every instance shares one engine handle; 0 means none.
     */
    public static long engine = 0;

    private SkEgn.skegn_callback callback;
    private String callbackObject;
    private String callbackFun;
    private Context mContext;

    public void initCallback(Context context) {
        mContext = context;
        callback = new SkEgn.skegn_callback() {

            @Override
            public int run(byte[] id, int id_len, byte[] data, int size) {
                String result = new String(data, 0, size).trim();
                Log.e(TAG, "=====>result: " + result);

                // callbackObject and callbackFun come from the latest startRecord, so a late
                // result from an earlier session goes to the newer target.
                UnityPlayer.UnitySendMessage(callbackObject, callbackFun, result);

                return 0;
            }
        };
    }

    public void initEngine(String config) {
        Log.e(TAG, "===>init engine:" + config);

        engine = SkEgn.skegn_new(config.toString(), mContext);

        if(engine == 0) {
            Log.e(TAG, "===>init engine fail");
        } else {
            Log.e(TAG, "===>init engine success");
        }
    }

    public void startRecord(String callbackObject, String callbackFun, String params) {
        Log.e(TAG, "===>start record:" + params);

        this.callbackObject = callbackObject;
        this.callbackFun = callbackFun;

        byte[] session_id = new byte[64];
        int ret = SkEgn.skegn_start(engine, params.toString(), session_id, callback, mContext);

        if(ret == -1) {
            stopRecord();
        }
    }

    public void feedAudio(byte[] buffer) {
        Log.e(TAG, "===>feed audio:" + buffer.length);
        SkEgn.skegn_feed(engine, buffer, buffer.length);
    }

    public void stopRecord() {
        Log.e(TAG, "===>stop record");
        SkEgn.skegn_stop(engine);
    }

    public void deleteEngine() {
        Log.e(TAG, "===>delete engine");
        if(engine != 0) {
            SkEgn.skegn_delete(engine);
            // Reset to 0 so that a second deleteEngine call does nothing.
            engine = 0;
        }
    }

    public void cancelEngine() {
        Log.e(TAG, "===>cancel engine");
        SkEgn.skegn_cancel(engine);
    }
}
