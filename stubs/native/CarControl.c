/*
 * Stand-in for the camera vendor's native client library (libCarControl), which cannot be had
 * here. It does the client's work over TCP to the camera at ip:port:
 *  - SendCommand: one connection per command. It writes the request as one JSON line,
 *    {"msg_id":1,"param1":"..","param2":"..","param3":".."} (null params left out), reads the
 *    reply until the camera closes, copies it into readBuffer and data_len[0], and returns 0,
 *    or a negative value when it cannot connect, write or read.
 *  - StartHeart / StopHeart: a heartbeat connection on its own thread. It sends
 *    "heartbeat <verify_data> <user>\n", then "heartbeat\n" every 2 s of silence, and hands each
 *    line that the camera pushes to CallJavaNotification. It reports ConnectOk, ConnectFail and,
 *    when the connection ends, Disconnect.
 *  - SendData writes one line on the heartbeat connection; SetDataParam keeps a named value.
 * CallBindSocketToWifiNetwork(fd) is called before each connect. Calls into Java from the
 * heartbeat thread go through a global ref to CarControl cached from a Java call.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <errno.h>
#include <poll.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <netinet/in.h>
#include <arpa/inet.h>

#define HEART_IDLE_MS 2000
#define MAX_PARAMS 16

static JavaVM *jvm;
static jclass car_control;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static pthread_t heart_thread;
static int heart_started = 0; /* a thread exists that nobody joined yet */
static int heart_alive = 0;   /* that thread still runs */
static volatile int heart_stop = 0;
static int heart_fd = -1;
static char heart_ip[64];
static int heart_port;
static char heart_hello[1024];

static struct { char name[64]; int value; } params[MAX_PARAMS];
static int param_count = 0;

static void cache_class(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (car_control == NULL) {
        (*env)->GetJavaVM(env, &jvm);
        car_control = (*env)->NewGlobalRef(env, cls);
    }
    pthread_mutex_unlock(&lock);
}

static void call_java(JNIEnv *env, const char *name, const char *sig, ...) {
    jmethodID mid = (*env)->GetStaticMethodID(env, car_control, name, sig);
    if (mid != NULL) {
        va_list args;
        va_start(args, sig);
        (*env)->CallStaticVoidMethodV(env, car_control, mid, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static int connect_to(JNIEnv *env, const char *ip, int port) {
    struct sockaddr_in addr;
    struct timeval tv = {10, 0};
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0)
        return -1;
    call_java(env, "CallBindSocketToWifiNetwork", "(I)V", fd);
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons(port);
    if (inet_pton(AF_INET, ip, &addr.sin_addr) != 1 || connect(fd, (struct sockaddr *) &addr, sizeof addr) < 0) {
        close(fd);
        return -1;
    }
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    return fd;
}

static int write_all(int fd, const char *buf, size_t len) {
    while (len > 0) {
        ssize_t n = send(fd, buf, len, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        buf += n;
        len -= n;
    }
    return 0;
}

/* Appends ,"key":"value" with the value escaped for JSON; out has room for it. */
static size_t append_param(char *out, size_t len, const char *key, const char *value) {
    len += sprintf(out + len, ",\"%s\":\"", key);
    for (const unsigned char *c = (const unsigned char *) value; *c; c++) {
        if (*c == '"' || *c == '\\')
            len += sprintf(out + len, "\\%c", *c);
        else if (*c < 0x20)
            len += sprintf(out + len, "\\u%04x", *c);
        else
            out[len++] = *c;
    }
    out[len++] = '"';
    return len;
}

JNIEXPORT jint JNICALL
Java_cn_renlario_httpcontrolutil_CarControl_SendCommand(JNIEnv *env, jclass cls, jstring ip, jint port, jint msg_id,
        jstring param1, jstring param2, jstring param3, jbyteArray readBuffer, jint max_buf_len, jintArray data_len) {
    jstring jparams[3] = {param1, param2, param3};
    const char *values[3] = {NULL, NULL, NULL};
    static const char *keys[3] = {"param1", "param2", "param3"};
    size_t cap = 64, len, total = 0;
    jint received = 0;
    char *request, *reply;
    int fd, i, ret = 0;

    cache_class(env, cls);
    (*env)->SetIntArrayRegion(env, data_len, 0, 1, &received);
    if (ip == NULL)
        return -1;
    const char *cip = (*env)->GetStringUTFChars(env, ip, NULL);
    fd = connect_to(env, cip, port);
    (*env)->ReleaseStringUTFChars(env, ip, cip);
    if (fd < 0)
        return -1;

    for (i = 0; i < 3; i++) {
        if (jparams[i] != NULL) {
            values[i] = (*env)->GetStringUTFChars(env, jparams[i], NULL);
            cap += 16 + 6 * strlen(values[i]);
        }
    }
    request = malloc(cap);
    len = sprintf(request, "{\"msg_id\":%d", msg_id);
    for (i = 0; i < 3; i++) {
        if (values[i] != NULL) {
            len = append_param(request, len, keys[i], values[i]);
            (*env)->ReleaseStringUTFChars(env, jparams[i], values[i]);
        }
    }
    len += sprintf(request + len, "}\n");
    if (write_all(fd, request, len) < 0)
        ret = -2;
    free(request);

    reply = malloc(max_buf_len > 0 ? max_buf_len : 1);
    while (ret == 0 && total < (size_t) max_buf_len) {
        ssize_t n = recv(fd, reply + total, max_buf_len - total, 0);
        if (n < 0 && errno == EINTR)
            continue;
        if (n < 0)
            ret = -3;
        if (n <= 0)
            break;
        total += n;
    }
    close(fd);
    if (ret == 0) {
        received = (jint) total;
        (*env)->SetByteArrayRegion(env, readBuffer, 0, received, (jbyte *) reply);
        (*env)->SetIntArrayRegion(env, data_len, 0, 1, &received);
    }
    free(reply);
    return ret;
}

static int heart_write(const char *buf, size_t len) {
    int ret = -1;
    pthread_mutex_lock(&lock);
    if (heart_fd >= 0)
        ret = write_all(heart_fd, buf, len);
    pthread_mutex_unlock(&lock);
    return ret;
}

/* Hands each complete line in buf to Java and returns how many bytes are left over. */
static size_t notify_lines(JNIEnv *env, char *buf, size_t len) {
    char *start = buf, *nl;
    while ((nl = memchr(start, '\n', buf + len - start)) != NULL) {
        *nl = 0;
        if (nl > start && nl[-1] == '\r')
            nl[-1] = 0;
        if (*start) {
            jstring msg = (*env)->NewStringUTF(env, start);
            call_java(env, "CallJavaNotification", "(Ljava/lang/String;)V", msg);
            (*env)->DeleteLocalRef(env, msg);
        }
        start = nl + 1;
    }
    len -= start - buf;
    memmove(buf, start, len);
    return len;
}

static void *heart_loop(void *arg) {
    JNIEnv *env;
    char line[4096];
    size_t len = 0;
    int fd;

    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    fd = connect_to(env, heart_ip, heart_port);
    if (fd < 0 || write_all(fd, heart_hello, strlen(heart_hello)) < 0) {
        if (fd >= 0)
            close(fd);
        call_java(env, "CallJavaHeartBeatConnectFail", "()V");
    } else {
        pthread_mutex_lock(&lock);
        heart_fd = fd;
        pthread_mutex_unlock(&lock);
        call_java(env, "CallJavaHeartBeatConnectOk", "()V");
        while (!heart_stop) {
            struct pollfd pfd = {fd, POLLIN, 0};
            int r = poll(&pfd, 1, HEART_IDLE_MS);
            if (r < 0 && errno == EINTR)
                continue;
            if (r < 0 || (r == 0 && heart_write("heartbeat\n", 10) < 0))
                break;
            if (r == 0)
                continue;
            ssize_t n = recv(fd, line + len, sizeof line - 1 - len, 0);
            if (n <= 0)
                break;
            len = notify_lines(env, line, len + n);
            if (len == sizeof line - 1)
                len = 0; /* a line longer than the buffer is dropped */
        }
        pthread_mutex_lock(&lock);
        heart_fd = -1;
        pthread_mutex_unlock(&lock);
        close(fd);
        call_java(env, "CallJavaHeartBeatDisconnect", "()V");
    }
    pthread_mutex_lock(&lock);
    heart_alive = 0;
    pthread_mutex_unlock(&lock);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT jint JNICALL
Java_cn_renlario_httpcontrolutil_CarControl_StartHeart(JNIEnv *env, jclass cls, jstring ip, jint port, jstring verify_data, jstring user) {
    const char *cip, *cverify, *cuser;
    cache_class(env, cls);
    if (ip == NULL)
        return -1;
    pthread_mutex_lock(&lock);
    if (heart_started && heart_alive) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    if (heart_started) /* the last heartbeat ended by itself: it only has to be joined */
        pthread_join(heart_thread, NULL);
    cip = (*env)->GetStringUTFChars(env, ip, NULL);
    cverify = verify_data ? (*env)->GetStringUTFChars(env, verify_data, NULL) : NULL;
    cuser = user ? (*env)->GetStringUTFChars(env, user, NULL) : NULL;
    snprintf(heart_ip, sizeof heart_ip, "%s", cip);
    snprintf(heart_hello, sizeof heart_hello, "heartbeat %s %s\n", cverify ? cverify : "", cuser ? cuser : "");
    (*env)->ReleaseStringUTFChars(env, ip, cip);
    if (cverify)
        (*env)->ReleaseStringUTFChars(env, verify_data, cverify);
    if (cuser)
        (*env)->ReleaseStringUTFChars(env, user, cuser);
    heart_port = port;
    heart_stop = 0;
    heart_alive = 1;
    heart_started = pthread_create(&heart_thread, NULL, heart_loop, NULL) == 0;
    if (!heart_started)
        heart_alive = 0;
    pthread_mutex_unlock(&lock);
    return heart_started ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_cn_renlario_httpcontrolutil_CarControl_StopHeart(JNIEnv *env, jclass cls) {
    pthread_t thread;
    pthread_mutex_lock(&lock);
    if (!heart_started) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    heart_stop = 1;
    if (heart_fd >= 0)
        shutdown(heart_fd, SHUT_RDWR);
    thread = heart_thread;
    heart_started = 0;
    pthread_mutex_unlock(&lock);
    pthread_join(thread, NULL);
    return 0;
}

JNIEXPORT jint JNICALL
Java_cn_renlario_httpcontrolutil_CarControl_SendData(JNIEnv *env, jclass cls, jstring data, jint len) {
    const char *cdata = (*env)->GetStringUTFChars(env, data, NULL);
    size_t n = strlen(cdata) < (size_t) len ? strlen(cdata) : (size_t) len;
    char *buf = malloc(n + 1);
    memcpy(buf, cdata, n);
    buf[n] = '\n';
    (*env)->ReleaseStringUTFChars(env, data, cdata);
    int ret = heart_write(buf, n + 1) < 0 ? -1 : (int) n;
    free(buf);
    return ret;
}

JNIEXPORT jint JNICALL
Java_cn_renlario_httpcontrolutil_CarControl_SetDataParam(JNIEnv *env, jclass cls, jstring type, jint value) {
    const char *name = (*env)->GetStringUTFChars(env, type, NULL);
    int i, ret = 0;
    pthread_mutex_lock(&lock);
    for (i = 0; i < param_count && strcmp(params[i].name, name) != 0; i++)
        ;
    if (i == MAX_PARAMS) {
        ret = -1;
    } else {
        if (i == param_count)
            param_count++;
        snprintf(params[i].name, sizeof params[i].name, "%s", name);
        params[i].value = value;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, type, name);
    return ret;
}
