/*
 * libhavi: the native side of Havi. It owns the serial port (POSIX termios), reads the vehicle's
 * lines and hands them to the IHaviCallbacks receiver as telemetry packets or messages.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <locale.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

#define PKG "tr/edu/evrotra/uav/tharsis3a/havi/"
#define JNI(name) JNIEXPORT void JNICALL Java_tr_edu_evrotra_uav_tharsis3a_havi_Havi_##name

enum { DEBUG, INFO, WARNING, ERROR, FATAL };

/* TelemetryPacket's fields in declared order; types: i int, f float, s String, t setDate. */
static const char *names[17] = {"teamId", "packetNumber", "captureTime", "pressure", "altitude",
    "verticalSpeed", "temperature", "voltage", "latitude", "longitude", "gpsAltitude", "status",
    "pitch", "roll", "yaw", "spin", "videoState"};
static const char types[] = "iitffffffffsfffis";

static int fd = -1;
static char buf[4096];
static size_t len;
static locale_t cLocale;
static jobject callbacks, severities[5];
static jclass packetClass;
static jfieldID fields[17];
static jmethodID packetInit, setDate, telemetryReceived, messageReceived;

static void report(JNIEnv *env, int severity, const char *message) {
    jstring s = (*env)->NewStringUTF(env, message);
    (*env)->CallVoidMethod(env, callbacks, messageReceived, severities[severity], s);
    (*env)->DeleteLocalRef(env, s);
}

static void closePort(void) {
    if (fd >= 0) close(fd);
    fd = -1;
    len = 0;
}

static speed_t speed(int baud) {
#define S(b) case b: return B##b;
    switch (baud) {
        S(50) S(75) S(110) S(134) S(150) S(200) S(300) S(600) S(1200) S(1800) S(2400) S(4800)
        S(9600) S(19200) S(38400) S(57600) S(115200) S(230400) S(460800) S(500000) S(576000)
        S(921600) S(1000000) S(1152000) S(1500000) S(2000000) S(2500000) S(3000000) S(3500000)
        S(4000000)
    }
    return B0;
}

static void line(JNIEnv *env, const char *s) {
    char copy[strlen(s) + 1], *p = strcpy(copy, s), *f[17], *end;
    int n = 0, bad = 0;
    while (p && n < 17) f[n++] = strsep(&p, ",");
    if (n < 17 || p) {
        report(env, INFO, s);
        return;
    }
    jobject packet = (*env)->NewObject(env, packetClass, packetInit);
    for (int i = 0; i < 17 && !bad; i++) {
        if (types[i] == 'i') {
            (*env)->SetIntField(env, packet, fields[i], (jint) strtol(f[i], &end, 10));
            bad = end == f[i] || *end;
        } else if (types[i] == 'f') {
            (*env)->SetFloatField(env, packet, fields[i], strtof_l(f[i], &end, cLocale));
            bad = end == f[i] || *end;
        } else {
            jstring v = (*env)->NewStringUTF(env, f[i]);
            if (types[i] == 's') (*env)->SetObjectField(env, packet, fields[i], v);
            else (*env)->CallVoidMethod(env, packet, setDate, v);
            bad = (*env)->ExceptionCheck(env);
            (*env)->DeleteLocalRef(env, v);
        }
    }
    if (bad) {
        char message[strlen(s) + 16];
        (*env)->ExceptionClear(env);
        report(env, WARNING, strcat(strcpy(message, "Bad telemetry: "), s));
    } else {
        (*env)->CallVoidMethod(env, callbacks, telemetryReceived, packet);
    }
    (*env)->DeleteLocalRef(env, packet);
}

/* Puts the open port in raw 8N1 at the speed sp, then makes its reads block; -1 on failure. */
static int configure(speed_t sp) {
    struct termios t;
    if (tcgetattr(fd, &t) < 0) return -1;
    cfmakeraw(&t);
    t.c_cflag = (t.c_cflag & ~CSTOPB) | CLOCAL | CREAD;
    cfsetispeed(&t, sp);
    cfsetospeed(&t, sp);
    return tcsetattr(fd, TCSANOW, &t) < 0 ? -1 : fcntl(fd, F_SETFL, 0);
}

JNI(setPort)(JNIEnv *env, jclass cls, jstring portName, jint baudRate) {
    const char *port = (*env)->GetStringUTFChars(env, portName, NULL);
    char message[strlen(port) + 128];
    speed_t sp = speed(baudRate);
    closePort();
    if (sp == B0) {
        snprintf(message, sizeof message, "Cannot open %s: no such baud rate %d", port, baudRate);
    } else if ((fd = open(port, O_RDWR | O_NOCTTY | O_NONBLOCK)) < 0 || configure(sp) < 0) {
        snprintf(message, sizeof message, "Cannot open %s: %s", port, strerror(errno));
        closePort();
    }
    (*env)->ReleaseStringUTFChars(env, portName, port);
    if (fd < 0) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

JNI(freePort)(JNIEnv *env, jclass cls) {
    closePort();
}

JNI(setCallback)(JNIEnv *env, jclass cls, jobject receiver) {
    if (callbacks) (*env)->DeleteGlobalRef(env, callbacks);
    callbacks = (*env)->NewGlobalRef(env, receiver);
}

JNI(command)(JNIEnv *env, jclass cls, jstring cmd) {
    const char *c = (*env)->GetStringUTFChars(env, cmd, NULL);
    size_t n = strlen(c);
    char message[n + 128];
    sprintf(message, "> %s\n", c);
    (*env)->ReleaseStringUTFChars(env, cmd, c);
    if (fd < 0) {
        report(env, ERROR, "Cannot send: no port open");
    } else if (write(fd, message + 2, n + 1) != (ssize_t) n + 1) {
        snprintf(message, sizeof message, "Cannot send: %s", strerror(errno));
        report(env, ERROR, message);
    } else {
        message[n + 2] = 0;
        report(env, DEBUG, message);
    }
}

JNI(init)(JNIEnv *env, jclass cls) {
    static const char *severityNames[5] = {"Debug", "Info", "Warning", "Error", "Fatal"};
    jclass severity = (*env)->FindClass(env, PKG "Severity");
    jclass receiver = (*env)->FindClass(env, PKG "IHaviCallbacks");
    packetClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, PKG "TelemetryPacket"));
    packetInit = (*env)->GetMethodID(env, packetClass, "<init>", "()V");
    setDate = (*env)->GetMethodID(env, packetClass, "setDate", "(Ljava/lang/String;)V");
    for (int i = 0; i < 17; i++) {
        const char *sig = types[i] == 'i' ? "I" : types[i] == 'f' ? "F" : "Ljava/lang/String;";
        if (types[i] != 't') fields[i] = (*env)->GetFieldID(env, packetClass, names[i], sig);
    }
    for (int i = 0; i < 5; i++) {
        jfieldID id = (*env)->GetStaticFieldID(env, severity, severityNames[i], "L" PKG "Severity;");
        severities[i] = (*env)->NewGlobalRef(env, (*env)->GetStaticObjectField(env, severity, id));
    }
    telemetryReceived = (*env)->GetMethodID(env, receiver, "telemetryReceived", "(L" PKG "TelemetryPacket;)V");
    messageReceived = (*env)->GetMethodID(env, receiver, "messageReceived",
            "(L" PKG "Severity;Ljava/lang/String;)V");
    cLocale = newlocale(LC_NUMERIC_MASK, "C", (locale_t) 0);
    len = 0;
}

JNI(work)(JNIEnv *env, jclass cls) {
    struct pollfd p = {fd, POLLIN, 0};
    char message[128], *s = buf, *e;
    if (poll(&p, 1, 100) <= 0) return;
    ssize_t n = read(fd, buf + len, sizeof buf - 1 - len);
    if (n <= 0) {
        snprintf(message, sizeof message, "Port lost: %s", n < 0 ? strerror(errno) : "hung up");
        closePort();
        report(env, FATAL, message);
        return;
    }
    len += n;
    while ((e = memchr(s, '\n', buf + len - s))) {
        *e = 0;
        if (e > s && e[-1] == '\r') e[-1] = 0;
        line(env, s);
        s = e + 1;
    }
    len -= s - buf;
    memmove(buf, s, len);
    if (len == sizeof buf - 1) {
        buf[len] = 0;
        line(env, buf);
        len = 0;
    }
}
