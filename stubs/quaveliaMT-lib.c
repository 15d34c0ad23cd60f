/* Stand-in for libquaveliaMT-lib.so and the board's devices; sensors read MT_VIB, MT_TEMP, MT_RPM. */
#include <jni.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FN(type, name, ...) JNIEXPORT type JNICALL \
    Java_com_quavelia_mtdriver_MTnativeInterface_##name(JNIEnv *env, jobject obj, ##__VA_ARGS__)

static int rfidOpen, vibOpen, irtOpen, vibEnabled[9][3];
static char cards[16][48];
static atomic_int rpmRunning;
static pthread_t rpmThread;
static JavaVM *vm;
static jobject rpmTarget;

static const char *reading(const char *name) {
    return getenv(name) ? getenv(name) : "0";
}

static void send(JNIEnv *env, jobject obj, const char *data, int len, int cmd, int tag) {
    jbyteArray arr = (*env)->NewByteArray(env, len < 0 ? (len = strlen(data)) : len);
    (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) data);
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, "callback", "([BII)V"), arr, cmd, tag);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, cls);
}

FN(jstring, stringFromJNI) { return (*env)->NewStringUTF(env, "quaveliaMT-lib stand-in (stubs/quaveliaMT-lib.c)"); }

FN(void, KEYledPower, jint state) { fprintf(stderr, "key LED %s\n", state ? "on" : "off"); }

FN(jint, RFIDopen, jint cardType) {
    rfidOpen = cardType == 0x01 || cardType == 0x02 || cardType == 0x03 || cardType == 0x06;
    return rfidOpen - 1;
}

static int rfidCheck(JNIEnv *env, jint cardID, jstring keyACK) {
    const char *key = (*env)->GetStringUTFChars(env, keyACK, NULL);
    int ok = rfidOpen && cardID >= 0 && cardID < 16 && (!strcmp(key, "KeyA") || !strcmp(key, "KeyB"));
    (*env)->ReleaseStringUTFChars(env, keyACK, key);
    return ok;
}

FN(jint, RFIDread, jint cardID, jstring keyACK) {
    if (!rfidCheck(env, cardID, keyACK)) return -1;
    send(env, obj, cards[cardID], 48, 0x01, cardID);
    return 0;
}

FN(jint, RFIDwrite, jint cardID, jstring keyACK, jstring dataSend) {
    if (!rfidCheck(env, cardID, keyACK)) return -1;
    const char *data = (*env)->GetStringUTFChars(env, dataSend, NULL);
    strncpy(cards[cardID], data, 48);
    (*env)->ReleaseStringUTFChars(env, dataSend, data);
    send(env, obj, cards[cardID], 48, 0x02, cardID);
    return 0;
}

FN(void, RFIDclose) { rfidOpen = 0; }

FN(jint, VIBopen) { return vibOpen = 1, 0; }

FN(jint, VIBset, jint srcID, jstring dataState) {
    const char *state = (*env)->GetStringUTFChars(env, dataState, NULL);
    int channel, flag, ok = vibOpen && srcID >= 0x1a && srcID <= 0x1c && sscanf(state, "%d %d", &channel, &flag) == 2
        && channel >= 1 && channel <= 8 && (flag == 0 || flag == 1);
    if (ok) {
        vibEnabled[channel][srcID - 0x1a] = flag;
        send(env, obj, state, -1, srcID, channel);
    }
    (*env)->ReleaseStringUTFChars(env, dataState, state);
    return ok - 1;
}

FN(jint, VIBread, jint srcID, jint characteristic) {
    if (!vibOpen || srcID < 1 || srcID > 8 || (characteristic != 0x12
            && !(characteristic >= 0x0a && characteristic <= 0x0c && vibEnabled[srcID][characteristic - 0x0a])))
        return -1;
    send(env, obj, reading("MT_VIB"), -1, characteristic, srcID);
    return 0;
}

FN(void, VIBclose) { vibOpen = 0; }

FN(jint, IRTopen, jint sensorNum) { return irtOpen = 1, 0; }

FN(jint, IRTread, jint cardID) {
    if (!irtOpen) return -1;
    send(env, obj, reading("MT_TEMP"), -1, 0x07, cardID);
    return 0;
}

FN(void, IRTclose) { irtOpen = 0; }

static void *rpmLoop(void *unused) {
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    for (int tag = 0; rpmRunning; tag++, usleep(100000)) send(env, rpmTarget, reading("MT_RPM"), -1, 0x20, tag);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

FN(jint, RPMopen) {
    if (rpmRunning) return -1;
    (*env)->GetJavaVM(env, &vm);
    rpmTarget = (*env)->NewGlobalRef(env, obj);
    rpmRunning = 1;
    pthread_create(&rpmThread, NULL, rpmLoop, NULL);
    return 0;
}

FN(void, RPMclose) {
    if (!rpmRunning) return;
    rpmRunning = 0;
    pthread_join(rpmThread, NULL);
    (*env)->DeleteGlobalRef(env, rpmTarget);
}
