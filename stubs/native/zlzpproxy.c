/*
 * Stand-in for the native proxy library libzlzpproxy.so; the real native proxy is not rebuilt here.
 * It serves nothing. It exports the JNI functions of com.britenia.proxy.ZlzpProxy and the JNA
 * functions of com.britenia.plugin.proxy.ZlzpProxy; init opens zlzpproxy.log in the folder it is
 * given, every call writes one line "call key value" there, and every call answers success.
 */
#include <jni.h>
#include <stdio.h>
#include <sys/stat.h>

static FILE *logFile;

static void logCall(const char *call, const char *key, const char *value) {
    if (logFile == NULL) {
        return;
    }
    fprintf(logFile, "%s %s %s\n", call, key ? key : "-", value ? value : "-");
    fflush(logFile);
}

static int openLog(const char *dir) {
    char path[4096];
    mkdir(dir, 0700);
    snprintf(path, sizeof(path), "%s/zlzpproxy.log", dir);
    if (logFile != NULL) {
        fclose(logFile);
    }
    logFile = fopen(path, "a");
    logCall("init", "logDir", dir);
    return logFile == NULL ? -1 : 0;
}

/* JNA: com.britenia.plugin.proxy.ZlzpProxy */

const char *zlzpProxyInit(const char *dir) {
    return openLog(dir) == 0 ? "0" : "-1";
}

const char *zlzpProxySetConfig(const char *key, const char *value) {
    logCall("setConfig", key, value);
    return "0";
}

const char *zlzpProxySetConfigTargetHost(const char *value) {
    return zlzpProxySetConfig("targetHost", value);
}

const char *zlzpProxySetConfigCachePath(const char *value) {
    return zlzpProxySetConfig("cachePath", value);
}

const char *zlzpProxySetConfigProxyPort(const char *value) {
    return zlzpProxySetConfig("proxyPort", value);
}

const char *zlzpProxyRun(void) {
    logCall("run", NULL, NULL);
    return "0";
}

const char *zlzpProxyExit(void) {
    logCall("exit", NULL, NULL);
    return "0";
}

/* JNI: com.britenia.proxy.ZlzpProxy */

static const char *utf(JNIEnv *env, jstring s) {
    return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release(JNIEnv *env, jstring s, const char *chars) {
    if (s != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
}

JNIEXPORT jint JNICALL Java_com_britenia_proxy_ZlzpProxy_init(JNIEnv *env, jclass clazz, jstring dir) {
    const char *d = utf(env, dir);
    int result = d == NULL ? -1 : openLog(d);
    release(env, dir, d);
    return result;
}

JNIEXPORT jint JNICALL Java_com_britenia_proxy_ZlzpProxy_setConfig(JNIEnv *env, jclass clazz, jstring key, jstring value) {
    const char *k = utf(env, key);
    const char *v = utf(env, value);
    logCall("setConfig", k, v);
    release(env, key, k);
    release(env, value, v);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_britenia_proxy_ZlzpProxy_run(JNIEnv *env, jclass clazz) {
    logCall("run", NULL, NULL);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_britenia_proxy_ZlzpProxy_exit(JNIEnv *env, jclass clazz) {
    logCall("exit", NULL, NULL);
    return 0;
}
