/*
 * com.vallerex.jni.NativeUtils: TEA encryption of the data exchanged with the decode server,
 * and the serial port (termios) of the serial card reader.
 * wltToBmp lives in stubs/c/wlt.c.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/select.h>
#include <sys/time.h>
#include <termios.h>
#include <unistd.h>

/* TEA: 64-bit blocks, 128-bit key, 32 rounds; data padded to whole blocks, PKCS#7 style (1..8 bytes) */
static const uint32_t TEA_KEY[4] = {0x52454144, 0x43415244, 0x56414C4C, 0x45524558};
#define TEA_DELTA 0x9E3779B9u

static uint32_t get_be32(const unsigned char *p) {
    return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

static void put_be32(unsigned char *p, uint32_t v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static void tea_block(unsigned char *block, int encrypt) {
    uint32_t v0 = get_be32(block), v1 = get_be32(block + 4);
    uint32_t sum = encrypt ? 0 : TEA_DELTA * 32;
    for (int i = 0; i < 32; i++) {
        if (encrypt) {
            sum += TEA_DELTA;
            v0 += ((v1 << 4) + TEA_KEY[0]) ^ (v1 + sum) ^ ((v1 >> 5) + TEA_KEY[1]);
            v1 += ((v0 << 4) + TEA_KEY[2]) ^ (v0 + sum) ^ ((v0 >> 5) + TEA_KEY[3]);
        } else {
            v1 -= ((v0 << 4) + TEA_KEY[2]) ^ (v0 + sum) ^ ((v0 >> 5) + TEA_KEY[3]);
            v0 -= ((v1 << 4) + TEA_KEY[0]) ^ (v1 + sum) ^ ((v1 >> 5) + TEA_KEY[1]);
            sum -= TEA_DELTA;
        }
    }
    put_be32(block, v0);
    put_be32(block + 4, v1);
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *data, jsize len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) data);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_vallerex_jni_NativeUtils_EncodeTea(JNIEnv *env, jclass clazz, jbyteArray data) {
    if (data == NULL) return NULL;
    jsize len = (*env)->GetArrayLength(env, data);
    int pad = 8 - len % 8;
    unsigned char *buf = malloc(len + pad);
    if (buf == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) buf);
    memset(buf + len, pad, pad);
    for (jsize i = 0; i < len + pad; i += 8) tea_block(buf + i, 1);
    jbyteArray out = to_java(env, buf, len + pad);
    free(buf);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_vallerex_jni_NativeUtils_DecodeTea(JNIEnv *env, jclass clazz, jbyteArray data) {
    if (data == NULL) return NULL;
    jsize len = (*env)->GetArrayLength(env, data);
    if (len == 0 || len % 8 != 0) return NULL;
    unsigned char *buf = malloc(len);
    if (buf == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) buf);
    for (jsize i = 0; i < len; i += 8) tea_block(buf + i, 0);
    int pad = buf[len - 1];
    jbyteArray out = (pad >= 1 && pad <= 8) ? to_java(env, buf, len - pad) : NULL;
    free(buf);
    return out;
}

/* the serial port: one open port at a time */
static int serial_fd = -1;

static speed_t to_speed(int baudrate) {
    switch (baudrate) {
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        case 460800: return B460800;
        case 921600: return B921600;
        default: return 0;
    }
}

JNIEXPORT jobject JNICALL Java_com_vallerex_jni_NativeUtils_openSerialport(JNIEnv *env, jclass clazz, jobject context,
                                                                           jstring path, jint baudrate, jint flags) {
    speed_t speed = to_speed(baudrate);
    if (speed == 0 || path == NULL) return NULL;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0) return NULL;
    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    if (serial_fd >= 0) close(serial_fd);
    serial_fd = fd;

    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID init = (*env)->GetMethodID(env, fdClass, "<init>", "()V");
    jfieldID descriptor = (*env)->GetFieldID(env, fdClass, "descriptor", "I");
    if (descriptor == NULL) {
        (*env)->ExceptionClear(env);
        descriptor = (*env)->GetFieldID(env, fdClass, "fd", "I");
    }
    jobject result = (*env)->NewObject(env, fdClass, init);
    (*env)->SetIntField(env, result, descriptor, fd);
    return result;
}

JNIEXPORT jint JNICALL Java_com_vallerex_jni_NativeUtils_writeData(JNIEnv *env, jclass clazz, jbyteArray data) {
    if (serial_fd < 0 || data == NULL) return -1;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jsize done = 0;
    while (done < len) {
        ssize_t n = write(serial_fd, bytes + done, len - done);
        if (n < 0 && errno == EINTR) continue;
        if (n < 0) break;
        done += n;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return done == len ? len : -1;
}

JNIEXPORT jint JNICALL Java_com_vallerex_jni_NativeUtils_readData(JNIEnv *env, jclass clazz, jint timeout, jbyteArray buffer) {
    if (serial_fd < 0 || buffer == NULL) return -1;
    jsize len = (*env)->GetArrayLength(env, buffer);
    unsigned char *buf = malloc(len > 0 ? len : 1);
    if (buf == NULL) return -1;
    struct timeval now, deadline;
    gettimeofday(&deadline, NULL);
    deadline.tv_sec += timeout;
    jsize got = 0;
    int result = 0;
    while (got < len) {
        gettimeofday(&now, NULL);
        struct timeval wait = {0, timeout == 0 ? 50000 : 0}; /* a timeout of 0 drains: until the line is quiet 50 ms */
        if (timercmp(&now, &deadline, <)) timersub(&deadline, &now, &wait);
        fd_set set;
        FD_ZERO(&set);
        FD_SET(serial_fd, &set);
        int ready = select(serial_fd + 1, &set, NULL, NULL, &wait);
        if (ready < 0 && errno == EINTR) continue;
        if (ready < 0) { result = -1; break; }
        if (ready == 0) { result = timeout == 0 ? 0 : -2; break; }
        ssize_t n = read(serial_fd, buf + got, len - got);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) { result = -1; break; }
        got += n;
    }
    (*env)->SetByteArrayRegion(env, buffer, 0, got, (const jbyte *) buf);
    free(buf);
    return result;
}

JNIEXPORT void JNICALL Java_com_vallerex_jni_NativeUtils_closeSerialport(JNIEnv *env, jclass clazz) {
    if (serial_fd >= 0) close(serial_fd);
    serial_fd = -1;
}
