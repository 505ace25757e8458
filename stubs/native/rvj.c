/*
 * An in-process stand-in for the native daemon library (librvjs11.so; librvjcms11.so and
 * librvjfts11.so are links to it): no package serves the real one. Every daemon session of one JVM
 * shares one bus in this process, and nothing leaves the process. Each session's
 * "RvdMessageDispatch" thread delivers what is queued for it, in order, holding no lock of this
 * file. One mutex and one condition variable guard the lists below.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum kind { DATA, CERTIFIED, FT };

/* The actions that the stand-in hands to RvFtMember.invokeCallback. */
enum { FT_ACTIVATE = 1, FT_DEACTIVATE = 2 };

/* One callback queued for a session's dispatch thread. */
typedef struct delivery {
    struct delivery *next;
    enum kind kind;
    jobject target;         /* the listener, FT member or monitor (global reference) */
    char *subject, *reply;
    jobject data;           /* global reference, or NULL */
    char *sender;           /* certified sender name, or NULL */
    int value;              /* certified sequence number, FT action or active count */
} delivery;

/* One certified message kept in its sender's ledger. */
typedef struct entry {
    char *subject;
    int sequence;
    jobject data;           /* global reference, or NULL */
} entry;

/* The queue settings: accept time, complete time, listener weight, listener tasks. */
enum { SETTINGS = 4 };
static const char *const setting_defaults[SETTINGS] = {
    "DEFAULT_ACCEPT_TIME", "DEFAULT_COMPLETE_TIME", "DEFAULT_LISTENER_WEIGHT",
    "DEFAULT_LISTENER_TASKS"
};

typedef struct session {
    struct session *next;
    jobject imp;            /* the RvdSessionImp (global reference) */
    delivery *head, *tail;
    int terminated;
    int sequence;           /* last certified sequence number sent */
    entry *ledger;
    int ledger_size;
    int settings[SETTINGS];
    int settings_set[SETTINGS];
} session;

typedef struct listener {
    struct listener *next;
    session *owner;
    jobject obj;            /* the RvListener (global reference) */
    char *subject;
    int certified;
} listener;

/* A fault-tolerance member or monitor of a group. */
typedef struct ftnode {
    struct ftnode *next;
    jobject obj;            /* the RvFtMember or RvFtMonitor (global reference) */
    session *context;
    char *group;
    int monitor;
    int weight, goal, joined, active;   /* a member's */
    int count;              /* a monitor's: the active count it was last given */
} ftnode;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static session *sessions;
static listener *listeners;
static ftnode *ftnodes;
static int inboxes, joins;

static char *copy(const char *s)
{
    return s ? strdup(s) : NULL;
}

/* A malloc'ed copy of a Java string, or NULL. */
static char *utf(JNIEnv *env, jstring s)
{
    const char *chars;
    char *result;

    if (s == NULL)
        return NULL;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return result;
}

static jstring jstr(JNIEnv *env, const char *s)
{
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

/* The session of an RvdSessionImp, made on first use. The lock is held. */
static session *find_session(JNIEnv *env, jobject imp)
{
    session *s;

    for (s = sessions; s != NULL; s = s->next)
        if (!s->terminated && (*env)->IsSameObject(env, s->imp, imp))
            return s;
    s = calloc(1, sizeof *s);
    s->imp = (*env)->NewGlobalRef(env, imp);
    s->next = sessions;
    sessions = s;
    return s;
}

static void free_delivery(JNIEnv *env, delivery *d)
{
    (*env)->DeleteGlobalRef(env, d->target);
    if (d->data != NULL)
        (*env)->DeleteGlobalRef(env, d->data);
    free(d->subject);
    free(d->reply);
    free(d->sender);
    free(d);
}

/* Queues d for s's dispatch thread. The lock is held. */
static void enqueue(session *s, delivery *d)
{
    if (s->tail != NULL)
        s->tail->next = d;
    else
        s->head = d;
    s->tail = d;
    pthread_cond_broadcast(&wake);
}

/* Queues one delivery to each listener of subject, in any session. The lock is held. */
static void publish(JNIEnv *env, const char *subject, const char *reply, jobject data,
                    const char *sender, int sequence)
{
    listener *l;

    if (subject == NULL)
        return;
    for (l = listeners; l != NULL; l = l->next) {
        delivery *d;

        if (strcmp(l->subject, subject) != 0)
            continue;
        d = calloc(1, sizeof *d);
        d->kind = l->certified ? CERTIFIED : DATA;
        d->target = (*env)->NewGlobalRef(env, l->obj);
        d->subject = copy(subject);
        d->reply = copy(reply);
        d->data = data ? (*env)->NewGlobalRef(env, data) : NULL;
        d->sender = copy(sender);
        d->value = sequence;
        enqueue(l->owner, d);
    }
}

/* Calls the Java side of one delivery on the dispatch thread. */
static void deliver(JNIEnv *env, delivery *d)
{
    jclass c;

    if ((*env)->PushLocalFrame(env, 16) < 0)
        return;
    c = (*env)->GetObjectClass(env, d->target);
    if (d->kind == FT)
        (*env)->CallVoidMethod(env, d->target,
            (*env)->GetMethodID(env, c, "invokeCallback", "(I)V"), d->value);
    else if (d->kind == DATA)
        (*env)->CallVoidMethod(env, d->target,
            (*env)->GetMethodID(env, c, "invokeCallback",
                                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V"),
            jstr(env, d->subject), jstr(env, d->reply), d->data);
    else
        (*env)->CallVoidMethod(env, d->target,
            (*env)->GetMethodID(env, c, "invokeCmCallback",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;I)V"),
            jstr(env, d->subject), jstr(env, d->reply), d->data, jstr(env, d->sender),
            d->value);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    (*env)->PopLocalFrame(env, NULL);
}

/* Registers a listener; an inbox first gets a new unique name in its subject field. */
static void listen(JNIEnv *env, jobject imp, jobject obj, int certified)
{
    jfieldID field = (*env)->GetFieldID(env, (*env)->FindClass(env, "COM/TIBCO/rv/RvListener"),
                                        "subject", "Ljava/lang/String;");
    jstring subject = (*env)->GetObjectField(env, obj, field);
    listener *l = calloc(1, sizeof *l);
    char name[32];

    if (subject == NULL) {
        pthread_mutex_lock(&lock);
        snprintf(name, sizeof name, "_INBOX.%d", ++inboxes);
        pthread_mutex_unlock(&lock);
        (*env)->SetObjectField(env, obj, field, (*env)->NewStringUTF(env, name));
        l->subject = strdup(name);
    } else {
        l->subject = utf(env, subject);
    }
    l->obj = (*env)->NewGlobalRef(env, obj);
    l->certified = certified;
    pthread_mutex_lock(&lock);
    l->owner = find_session(env, imp);
    l->next = listeners;
    listeners = l;
    pthread_mutex_unlock(&lock);
}

/* Removes the listeners that match obj, or all of owner's where obj is NULL. The lock is held. */
static void forget_listeners(JNIEnv *env, jobject obj, session *owner)
{
    listener **p = &listeners;

    while (*p != NULL) {
        listener *l = *p;

        if (obj ? (*env)->IsSameObject(env, l->obj, obj) : l->owner == owner) {
            *p = l->next;
            (*env)->DeleteGlobalRef(env, l->obj);
            free(l->subject);
            free(l);
        } else {
            p = &l->next;
        }
    }
}

/* The data a send delivers: msg itself, or the "data" field that wrapped it. */
static jobject payload(JNIEnv *env, jobject msg, jboolean wrapped)
{
    if (!wrapped)
        return msg;
    return (*env)->CallObjectMethod(env, msg,
        (*env)->GetMethodID(env, (*env)->GetObjectClass(env, msg), "get",
                            "(Ljava/lang/String;)Ljava/lang/Object;"),
        (*env)->NewStringUTF(env, "data"));
}

/* Queues invokeCallback(value) of an FT member or monitor to its context's thread. The lock is held. */
static void ft_notify(JNIEnv *env, ftnode *n, int value)
{
    delivery *d = calloc(1, sizeof *d);

    d->kind = FT;
    d->target = (*env)->NewGlobalRef(env, n->obj);
    d->value = value;
    enqueue(n->context, d);
}

/* Ranks a group's members by weight, higher first, the earlier joined first on a tie. A member is
 * active while fewer than its activeGoal members rank above it. Members whose state changed and
 * monitors whose active count changed are told. The lock is held. */
static void rank(JNIEnv *env, const char *group)
{
    ftnode *n, *o;
    int count = 0;

    for (n = ftnodes; n != NULL; n = n->next) {
        int above = 0;

        if (n->monitor || strcmp(n->group, group) != 0)
            continue;
        for (o = ftnodes; o != NULL; o = o->next)
            if (!o->monitor && strcmp(o->group, group) == 0
                && (o->weight > n->weight || (o->weight == n->weight && o->joined < n->joined)))
                above++;
        if ((above < n->goal) != n->active) {
            n->active = !n->active;
            ft_notify(env, n, n->active ? FT_ACTIVATE : FT_DEACTIVATE);
        }
        count += n->active;
    }
    for (n = ftnodes; n != NULL; n = n->next)
        if (n->monitor && strcmp(n->group, group) == 0 && n->count != count) {
            n->count = count;
            ft_notify(env, n, count);
        }
}

/* Adds an FT member or monitor to its group. The lock is held. */
static ftnode *ft_join(JNIEnv *env, jobject obj, jobject context, jstring group, int monitor)
{
    ftnode *n = calloc(1, sizeof *n);

    n->obj = (*env)->NewGlobalRef(env, obj);
    n->context = find_session(env, context);
    n->group = utf(env, group);
    n->monitor = monitor;
    n->count = -1;
    n->joined = ++joins;
    n->next = ftnodes;
    ftnodes = n;
    return n;
}

/* Removes the FT node obj, or all of context's where obj is NULL, and ranks the groups they left.
 * The lock is held. */
static void forget_ftnodes(JNIEnv *env, jobject obj, session *context)
{
    ftnode **p = &ftnodes;

    while (*p != NULL) {
        ftnode *n = *p;

        if (obj ? (*env)->IsSameObject(env, n->obj, obj) : n->context == context) {
            *p = n->next;
            rank(env, n->group);
            (*env)->DeleteGlobalRef(env, n->obj);
            free(n->group);
            free(n);
        } else {
            p = &n->next;
        }
    }
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdSessionImp_natStaticInit(JNIEnv *env, jclass c)
{
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdSessionImp_natInit(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdSessionImp_natRunDispatch(JNIEnv *env, jobject self)
{
    session *s;

    pthread_mutex_lock(&lock);
    s = find_session(env, self);
    pthread_mutex_unlock(&lock);
    /* start() waits on the session's monitor until dispatch runs */
    (*env)->MonitorEnter(env, self);
    (*env)->CallVoidMethod(env, self,
        (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "notifyAll", "()V"));
    (*env)->MonitorExit(env, self);
    for (;;) {
        delivery *d;

        pthread_mutex_lock(&lock);
        while (s->head == NULL && !s->terminated)
            pthread_cond_wait(&wake, &lock);
        d = s->head;
        if (d != NULL) {
            s->head = d->next;
            if (s->head == NULL)
                s->tail = NULL;
        } else {
            /* natTerm has run: nothing refers to s any more */
            session **p = &sessions;

            while (*p != s)
                p = &(*p)->next;
            *p = s->next;
        }
        pthread_mutex_unlock(&lock);
        if (d == NULL)
            break;
        deliver(env, d);
        free_delivery(env, d);
    }
    free(s);
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdSessionImp_natListen(JNIEnv *env, jobject self,
                                                                 jobject obj)
{
    listen(env, self, obj, 0);
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdSessionImp_natSend(JNIEnv *env, jobject self,
    jstring subject, jstring reply, jobject msg, jboolean wrapped)
{
    jobject data = payload(env, msg, wrapped);
    char *s = utf(env, subject), *r = utf(env, reply);

    pthread_mutex_lock(&lock);
    publish(env, s, r, data, NULL, 0);
    pthread_mutex_unlock(&lock);
    free(s);
    free(r);
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdSessionImp_natClose(JNIEnv *env, jobject self,
                                                                jobject obj)
{
    pthread_mutex_lock(&lock);
    forget_listeners(env, obj, NULL);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdSessionImp_natTerm(JNIEnv *env, jobject self)
{
    session *s;

    pthread_mutex_lock(&lock);
    s = find_session(env, self);
    forget_listeners(env, NULL, s);
    forget_ftnodes(env, NULL, s);
    while (s->head != NULL) {
        delivery *d = s->head;

        s->head = d->next;
        free_delivery(env, d);
    }
    s->tail = NULL;
    while (s->ledger_size > 0) {
        entry *e = &s->ledger[--s->ledger_size];

        free(e->subject);
        if (e->data != NULL)
            (*env)->DeleteGlobalRef(env, e->data);
    }
    free(s->ledger);
    s->terminated = 1;
    (*env)->DeleteGlobalRef(env, s->imp);
    s->imp = NULL;
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&lock);
}

/* Certified sessions (the "rvjcm" natives of RvdCmSessionImp). */

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natInit(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natInitQ(JNIEnv *env, jobject self,
    jint weight, jint heartbeat, jint activation)
{
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natCertifiedListen(JNIEnv *env,
    jobject self, jobject obj)
{
    listen(env, self, obj, 1);
}

/* Numbers the message for the sending session, delivers it and keeps it in that session's ledger. */
JNIEXPORT jint JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natSendCertified(JNIEnv *env,
    jobject self, jstring subject, jstring reply, jobject msg, jlong timeLimit, jboolean wrapped)
{
    jobject data = payload(env, msg, wrapped);
    char *s = utf(env, subject), *r = utf(env, reply);
    char *name = utf(env, (*env)->GetObjectField(env, self,
        (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "name",
                           "Ljava/lang/String;")));
    session *sender;
    entry *e;
    int sequence;

    pthread_mutex_lock(&lock);
    sender = find_session(env, self);
    sequence = ++sender->sequence;
    sender->ledger = realloc(sender->ledger, (sender->ledger_size + 1) * sizeof *e);
    e = &sender->ledger[sender->ledger_size++];
    e->subject = copy(s);
    e->sequence = sequence;
    e->data = data ? (*env)->NewGlobalRef(env, data) : NULL;
    publish(env, s, r, data, name, sequence);
    pthread_mutex_unlock(&lock);
    free(s);
    free(r);
    free(name);
    return sequence;
}

/* Calls onLedgerMsg for each ledger entry of that subject, in order, on the calling thread. */
JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natReviewLedger(JNIEnv *env,
    jobject self, jstring subject, jobject callback, jobject closure)
{
    jmethodID onLedgerMsg = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback),
        "onLedgerMsg", "(Ljava/lang/String;ILjava/lang/Object;Ljava/lang/Object;)V");
    char *s = utf(env, subject);
    int i;

    for (i = 0; s != NULL && !(*env)->ExceptionCheck(env); i++) {
        session *owner;
        jobject data = NULL;
        int sequence = 0;

        pthread_mutex_lock(&lock);
        owner = find_session(env, self);
        while (i < owner->ledger_size
               && (owner->ledger[i].subject == NULL || strcmp(owner->ledger[i].subject, s) != 0))
            i++;
        if (i < owner->ledger_size) {
            sequence = owner->ledger[i].sequence;
            data = (*env)->NewLocalRef(env, owner->ledger[i].data);
        }
        pthread_mutex_unlock(&lock);
        if (sequence == 0)
            break;
        (*env)->CallVoidMethod(env, callback, onLedgerMsg, subject, sequence, data, closure);
        if (data != NULL)
            (*env)->DeleteLocalRef(env, data);
    }
    free(s);
}

/* The stand-in has no ledger file and no remote listeners: these are accepted and do nothing. */

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natConfirm(JNIEnv *env, jobject self,
    jobject obj, jstring senderName, jint sequence)
{
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natNoAutoConfirm(JNIEnv *env,
    jobject self, jobject obj)
{
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natAllowListener(JNIEnv *env,
    jobject self, jstring subject)
{
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natDisallowListener(JNIEnv *env,
    jobject self, jstring subject)
{
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natAddListener(JNIEnv *env,
    jobject self, jstring senderName, jstring listenerName)
{
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natRemoveListener(JNIEnv *env,
    jobject self, jstring senderName, jstring listenerName)
{
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natSyncLedgerFile(JNIEnv *env,
    jobject self)
{
}

static void set_setting(JNIEnv *env, jobject self, int which, jint value)
{
    session *s;

    pthread_mutex_lock(&lock);
    s = find_session(env, self);
    s->settings[which] = value;
    s->settings_set[which] = 1;
    pthread_mutex_unlock(&lock);
}

/* The value last set, or RvCmqSession's default before the first set. */
static jint get_setting(JNIEnv *env, jobject self, int which)
{
    session *s;
    int set, value;
    jclass c;

    pthread_mutex_lock(&lock);
    s = find_session(env, self);
    set = s->settings_set[which];
    value = s->settings[which];
    pthread_mutex_unlock(&lock);
    if (set)
        return value;
    c = (*env)->FindClass(env, "COM/TIBCO/rv/RvCmqSession");
    return (*env)->GetStaticIntField(env, c,
        (*env)->GetStaticFieldID(env, c, setting_defaults[which], "I"));
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natSetAcceptTime(JNIEnv *env,
    jobject self, jint seconds)
{
    set_setting(env, self, 0, seconds);
}

JNIEXPORT jint JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natAcceptTime(JNIEnv *env, jobject self)
{
    return get_setting(env, self, 0);
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natSetCompleteTime(JNIEnv *env,
    jobject self, jint seconds)
{
    set_setting(env, self, 1, seconds);
}

JNIEXPORT jint JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natCompleteTime(JNIEnv *env,
    jobject self)
{
    return get_setting(env, self, 1);
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natSetListenerWeight(JNIEnv *env,
    jobject self, jint weight)
{
    set_setting(env, self, 2, weight);
}

JNIEXPORT jint JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natListenerWeight(JNIEnv *env,
    jobject self)
{
    return get_setting(env, self, 2);
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natSetListenerTasks(JNIEnv *env,
    jobject self, jint tasks)
{
    set_setting(env, self, 3, tasks);
}

JNIEXPORT jint JNICALL Java_COM_TIBCO_rv_RvdCmSessionImp_natListenerTasks(JNIEnv *env,
    jobject self)
{
    return get_setting(env, self, 3);
}

/* Fault-tolerance members and monitors (the "rvjft" natives). The heartbeat, preparation,
 * activation and lost intervals stay with the Java objects: an in-process group needs none. */

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvFtMember_natInit(JNIEnv *env, jobject self,
    jobject context, jstring group, jint weight, jint activeGoal, jint heartbeat,
    jint preparation, jint activation)
{
    ftnode *n;

    pthread_mutex_lock(&lock);
    n = ft_join(env, self, context, group, 0);
    n->weight = weight;
    n->goal = activeGoal;
    rank(env, n->group);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvFtMember_natSetWeight(JNIEnv *env, jobject self,
                                                                 jint weight)
{
    ftnode *n;

    pthread_mutex_lock(&lock);
    for (n = ftnodes; n != NULL; n = n->next)
        if ((*env)->IsSameObject(env, n->obj, self)) {
            n->weight = weight;
            rank(env, n->group);
            break;
        }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvFtMember_natRemove(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    forget_ftnodes(env, self, NULL);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvFtMonitor_natInit(JNIEnv *env, jobject self,
    jobject context, jstring group, jint lost)
{
    pthread_mutex_lock(&lock);
    rank(env, ft_join(env, self, context, group, 1)->group);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_COM_TIBCO_rv_RvFtMonitor_natRemove(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    forget_ftnodes(env, self, NULL);
    pthread_mutex_unlock(&lock);
}
