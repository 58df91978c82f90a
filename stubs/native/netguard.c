/*
 * Stand-in for the netguard native library that netguard.Util loads. This host has no Android
 * system properties, so jniGetprop answers null; isNumericAddress asks inet_pton.
 */
#include <jni.h>
#include <arpa/inet.h>

JNIEXPORT jstring JNICALL
Java_cn_renlario_netguard_Util_jniGetprop(JNIEnv *env, jclass cls, jstring name) {
    return NULL;
}

JNIEXPORT void JNICALL
Java_cn_renlario_netguard_Util_dumpMemoryProfile(JNIEnv *env, jclass cls) {
}

JNIEXPORT jboolean JNICALL
Java_cn_renlario_netguard_Util_isNumericAddress(JNIEnv *env, jclass cls, jstring address) {
    const char *addr = (*env)->GetStringUTFChars(env, address, NULL);
    unsigned char buf[sizeof(struct in6_addr)];
    int numeric = inet_pton(AF_INET, addr, buf) == 1 || inet_pton(AF_INET6, addr, buf) == 1;
    (*env)->ReleaseStringUTFChars(env, address, addr);
    return numeric ? JNI_TRUE : JNI_FALSE;
}
