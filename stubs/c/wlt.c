/*
 * STAND-IN for the licensed WLT photo decoder behind com.vallerex.jni.NativeUtils.wltToBmp,
 * which cannot be had here. It does not decode WLT: it fills the 102x126 BGR buffer
 * (38556 bytes) from the 1024 input bytes, so that the SDK's bitmap code runs on real data.
 */
#include <jni.h>

#define WLT_SIZE 1024
#define BMP_SIZE (102 * 126 * 3)

JNIEXPORT jint JNICALL Java_com_vallerex_jni_NativeUtils_wltToBmp(JNIEnv *env, jclass clazz, jbyteArray wlt, jbyteArray bmp) {
    if (wlt == NULL || bmp == NULL) return 0;
    if ((*env)->GetArrayLength(env, wlt) < WLT_SIZE || (*env)->GetArrayLength(env, bmp) < BMP_SIZE) return 0;
    jbyte in[WLT_SIZE];
    jbyte out[BMP_SIZE];
    (*env)->GetByteArrayRegion(env, wlt, 0, WLT_SIZE, in);
    for (int i = 0; i < BMP_SIZE; i++) out[i] = in[i % WLT_SIZE];
    (*env)->SetByteArrayRegion(env, bmp, 0, BMP_SIZE, out);
    return 1;
}
