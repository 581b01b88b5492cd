/*
 * Opens an assistant session whenever a permission-guarded broadcast with ACTION arrives, passing
 * the broadcast's extras on as the session arguments. The receiver is added in onReady and removed
 * in onShutdown, so requests are served only between those two callbacks.
 */
package com.zenrovex.situations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.service.voice.VoiceInteractionService;

public class SituationsAssistantService extends VoiceInteractionService {
    public static final String ACTION       = "com.zenrovex.situations.action.ASSISTANT";
    public static final String PERMISSION   = "com.zenrovex.situations.permission.ASSISTANT";

    @Override
    public void onReady() {
        super.onReady();

        IntentFilter filter = new IntentFilter(ACTION);
        // Only senders holding PERMISSION reach this receiver, and the null scheduler runs
        // onReceive on the main thread.
        registerReceiver(mBroadcastReceiver, filter, SituationsAssistantService.PERMISSION, null);
    }

    @Override
    public void onShutdown() {
        unregisterReceiver(mBroadcastReceiver);

        super.onShutdown();
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION)) {
                Bundle args = intent.getExtras();
                // These extras become the args that the session's onPrepareShow reads; zero
                // requests no show flags.
                showSession(args, 0);
            }
        }
    };
}
