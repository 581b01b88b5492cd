/*
 * Handles one assistant session in two ways. An assist request opens the main activity in a new
 * task. A show request carrying an "ACTION" argument instead forwards one of three voice-control
 * settings intents, copying the matching extras across from the arguments.
 */
package com.zenrovex.situations;

import android.app.assist.AssistContent;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;

public class SituationsAssistantSession extends VoiceInteractionSession {

    public SituationsAssistantSession(Context context) {
        super(context);
    }

    @Override
    public void onHandleAssist(Bundle data, AssistStructure structure, AssistContent content) {
        super.onHandleAssist(data, structure, content);

        Intent intent = new Intent(getContext(), SituationsActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the session's context is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    @Override
    public void onPrepareShow(Bundle args, int showFlags) {
        super.onPrepareShow(args, showFlags);

        // If the arguments or their "ACTION" key are absent, no settings activity is started and
        // the session only disables its UI.
        String action = args != null ? args.getString("ACTION") : null;

        if (action != null) {
            if (action.equals("android.settings.VOICE_CONTROL_AIRPLANE_MODE")) {
                Intent intent = new Intent("android.settings.VOICE_CONTROL_AIRPLANE_MODE");
                // getBoolean yields false for a missing key, so args that carry only the action
                // ask for airplane mode off.
                intent.putExtra("airplane_mode_enabled", args.getBoolean("airplane_mode_enabled"));
                startVoiceActivity(intent);
            }

            if (action.equals("android.settings.VOICE_CONTROL_DO_NOT_DISTURB_MODE")) {
                Intent intent = new Intent("android.settings.VOICE_CONTROL_DO_NOT_DISTURB_MODE");
                intent.putExtra("android.settings.extra.do_not_disturb_mode_enabled", args.getBoolean("android.settings.extra.do_not_disturb_mode_enabled"));
                // A missing minutes key reads as 0 through getInt.
                intent.putExtra("android.settings.extra.do_not_disturb_mode_minutes", args.getInt("android.settings.extra.do_not_disturb_mode_minutes"));
                startVoiceActivity(intent);
            }

            // The three checks are independent, but an action can equal only one of them, so at
            // most one voice activity starts per show.
            if (action.equals("android.settings.VOICE_CONTROL_BATTERY_SAVER_MODE")) {
                Intent intent = new Intent("android.settings.VOICE_CONTROL_BATTERY_SAVER_MODE");
                intent.putExtra("android.settings.extra.battery_saver_mode_enabled", args.getBoolean("android.settings.extra.battery_saver_mode_enabled"));
                startVoiceActivity(intent);
            }
        }

        setUiEnabled(false);
    }
}
