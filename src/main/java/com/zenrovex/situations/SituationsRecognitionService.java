package com.zenrovex.situations;

import android.content.Intent;
import android.speech.RecognitionService;

/**
 * The recognition service that Android requires of a voice interaction service before it offers
 * SituationsAssistantService as the assistant. The app recognises no speech, so the callbacks do
 * nothing.
 */
public class SituationsRecognitionService extends RecognitionService {
    @Override
    protected void onStartListening(Intent recognizerIntent, Callback listener) {}

    @Override
    protected void onCancel(Callback listener) {}

    @Override
    protected void onStopListening(Callback listener) {}
}
