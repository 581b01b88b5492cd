/*
 * Checks the assistant path from broadcast to voice activity. SituationsAssistantService turns a
 * permission-guarded broadcast into a session bundle, and SituationsAssistantSession turns the
 * bundle's ACTION value and extras into the intent it starts as a voice activity. show() builds a
 * session from SituationsAssistantSessionService and prepares it with a bundle, as the system does
 * before it shows one. The last test checks that an assist request opens SituationsActivity, that
 * the service's declaration parses, and that isActiveAssistant follows the secure voice
 * interaction setting.
 */
package com.zenrovex.situations;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.service.voice.VoiceInteractionServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVoiceInteractionSession;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsAssistantTest {
    /**
     * onNewSession creates the session and the shadow's create() runs its onCreate. onPrepareShow
     * then hands over the args, so by the time show() returns, any voice activity the bundle asks
     * for has been started.
     */
    private static SituationsAssistantSession show(Bundle args) {
        SituationsAssistantSession session = (SituationsAssistantSession) Robolectric.buildService(SituationsAssistantSessionService.class).create().get().onNewSession(null);
        ShadowVoiceInteractionSession shadow = shadowOf(session);
        shadow.create();
        session.onPrepareShow(args, 0);
        // The session disables its UI while preparing, so it shows no window of its own.
        assertFalse(shadow.isUiEnabled());
        return session;
    }

    @Test
    public void broadcastShowsASessionThatStartsTheVoiceActivity() {
        SituationsAssistantService service = Robolectric.buildService(SituationsAssistantService.class).create().get();
        // The system calls onReady before the service handles requests, and the test does the same
        // before it broadcasts.
        service.onReady();
        Bundle extras = new Bundle();
        extras.putString("ACTION", Settings.ACTION_VOICE_CONTROL_AIRPLANE_MODE);
        extras.putBoolean(Settings.EXTRA_AIRPLANE_MODE_ENABLED, true);
        // The broadcast carries the action under the ACTION key together with the setting's extra.
        // Receivers must hold the service's PERMISSION to get it.
        service.sendBroadcast(new Intent(SituationsAssistantService.ACTION).putExtras(extras), SituationsAssistantService.PERMISSION);
        shadowOf(getMainLooper()).idle();
        // The bundle the service passed to showSession still holds the ACTION key, so the
        // broadcast's extras went through unchanged.
        Bundle shown = shadowOf(service).getLastSessionBundle();
        assertEquals(Settings.ACTION_VOICE_CONTROL_AIRPLANE_MODE, shown.getString("ACTION"));

        // The same bundle fed to a new session yields a voice activity intent with the ACTION
        // value as its action and the bundle's extras, under the key the airplane mode extra uses.
        Intent voice = shadowOf(show(shown)).getLastVoiceActivityIntent();
        assertEquals(Settings.ACTION_VOICE_CONTROL_AIRPLANE_MODE, voice.getAction());
        assertTrue(voice.getBooleanExtra("airplane_mode_enabled", false));
    }

    @Test
    public void eachVoiceControlCarriesItsExtras() {
        // An int extra, such as the do-not-disturb minutes, comes through as an int alongside the
        // booleans.
        Bundle dnd = new Bundle();
        dnd.putString("ACTION", "android.settings.VOICE_CONTROL_DO_NOT_DISTURB_MODE");
        dnd.putBoolean("android.settings.extra.do_not_disturb_mode_enabled", true);
        dnd.putInt("android.settings.extra.do_not_disturb_mode_minutes", 30);
        Intent voice = shadowOf(show(dnd)).getLastVoiceActivityIntent();
        assertTrue(voice.getBooleanExtra("android.settings.extra.do_not_disturb_mode_enabled", false));
        assertEquals(30, voice.getIntExtra("android.settings.extra.do_not_disturb_mode_minutes", 0));

        Bundle saver = new Bundle();
        saver.putString("ACTION", "android.settings.VOICE_CONTROL_BATTERY_SAVER_MODE");
        saver.putBoolean("android.settings.extra.battery_saver_mode_enabled", true);
        voice = shadowOf(show(saver)).getLastVoiceActivityIntent();
        assertEquals("android.settings.VOICE_CONTROL_BATTERY_SAVER_MODE", voice.getAction());
        assertTrue(voice.getBooleanExtra("android.settings.extra.battery_saver_mode_enabled", false));

        // A bundle with no ACTION, or no bundle at all, starts no voice activity.
        assertNull(shadowOf(show(new Bundle())).getLastVoiceActivityIntent());
        assertNull(shadowOf(show(null)).getLastVoiceActivityIntent());
    }

    @Test
    public void assistOpensTheAppAndTheActiveAssistantFollowsTheSetting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The application is set as the shared context, and the activity that the assist request
        // starts is looked for there.
        SituationsCommon.setContext(app);
        show(new Bundle()).onHandleAssist(new Bundle(), null, null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SituationsActivity.class.getName(), started.getComponent().getClassName());

        // Android offers the service as the assistant only when its declaration parses.
        ComponentName assistant = new ComponentName(app, SituationsAssistantService.class);
        // GET_META_DATA makes the service info carry the metadata that VoiceInteractionServiceInfo
        // parses.
        ServiceInfo info = app.getPackageManager().getServiceInfo(assistant, PackageManager.GET_META_DATA);
        assertNull(new VoiceInteractionServiceInfo(app.getPackageManager(), info).getParseError());

        // While the secure setting is unset the service is not the assistant. Storing its
        // flattened component name there makes it the assistant.
        assertFalse(SituationsCommon.isActiveAssistant());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.VOICE_INTERACTION_SERVICE, assistant.flattenToString());
        assertTrue(SituationsCommon.isActiveAssistant());
    }
}
