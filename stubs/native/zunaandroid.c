/*
 * Stand-in for libzunaandroid, the game's native engine, which is not rebuilt. Each native method
 * that the Java side calls prints one line with its name and arguments through the JVM's
 * System.out; Log prints its text. nativeBack returns false: the engine does not take Back.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *format, ...)
{
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_welberex_sparky_ZunaActivity_nativeConfigure(JNIEnv *env, jclass cls,
        jstring dataDir, jstring apkPath, jint width, jint height, jint config)
{
    const char *dir = (*env)->GetStringUTFChars(env, dataDir, NULL);
    const char *apk = apkPath ? (*env)->GetStringUTFChars(env, apkPath, NULL) : NULL;
    say(env, "nativeConfigure %s %s %d %d %d", dir, apk ? apk : "null", width, height, config);
    (*env)->ReleaseStringUTFChars(env, dataDir, dir);
    if (apk)
        (*env)->ReleaseStringUTFChars(env, apkPath, apk);
}

JNIEXPORT void JNICALL Java_com_welberex_sparky_ZunaActivity_nativeDestroy(JNIEnv *env, jclass cls)
{
    say(env, "nativeDestroy");
}

JNIEXPORT jboolean JNICALL Java_com_welberex_sparky_ZunaActivity_nativeBack(JNIEnv *env, jclass cls)
{
    say(env, "nativeBack");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_welberex_sparky_ZunaActivity_Log(JNIEnv *env, jclass cls, jstring text)
{
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    say(env, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL Java_com_welberex_sparky_ZunaRenderer_nativeInit(JNIEnv *env, jclass cls, jint width, jint height)
{
    say(env, "nativeInit %d %d", width, height);
}

JNIEXPORT void JNICALL Java_com_welberex_sparky_ZunaRenderer_nativeResize(JNIEnv *env, jclass cls, jint width, jint height)
{
    say(env, "nativeResize %d %d", width, height);
}

JNIEXPORT void JNICALL Java_com_welberex_sparky_ZunaRenderer_nativeRender(JNIEnv *env, jclass cls)
{
    say(env, "nativeRender");
}

JNIEXPORT void JNICALL Java_com_welberex_sparky_ZunaGLSurfaceView_onTouchBegan(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y)
{
    say(env, "onTouchBegan %d %.1f %.1f", id, x, y);
}

JNIEXPORT void JNICALL Java_com_welberex_sparky_ZunaGLSurfaceView_onTouchMoved(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y)
{
    say(env, "onTouchMoved %d %.1f %.1f", id, x, y);
}

JNIEXPORT void JNICALL Java_com_welberex_sparky_ZunaGLSurfaceView_onTouchEnded(JNIEnv *env, jclass cls, jint id)
{
    say(env, "onTouchEnded %d", id);
}

JNIEXPORT void JNICALL Java_com_welberex_sparky_ZunaGLSurfaceView_nativePause(JNIEnv *env, jclass cls)
{
    say(env, "nativePause");
}

JNIEXPORT void JNICALL Java_com_welberex_sparky_ZunaGLSurfaceView_nativeResume(JNIEnv *env, jclass cls)
{
    say(env, "nativeResume");
}

JNIEXPORT void JNICALL Java_com_welberex_sparky_ZunaPublisherDelegate_instantiate(JNIEnv *env, jobject self)
{
    say(env, "instantiate");
}
