/*
 * JNI half of com.galbedex.rcsdk.comm.SerialPort: opens a tty and sets it up with termios.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baud) {
    switch (baud) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        case 460800: return B460800;
        case 500000: return B500000;
        case 576000: return B576000;
        case 921600: return B921600;
        case 1000000: return B1000000;
        case 1500000: return B1500000;
        case 2000000: return B2000000;
        default: return 0;
    }
}

JNIEXPORT jobject JNICALL
Java_com_galbedex_rcsdk_comm_SerialPort_open(JNIEnv *env, jobject thiz, jstring path, jint baudRate,
                                             jint dataBits, jint parity, jint stopBits,
                                             jint readTimeout, jint writeTimeout, jint flags) {
    speed_t speed = to_speed(baudRate);
    if (speed == 0) return NULL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(p, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (fd < 0) return NULL;

    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    cfg.c_cflag |= CLOCAL | CREAD;
    cfg.c_cflag &= ~CSIZE;
    switch (dataBits) {
        case 5: cfg.c_cflag |= CS5; break;
        case 6: cfg.c_cflag |= CS6; break;
        case 7: cfg.c_cflag |= CS7; break;
        default: cfg.c_cflag |= CS8; break;
    }
    cfg.c_cflag &= ~(PARENB | PARODD);
    if (parity == 1) cfg.c_cflag |= PARENB | PARODD;
    else if (parity == 2) cfg.c_cflag |= PARENB;
    if (stopBits == 2) cfg.c_cflag |= CSTOPB;
    else cfg.c_cflag &= ~CSTOPB;
    /* readTimeout 0 returns at once with what is waiting, as SerialPortComm's read loop expects, so
     * a closed link's reader doesn't stay blocked; a positive one is in milliseconds. */
    cfg.c_cc[VMIN] = 0;
    cfg.c_cc[VTIME] = readTimeout <= 0 ? 0 : readTimeout < 100 ? 1 : (readTimeout / 100 > 255 ? 255 : readTimeout / 100);
    tcflush(fd, TCIOFLUSH);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }

    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID ctor = (*env)->GetMethodID(env, fdClass, "<init>", "()V");
    jfieldID descriptor = (*env)->GetFieldID(env, fdClass, "fd", "I");
    jobject result = (*env)->NewObject(env, fdClass, ctor);
    (*env)->SetIntField(env, result, descriptor, fd);
    return result;
}

JNIEXPORT void JNICALL
Java_com_galbedex_rcsdk_comm_SerialPort_close(JNIEnv *env, jobject thiz) {
    jclass portClass = (*env)->GetObjectClass(env, thiz);
    jfieldID mFd = (*env)->GetFieldID(env, portClass, "mFd", "Ljava/io/FileDescriptor;");
    jobject fdObject = (*env)->GetObjectField(env, thiz, mFd);
    if (fdObject == NULL) return;
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jfieldID descriptor = (*env)->GetFieldID(env, fdClass, "fd", "I");
    int fd = (*env)->GetIntField(env, fdObject, descriptor);
    if (fd >= 0) close(fd);
}
