/*
 * Unpacks the "type" and "data" string extras of each received broadcast and hands them to an
 * optional OnDataListener. With no listener, as after the no-argument constructor, broadcasts are
 * dropped.
 */
package com.baidu.wifiblecollector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast Receiver
 */
public class WifiBleDataReceiver extends BroadcastReceiver {

    public interface OnDataListener {
        void onData(String type, String data);
    }

    private OnDataListener listener;

    public WifiBleDataReceiver(OnDataListener l) {
        this();
        listener = l;
    }

    public WifiBleDataReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Either extra may be null when the sender left it out; both are passed on unchecked.
        String type = intent.getStringExtra("type");
        String data = intent.getStringExtra("data");
        if (listener != null)
            listener.onData(type, data);
    }
}
