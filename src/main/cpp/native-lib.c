/*
 * native-lib: the app's own native code. MainActivity.getBaserUrl() gives the base URL of the
 * app server. It is a setting that points at this machine: PIP_BASE_URL, set at build time from
 * the pom's app.server.url, and overridden at run time by the Java system property pip.base.url.
 */
#include <jni.h>

#ifndef PIP_BASE_URL
#define PIP_BASE_URL "http://127.0.0.1:8089"
#endif

JNIEXPORT jstring JNICALL
Java_com_zalratec_pip_activity_MainActivity_getBaserUrl(JNIEnv *env, jobject thiz) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "pip.base.url");
    jstring fallback = (*env)->NewStringUTF(env, PIP_BASE_URL);
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key, fallback);
}
