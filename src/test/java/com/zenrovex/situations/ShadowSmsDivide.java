package com.zenrovex.situations;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * Robolectric's SmsManager records what is sent but cannot divide a message (divideMessage asks a
 * telephony service it does not have). This divides it as Android does, by the SMS encoding's
 * lengths. Named in robolectric.properties, so every test has it.
 */
@Implements(SmsManager.class)
public class ShadowSmsDivide extends ShadowSmsManager {
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        return SmsMessage.fragmentText(text);
    }
}
