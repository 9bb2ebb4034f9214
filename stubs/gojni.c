/* Stand-in for the Go program behind the talvoTix proxies, which is not in this repository.
   It keeps the Go objects in a table by refnum, counted as go.Seq asks, and does their work
   in plain C, with OpenSSL's libcrypto for keys, PEM and hashes. */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(C, R, M) JNIEXPORT R JNICALL Java_talvoTix_##C##_##M
#define INVALID "invalid credentials"

typedef struct host { char *vpn, *remote; int up; struct host *next; } host;
/* One record for every kind of object: its strings and number by field, and a node's state. */
typedef struct { int refs, running; char *s[3]; jlong n; jboolean b; host *hosts; } obj;

static obj **tab;
static int count;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static int newobj(char *s0, char *s1, char *s2, jlong n, jboolean b)
{
    obj *o = calloc(1, sizeof *o);
    *o = (obj){ .refs = 1, .s = { s0, s1, s2 }, .n = n, .b = b };
    pthread_mutex_lock(&mu);
    tab = realloc(tab, (count + 2) * sizeof *tab);
    tab[++count] = o;
    int r = count;
    pthread_mutex_unlock(&mu);
    return r;
}

static void freehost(host *h) { free(h->vpn); free(h->remote); free(h); }

JNIEXPORT void JNICALL Java_go_Seq_incRef(JNIEnv *e, jclass c, jint r)
{
    pthread_mutex_lock(&mu);
    tab[r]->refs++;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_go_Seq_decRef(JNIEnv *e, jclass c, jint r)
{
    pthread_mutex_lock(&mu);
    obj *o = tab[r];
    if (--o->refs == 0) {
        for (int i = 0; i < 3; i++) free(o->s[i]);
        for (host *h = o->hosts, *next; h; h = next) { next = h->next; freehost(h); }
        free(o);
        tab[r] = NULL;
    }
    pthread_mutex_unlock(&mu);
}

/* The object behind a proxy, found by the proxy's refnum field. */
static obj *self(JNIEnv *e, jobject t)
{
    jint r = (*e)->GetIntField(e, t, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, t), "refnum", "I"));
    pthread_mutex_lock(&mu);
    obj *o = tab[r];
    pthread_mutex_unlock(&mu);
    return o;
}

/* A new proxy of class cls for refnum r, built with its (int) constructor. */
static jobject proxy(JNIEnv *e, const char *cls, int r)
{
    jclass c = (*e)->FindClass(e, cls);
    return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(I)V"), r);
}

static void fail(JNIEnv *e, const char *text)
{
    (*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/RuntimeException"), text);
}

/* A C copy of a Java string, NULL for null. */
static char *str(JNIEnv *e, jstring s)
{
    if (!s) return NULL;
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    char *d = strdup(c);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return d;
}

/* An argument as a C copy, null read as empty. */
static char *arg(JNIEnv *e, jstring s)
{
    char *c = str(e, s);
    return c ? c : strdup("");
}

static jstring jstr(JNIEnv *e, const char *s) { return s ? (*e)->NewStringUTF(e, s) : NULL; }

/* Hands a malloc'ed C string to Java as a Java string. */
static jstring give(JNIEnv *e, char *s)
{
    jstring j = jstr(e, s);
    free(s);
    return j;
}

static jstring getstr(JNIEnv *e, obj *o, int i)
{
    pthread_mutex_lock(&mu);
    jstring j = jstr(e, o->s[i]);
    pthread_mutex_unlock(&mu);
    return j;
}

static void setstr(obj *o, int i, char *v)
{
    pthread_mutex_lock(&mu);
    free(o->s[i]);
    o->s[i] = v;
    pthread_mutex_unlock(&mu);
}

#define NEW(C) FN(C, jint, _1_1New)(JNIEnv *e, jclass c) { return newobj(NULL, NULL, NULL, 0, 0); }
#define STR(C, F, I) \
    FN(C, jstring, get##F)(JNIEnv *e, jobject t) { return getstr(e, self(e, t), I); } \
    FN(C, void, set##F)(JNIEnv *e, jobject t, jstring v) { setstr(self(e, t), I, str(e, v)); }
#define NUM(C, F, T, M) \
    FN(C, T, get##F)(JNIEnv *e, jobject t) { return self(e, t)->M; } \
    FN(C, void, set##F)(JNIEnv *e, jobject t, T v) { self(e, t)->M = v; }

NEW(CIDR) STR(CIDR, Ip, 0) STR(CIDR, MaskCIDR, 1) STR(CIDR, Network, 2) NUM(CIDR, MaskSize, jlong, n)
NEW(EnrollResult) STR(EnrollResult, Site, 0)
NEW(KeyPair) STR(KeyPair, PublicKey, 0) STR(KeyPair, PrivateKey, 1)
NEW(RawCert) STR(RawCert, RawCert, 0)
NEW(TryUpdateResult) NUM(TryUpdateResult, FetchedUpdate, jboolean, b) STR(TryUpdateResult, Site, 0)
NEW(Validity) NUM(Validity, Valid, jboolean, b) STR(Validity, Reason, 0)
NEW(InvalidCredentialsError)

FN(InvalidCredentialsError, jstring, error)(JNIEnv *e, jobject t) { return jstr(e, INVALID); }

/* Package setup: the table starts empty, so there is nothing to do. */
FN(TalvoTix, void, _1init)(JNIEnv *e, jclass c) {}
