/*
 * Gives the assistant its sessions: each request builds a new SituationsAssistantSession on this
 * service and ignores the arguments.
 */
package com.zenrovex.situations;

import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

public class SituationsAssistantSessionService extends VoiceInteractionSessionService {
    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        return new SituationsAssistantSession(this);
    }
}
