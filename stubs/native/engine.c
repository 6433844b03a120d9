/* Stand-in for the game's native side (the cocos2d-x game library, not rebuilt here).
 * It implements the project's native methods: each call is printed to stderr as
 * "engine: <Class>.<method>(<args>)" and kept, so that org.cocos2dx.lib.Cocos2dxEngine.received()
 * can read it back. After onConfigurationReady it tells the SDK the game is ready, as a game does. */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *received = NULL;
static size_t receivedLength = 0;

static void record(const char *format, ...)
{
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof(line), format, args);
    va_end(args);

    fprintf(stderr, "engine: %s\n", line);
    fflush(stderr);

    pthread_mutex_lock(&lock);
    size_t length = strlen(line);
    received = realloc(received, receivedLength + length + 2);
    memcpy(received + receivedLength, line, length);
    receivedLength += length;
    received[receivedLength++] = '\n';
    received[receivedLength] = '\0';
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_org_cocos2dx_lib_Cocos2dxEngine_received(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jstring result = (*env)->NewStringUTF(env, received ? received : "");
    pthread_mutex_unlock(&lock);
    return result;
}

/* ServiceManager.instance().getAppLifeCycleMgr().appIsReady() */
static void appIsReady(JNIEnv *env)
{
    jclass serviceManagerClass = (*env)->FindClass(env, "com/privotec/publishingsdk/core/ServiceManager");
    jmethodID instance = (*env)->GetStaticMethodID(env, serviceManagerClass, "instance", "()Lcom/privotec/publishingsdk/core/ServiceManager;");
    jobject serviceManager = (*env)->CallStaticObjectMethod(env, serviceManagerClass, instance);
    if (serviceManager == NULL)
        return; /* the SDK is gone (the activity was destroyed meanwhile) */
    jmethodID getAppLifeCycleMgr = (*env)->GetMethodID(env, serviceManagerClass, "getAppLifeCycleMgr", "()Lcom/privotec/publishingsdk/core/AppLifeCycleMgr;");
    jobject appLifeCycleMgr = (*env)->CallObjectMethod(env, serviceManager, getAppLifeCycleMgr);
    if (appLifeCycleMgr == NULL)
        return;
    jclass appLifeCycleMgrClass = (*env)->GetObjectClass(env, appLifeCycleMgr);
    jmethodID appIsReadyMethod = (*env)->GetMethodID(env, appLifeCycleMgrClass, "appIsReady", "()V");
    record("game: appIsReady");
    (*env)->CallVoidMethod(env, appLifeCycleMgr, appIsReadyMethod);
}

/* com.privotec.mobile.services.PSDKServicesWrapperJni */
JNIEXPORT void JNICALL Java_com_privotec_mobile_services_PSDKServicesWrapperJni_onConfigurationReady(JNIEnv *env, jobject obj)
{
    record("PSDKServicesWrapperJni.onConfigurationReady()");
    appIsReady(env);
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_services_PSDKServicesWrapperJni_onPSDKReady(JNIEnv *env, jobject obj)
{
    record("PSDKServicesWrapperJni.onPSDKReady()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_services_PSDKServicesWrapperJni_onSplashScreenAdded(JNIEnv *env, jobject obj)
{
    record("PSDKServicesWrapperJni.onSplashScreenAdded()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_services_PSDKServicesWrapperJni_onSplashScreenDone(JNIEnv *env, jobject obj)
{
    record("PSDKServicesWrapperJni.onSplashScreenDone()");
}

/* com.privotec.mobile.services.BannersDelegateWrapperJni */
JNIEXPORT void JNICALL Java_com_privotec_mobile_services_BannersDelegateWrapperJni_onBannerShown(JNIEnv *env, jobject obj)
{
    record("BannersDelegateWrapperJni.onBannerShown()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_services_BannersDelegateWrapperJni_onBannerHidden(JNIEnv *env, jobject obj)
{
    record("BannersDelegateWrapperJni.onBannerHidden()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_services_BannersDelegateWrapperJni_onBannerConfigurationUpdate(JNIEnv *env, jobject obj)
{
    record("BannersDelegateWrapperJni.onBannerConfigurationUpdate()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_services_BannersDelegateWrapperJni_onBannerFailed(JNIEnv *env, jobject obj)
{
    record("BannersDelegateWrapperJni.onBannerFailed()");
}

/* com.privotec.mobile.acs.services.LocationMgrDelegateWrapperJni */
static void recordLocation(JNIEnv *env, const char *method, jstring location, const char *value)
{
    const char *chars = location ? (*env)->GetStringUTFChars(env, location, NULL) : NULL;
    record("LocationMgrDelegateWrapperJni.%s(%s, %s)", method, chars ? chars : "null", value);
    if (chars) {
        (*env)->ReleaseStringUTFChars(env, location, chars);
    }
}

static void recordLocationAttributes(JNIEnv *env, const char *method, jstring location, jlong attributes)
{
    char value[32];
    snprintf(value, sizeof(value), "%lld", (long long)attributes);
    recordLocation(env, method, location, value);
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_LocationMgrDelegateWrapperJni_onConfigurationLoaded(JNIEnv *env, jobject obj)
{
    record("LocationMgrDelegateWrapperJni.onConfigurationLoaded()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_LocationMgrDelegateWrapperJni_onLocationLoaded(JNIEnv *env, jobject obj, jstring location, jlong attributes)
{
    recordLocationAttributes(env, "onLocationLoaded", location, attributes);
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_LocationMgrDelegateWrapperJni_onLocationFailed(JNIEnv *env, jobject obj, jstring location, jstring error)
{
    const char *chars = error ? (*env)->GetStringUTFChars(env, error, NULL) : NULL;
    recordLocation(env, "onLocationFailed", location, chars ? chars : "null");
    if (chars) {
        (*env)->ReleaseStringUTFChars(env, error, chars);
    }
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_LocationMgrDelegateWrapperJni_onLocationShown(JNIEnv *env, jobject obj, jstring location, jlong attributes)
{
    recordLocationAttributes(env, "onLocationShown", location, attributes);
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_LocationMgrDelegateWrapperJni_onLocationShowFailed(JNIEnv *env, jobject obj, jstring location, jlong attributes)
{
    recordLocationAttributes(env, "onLocationShowFailed", location, attributes);
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_LocationMgrDelegateWrapperJni_onLocationClosed(JNIEnv *env, jobject obj, jstring location, jlong attributes)
{
    recordLocationAttributes(env, "onLocationClosed", location, attributes);
}

/* com.privotec.mobile.acs.services.RewardedAdsDelegateWrapperJni */
JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_RewardedAdsDelegateWrapperJni_adIsNotReady(JNIEnv *env, jobject obj)
{
    record("RewardedAdsDelegateWrapperJni.adIsNotReady()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_RewardedAdsDelegateWrapperJni_adIsReady(JNIEnv *env, jobject obj)
{
    record("RewardedAdsDelegateWrapperJni.adIsReady()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_RewardedAdsDelegateWrapperJni_adShouldReward(JNIEnv *env, jobject obj)
{
    record("RewardedAdsDelegateWrapperJni.adShouldReward()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_RewardedAdsDelegateWrapperJni_adShouldNotReward(JNIEnv *env, jobject obj)
{
    record("RewardedAdsDelegateWrapperJni.adShouldNotReward()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_RewardedAdsDelegateWrapperJni_adWillShow(JNIEnv *env, jobject obj)
{
    record("RewardedAdsDelegateWrapperJni.adWillShow()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_RewardedAdsDelegateWrapperJni_adDidClose(JNIEnv *env, jobject obj)
{
    record("RewardedAdsDelegateWrapperJni.adDidClose()");
}

/* "<method>(<string>)": for the natives that take one string */
static void recordString(JNIEnv *env, const char *method, jstring value)
{
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    record("%s(%s)", method, chars ? chars : "null");
    if (chars) {
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

/* com.privotec.mobile.acs.services.ActionUtilsWrapperJni: the game keeps the variables it is given */
#define MAX_VARS 256
static char *varKeys[MAX_VARS];
static float varValues[MAX_VARS];
static int varCount = 0;

static int findVar(const char *key)
{
    for (int i = 0; i < varCount; i++) {
        if (strcmp(varKeys[i], key) == 0) {
            return i;
        }
    }
    return -1;
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_ActionUtilsWrapperJni_setVar(JNIEnv *env, jobject obj, jstring key, jfloat value)
{
    const char *chars = (*env)->GetStringUTFChars(env, key, NULL);
    record("ActionUtilsWrapperJni.setVar(%s, %g)", chars, value);
    pthread_mutex_lock(&lock);
    int i = findVar(chars);
    if (i < 0 && varCount < MAX_VARS) {
        i = varCount++;
        varKeys[i] = strdup(chars);
    }
    if (i >= 0) {
        varValues[i] = value;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, key, chars);
}

JNIEXPORT jfloat JNICALL Java_com_privotec_mobile_acs_services_ActionUtilsWrapperJni_getVar(JNIEnv *env, jobject obj, jstring key)
{
    const char *chars = (*env)->GetStringUTFChars(env, key, NULL);
    pthread_mutex_lock(&lock);
    int i = findVar(chars);
    jfloat value = i < 0 ? 0 : varValues[i];
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, key, chars);
    return value;
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_ActionUtilsWrapperJni_notifyCameraTookPicture(JNIEnv *env, jobject obj)
{
    record("ActionUtilsWrapperJni.notifyCameraTookPicture()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_ActionUtilsWrapperJni_inAppPurchaseComplete(JNIEnv *env, jobject obj, jstring item)
{
    recordString(env, "ActionUtilsWrapperJni.inAppPurchaseComplete", item);
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_ActionUtilsWrapperJni_inAppPurchaseRefund(JNIEnv *env, jobject obj)
{
    record("ActionUtilsWrapperJni.inAppPurchaseRefund()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_ActionUtilsWrapperJni_newPurchase(JNIEnv *env, jobject obj, jstring item)
{
    recordString(env, "ActionUtilsWrapperJni.newPurchase", item);
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_ActionUtilsWrapperJni_notifyInAppPurchaseSuccessGeneral(JNIEnv *env, jobject obj)
{
    record("ActionUtilsWrapperJni.notifyInAppPurchaseSuccessGeneral()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_ActionUtilsWrapperJni_notifyInAppPurchaseSuccessSpecific(JNIEnv *env, jobject obj, jstring item)
{
    recordString(env, "ActionUtilsWrapperJni.notifyInAppPurchaseSuccessSpecific", item);
}

/* com.privotec.mobile.acs.services.DynamicAppExpansionDelegateWrapperJni: the game hears its content's names
 * (a List) and, on a failure, the LoadingStatus, as their toString() */
static void recordContent(JNIEnv *env, const char *method, jobject names, jobject status, const char *loaded)
{
    jmethodID toString = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"), "toString", "()Ljava/lang/String;");
    jstring namesText = (jstring)(*env)->CallObjectMethod(env, names, toString);
    jstring statusText = status ? (jstring)(*env)->CallObjectMethod(env, status, toString) : NULL;
    const char *namesChars = (*env)->GetStringUTFChars(env, namesText, NULL);
    const char *statusChars = statusText ? (*env)->GetStringUTFChars(env, statusText, NULL) : NULL;
    record("DynamicAppExpansionDelegateWrapperJni.%s(%s%s%s)", method, namesChars, statusChars || loaded ? ", " : "",
           statusChars ? statusChars : loaded ? loaded : "");
    (*env)->ReleaseStringUTFChars(env, namesText, namesChars);
    if (statusChars) {
        (*env)->ReleaseStringUTFChars(env, statusText, statusChars);
    }
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_DynamicAppExpansionDelegateWrapperJni_contentDidLoad(JNIEnv *env, jobject obj, jobject names)
{
    recordContent(env, "contentDidLoad", names, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_DynamicAppExpansionDelegateWrapperJni_contentFailedToLoad(JNIEnv *env, jobject obj, jobject names, jobject status)
{
    recordContent(env, "contentFailedToLoad", names, status, NULL);
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_DynamicAppExpansionDelegateWrapperJni_contentLoadProgressUpdate(JNIEnv *env, jobject obj, jobject names, jint loaded)
{
    char value[16];
    snprintf(value, sizeof(value), "%d", (int)loaded);
    recordContent(env, "contentLoadProgressUpdate", names, NULL, value);
}

/* audio: com.privotec.mobile.services.AudioRecorder */
JNIEXPORT void JNICALL Java_com_privotec_mobile_services_AudioRecorder_notifyStopRecord(JNIEnv *env, jobject obj)
{
    record("AudioRecorder.notifyStopRecord()");
}

/* com.privotec.mobile.acs.services.S3ServiceWrapperJni: storage, remote resources */
JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_S3ServiceWrapperJni_notifyWrapper(JNIEnv *env, jobject obj, jstring event, jstring resource)
{
    const char *eventChars = event ? (*env)->GetStringUTFChars(env, event, NULL) : NULL;
    const char *resourceChars = resource ? (*env)->GetStringUTFChars(env, resource, NULL) : NULL;
    record("S3ServiceWrapperJni.notifyWrapper(%s, %s)", eventChars ? eventChars : "null", resourceChars ? resourceChars : "null");
    if (eventChars) {
        (*env)->ReleaseStringUTFChars(env, event, eventChars);
    }
    if (resourceChars) {
        (*env)->ReleaseStringUTFChars(env, resource, resourceChars);
    }
}

/* com.privotec.mobile.acs.services.GameDataManagerWrapperJni (in-app purchase): the game keeps the scores it is given */
static char *scoreKeys[MAX_VARS];
static int scoreValues[MAX_VARS];
static int scoreCount = 0;

static int findScore(const char *key)
{
    for (int i = 0; i < scoreCount; i++) {
        if (strcmp(scoreKeys[i], key) == 0) {
            return i;
        }
    }
    return -1;
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_GameDataManagerWrapperJni_setScore(JNIEnv *env, jobject obj, jstring scoreName, jint score)
{
    const char *chars = (*env)->GetStringUTFChars(env, scoreName, NULL);
    record("GameDataManagerWrapperJni.setScore(%s, %d)", chars, (int)score);
    pthread_mutex_lock(&lock);
    int i = findScore(chars);
    if (i < 0 && scoreCount < MAX_VARS) {
        i = scoreCount++;
        scoreKeys[i] = strdup(chars);
    }
    if (i >= 0) {
        scoreValues[i] = score;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, scoreName, chars);
}

JNIEXPORT jint JNICALL Java_com_privotec_mobile_acs_services_GameDataManagerWrapperJni_getScore(JNIEnv *env, jobject obj, jstring scoreName)
{
    const char *chars = (*env)->GetStringUTFChars(env, scoreName, NULL);
    pthread_mutex_lock(&lock);
    int i = findScore(chars);
    jint score = i < 0 ? 0 : scoreValues[i];
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, scoreName, chars);
    return score;
}

JNIEXPORT jboolean JNICALL Java_com_privotec_mobile_acs_services_GameDataManagerWrapperJni_scoreExists(JNIEnv *env, jobject obj, jstring scoreName)
{
    const char *chars = (*env)->GetStringUTFChars(env, scoreName, NULL);
    pthread_mutex_lock(&lock);
    jboolean exists = findScore(chars) >= 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, scoreName, chars);
    return exists;
}

/* the game's level: this stand-in plays no levels */
JNIEXPORT jint JNICALL Java_com_privotec_mobile_acs_services_GameDataManagerWrapperJni_getLevel(JNIEnv *env, jobject obj)
{
    return 0;
}

/* com.privotec.mobile.acs.services.WebViewDelegateWrapperJni: the promotion page and the app shelf */
JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_WebViewDelegateWrapperJni_onPlaySound(JNIEnv *env, jobject obj, jstring soundName)
{
    recordString(env, "WebViewDelegateWrapperJni.onPlaySound", soundName);
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_WebViewDelegateWrapperJni_onStartAnimationEnded(JNIEnv *env, jobject obj)
{
    record("WebViewDelegateWrapperJni.onStartAnimationEnded()");
}

/* social game: com.privotec.mobile.services.SocialGameDelegateWrapperJni */
JNIEXPORT void JNICALL Java_com_privotec_mobile_services_SocialGameDelegateWrapperJni_socialServiceConnected(JNIEnv *env, jobject obj)
{
    record("SocialGameDelegateWrapperJni.socialServiceConnected()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_services_SocialGameDelegateWrapperJni_connectionFailed(JNIEnv *env, jobject obj, jstring error)
{
    recordString(env, "SocialGameDelegateWrapperJni.connectionFailed", error);
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_services_SocialGameDelegateWrapperJni_connectDialogWillShow(JNIEnv *env, jobject obj)
{
    record("SocialGameDelegateWrapperJni.connectDialogWillShow()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_services_SocialGameDelegateWrapperJni_connectDialogDidClose(JNIEnv *env, jobject obj)
{
    record("SocialGameDelegateWrapperJni.connectDialogDidClose()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_services_SocialGameDelegateWrapperJni_achievementsWillShow(JNIEnv *env, jobject obj)
{
    record("SocialGameDelegateWrapperJni.achievementsWillShow()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_services_SocialGameDelegateWrapperJni_achievementsDidClose(JNIEnv *env, jobject obj, jboolean showUserSettings)
{
    record("SocialGameDelegateWrapperJni.achievementsDidClose(%s)", showUserSettings ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_services_SocialGameDelegateWrapperJni_leaderboardWillShow(JNIEnv *env, jobject obj)
{
    record("SocialGameDelegateWrapperJni.leaderboardWillShow()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_services_SocialGameDelegateWrapperJni_leaderboardDidClose(JNIEnv *env, jobject obj, jboolean showUserSettings)
{
    record("SocialGameDelegateWrapperJni.leaderboardDidClose(%s)", showUserSettings ? "true" : "false");
}

/* YouTube view: com.privotec.mobile.acs.services.YouTubeDelegateWrapperJni */
JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_YouTubeDelegateWrapperJni_onLoad(JNIEnv *env, jobject obj)
{
    record("YouTubeDelegateWrapperJni.onLoad()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_YouTubeDelegateWrapperJni_onClose(JNIEnv *env, jobject obj)
{
    record("YouTubeDelegateWrapperJni.onClose()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_YouTubeDelegateWrapperJni_onError(JNIEnv *env, jobject obj)
{
    record("YouTubeDelegateWrapperJni.onError()");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_YouTubeDelegateWrapperJni_onImageDownloadWithNotification(JNIEnv *env, jobject obj, jstring videoId, jstring thumbnailFilePath, jboolean success, jstring notificationId)
{
    const char *video = videoId ? (*env)->GetStringUTFChars(env, videoId, NULL) : NULL;
    const char *path = thumbnailFilePath ? (*env)->GetStringUTFChars(env, thumbnailFilePath, NULL) : NULL;
    const char *notification = notificationId ? (*env)->GetStringUTFChars(env, notificationId, NULL) : NULL;
    record("YouTubeDelegateWrapperJni.onImageDownloadWithNotification(%s, %s, %s, %s)", video ? video : "null",
           path ? path : "null", success ? "true" : "false", notification ? notification : "null");
    if (video) {
        (*env)->ReleaseStringUTFChars(env, videoId, video);
    }
    if (path) {
        (*env)->ReleaseStringUTFChars(env, thumbnailFilePath, path);
    }
    if (notification) {
        (*env)->ReleaseStringUTFChars(env, notificationId, notification);
    }
}

/* com.privotec.mobile.acs.services.LocalNotificationWrapperJni: local notifications */
JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_LocalNotificationWrapperJni_notificationReceived(JNIEnv *env, jobject obj, jstring id, jstring extraParams, jint state)
{
    const char *idChars = id ? (*env)->GetStringUTFChars(env, id, NULL) : NULL;
    const char *paramsChars = extraParams ? (*env)->GetStringUTFChars(env, extraParams, NULL) : NULL;
    record("LocalNotificationWrapperJni.notificationReceived(%s, %s, %d)", idChars ? idChars : "null", paramsChars ? paramsChars : "null", state);
    if (idChars) {
        (*env)->ReleaseStringUTFChars(env, id, idChars);
    }
    if (paramsChars) {
        (*env)->ReleaseStringUTFChars(env, extraParams, paramsChars);
    }
}

/* camera, gallery and image picker: com.privotec.mobile.services.imagepicker.ImagePickerWrapperJni */
JNIEXPORT void JNICALL Java_com_privotec_mobile_services_imagepicker_ImagePickerWrapperJni_notifySuccessfulPick(JNIEnv *env, jobject obj, jintArray pixels, jint width, jint height, jfloat scale, jfloat translationX, jfloat translationY, jfloat rotation, jboolean flag)
{
    jsize length = pixels ? (*env)->GetArrayLength(env, pixels) : 0;
    record("ImagePickerWrapperJni.notifySuccessfulPick(%d pixels, %d, %d, %g, %g, %g, %g, %s)", (int)length, (int)width, (int)height,
           scale, translationX, translationY, rotation, flag ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_services_imagepicker_ImagePickerWrapperJni_notifyPickingCancelled(JNIEnv *env, jobject obj)
{
    record("ImagePickerWrapperJni.notifyPickingCancelled()");
}
