/*
 * Stand-in for libar8030_helper, the AR8030 radio chip's driver, which can't be had here.
 * It backs the native methods of com.galbedex.rcsdk.internal.product.ar8030.AR8030Helper and keeps a
 * ground and a sky unit's state in memory: channels, status (always paired), quality, versions, UART baud
 * rates, reboot and an OTA upgrade that reads the file and reports progress.
 * Environment: AR8030_SIGNAL_FILE names a file holding the SNR in dB that the units report;
 * AR8030_OTA_DIR names a folder where each unit keeps the last file it was upgraded with (else beside that file).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_com_galbedex_rcsdk_internal_product_ar8030_AR8030Helper_##name
#define PKG "com/galbedex/rcsdk/internal/product/ar8030/"
#define CHANNELS 8

typedef struct {
    int auto_mode;
    int chan[2]; /* 0 = TX, 1 = RX */
    long uart_baud[4];
    int frame_change;
    int reboots;
    time_t boot;
    char firmware[64];
} Unit;

/* The two units outlive a driver session: what a session sets, the next one reads. */
static struct {
    int made;
    Unit unit[2]; /* 0 = ground (slot -1), 1 = sky (slot >= 0) */
} device;

typedef struct {
    int started;
} Session;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char log_path[512];

static Unit *unit_of(Session *s, jint slot) {
    return &device.unit[slot < 0 ? 0 : 1];
}

static long freq_khz(int chan) {
    return 2406000L + chan * 10000L;
}

static int snr(void) {
    const char *file = getenv("AR8030_SIGNAL_FILE");
    int value = 24;
    if (file != NULL) {
        FILE *f = fopen(file, "r");
        if (f != NULL) {
            if (fscanf(f, "%d", &value) != 1) value = 24;
            fclose(f);
        }
    }
    return value;
}

static void set_int(JNIEnv *env, jobject o, const char *field, jint v) {
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, field, "I"), v);
}

static void set_long(JNIEnv *env, jobject o, const char *field, jlong v) {
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, field, "J"), v);
}

static void set_string(JNIEnv *env, jobject o, const char *field, const char *v) {
    jclass c = (*env)->GetObjectClass(env, o);
    jstring s = (*env)->NewStringUTF(env, v);
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, field, "Ljava/lang/String;"), s);
}

static jobject make(JNIEnv *env, const char *name) {
    char path[128];
    snprintf(path, sizeof(path), PKG "%s", name);
    jclass c = (*env)->FindClass(env, path);
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

JNIEXPORT jboolean JNICALL FN(nativeInitGlobalVar)(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nativeReleaseGlobalVar)(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nativeSetLogSave)(JNIEnv *env, jclass cls, jstring path) {
    pthread_mutex_lock(&lock);
    if (path == NULL) {
        log_path[0] = 0;
    } else {
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        snprintf(log_path, sizeof(log_path), "%s", p);
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL FN(nativeCreate)(JNIEnv *env, jobject thiz, jboolean ground, jint slot) {
    Session *s = calloc(1, sizeof(Session));
    pthread_mutex_lock(&lock);
    if (!device.made) {
        device.made = 1;
        for (int i = 0; i < 2; i++) {
            device.unit[i].auto_mode = 1;
            device.unit[i].chan[0] = 1;
            device.unit[i].chan[1] = 3;
            for (int u = 0; u < 4; u++) device.unit[i].uart_baud[u] = 115200;
            device.unit[i].boot = time(NULL);
            strcpy(device.unit[i].firmware, "1.0.0");
        }
    }
    pthread_mutex_unlock(&lock);
    return (jlong) (intptr_t) s;
}

#define SESSION ((Session *) (intptr_t) h)

JNIEXPORT void JNICALL FN(nativeRelease)(JNIEnv *env, jobject thiz, jlong h) {
    free(SESSION);
}

JNIEXPORT jboolean JNICALL FN(nativeStart)(JNIEnv *env, jobject thiz, jlong h) {
    SESSION->started = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(nativeStop)(JNIEnv *env, jobject thiz, jlong h) {
    SESSION->started = 0;
}

/* The sky unit, kept here, is always there to answer: the two units stay paired, and a pairing that
 * starts or stops leaves them so, as the real pair is once the sky unit answers. */
JNIEXPORT jboolean JNICALL FN(nativeStartPair)(JNIEnv *env, jobject thiz, jlong h) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nativeStopPair)(JNIEnv *env, jobject thiz, jlong h) {
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL FN(nativeGet1V1Info)(JNIEnv *env, jobject thiz, jlong h) {
    if (!SESSION->started) return NULL;
    jobject o = make(env, "AR80301V1Info");
    int level = snr();
    Unit *g = &device.unit[0], *sky = &device.unit[1];
    set_int(env, o, "dev_snr", level);
    set_int(env, o, "ap_snr", level);
    set_int(env, o, "dev_tx_mcs", 2 + level / 6);
    set_int(env, o, "ap_tx_mcs", 2 + level / 6);
    set_int(env, o, "dev_tx_chan", sky->chan[0]);
    set_int(env, o, "ap_tx_chan", g->chan[0]);
    set_int(env, o, "dev_tx_power", 20);
    set_int(env, o, "ap_tx_power", 20);
    set_long(env, o, "dev_tx_freq_khz", freq_khz(sky->chan[0]));
    set_long(env, o, "ap_tx_freq_khz", freq_khz(g->chan[0]));
    return o;
}

JNIEXPORT jobject JNICALL FN(nativeGetChanInfo)(JNIEnv *env, jobject thiz, jlong h) {
    if (!SESSION->started) return NULL;
    jobject o = make(env, "AR8030ChanInfo");
    Unit *g = &device.unit[0];
    jlong freq[CHANNELS];
    jint power[CHANNELS];
    for (int i = 0; i < CHANNELS; i++) {
        freq[i] = freq_khz(i);
        power[i] = -90 + i;
    }
    jlongArray f = (*env)->NewLongArray(env, CHANNELS);
    (*env)->SetLongArrayRegion(env, f, 0, CHANNELS, freq);
    jintArray p = (*env)->NewIntArray(env, CHANNELS);
    (*env)->SetIntArrayRegion(env, p, 0, CHANNELS, power);
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, "freq", "[J"), f);
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, "power", "[I"), p);
    set_int(env, o, "chan_num", CHANNELS);
    set_int(env, o, "auto_mode", g->auto_mode);
    set_int(env, o, "acs_chan", g->chan[0]);
    set_int(env, o, "work_chan", g->chan[0]);
    return o;
}

JNIEXPORT jobject JNICALL FN(nativeGetStatus)(JNIEnv *env, jobject thiz, jlong h) {
    if (!SESSION->started) return NULL;
    jobject o = make(env, "AR8030Status");
    jint state[1] = {2}; /* paired */
    jintArray a = (*env)->NewIntArray(env, 1);
    (*env)->SetIntArrayRegion(env, a, 0, 1, state);
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, "link_status_state", "[I"), a);
    return o;
}

JNIEXPORT jboolean JNICALL FN(nativeSetChanMode)(JNIEnv *env, jobject thiz, jlong h, jint mode, jint slot) {
    unit_of(SESSION, slot)->auto_mode = mode;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nativeSetChan)(JNIEnv *env, jobject thiz, jlong h, jint updown, jint index, jint slot) {
    if (updown < 0 || updown > 1 || index < 0 || index >= CHANNELS) return JNI_FALSE;
    unit_of(SESSION, slot)->chan[updown] = index;
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL FN(nativeGetSysInfo)(JNIEnv *env, jobject thiz, jlong h, jint slot) {
    if (!SESSION->started) return NULL;
    Unit *u = unit_of(SESSION, slot);
    jobject o = make(env, "AR8030SysInfo");
    char uptime[32];
    snprintf(uptime, sizeof(uptime), "%ld", (long) (time(NULL) - u->boot));
    set_string(env, o, "uptime", uptime);
    set_string(env, o, "compile_time", __DATE__);
    set_string(env, o, "soft_ver", slot < 0 ? "ground" : "sky");
    set_string(env, o, "hardware_ver", "AR8030");
    set_string(env, o, "firmware_ver", u->firmware);
    return o;
}

/* After the transfer the unit checks and installs the image on its own, reporting through the listener. */
typedef struct {
    JavaVM *vm;
    jobject listener;
    Unit *unit;
    long size;
} Install;

static void pause_ms(long ms) {
    struct timespec t = {ms / 1000, (ms % 1000) * 1000000L};
    nanosleep(&t, NULL);
}

static void *install(void *arg) {
    Install *job = arg;
    JNIEnv *env;
    (*job->vm)->AttachCurrentThread(job->vm, (void **) &env, NULL);
    jclass lc = (*env)->GetObjectClass(env, job->listener);
    pause_ms(300);
    (*env)->CallVoidMethod(env, job->listener, (*env)->GetMethodID(env, lc, "onOTAUpgradeStart", "()V"));
    jmethodID progress = (*env)->GetMethodID(env, lc, "onOTAUpgradeProgress", "(I)V");
    for (int p = 20; p <= 100; p += 20) {
        pause_ms(100);
        (*env)->CallVoidMethod(env, job->listener, progress, (jint) p);
    }
    /* The installed firmware reports the image's size as its version. */
    pthread_mutex_lock(&lock);
    snprintf(job->unit->firmware, sizeof(job->unit->firmware), "1.0.%ld", job->size);
    pthread_mutex_unlock(&lock);
    (*env)->CallVoidMethod(env, job->listener, (*env)->GetMethodID(env, lc, "onOTAUpgradeEnd", "(I)V"), (jint) 0);
    JavaVM *vm = job->vm;
    (*env)->DeleteGlobalRef(env, job->listener);
    free(job);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jboolean JNICALL FN(nativeOTAUpgrade)(JNIEnv *env, jobject thiz, jlong h, jstring path,
                                                jobject listener, jint slot) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *in = fopen(p, "rb");
    /* The unit's copy goes to AR8030_OTA_DIR, or else beside the image. */
    char dir[512];
    const char *slash = strrchr(p, '/');
    snprintf(dir, sizeof(dir), "%.*s", slash == NULL ? 1 : (int) (slash - p), slash == NULL ? "." : p);
    if (getenv("AR8030_OTA_DIR") != NULL) snprintf(dir, sizeof(dir), "%s", getenv("AR8030_OTA_DIR"));
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (in == NULL) return JNI_FALSE;
    char copy[600];
    snprintf(copy, sizeof(copy), "%s/ota-%s.bin", dir, slot < 0 ? "ground" : "sky");
    FILE *out = fopen(copy, "wb");
    /* The transfer: the unit takes the whole file. */
    char buf[4096];
    long size = 0;
    size_t n;
    while ((n = fread(buf, 1, sizeof(buf), in)) > 0) {
        if (out != NULL) fwrite(buf, 1, n, out);
        size += n;
    }
    fclose(in);
    if (out != NULL) fclose(out);
    Install *job = calloc(1, sizeof(Install));
    (*env)->GetJavaVM(env, &job->vm);
    job->listener = (*env)->NewGlobalRef(env, listener);
    job->unit = unit_of(SESSION, slot);
    job->size = size;
    pthread_t thread;
    pthread_create(&thread, NULL, install, job);
    pthread_detach(thread);
    return JNI_TRUE;
}

static jobjectArray quality(JNIEnv *env, Session *s) {
    if (!s->started) return NULL;
    jobject q = make(env, "AR8030Quality");
    int level = snr();
    set_int(env, q, "snr", level);
    set_int(env, q, "ldpc_err", level > 10 ? 0 : 10 - level);
    set_int(env, q, "ldpc_num", 100);
    set_int(env, q, "gain_a", 40);
    set_int(env, q, "gain_b", 40);
    jobjectArray a = (*env)->NewObjectArray(env, 1, (*env)->GetObjectClass(env, q), q);
    return a;
}

JNIEXPORT jobjectArray JNICALL FN(nativeGetUserQuality)(JNIEnv *env, jobject thiz, jlong h) {
    return quality(env, SESSION);
}

JNIEXPORT jobjectArray JNICALL FN(nativeGetPeerQuality)(JNIEnv *env, jobject thiz, jlong h) {
    return quality(env, SESSION);
}

JNIEXPORT jboolean JNICALL FN(nativeSetSysReboot)(JNIEnv *env, jobject thiz, jlong h, jint slot) {
    Unit *u = unit_of(SESSION, slot);
    u->reboots++;
    u->boot = time(NULL);
    u->frame_change = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nativeSetFrameChange)(JNIEnv *env, jobject thiz, jlong h, jint change, jint slot) {
    unit_of(SESSION, slot)->frame_change = change;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nativeSetUartBaudRate)(JNIEnv *env, jobject thiz, jlong h, jint uart, jlong baud, jint slot) {
    if (uart < 0 || uart > 3 || baud <= 0) return JNI_FALSE;
    unit_of(SESSION, slot)->uart_baud[uart] = baud;
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL FN(nativeGetUartBaudRate)(JNIEnv *env, jobject thiz, jlong h, jint uart, jint slot) {
    if (uart < 0 || uart > 3) return -1;
    return unit_of(SESSION, slot)->uart_baud[uart];
}
