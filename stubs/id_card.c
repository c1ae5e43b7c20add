/*
 * Stand-in for the native id_card recognizer (libid_card), whose model no package serves: the two JNI
 * functions behind IDCard's native methods. create keeps the AssetManager that the model would be read
 * from; predict reads no card and answers the bitmap's own width and height.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

struct recognizer {
    jobject assets;
};

JNIEXPORT jlong JNICALL Java_com_obtalio_id_1card_IDCard_idcard_1create(JNIEnv *env, jobject thiz, jobject mgr)
{
    struct recognizer *net = malloc(sizeof *net);
    if (net == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "id_card recognizer");
        return 0;
    }
    net->assets = mgr == NULL ? NULL : (*env)->NewGlobalRef(env, mgr);
    return (jlong) (intptr_t) net;
}

static void put_int(JNIEnv *env, jobject map, jmethodID put, const char *key, jint value)
{
    char text[16];
    snprintf(text, sizeof text, "%d", (int) value);
    jstring k = (*env)->NewStringUTF(env, key);
    jstring v = (*env)->NewStringUTF(env, text);
    (*env)->CallObjectMethod(env, map, put, k, v);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, v);
}

JNIEXPORT jobject JNICALL Java_com_obtalio_id_1card_IDCard_idcard_1predict(JNIEnv *env, jobject thiz, jlong net, jobject bitmap)
{
    if (net == 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "idcard_create has not run");
        return NULL;
    }
    jclass map_class = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, map_class, (*env)->GetMethodID(env, map_class, "<init>", "()V"));
    if (bitmap == NULL) {
        return map;
    }
    jmethodID put = (*env)->GetMethodID(env, map_class, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jclass bitmap_class = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmap_class, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmap_class, "getHeight", "()I"));
    put_int(env, map, put, "width", width);
    put_int(env, map, put, "height", height);
    return map;
}
