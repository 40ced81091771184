/*
 * Stand-in for the native core "yyservicesdk", the service's own network core, which is not served
 * anywhere. It does only what lets YYServiceCore and Channel run end to end: it keeps the core and
 * channel objects, writes a setup line (back through YYServiceCore.nativeLog when set up with a
 * logger, else appended to the log file), and connects the channel over plain TCP to the first
 * address that YYServiceCore's DNS methods give.
 *
 * Status values reported to Channel.onStatus: 1 connected, 2 failed, 3 lost.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define STATUS_CONNECTED 1
#define STATUS_FAILED 2
#define STATUS_LOST 3
/* the host that YYServiceCore.resolveDefaultHost prefetches */
#define DEFAULT_HOST "aplbs.service.example"

static jobject core = NULL;
static jobject channel = NULL;
static int netType = 0;
static int useLogger = 0;
static char logPath[1024] = "";
static char host[256] = "";
static int port = 0;
static int sock = -1;
static jlong lastId = 0;

static void copyBytes(JNIEnv *env, jbyteArray bytes, char *out, jsize size) {
    jsize len = bytes == NULL ? 0 : (*env)->GetArrayLength(env, bytes);
    if (len >= size) {
        len = size - 1;
    }
    if (len > 0) {
        (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) out);
    }
    out[len] = 0;
}

static jbyteArray toBytes(JNIEnv *env, const char *text) {
    jsize len = (jsize) strlen(text);
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) text);
    return bytes;
}

static jmethodID coreMethod(JNIEnv *env, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, core), name, sig);
}

static void logLine(JNIEnv *env, const char *line) {
    if (useLogger && core != NULL) {
        (*env)->CallVoidMethod(env, core, coreMethod(env, "nativeLog", "([B)V"), toBytes(env, line));
    } else if (logPath[0]) {
        FILE *file = fopen(logPath, "a");
        if (file != NULL) {
            fprintf(file, "%s\n", line);
            fclose(file);
        }
    }
}

static void report(JNIEnv *env, int status) {
    if (channel != NULL) {
        jmethodID onStatus = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, channel), "onStatus", "(I)V");
        (*env)->CallVoidMethod(env, channel, onStatus, status);
    }
}

static void closeConnection(void) {
    if (sock >= 0) {
        close(sock);
        sock = -1;
    }
}

static void dropChannel(JNIEnv *env) {
    closeConnection();
    if (channel != NULL) {
        (*env)->DeleteGlobalRef(env, channel);
        channel = NULL;
    }
}

static jint setup(JNIEnv *env, jobject obj, jlong appId, jbyteArray region, jint network,
                  jboolean useTrans, jint abTest) {
    char regionText[128], hdid[128], line[512];
    if (core != NULL) {
        (*env)->DeleteGlobalRef(env, core);
    }
    core = (*env)->NewGlobalRef(env, obj);
    copyBytes(env, region, regionText, sizeof regionText);
    copyBytes(env, (*env)->CallObjectMethod(env, core, coreMethod(env, "hdid", "()[B")), hdid, sizeof hdid);
    snprintf(line, sizeof line, "yyservicesdk setup appId=%lld region=%s network=%d useTrans=%d abTest=%d hdid=%s",
             (long long) appId, regionText, network, useTrans ? 1 : 0, abTest, hdid);
    logLine(env, line);
    return 0;
}

/* The given host, or the default one; a name goes through the core's DNS, then its DNS store. */
static jint connectChannel(JNIEnv *env) {
    const char *name = host[0] ? host : DEFAULT_HOST;
    char ip[64] = "", portText[16], line[512];
    unsigned char address[16];
    struct addrinfo hints, *found;
    int status = STATUS_FAILED;

    closeConnection();
    if (inet_pton(AF_INET, name, address) == 1 || inet_pton(AF_INET6, name, address) == 1) {
        snprintf(ip, sizeof ip, "%s", name);
    } else {
        jobjectArray ips = (*env)->CallObjectMethod(env, core,
                coreMethod(env, "dnsResolve", "([B)[Ljava/lang/String;"), toBytes(env, name));
        if (ips != NULL && (*env)->GetArrayLength(env, ips) > 0) {
            (*env)->CallIntMethod(env, core, coreMethod(env, "dnsStoreFlush", "([Ljava/lang/String;)I"), ips);
        } else {
            ips = (*env)->CallObjectMethod(env, core, coreMethod(env, "dnsStoreLoad", "()[Ljava/lang/String;"));
        }
        if (ips != NULL && (*env)->GetArrayLength(env, ips) > 0) {
            jstring first = (*env)->GetObjectArrayElement(env, ips, 0);
            const char *text = (*env)->GetStringUTFChars(env, first, NULL);
            snprintf(ip, sizeof ip, "%s", text);
            (*env)->ReleaseStringUTFChars(env, first, text);
        }
    }

    memset(&hints, 0, sizeof hints);
    hints.ai_flags = AI_NUMERICHOST;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(portText, sizeof portText, "%d", port);
    if (ip[0] && getaddrinfo(ip, portText, &hints, &found) == 0) {
        int fd = socket(found->ai_family, SOCK_STREAM, 0);
        if (fd >= 0 && connect(fd, found->ai_addr, found->ai_addrlen) == 0) {
            sock = fd;
            status = STATUS_CONNECTED;
        } else if (fd >= 0) {
            close(fd);
        }
        freeaddrinfo(found);
    }
    snprintf(line, sizeof line, "yyservicesdk connect %s(%s):%d network=%d %s", name, ip, port, netType,
             status == STATUS_CONNECTED ? "connected" : "failed");
    logLine(env, line);
    report(env, status);
    return status;
}

JNIEXPORT jint JNICALL Java_com_yy_platform_baseservice_YYServiceCore_enableJNILog(JNIEnv *env, jclass cls) {
    useLogger = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_yy_platform_baseservice_YYServiceCore_initLibrary(JNIEnv *env, jclass cls,
        jobject obj, jbyteArray appName, jbyteArray appVersion, jbyteArray sdkVersion, jlong appId,
        jbyteArray region, jint networkStatus, jbyteArray fileLog, jboolean log2Logcat, jboolean useTrans,
        jint abTest) {
    copyBytes(env, fileLog, logPath, sizeof logPath);
    return setup(env, obj, appId, region, networkStatus, useTrans, abTest);
}

JNIEXPORT jint JNICALL Java_com_yy_platform_baseservice_YYServiceCore_initLibraryLogger(JNIEnv *env, jclass cls,
        jobject obj, jbyteArray appName, jbyteArray appVersion, jbyteArray sdkVersion, jlong appId,
        jbyteArray region, jint networkStatus, jboolean log2Logcat, jboolean useTrans, jint abTest) {
    useLogger = 1;
    return setup(env, obj, appId, region, networkStatus, useTrans, abTest);
}

JNIEXPORT jint JNICALL Java_com_yy_platform_baseservice_YYServiceCore_initLibraryFromNative(JNIEnv *env,
        jclass cls, jobject obj, jbyteArray appName, jbyteArray appVersion, jbyteArray sdkVersion, jlong appId,
        jbyteArray region, jint netType, jboolean supportTrans, jint abTest) {
    useLogger = 1;
    return setup(env, obj, appId, region, netType, supportTrans, abTest);
}

JNIEXPORT jint JNICALL Java_com_yy_platform_baseservice_YYServiceCore_deInitLibrary(JNIEnv *env, jclass cls,
        jobject obj) {
    dropChannel(env);
    (*env)->DeleteGlobalRef(env, core);
    core = NULL;
    useLogger = 0;
    logPath[0] = 0;
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_yy_platform_baseservice_YYServiceCore_increaseId(JNIEnv *env, jclass cls) {
    return ++lastId;
}

JNIEXPORT jint JNICALL Java_com_yy_platform_baseservice_YYServiceCore_newChannel(JNIEnv *env, jclass cls,
        jobject obj, jint type) {
    dropChannel(env);
    channel = (*env)->NewGlobalRef(env, obj);
    netType = type;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_yy_platform_baseservice_Channel_connect(JNIEnv *env, jobject self, jstring toHost,
        jint toPort) {
    const char *text = (*env)->GetStringUTFChars(env, toHost, NULL);
    snprintf(host, sizeof host, "%s", text);
    (*env)->ReleaseStringUTFChars(env, toHost, text);
    port = toPort;
    return connectChannel(env);
}

/* code 0: the network is gone; 1 (Wi-Fi) or 2: connect again. */
JNIEXPORT jint JNICALL Java_com_yy_platform_baseservice_Channel_networkChange(JNIEnv *env, jobject self, jint code) {
    netType = code;
    if (code == 0) {
        closeConnection();
        logLine(env, "yyservicesdk network lost");
        report(env, STATUS_LOST);
        return STATUS_LOST;
    }
    return connectChannel(env);
}

JNIEXPORT void JNICALL Java_com_yy_platform_baseservice_Channel_releaseNative(JNIEnv *env, jobject self) {
    dropChannel(env);
}
