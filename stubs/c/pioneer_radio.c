/* Stand-in for the Qt C++ side of Pioneer Radio: implements the natives of RAActivity that the
 * Java side calls, and hands each call back to QtActivity.onNativeCall(name). */
#include <jni.h>

static void handBack(JNIEnv *env, jclass cls, const char *name)
{
    jclass qt = (*env)->GetSuperclass(env, cls);
    jmethodID record = (*env)->GetStaticMethodID(env, qt, "onNativeCall", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, qt, record, (*env)->NewStringUTF(env, name));
}

JNIEXPORT void JNICALL Java_org_lorlelin_radioapplication_RAActivity_play(JNIEnv *env, jclass cls)
{
    handBack(env, cls, "play");
}

JNIEXPORT void JNICALL Java_org_lorlelin_radioapplication_RAActivity_pause(JNIEnv *env, jclass cls)
{
    handBack(env, cls, "pause");
}
