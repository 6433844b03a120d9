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
    jmethodID getAppLifeCycleMgr = (*env)->GetMethodID(env, serviceManagerClass, "getAppLifeCycleMgr", "()Lcom/privotec/publishingsdk/core/AppLifeCycleMgr;");
    jobject appLifeCycleMgr = (*env)->CallObjectMethod(env, serviceManager, getAppLifeCycleMgr);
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
