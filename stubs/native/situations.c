/*
 * Stand-in for the app's Qt/C++ side (its UI and rules engine, not in this repository): a JNI
 * library that implements every native method the Java files declare. Each logs its call as
 * android.util.Log.i("SituationsNative", "Class.method(arg, arg)"): ints as %d, doubles as %g,
 * booleans as true/false, strings as they are, byte[] as its text, objects by toString().
 * qtTranslate returns the id it is given.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct text {
  char *chars;
  size_t length;
  size_t capacity;
};

static void append(struct text *t, const char *chars, size_t length) {
  if (t->length + length + 1 > t->capacity) {
    size_t capacity = 2 * (t->length + length + 1);
    char *grown = realloc(t->chars, capacity);
    if (grown == NULL) return;
    t->chars = grown;
    t->capacity = capacity;
  }
  memcpy(t->chars + t->length, chars, length);
  t->length += length;
  t->chars[t->length] = '\0';
}

static void append_str(struct text *t, const char *chars) {
  append(t, chars, strlen(chars));
}

static struct text begin(const char *name) {
  struct text t = {NULL, 0, 0};
  append_str(&t, name);
  append_str(&t, "(");
  return t;
}

static void separate(struct text *t, int index) {
  if (index > 0) append_str(t, ", ");
}

static void add_int(JNIEnv *env, struct text *t, jint value, int index) {
  char chars[32];
  snprintf(chars, sizeof chars, "%d", (int) value);
  separate(t, index);
  append_str(t, chars);
}

static void add_double(JNIEnv *env, struct text *t, jdouble value, int index) {
  char chars[64];
  snprintf(chars, sizeof chars, "%g", (double) value);
  separate(t, index);
  append_str(t, chars);
}

static void add_bool(JNIEnv *env, struct text *t, jboolean value, int index) {
  separate(t, index);
  append_str(t, value ? "true" : "false");
}

static void add_string(JNIEnv *env, struct text *t, jstring value, int index) {
  separate(t, index);
  if (value == NULL) {
    append_str(t, "null");
    return;
  }
  const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
  if (chars == NULL) return;
  append_str(t, chars);
  (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void add_bytes(JNIEnv *env, struct text *t, jbyteArray value, int index) {
  separate(t, index);
  if (value == NULL) {
    append_str(t, "null");
    return;
  }
  jsize length = (*env)->GetArrayLength(env, value);
  jbyte *bytes = (*env)->GetByteArrayElements(env, value, NULL);
  if (bytes == NULL) return;
  append(t, (const char *) bytes, (size_t) length);
  (*env)->ReleaseByteArrayElements(env, value, bytes, JNI_ABORT);
}

static void add_object(JNIEnv *env, struct text *t, jobject value, int index) {
  if (value == NULL) {
    separate(t, index);
    append_str(t, "null");
    return;
  }
  jclass object = (*env)->FindClass(env, "java/lang/Object");
  if (object == NULL) return;
  jmethodID toString = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
  if (toString == NULL) return;
  jstring chars = (jstring) (*env)->CallObjectMethod(env, value, toString);
  if ((*env)->ExceptionCheck(env)) return;
  add_string(env, t, chars, index);
}

/* Logs the finished call; FindClass uses the caller's class loader, the Robolectric sandbox's. */
static void say(JNIEnv *env, struct text *t) {
  append_str(t, ")");
  if (t->chars != NULL && !(*env)->ExceptionCheck(env)) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log != NULL) {
      jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
      if (i != NULL) {
        (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "SituationsNative"), (*env)->NewStringUTF(env, t->chars));
      }
    }
  }
  free(t->chars);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_SituationsActivity_indExportData(JNIEnv *env, jobject self, jboolean success) {
  struct text t = begin("SituationsActivity.indExportData");
  add_bool(env, &t, success, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_SituationsActivity_indImportData(JNIEnv *env, jobject self, jbyteArray data, jboolean success) {
  struct text t = begin("SituationsActivity.indImportData");
  add_bytes(env, &t, data, 0);
  add_bool(env, &t, success, 1);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_SituationsActivity_updatePurchase(JNIEnv *env, jobject self, jstring json) {
  struct text t = begin("SituationsActivity.updatePurchase");
  add_string(env, &t, json, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_SituationsCallMonitor_callActiveChanged(JNIEnv *env, jobject self, jboolean isCallActive) {
  struct text t = begin("SituationsCallMonitor.callActiveChanged");
  add_bool(env, &t, isCallActive, 0);
  say(env, &t);
}

JNIEXPORT jstring JNICALL
Java_com_zenrovex_situations_SituationsPlatform_qtTranslate(JNIEnv *env, jobject self, jstring trId) {
  struct text t = begin("SituationsPlatform.qtTranslate");
  add_string(env, &t, trId, 0);
  say(env, &t);
  return trId;
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_SituationsPlatform_qtTrace(JNIEnv *env, jobject self, jstring traceStr) {
  struct text t = begin("SituationsPlatform.qtTrace");
  add_string(env, &t, traceStr, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_SituationsPlatform_localeChanged(JNIEnv *env, jobject self, jstring language, jstring country) {
  struct text t = begin("SituationsPlatform.localeChanged");
  add_string(env, &t, language, 0);
  add_string(env, &t, country, 1);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_SituationsService_detailsReceived(JNIEnv *env, jobject self, jstring details) {
  struct text t = begin("SituationsService.detailsReceived");
  add_string(env, &t, details, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_SituationsService_purchasesReceived(JNIEnv *env, jobject self, jstring purchases) {
  struct text t = begin("SituationsService.purchasesReceived");
  add_string(env, &t, purchases, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_SituationsService_updatePurchase(JNIEnv *env, jobject self, jstring purchase) {
  struct text t = begin("SituationsService.updatePurchase");
  add_string(env, &t, purchase, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_SituationsTimer_timeout(JNIEnv *env, jobject self) {
  struct text t = begin("SituationsTimer.timeout");
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsAccessory_audioChanged(JNIEnv *env, jobject self, jboolean audio) {
  struct text t = begin("SituationsAccessory.audioChanged");
  add_bool(env, &t, audio, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsAccessory_chargerChanged(JNIEnv *env, jobject self, jboolean charger) {
  struct text t = begin("SituationsAccessory.chargerChanged");
  add_bool(env, &t, charger, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsActivity_activityChanged(JNIEnv *env, jobject self, jstring probabilities) {
  struct text t = begin("SituationsActivity.activityChanged");
  add_string(env, &t, probabilities, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsBattery_levelChanged(JNIEnv *env, jobject self, jint level) {
  struct text t = begin("SituationsBattery.levelChanged");
  add_int(env, &t, level, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsBluetooth_enabledChanged(JNIEnv *env, jobject self, jboolean enabled) {
  struct text t = begin("SituationsBluetooth.enabledChanged");
  add_bool(env, &t, enabled, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsBrightness_automaticChanged(JNIEnv *env, jobject self, jboolean enabled) {
  struct text t = begin("SituationsBrightness.automaticChanged");
  add_bool(env, &t, enabled, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsBrightness_brightnessChanged(JNIEnv *env, jobject self, jint level) {
  struct text t = begin("SituationsBrightness.brightnessChanged");
  add_int(env, &t, level, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsBtScan_enabledChanged(JNIEnv *env, jobject self, jboolean enabled) {
  struct text t = begin("SituationsBtScan.enabledChanged");
  add_bool(env, &t, enabled, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsBtScan_scanningChanged(JNIEnv *env, jobject self, jboolean enabled) {
  struct text t = begin("SituationsBtScan.scanningChanged");
  add_bool(env, &t, enabled, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsBtScan_connectedChanged(JNIEnv *env, jobject self, jstring devices) {
  struct text t = begin("SituationsBtScan.connectedChanged");
  add_string(env, &t, devices, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsBtScan_deviceFound(JNIEnv *env, jobject self, jstring device) {
  struct text t = begin("SituationsBtScan.deviceFound");
  add_string(env, &t, device, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsBtScan_pairedChanged(JNIEnv *env, jobject self, jstring devices) {
  struct text t = begin("SituationsBtScan.pairedChanged");
  add_string(env, &t, devices, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsCalendar_dataChanged(JNIEnv *env, jobject self) {
  struct text t = begin("SituationsCalendar.dataChanged");
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsCallState_callStateChanged(JNIEnv *env, jobject self, jint state) {
  struct text t = begin("SituationsCallState.callStateChanged");
  add_int(env, &t, state, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsCell_permissionChanged(JNIEnv *env, jobject self, jboolean permission) {
  struct text t = begin("SituationsCell.permissionChanged");
  add_bool(env, &t, permission, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsCell_cellsChanged(JNIEnv *env, jclass self) {
  struct text t = begin("SituationsCell.cellsChanged");
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsClose_updatingChanged(JNIEnv *env, jobject self, jboolean value) {
  struct text t = begin("SituationsClose.updatingChanged");
  add_bool(env, &t, value, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsClose_applicationsChanged(JNIEnv *env, jobject self, jstring data) {
  struct text t = begin("SituationsClose.applicationsChanged");
  add_string(env, &t, data, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsClose_applicationKilled(JNIEnv *env, jobject self, jstring applicationId) {
  struct text t = begin("SituationsClose.applicationKilled");
  add_string(env, &t, applicationId, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsDaylight_accepted(JNIEnv *env, jclass self, jdouble latitude, jdouble longitude, jdouble zoomLevel) {
  struct text t = begin("SituationsDaylight.accepted");
  add_double(env, &t, latitude, 0);
  add_double(env, &t, longitude, 1);
  add_double(env, &t, zoomLevel, 2);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsDaylight_rejected(JNIEnv *env, jclass self) {
  struct text t = begin("SituationsDaylight.rejected");
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsDaylight_locationChanged(JNIEnv *env, jobject self, jdouble latitude, jdouble longitude) {
  struct text t = begin("SituationsDaylight.locationChanged");
  add_double(env, &t, latitude, 0);
  add_double(env, &t, longitude, 1);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsDisplay_activeChanged(JNIEnv *env, jobject self, jboolean state) {
  struct text t = begin("SituationsDisplay.activeChanged");
  add_bool(env, &t, state, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsDoNotDisturb_enabledChanged(JNIEnv *env, jobject self, jboolean state) {
  struct text t = begin("SituationsDoNotDisturb.enabledChanged");
  add_bool(env, &t, state, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsDoNotDisturb_permissionChanged(JNIEnv *env, jobject self, jboolean state) {
  struct text t = begin("SituationsDoNotDisturb.permissionChanged");
  add_bool(env, &t, state, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsFlightMode_enabledChanged(JNIEnv *env, jobject self, jboolean state) {
  struct text t = begin("SituationsFlightMode.enabledChanged");
  add_bool(env, &t, state, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsFlightMode_permissionChanged(JNIEnv *env, jobject self, jboolean state) {
  struct text t = begin("SituationsFlightMode.permissionChanged");
  add_bool(env, &t, state, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsGps_enabledChanged(JNIEnv *env, jobject self, jboolean state) {
  struct text t = begin("SituationsGps.enabledChanged");
  add_bool(env, &t, state, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsLaunch_updatingChanged(JNIEnv *env, jobject self, jboolean state) {
  struct text t = begin("SituationsLaunch.updatingChanged");
  add_bool(env, &t, state, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsLaunch_applicationsChanged(JNIEnv *env, jobject self, jstring applications) {
  struct text t = begin("SituationsLaunch.applicationsChanged");
  add_string(env, &t, applications, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsLocation_accepted(JNIEnv *env, jclass self, jdouble latitude, jdouble longitude, jdouble radius, jdouble zoomLevel) {
  struct text t = begin("SituationsLocation.accepted");
  add_double(env, &t, latitude, 0);
  add_double(env, &t, longitude, 1);
  add_double(env, &t, radius, 2);
  add_double(env, &t, zoomLevel, 3);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsLocation_rejected(JNIEnv *env, jclass self) {
  struct text t = begin("SituationsLocation.rejected");
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsLocation_locationChanged(JNIEnv *env, jobject self, jdouble latitude, jdouble longitude, jdouble accuracy) {
  struct text t = begin("SituationsLocation.locationChanged");
  add_double(env, &t, latitude, 0);
  add_double(env, &t, longitude, 1);
  add_double(env, &t, accuracy, 2);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsMissedCalls_missedCallsChanged(JNIEnv *env, jobject self, jboolean state) {
  struct text t = begin("SituationsMissedCalls.missedCallsChanged");
  add_bool(env, &t, state, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsMissedSms_missedSmsChanged(JNIEnv *env, jobject self, jboolean state) {
  struct text t = begin("SituationsMissedSms.missedSmsChanged");
  add_bool(env, &t, state, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsMobileData_enabledChanged(JNIEnv *env, jobject self, jboolean state) {
  struct text t = begin("SituationsMobileData.enabledChanged");
  add_bool(env, &t, state, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsSmsReply_smsReceived(JNIEnv *env, jobject self, jstring from) {
  struct text t = begin("SituationsSmsReply.smsReceived");
  add_string(env, &t, from, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsSmsReply_missedCall(JNIEnv *env, jobject self, jstring from) {
  struct text t = begin("SituationsSmsReply.missedCall");
  add_string(env, &t, from, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsSmsSend_contactsChanged(JNIEnv *env, jobject self, jstring contacts) {
  struct text t = begin("SituationsSmsSend.contactsChanged");
  add_string(env, &t, contacts, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsSmsSend_updatingChanged(JNIEnv *env, jobject self, jboolean active) {
  struct text t = begin("SituationsSmsSend.updatingChanged");
  add_bool(env, &t, active, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsSync_enabledChanged(JNIEnv *env, jobject self, jboolean enabled) {
  struct text t = begin("SituationsSync.enabledChanged");
  add_bool(env, &t, enabled, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsTethering_enabledChanged(JNIEnv *env, jobject self, jboolean enabled) {
  struct text t = begin("SituationsTethering.enabledChanged");
  add_bool(env, &t, enabled, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsVolumeAlarm_volumeChanged(JNIEnv *env, jobject self, jint volume) {
  struct text t = begin("SituationsVolumeAlarm.volumeChanged");
  add_int(env, &t, volume, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsVolumeContact_incomingCallChanged(JNIEnv *env, jobject self, jstring number) {
  struct text t = begin("SituationsVolumeContact.incomingCallChanged");
  add_string(env, &t, number, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsVolumeContact_smsReceived(JNIEnv *env, jobject self, jstring number) {
  struct text t = begin("SituationsVolumeContact.smsReceived");
  add_string(env, &t, number, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsVolumeContact_contactsChanged(JNIEnv *env, jobject self, jstring contacts) {
  struct text t = begin("SituationsVolumeContact.contactsChanged");
  add_string(env, &t, contacts, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsVolumeContact_updatingChanged(JNIEnv *env, jobject self, jboolean updating) {
  struct text t = begin("SituationsVolumeContact.updatingChanged");
  add_bool(env, &t, updating, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsVolumeContact_profileChanged(JNIEnv *env, jobject self, jint profile) {
  struct text t = begin("SituationsVolumeContact.profileChanged");
  add_int(env, &t, profile, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsVolumeMedia_volumeChanged(JNIEnv *env, jobject self, jint volume) {
  struct text t = begin("SituationsVolumeMedia.volumeChanged");
  add_int(env, &t, volume, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsVolumeNotifications_volumeChanged(JNIEnv *env, jobject self, jint volume) {
  struct text t = begin("SituationsVolumeNotifications.volumeChanged");
  add_int(env, &t, volume, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsVolumeRingtone_volumeChanged(JNIEnv *env, jobject self, jint volume) {
  struct text t = begin("SituationsVolumeRingtone.volumeChanged");
  add_int(env, &t, volume, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsVolumeSystem_volumeChanged(JNIEnv *env, jobject self, jint value) {
  struct text t = begin("SituationsVolumeSystem.volumeChanged");
  add_int(env, &t, value, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsVolumeVoiceCall_volumeChanged(JNIEnv *env, jobject self, jint value) {
  struct text t = begin("SituationsVolumeVoiceCall.volumeChanged");
  add_int(env, &t, value, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsWallpaper_accepted(JNIEnv *env, jclass self, jstring uri) {
  struct text t = begin("SituationsWallpaper.accepted");
  add_string(env, &t, uri, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsWallpaper_rejected(JNIEnv *env, jclass self) {
  struct text t = begin("SituationsWallpaper.rejected");
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsWlan_enabledChanged(JNIEnv *env, jobject self, jboolean value) {
  struct text t = begin("SituationsWlan.enabledChanged");
  add_bool(env, &t, value, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsWlanScan_connectedChanged(JNIEnv *env, jobject self, jstring value) {
  struct text t = begin("SituationsWlanScan.connectedChanged");
  add_string(env, &t, value, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsWlanScan_currentScanChanged(JNIEnv *env, jobject self, jstring value) {
  struct text t = begin("SituationsWlanScan.currentScanChanged");
  add_string(env, &t, value, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsWlanScan_enabledChanged(JNIEnv *env, jobject self, jboolean value) {
  struct text t = begin("SituationsWlanScan.enabledChanged");
  add_bool(env, &t, value, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsWlanScan_permissionChanged(JNIEnv *env, jobject self, jboolean value) {
  struct text t = begin("SituationsWlanScan.permissionChanged");
  add_bool(env, &t, value, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsWlanScan_scanAlwaysChanged(JNIEnv *env, jobject self, jboolean value) {
  struct text t = begin("SituationsWlanScan.scanAlwaysChanged");
  add_bool(env, &t, value, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_situations_plugins_SituationsWlanScan_scanningChanged(JNIEnv *env, jobject self, jboolean value) {
  struct text t = begin("SituationsWlanScan.scanningChanged");
  add_bool(env, &t, value, 0);
  say(env, &t);
}

JNIEXPORT void JNICALL
Java_com_zenrovex_uilib_SafeMargins_changed(JNIEnv *env, jobject self, jobject viewRect, jobject safeRect) {
  struct text t = begin("SafeMargins.changed");
  add_object(env, &t, viewRect, 0);
  add_object(env, &t, safeRect, 1);
  say(env, &t);
}
