/*
 * Stand-in for the game's native library (libgame), the cocos2d-x C++ side that is not part of
 * this project. It holds every `native` method that the Java code declares. Each one writes a
 * line "Class.method(args...)" to android.util.Log with tag "Game", so that a run shows the call
 * and a test can read it; a method that returns a value returns a plain one (true for booleans).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

struct buf { char text[4096]; size_t len; };

static void put(struct buf *b, const char *s)
{
    size_t n = strlen(s);
    if (n > sizeof(b->text) - 1 - b->len)
        n = sizeof(b->text) - 1 - b->len;
    memcpy(b->text + b->len, s, n);
    b->len += n;
    b->text[b->len] = 0;
}

static void start(struct buf *b, const char *name)
{
    b->len = 0;
    b->text[0] = 0;
    put(b, name);
    put(b, "(");
}

static void put_long(struct buf *b, long long v)
{
    char s[32];
    snprintf(s, sizeof(s), "%lld", v);
    put(b, s);
}

static void put_bool(struct buf *b, jboolean v)
{
    put(b, v ? "true" : "false");
}

/* Java strings are written as they are; other objects through String.valueOf. */
static void put_object(JNIEnv *env, struct buf *b, jobject o)
{
    if (o == NULL) {
        put(b, "null");
        return;
    }
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jstring text = (*env)->CallStaticObjectMethod(env, string,
        (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;"), o);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    put(b, chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, string);
}

static void put_array(JNIEnv *env, struct buf *b, jobjectArray a)
{
    jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
    jobject text = (*env)->CallStaticObjectMethod(env, arrays,
        (*env)->GetStaticMethodID(env, arrays, "toString", "([Ljava/lang/Object;)Ljava/lang/String;"), a);
    put_object(env, b, text);
    (*env)->DeleteLocalRef(env, arrays);
}

/* Bytes that read as text are written as text; others as their count. */
static void put_bytes(JNIEnv *env, struct buf *b, jbyteArray a)
{
    if (a == NULL) {
        put(b, "null");
        return;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    jbyte *bytes = (*env)->GetByteArrayElements(env, a, NULL);
    int text = 1;
    for (jsize i = 0; i < n && text; i++)
        text = (unsigned char) bytes[i] >= 0x20 || bytes[i] == '\n' || bytes[i] == '\t';
    if (text) {
        jclass string = (*env)->FindClass(env, "java/lang/String");
        jobject s = (*env)->NewObject(env, string, (*env)->GetMethodID(env, string, "<init>", "([B)V"), a);
        put_object(env, b, s);
        (*env)->DeleteLocalRef(env, string);
    } else {
        char s[32];
        snprintf(s, sizeof(s), "byte[%d]", (int) n);
        put(b, s);
    }
    (*env)->ReleaseByteArrayElements(env, a, bytes, JNI_ABORT);
}

static void finish(JNIEnv *env, struct buf *b)
{
    put(b, ")");
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jstring tag = (*env)->NewStringUTF(env, "Game");
    jstring msg = (*env)->NewStringUTF(env, b->text);
    (*env)->CallStaticIntMethod(env, log,
        (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"), tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

JNIEXPORT void JNICALL Java_butils_BUtilsAndroid_alertWindowCallback(JNIEnv *env, jobject self, jint a0, jint a1)
{
    struct buf b; start(&b, "BUtilsAndroid.alertWindowCallback");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_butils_BUtilsAndroid_systemVideoEnd(JNIEnv *env, jobject self)
{
    struct buf b; start(&b, "BUtilsAndroid.systemVideoEnd");
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_elsavik_BFacebook_checkAllPendingRequestsResponce(JNIEnv *env, jobject self, jobject a0)
{
    struct buf b; start(&b, "BFacebook.checkAllPendingRequestsResponce");
    put_object(env, &b, a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_elsavik_BFacebook_loadAppFriendListResponce(JNIEnv *env, jobject self, jobject a0)
{
    struct buf b; start(&b, "BFacebook.loadAppFriendListResponce");
    put_object(env, &b, a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_elsavik_BFacebook_loadInvitableFriendListResponce(JNIEnv *env, jobject self, jobject a0)
{
    struct buf b; start(&b, "BFacebook.loadInvitableFriendListResponce");
    put_object(env, &b, a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_elsavik_BFacebook_loadUserPicture(JNIEnv *env, jobject self, jobject a0)
{
    struct buf b; start(&b, "BFacebook.loadUserPicture");
    put_object(env, &b, a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_elsavik_BFacebook_loginCallback(JNIEnv *env, jobject self, jobject a0, jobject a1)
{
    struct buf b; start(&b, "BFacebook.loginCallback");
    put_object(env, &b, a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_elsavik_BFacebook_sendPresentToFriendCanceled(JNIEnv *env, jobject self)
{
    struct buf b; start(&b, "BFacebook.sendPresentToFriendCanceled");
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_elsavik_BFacebook_sendPresentToFriendCompleted(JNIEnv *env, jobject self)
{
    struct buf b; start(&b, "BFacebook.sendPresentToFriendCompleted");
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_elsavik_BFacebook_sendPresentToFriendError(JNIEnv *env, jobject self)
{
    struct buf b; start(&b, "BFacebook.sendPresentToFriendError");
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Banners_nativeOnBannersClose(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "Banners.nativeOnBannersClose");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Banners_nativeOnBannersLoadFailed(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "Banners.nativeOnBannersLoadFailed");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Banners_nativeOnBannersLoaded(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "Banners.nativeOnBannersLoaded");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Banners_nativeOnBannersOpen(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "Banners.nativeOnBannersOpen");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Communicator_nativeOnCommunicatorDeviceIdLoaded(JNIEnv *env, jobject self, jlong a0)
{
    struct buf b; start(&b, "Communicator.nativeOnCommunicatorDeviceIdLoaded");
    put_long(&b, (long long) a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Communicator_nativeOnCommunicatorResponseReceiveFailed(JNIEnv *env, jobject self, jlong a0)
{
    struct buf b; start(&b, "Communicator.nativeOnCommunicatorResponseReceiveFailed");
    put_long(&b, (long long) a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Communicator_nativeOnCommunicatorResponseReceived(JNIEnv *env, jobject self, jlong a0)
{
    struct buf b; start(&b, "Communicator.nativeOnCommunicatorResponseReceived");
    put_long(&b, (long long) a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_DLC_nativeOnDlcFileUpdateCanceled(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "DLC.nativeOnDlcFileUpdateCanceled");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_DLC_nativeOnDlcFileUpdateComplete(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2)
{
    struct buf b; start(&b, "DLC.nativeOnDlcFileUpdateComplete");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_object(env, &b, a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_DLC_nativeOnDlcFileUpdateFailed(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2)
{
    struct buf b; start(&b, "DLC.nativeOnDlcFileUpdateFailed");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_long(&b, (long long) a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_DLC_nativeOnDlcFileUpdateProgress(JNIEnv *env, jobject self, jlong a0, jint a1, jlong a2, jlong a3)
{
    struct buf b; start(&b, "DLC.nativeOnDlcFileUpdateProgress");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_long(&b, (long long) a2);
    put(&b, ", ");
    put_long(&b, (long long) a3);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_DLC_nativeOnDlcFileUpdateStart(JNIEnv *env, jobject self, jlong a0, jint a1, jlong a2)
{
    struct buf b; start(&b, "DLC.nativeOnDlcFileUpdateStart");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_long(&b, (long long) a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_DLC_nativeOnDlcFileUpdateUpToDate(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "DLC.nativeOnDlcFileUpdateUpToDate");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_DLC_nativeOnDlcIsFileUpToDate(JNIEnv *env, jobject self, jlong a0, jint a1, jboolean a2)
{
    struct buf b; start(&b, "DLC.nativeOnDlcIsFileUpToDate");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_bool(&b, a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_DLC_nativeOnDlcListLoadedFromCache(JNIEnv *env, jobject self, jlong a0)
{
    struct buf b; start(&b, "DLC.nativeOnDlcListLoadedFromCache");
    put_long(&b, (long long) a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_DLC_nativeOnDlcListUpdated(JNIEnv *env, jobject self, jlong a0)
{
    struct buf b; start(&b, "DLC.nativeOnDlcListUpdated");
    put_long(&b, (long long) a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Friends_nativeOnFriendsChallengersFailed(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "Friends.nativeOnFriendsChallengersFailed");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Friends_nativeOnFriendsChallengersReceived(JNIEnv *env, jobject self, jlong a0, jint a1, jobjectArray a2)
{
    struct buf b; start(&b, "Friends.nativeOnFriendsChallengersReceived");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_array(env, &b, a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Friends_nativeOnFriendsInviteFailed(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "Friends.nativeOnFriendsInviteFailed");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Friends_nativeOnFriendsInviteResponseReceived(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2)
{
    struct buf b; start(&b, "Friends.nativeOnFriendsInviteResponseReceived");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_object(env, &b, a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Friends_nativeOnFriendsProgressFailed(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "Friends.nativeOnFriendsProgressFailed");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Friends_nativeOnFriendsProgressReceived(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2)
{
    struct buf b; start(&b, "Friends.nativeOnFriendsProgressReceived");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_object(env, &b, a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Interstitials_nativeOnInterstitialsHide(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "Interstitials.nativeOnInterstitialsHide");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Interstitials_nativeOnInterstitialsLoadCompleted(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "Interstitials.nativeOnInterstitialsLoadCompleted");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Interstitials_nativeOnInterstitialsLoadFailed(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "Interstitials.nativeOnInterstitialsLoadFailed");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Interstitials_nativeOnInterstitialsLoadStarted(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "Interstitials.nativeOnInterstitialsLoadStarted");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Interstitials_nativeOnInterstitialsShow(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "Interstitials.nativeOnInterstitialsShow");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Module_nativeBuildRefreshQuery(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2, jboolean a3)
{
    struct buf b; start(&b, "Module.nativeBuildRefreshQuery");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_object(env, &b, a2);
    put(&b, ", ");
    put_bool(&b, a3);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Module_nativeOnLanguageChanged(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
    struct buf b; start(&b, "Module.nativeOnLanguageChanged");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Module_nativeRefresh(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2)
{
    struct buf b; start(&b, "Module.nativeRefresh");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_object(env, &b, a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Module_nativeRefreshFailed(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "Module.nativeRefreshFailed");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Module_nativeRefreshFromCache(JNIEnv *env, jobject self, jlong a0, jobject a1, jlong a2, jlong a3)
{
    struct buf b; start(&b, "Module.nativeRefreshFromCache");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    put(&b, ", ");
    put_long(&b, (long long) a2);
    put(&b, ", ");
    put_long(&b, (long long) a3);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Module_nativeStart(JNIEnv *env, jobject self, jlong a0)
{
    struct buf b; start(&b, "Module.nativeStart");
    put_long(&b, (long long) a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_ObvovelInterstitial_nativeOnObvovelInterstitialButtonWithError(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2)
{
    struct buf b; start(&b, "ObvovelInterstitial.nativeOnObvovelInterstitialButtonWithError");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_long(&b, (long long) a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_ObvovelInterstitial_nativeOnObvovelInterstitialClose(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "ObvovelInterstitial.nativeOnObvovelInterstitialClose");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_ObvovelInterstitial_nativeOnObvovelInterstitialCustomButtonWithError(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2)
{
    struct buf b; start(&b, "ObvovelInterstitial.nativeOnObvovelInterstitialCustomButtonWithError");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_long(&b, (long long) a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_ObvovelInterstitial_nativeOnObvovelInterstitialCustomClose(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "ObvovelInterstitial.nativeOnObvovelInterstitialCustomClose");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_ObvovelInterstitial_nativeOnObvovelInterstitialCustomReloaded(JNIEnv *env, jobject self, jlong a0)
{
    struct buf b; start(&b, "ObvovelInterstitial.nativeOnObvovelInterstitialCustomReloaded");
    put_long(&b, (long long) a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_ObvovelInterstitial_nativeOnObvovelInterstitialCustomRemoved(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "ObvovelInterstitial.nativeOnObvovelInterstitialCustomRemoved");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_ObvovelInterstitial_nativeOnObvovelInterstitialCustomShow(JNIEnv *env, jobject self, jlong a0)
{
    struct buf b; start(&b, "ObvovelInterstitial.nativeOnObvovelInterstitialCustomShow");
    put_long(&b, (long long) a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_ObvovelInterstitial_nativeOnObvovelInterstitialImageBitmapReady(JNIEnv *env, jobject self, jlong a0, jbyteArray a1, jint a2, jint a3)
{
    struct buf b; start(&b, "ObvovelInterstitial.nativeOnObvovelInterstitialImageBitmapReady");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_bytes(env, &b, a1);
    put(&b, ", ");
    put_long(&b, (long long) a2);
    put(&b, ", ");
    put_long(&b, (long long) a3);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_ObvovelInterstitial_nativeOnObvovelInterstitialReloaded(JNIEnv *env, jobject self, jlong a0)
{
    struct buf b; start(&b, "ObvovelInterstitial.nativeOnObvovelInterstitialReloaded");
    put_long(&b, (long long) a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_ObvovelInterstitial_nativeOnObvovelInterstitialRemoved(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "ObvovelInterstitial.nativeOnObvovelInterstitialRemoved");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_ObvovelInterstitial_nativeOnObvovelInterstitialShow(JNIEnv *env, jobject self, jlong a0)
{
    struct buf b; start(&b, "ObvovelInterstitial.nativeOnObvovelInterstitialShow");
    put_long(&b, (long long) a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_ObvovelOfferwall_nativeOnObvovelOfferwallLoadFailed(JNIEnv *env, jobject self, jlong a0)
{
    struct buf b; start(&b, "ObvovelOfferwall.nativeOnObvovelOfferwallLoadFailed");
    put_long(&b, (long long) a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_ObvovelOfferwall_nativeOnObvovelOfferwallLoaded(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "ObvovelOfferwall.nativeOnObvovelOfferwallLoaded");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Offers_nativeOnOffersExpired(JNIEnv *env, jobject self, jlong a0)
{
    struct buf b; start(&b, "Offers.nativeOnOffersExpired");
    put_long(&b, (long long) a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Offers_nativeOnOffersUpdate(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2, jint a3, jobject a4)
{
    struct buf b; start(&b, "Offers.nativeOnOffersUpdate");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_long(&b, (long long) a2);
    put(&b, ", ");
    put_long(&b, (long long) a3);
    put(&b, ", ");
    put_object(env, &b, a4);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Offers_nativeOnOffersUpdateNext(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2)
{
    struct buf b; start(&b, "Offers.nativeOnOffersUpdateNext");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_long(&b, (long long) a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Offerwalls_nativeOnOfferwallsHide(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "Offerwalls.nativeOnOfferwallsHide");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Offerwalls_nativeOnOfferwallsPointsReceived(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2)
{
    struct buf b; start(&b, "Offerwalls.nativeOnOfferwallsPointsReceived");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_long(&b, (long long) a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Offerwalls_nativeOnOfferwallsShow(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "Offerwalls.nativeOnOfferwallsShow");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT jboolean JNICALL Java_com_obvovel_adsystemnative_Points_nativeOnPointsReceived(JNIEnv *env, jobject self, jlong a0, jobject a1, jint a2, jint a3)
{
    struct buf b; start(&b, "Points.nativeOnPointsReceived");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    put(&b, ", ");
    put_long(&b, (long long) a2);
    put(&b, ", ");
    put_long(&b, (long long) a3);
    finish(env, &b);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Request_nativeOnRequestCanceled(JNIEnv *env, jobject self, jlong a0)
{
    struct buf b; start(&b, "Request.nativeOnRequestCanceled");
    put_long(&b, (long long) a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Request_nativeOnRequestFailed(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2)
{
    struct buf b; start(&b, "Request.nativeOnRequestFailed");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_object(env, &b, a2);
    finish(env, &b);
}

JNIEXPORT jboolean JNICALL Java_com_obvovel_adsystemnative_Request_nativeOnResponseReceived(JNIEnv *env, jobject self, jlong a0, jobject a1, jobject a2)
{
    struct buf b; start(&b, "Request.nativeOnResponseReceived");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    put(&b, ", ");
    put_object(env, &b, a2);
    finish(env, &b);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Request_nativeOnResponseValidated(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
    struct buf b; start(&b, "Request.nativeOnResponseValidated");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Request_nativeOnResponseValidationFailed(JNIEnv *env, jobject self, jlong a0, jobject a1, jobject a2)
{
    struct buf b; start(&b, "Request.nativeOnResponseValidationFailed");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    put(&b, ", ");
    put_object(env, &b, a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Saves_nativeOnPlayerConnect(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
    struct buf b; start(&b, "Saves.nativeOnPlayerConnect");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Saves_nativeOnPlayerConnectionError(JNIEnv *env, jobject self, jlong a0)
{
    struct buf b; start(&b, "Saves.nativeOnPlayerConnectionError");
    put_long(&b, (long long) a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Saves_nativeOnPlayerDisconnect(JNIEnv *env, jobject self, jlong a0)
{
    struct buf b; start(&b, "Saves.nativeOnPlayerDisconnect");
    put_long(&b, (long long) a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Saves_nativeOnSavesConflict(JNIEnv *env, jobject self, jlong a0, jint a1, jbyteArray a2, jint a3, jobject a4)
{
    struct buf b; start(&b, "Saves.nativeOnSavesConflict");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_bytes(env, &b, a2);
    put(&b, ", ");
    put_long(&b, (long long) a3);
    put(&b, ", ");
    put_object(env, &b, a4);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Saves_nativeOnSavesConnectionError(JNIEnv *env, jobject self, jlong a0)
{
    struct buf b; start(&b, "Saves.nativeOnSavesConnectionError");
    put_long(&b, (long long) a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Saves_nativeOnSavesModuleReady(JNIEnv *env, jobject self, jlong a0)
{
    struct buf b; start(&b, "Saves.nativeOnSavesModuleReady");
    put_long(&b, (long long) a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Saves_nativeOnSavesStateChanged(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "Saves.nativeOnSavesStateChanged");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Session_nativeOnSessionCanceledWithUserData(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
    struct buf b; start(&b, "Session.nativeOnSessionCanceledWithUserData");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Session_nativeOnSessionFailedWithUserData(JNIEnv *env, jobject self, jlong a0, jobject a1, jlong a2)
{
    struct buf b; start(&b, "Session.nativeOnSessionFailedWithUserData");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    put(&b, ", ");
    put_long(&b, (long long) a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Session_nativeOnSessionUpdatedWithUserData(JNIEnv *env, jobject self, jlong a0, jobject a1, jlong a2)
{
    struct buf b; start(&b, "Session.nativeOnSessionUpdatedWithUserData");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    put(&b, ", ");
    put_long(&b, (long long) a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Video_nativeOnVideoClose(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
    struct buf b; start(&b, "Video.nativeOnVideoClose");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Video_nativeOnVideoLoad(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
    struct buf b; start(&b, "Video.nativeOnVideoLoad");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Video_nativeOnVideoLoadFailed(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
    struct buf b; start(&b, "Video.nativeOnVideoLoadFailed");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Video_nativeOnVideoOpen(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
    struct buf b; start(&b, "Video.nativeOnVideoOpen");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Video_nativeOnVideoOpenFailed(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
    struct buf b; start(&b, "Video.nativeOnVideoOpenFailed");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Video_nativeOnVideoProviderInitialized(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "Video.nativeOnVideoProviderInitialized");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Video_nativeOnVideoReward(JNIEnv *env, jobject self, jlong a0, jobject a1, jint a2, jobject a3)
{
    struct buf b; start(&b, "Video.nativeOnVideoReward");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    put(&b, ", ");
    put_long(&b, (long long) a2);
    put(&b, ", ");
    put_object(env, &b, a3);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_GCSWrapper_nativeInit(JNIEnv *env, jobject self)
{
    struct buf b; start(&b, "GCSWrapper.nativeInit");
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_Init(JNIEnv *env, jobject self)
{
    struct buf b; start(&b, "Utils.Init");
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnCalculatedHash(JNIEnv *env, jobject self, jint a0, jobject a1)
{
    struct buf b; start(&b, "Utils.OnCalculatedHash");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnFail(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2)
{
    struct buf b; start(&b, "Utils.OnFail");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_long(&b, (long long) a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnFinish(JNIEnv *env, jobject self, jlong a0, jint a1)
{
    struct buf b; start(&b, "Utils.OnFinish");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnInternetConnected(JNIEnv *env, jobject self)
{
    struct buf b; start(&b, "Utils.OnInternetConnected");
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnInternetConnectionCheck(JNIEnv *env, jobject self, jboolean a0)
{
    struct buf b; start(&b, "Utils.OnInternetConnectionCheck");
    put_bool(&b, a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnInternetDisconnected(JNIEnv *env, jobject self)
{
    struct buf b; start(&b, "Utils.OnInternetDisconnected");
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnPushNotificationAction(JNIEnv *env, jobject self, jbyteArray a0, jobject a1, jboolean a2)
{
    struct buf b; start(&b, "Utils.OnPushNotificationAction");
    put_bytes(env, &b, a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    put(&b, ", ");
    put_bool(&b, a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnRegisterProgress(JNIEnv *env, jobject self, jlong a0, jint a1, jlong a2, jlong a3)
{
    struct buf b; start(&b, "Utils.OnRegisterProgress");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_long(&b, (long long) a2);
    put(&b, ", ");
    put_long(&b, (long long) a3);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnRequestFail(JNIEnv *env, jobject self, jlong a0, jobject a1, jint a2)
{
    struct buf b; start(&b, "Utils.OnRequestFail");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    put(&b, ", ");
    put_long(&b, (long long) a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnRequestSuccess(JNIEnv *env, jobject self, jlong a0, jbyteArray a1, jobject a2)
{
    struct buf b; start(&b, "Utils.OnRequestSuccess");
    put_long(&b, (long long) a0);
    put(&b, ", ");
    put_bytes(env, &b, a1);
    put(&b, ", ");
    put_object(env, &b, a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnRunnable(JNIEnv *env, jobject self)
{
    struct buf b; start(&b, "Utils.OnRunnable");
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_pelbelix_BGameService_authRespond(JNIEnv *env, jobject self, jboolean a0, jobject a1, jobject a2, jobject a3)
{
    struct buf b; start(&b, "BGameService.authRespond");
    put_bool(&b, a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    put(&b, ", ");
    put_object(env, &b, a2);
    put(&b, ", ");
    put_object(env, &b, a3);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_pelbelix_BGameService_authRespondWithAccessToken(JNIEnv *env, jobject self, jboolean a0, jobject a1, jobject a2, jobject a3)
{
    struct buf b; start(&b, "BGameService.authRespondWithAccessToken");
    put_bool(&b, a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    put(&b, ", ");
    put_object(env, &b, a2);
    put(&b, ", ");
    put_object(env, &b, a3);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_pelbelix_BGameService_checkAppVersionsCallback(JNIEnv *env, jobject self, jobject a0, jobject a1)
{
    struct buf b; start(&b, "BGameService.checkAppVersionsCallback");
    put_object(env, &b, a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_welrivex_BIAP_initRespond(JNIEnv *env, jobject self, jboolean a0)
{
    struct buf b; start(&b, "BIAP.initRespond");
    put_bool(&b, a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_welrivex_BIAP_purchaseConsumeComplete(JNIEnv *env, jobject self, jobject a0)
{
    struct buf b; start(&b, "BIAP.purchaseConsumeComplete");
    put_object(env, &b, a0);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_welrivex_BIAP_purchaseRespond(JNIEnv *env, jobject self, jobject a0, jint a1, jint a2)
{
    struct buf b; start(&b, "BIAP.purchaseRespond");
    put_object(env, &b, a0);
    put(&b, ", ");
    put_long(&b, (long long) a1);
    put(&b, ", ");
    put_long(&b, (long long) a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_welrivex_BIAP_purchaseRespondWithAdditionalInfoValidation(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2)
{
    struct buf b; start(&b, "BIAP.purchaseRespondWithAdditionalInfoValidation");
    put_object(env, &b, a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    put(&b, ", ");
    put_object(env, &b, a2);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_welrivex_BIAP_purchaseRespondWithGCSValidation(JNIEnv *env, jobject self, jobject a0, jobject a1, jint a2, jint a3)
{
    struct buf b; start(&b, "BIAP.purchaseRespondWithGCSValidation");
    put_object(env, &b, a0);
    put(&b, ", ");
    put_object(env, &b, a1);
    put(&b, ", ");
    put_long(&b, (long long) a2);
    put(&b, ", ");
    put_long(&b, (long long) a3);
    finish(env, &b);
}
