/* Stand-in for the Go program behind the talvoTix proxies, which is not in this repository.
   It keeps the Go objects in a table by refnum, counted as go.Seq asks, and does their work
   in plain C, with OpenSSL's libcrypto for keys, PEM and hashes. */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <ctype.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#define FN(C, R, M) JNIEXPORT R JNICALL Java_talvoTix_##C##_##M
#define INVALID "invalid credentials"

typedef struct host { char *vpn, *remote; int up; struct host *next; } host;
/* One record for every kind of object: its strings and number by field, and a node's state. */
typedef struct { int refs, running; char *s[3]; jlong n; jboolean b; host *hosts; } obj;

static obj **tab;
static int count;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped = PTHREAD_COND_INITIALIZER;

static int newobj(char *s0, char *s1, char *s2, jlong n, jboolean b)
{
    obj *o = malloc(sizeof *o);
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

/* Finds the next PEM block from *p on, moving *p past it and *begin to its start. Returns its
   decoded bytes' count, with the bytes in *out (the caller frees them), -1 when its body is not
   base64, -2 when there is no block. */
static int pem(const char **p, unsigned char **out, const char **begin)
{
    const char *b = strstr(*p, "-----BEGIN "), *body, *end, *q;
    if (!b || !(body = strstr(b + 11, "-----")) || !(end = strstr(body += 5, "-----END "))
            || !(q = strstr(end + 9, "-----")))
        return -2;
    *begin = b;
    *p = q + 5;
    char *clean = malloc(end - body + 1);
    int n = 0, pad = 0;
    for (q = body; q < end; q++)
        if (!isspace((unsigned char)*q)) pad += (clean[n++] = *q) == '=';
    *out = malloc(n / 4 * 3 + 3);
    int len = n % 4 ? -1 : EVP_DecodeBlock(*out, (unsigned char *)clean, n);
    free(clean);
    if (len >= 0) return len - pad;
    free(*out);
    *out = NULL;
    return -1;
}

static char *pemencode(const char *label, const unsigned char *d, int n)
{
    char b[4 * ((n + 2) / 3) + 1], *s;
    EVP_EncodeBlock((unsigned char *)b, d, n);
    return asprintf(&s, "-----BEGIN %s-----\n%s\n-----END %s-----\n", label, b, label) < 0 ? NULL : s;
}

/* Writes s as a JSON string. */
static void json(FILE *f, const char *s)
{
    fputc('"', f);
    for (; *s; s++)
        if (*s == '"' || *s == '\\') fprintf(f, "\\%c", *s);
        else if ((unsigned char)*s < 0x20) fprintf(f, "\\u%04x", *s);
        else fputc(*s, f);
    fputc('"', f);
}

/* The JSON object {"<k1>":"<v1>","<k2>":"<v2>"}. */
static char *pair(const char *k1, const char *v1, const char *k2, const char *v2)
{
    char *s;
    size_t n;
    FILE *f = open_memstream(&s, &n);
    fprintf(f, "{\"%s\":", k1);
    json(f, v1);
    fprintf(f, ",\"%s\":", k2);
    json(f, v2);
    fputc('}', f);
    fclose(f);
    return s;
}

/* The whole text of a file, NULL when it can't be read. */
static char *slurp(const char *path)
{
    FILE *f = fopen(path, "r"), *m;
    if (!f) return NULL;
    char b[4096], *s;
    size_t n;
    m = open_memstream(&s, &n);
    while ((n = fread(b, 1, sizeof b, f))) fwrite(b, 1, n, m);
    fclose(f);
    fclose(m);
    return s;
}

/* Decodes a PEM private key into k: 1 when it is 32 bytes. */
static int key32(const char *s, unsigned char *k)
{
    const char *p = s, *begin;
    unsigned char *d = NULL;
    int n = pem(&p, &d, &begin);
    if (n == 32) memcpy(k, d, 32);
    free(d);
    return n == 32;
}

static void x25519(const unsigned char *private, unsigned char *public)
{
    EVP_PKEY *k = EVP_PKEY_new_raw_private_key(EVP_PKEY_X25519, NULL, private, 32);
    size_t n = 32;
    EVP_PKEY_get_raw_public_key(k, public, &n);
    EVP_PKEY_free(k);
}

static const char *next(const char *line)
{
    const char *n = strchr(line, '\n');
    return n ? n + 1 : NULL;
}

/* Finds a dotted path in block-style YAML: what follows the last key's colon, or NULL. */
static const char *setting(const char *config, const char *path)
{
    const char *l = config, *v = NULL;
    int parent = -1;
    while (*path) {
        size_t n = strcspn(path, ".");
        int level = -1;
        for (v = NULL; l && !v; l = next(l)) {
            int in = strspn(l, " ");
            if (!l[in] || l[in] == '\n' || l[in] == '\r') continue;
            if (in <= parent) return NULL;
            if (level < 0) level = in;
            if (in == level && !strncmp(l + in, path, n) && l[in + n] == ':') v = l + in + n + 1;
        }
        if (!v) return NULL;
        parent = level;
        path += n + (path[n] == '.');
    }
    return v;
}

/* 1 when some line of the config is a key: value setting. */
static int hassetting(const char *config)
{
    for (const char *l = config; l && *l; l = next(l)) {
        size_t k = strcspn(l, ":\n");
        const char *v = l + k + 1;
        if (l[k] == ':' && k > strspn(l, " ") && *(v += strspn(v, " \t\r")) && *v != '\n') return 1;
    }
    return 0;
}

/* Throws unless the config holds a setting and each key given is a PEM private key of 32 bytes. */
static int check(JNIEnv *e, const char *config, const char *key, const char *key2)
{
    unsigned char k[32];
    if (!hassetting(config)) fail(e, "config has no setting");
    else if (key && !key32(key, k)) fail(e, "key is not a PEM private key of 32 bytes");
    else if (key2 && *key2 && !key32(key2, k)) fail(e, "key2 is not a PEM private key of 32 bytes");
    else return 1;
    return 0;
}

FN(TalvoTix, jobject, parseCIDR)(JNIEnv *e, jclass c, jstring js)
{
    char *s = arg(e, js), *slash = strchr(s, '/'), *end, ip[16], mask[16], net[40];
    long size = slash ? strtol(slash + 1, &end, 10) : -1;
    struct in_addr a, m;
    if (slash) *slash = 0;
    if (!slash || !isdigit((unsigned char)slash[1]) || *end || size > 32 || inet_pton(AF_INET, s, &a) != 1) {
        free(s);
        fail(e, "invalid CIDR");
        return NULL;
    }
    free(s);
    m.s_addr = htonl(size ? 0xffffffffu << (32 - size) : 0);
    inet_ntop(AF_INET, &a, ip, sizeof ip);
    inet_ntop(AF_INET, &m, mask, sizeof mask);
    a.s_addr &= m.s_addr;
    inet_ntop(AF_INET, &a, net, sizeof net);
    sprintf(net + strlen(net), "/%ld", size);
    return proxy(e, "talvoTix/CIDR", newobj(strdup(ip), strdup(mask), strdup(net), size, 0));
}

FN(TalvoTix, jstring, generateKeyPair)(JNIEnv *e, jclass c)
{
    unsigned char k[32], public[32];
    RAND_bytes(k, 32);
    x25519(k, public);
    char *a = pemencode("X25519 PUBLIC KEY", public, 32), *b = pemencode("X25519 PRIVATE KEY", k, 32);
    char *s = pair("PublicKey", a, "PrivateKey", b);
    free(a);
    free(b);
    return give(e, s);
}

FN(TalvoTix, jboolean, verifyCertAndKey)(JNIEnv *e, jclass c, jstring crt, jstring key)
{
    char *cs = arg(e, crt), *ks = arg(e, key);
    const char *p = cs, *begin;
    unsigned char k[32], public[32], *d = NULL;
    int n = pem(&p, &d, &begin), ok = key32(ks, k);
    jboolean r = 0;
    if (n < 0) fail(e, "certificate is not PEM");
    else if (!ok) fail(e, "key is not a PEM private key of 32 bytes");
    else {
        x25519(k, public);
        r = memmem(d, n, public, 32) != NULL;
    }
    free(cs);
    free(ks);
    free(d);
    return r;
}

FN(TalvoTix, jstring, parseCerts)(JNIEnv *e, jclass c, jstring certs)
{
    char *s = arg(e, certs), *out;
    const char *p = s, *begin;
    unsigned char *d, md[32];
    size_t size;
    int n, blocks = 0;
    FILE *f = open_memstream(&out, &size);
    fputc('[', f);
    while ((n = pem(&p, &d, &begin)) >= 0) {
        EVP_Digest(d, n, md, NULL, EVP_sha256(), NULL);
        free(d);
        fputs(blocks++ ? ",{\"fingerprint\":\"" : "{\"fingerprint\":\"", f);
        for (int i = 0; i < 32; i++) fprintf(f, "%02x", md[i]);
        char *text = strndup(begin, p - begin);
        fputs("\",\"rawCert\":", f);
        json(f, text);
        fputc('}', f);
        free(text);
    }
    fputc(']', f);
    fclose(f);
    free(s);
    if (n == -1 || !blocks) {
        free(out);
        fail(e, n == -1 ? "certificate body is not base64" : "no PEM block");
        return NULL;
    }
    return give(e, out);
}

FN(TalvoTix, jstring, getConfigSetting)(JNIEnv *e, jclass c, jstring config, jstring path)
{
    char *cs = arg(e, config), *ps = arg(e, path), *r = NULL;
    const char *v = setting(cs, ps);
    if (v) {
        v += strspn(v, " ");
        size_t n = strcspn(v, "\r\n");
        while (n && v[n - 1] == ' ') n--;
        r = strndup(v, n);
    } else {
        fail(e, "setting not found");
    }
    free(cs);
    free(ps);
    return give(e, r);
}

/* Base's top-level sections that the file does not set, then the file's text. */
FN(TalvoTix, jstring, renderConfig)(JNIEnv *e, jclass c, jstring path, jstring base)
{
    char *ps = arg(e, path), *bs = arg(e, base), *file = slurp(ps), *out;
    size_t size;
    free(ps);
    if (!file) {
        free(bs);
        fail(e, "cannot read config file");
        return NULL;
    }
    FILE *f = open_memstream(&out, &size);
    for (const char *l = bs, *end; l && *l; l = end) {
        for (end = next(l); end && (*end == ' ' || *end == '\t'); end = next(end));
        size_t k = strcspn(l, ":\n");
        char *key = strndup(l, k);
        if (l[k] != ':' || !setting(file, key)) {
            fwrite(l, 1, end ? (size_t)(end - l) : strlen(l), f);
            if (!end) fputc('\n', f);
        }
        free(key);
    }
    fputs(file, f);
    fclose(f);
    free(bs);
    free(file);
    return give(e, out);
}

FN(TalvoTix, void, testConfig)(JNIEnv *e, jclass c, jstring config, jstring key)
{
    char *cs = arg(e, config), *ks = arg(e, key);
    check(e, cs, ks, NULL);
    free(cs);
    free(ks);
}

/* A node: s[0] its config, s[1] and s[2] its keys, n its log's fd; mu guards it. */
static int newnode(JNIEnv *e, jstring config, jstring key, jstring key2, jlong logFD)
{
    char *cs = arg(e, config), *ks = arg(e, key), *k2 = arg(e, key2);
    if (check(e, cs, ks, k2)) return newobj(cs, ks, k2, logFD, 0);
    free(cs);
    free(ks);
    free(k2);
    return 0;
}

FN(Nebula, jint, _1_1NewNebula)(JNIEnv *e, jclass c, jstring config, jstring key, jstring key2, jlong logFD)
{
    return newnode(e, config, key, key2, logFD);
}

FN(TalvoTix, jobject, newNebula)(JNIEnv *e, jclass c, jstring config, jstring key, jstring key2, jlong logFD)
{
    int r = newnode(e, config, key, key2, logFD);
    return r ? proxy(e, "talvoTix/Nebula", r) : NULL;
}

static void note(obj *o, const char *text, const char *more) { dprintf(o->n, "%s%s\n", text, more); }

static void setall(obj *o, int up)
{
    for (host *h = o->hosts; h; h = h->next) h->up = up;
}

static host **find(obj *o, const char *vpnIp)
{
    host **h = &o->hosts;
    while (*h && strcmp((*h)->vpn, vpnIp)) h = &(*h)->next;
    return h;
}

static char *info(host *h) { return pair("vpnIp", h->vpn, "remote", h->remote); }

FN(Nebula, void, log)(JNIEnv *e, jobject t, jstring format)
{
    obj *o = self(e, t);
    char *s = arg(e, format);
    note(o, s, "");
    free(s);
}

FN(Nebula, void, start)(JNIEnv *e, jobject t)
{
    obj *o = self(e, t);
    pthread_mutex_lock(&mu);
    o->running = 1;
    setall(o, 1);
    note(o, "started", "");
    pthread_mutex_unlock(&mu);
}

FN(Nebula, void, stop)(JNIEnv *e, jobject t)
{
    obj *o = self(e, t);
    pthread_mutex_lock(&mu);
    o->running = 0;
    pthread_cond_broadcast(&stopped);
    note(o, "stopped", "");
    pthread_mutex_unlock(&mu);
}

FN(Nebula, void, shutdownBlock)(JNIEnv *e, jobject t)
{
    obj *o = self(e, t);
    pthread_mutex_lock(&mu);
    while (o->running) pthread_cond_wait(&stopped, &mu);
    pthread_mutex_unlock(&mu);
}

FN(Nebula, void, sleep)(JNIEnv *e, jobject t)
{
    obj *o = self(e, t);
    pthread_mutex_lock(&mu);
    setall(o, 0);
    pthread_mutex_unlock(&mu);
}

FN(Nebula, void, rebind)(JNIEnv *e, jobject t, jstring reason)
{
    obj *o = self(e, t);
    char *s = arg(e, reason);
    pthread_mutex_lock(&mu);
    note(o, "rebind: ", s);
    if (o->running) setall(o, 1);
    pthread_mutex_unlock(&mu);
    free(s);
}

FN(Nebula, void, reload)(JNIEnv *e, jobject t, jstring config, jstring tag)
{
    obj *o = self(e, t);
    char *cs = arg(e, config), *ts = arg(e, tag);
    if (check(e, cs, NULL, NULL)) {
        setstr(o, 0, cs);
        note(o, "reload: ", ts);
    } else {
        free(cs);
    }
    free(ts);
}

FN(Nebula, jstring, setRemoteForTunnel)(JNIEnv *e, jobject t, jstring vpnIp, jstring addr)
{
    obj *o = self(e, t);
    char *vpn = arg(e, vpnIp), *remote = arg(e, addr), *s;
    struct in_addr a;
    if (inet_pton(AF_INET, vpn, &a) != 1) {
        free(vpn);
        free(remote);
        fail(e, "invalid vpnIp");
        return NULL;
    }
    pthread_mutex_lock(&mu);
    host **h = find(o, vpn);
    if (!*h) *h = calloc(1, sizeof **h);
    free((*h)->vpn);
    free((*h)->remote);
    (*h)->vpn = vpn;
    (*h)->remote = remote;
    (*h)->up = o->running;
    s = info(*h);
    pthread_mutex_unlock(&mu);
    return give(e, s);
}

FN(Nebula, jstring, listHostmap)(JNIEnv *e, jobject t, jboolean pending)
{
    obj *o = self(e, t);
    char *s, *one;
    const char *comma = "";
    size_t n;
    FILE *f = open_memstream(&s, &n);
    fputc('[', f);
    pthread_mutex_lock(&mu);
    for (host *h = o->hosts; h; h = h->next)
        if (h->up != pending) {
            fprintf(f, "%s%s", comma, one = info(h));
            free(one);
            comma = ",";
        }
    pthread_mutex_unlock(&mu);
    fputc(']', f);
    fclose(f);
    return give(e, s);
}

FN(Nebula, jstring, getHostInfoByVpnIp)(JNIEnv *e, jobject t, jstring vpnIp, jboolean pending)
{
    obj *o = self(e, t);
    char *vpn = arg(e, vpnIp), *s = NULL;
    pthread_mutex_lock(&mu);
    host *h = *find(o, vpn);
    if (h && h->up != pending) s = info(h);
    pthread_mutex_unlock(&mu);
    free(vpn);
    return give(e, s);
}

FN(Nebula, jboolean, closeTunnel)(JNIEnv *e, jobject t, jstring vpnIp)
{
    obj *o = self(e, t);
    char *vpn = arg(e, vpnIp);
    pthread_mutex_lock(&mu);
    host **h = find(o, vpn), *found = *h;
    int closed = found && found->up;
    if (closed) {
        *h = found->next;
        freehost(found);
    }
    pthread_mutex_unlock(&mu);
    free(vpn);
    return closed;
}

/* An API client: s[0] its host. */
FN(APIClient, jint, _1_1NewAPIClient)(JNIEnv *e, jclass c, jstring host)
{
    return newobj(arg(e, host), NULL, NULL, 0, 0);
}

FN(TalvoTix, jobject, newAPIClient)(JNIEnv *e, jclass c, jstring host)
{
    return proxy(e, "talvoTix/APIClient", newobj(arg(e, host), NULL, NULL, 0, 0));
}

FN(APIClient, jobject, enroll)(JNIEnv *e, jobject t, jstring token)
{
    obj *o = self(e, t);
    char *ts = arg(e, token), *s;
    if (!*ts) {
        free(ts);
        fail(e, INVALID);
        return NULL;
    }
    s = pair("host", o->s[0], "token", ts);
    free(ts);
    return proxy(e, "talvoTix/EnrollResult", newobj(s, NULL, NULL, 0, 0));
}

FN(APIClient, jobject, tryUpdate)(JNIEnv *e, jobject t, jstring path, jstring appName, jstring current,
                                  jlong appId, jstring ver)
{
    char *ps = arg(e, path), *text = slurp(ps), *cs = str(e, current);
    free(ps);
    if (!text) {
        free(cs);
        fail(e, "cannot read site file");
        return NULL;
    }
    int fetched = !cs || strcmp(text, cs);
    free(cs);
    if (!fetched) {
        free(text);
        text = NULL;
    }
    return proxy(e, "talvoTix/TryUpdateResult", newobj(text, NULL, NULL, 0, fetched));
}
