/*
 * Stand-in for the native engine libPVRShell (the scene's renderer), which is not part of the
 * sources. It draws nothing and reads no files: it keeps what the Java side tells it (a table of
 * values by id, texts, the read and write paths, whether the view is set up), answers what the
 * Java side needs to go on, and writes every call with its arguments to a journal. Tests reach
 * the journal, and make a call answer another value, through engine.NativeEngine.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SLOTS 256
#define ANSWERS 32

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static long long ints[SLOTS];
static char *texts[SLOTS];
static char *readPath;
static char *writePath;
static int viewInited;
static char *journal;
static size_t journalLength;
static size_t journalCapacity;
static struct { char name[32]; long long value; } answers[ANSWERS];
static int answerCount;

static int slot(long long id)
{
    return id >= 0 && id < SLOTS ? (int)id : -1;
}

/* Adds one line to the journal. The caller holds the lock. */
static void note(const char *format, ...)
{
    char line[1024];
    va_list args;
    va_start(args, format);
    int length = vsnprintf(line, sizeof line - 1, format, args);
    va_end(args);
    if (length < 0) return;
    if (length > (int)sizeof line - 2) length = sizeof line - 2;
    line[length++] = '\n';
    if (journalLength + length + 1 > journalCapacity) {
        journalCapacity = (journalLength + length + 1) * 2;
        journal = realloc(journal, journalCapacity);
    }
    memcpy(journal + journalLength, line, length);
    journalLength += length;
    journal[journalLength] = 0;
}

/* The answer that a test set for the call, or the usual one. The caller holds the lock. */
static long long answer(const char *name, long long usual)
{
    for (int i = 0; i < answerCount; i++)
        if (strcmp(answers[i].name, name) == 0) return answers[i].value;
    return usual;
}

static char *copy(JNIEnv *env, jstring text)
{
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char *result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return result;
}

static long long setInt(long long id, long long value)
{
    pthread_mutex_lock(&lock);
    note("SetInt %lld %lld", id, value);
    if (slot(id) >= 0) ints[slot(id)] = value;
    long long result = answer("SetInt", 1);
    pthread_mutex_unlock(&lock);
    return result;
}

static long long getInt(const char *name, long long id)
{
    pthread_mutex_lock(&lock);
    note("%s %lld", name, id);
    long long value = slot(id) >= 0 ? ints[slot(id)] : 0;
    long long result = answer(name, value);
    pthread_mutex_unlock(&lock);
    return result;
}

static long long setPath(JNIEnv *env, const char *name, char **path, jstring text)
{
    pthread_mutex_lock(&lock);
    free(*path);
    *path = copy(env, text);
    note("%s %s", name, *path);
    long long result = answer(name, 1);
    pthread_mutex_unlock(&lock);
    return result;
}

static long long initApplication(JNIEnv *env, long long flags, jstring name)
{
    char *text = copy(env, name);
    pthread_mutex_lock(&lock);
    note("InitApplication %lld %s", flags, text);
    long long result = answer("InitApplication", 1);
    pthread_mutex_unlock(&lock);
    free(text);
    return result;
}

static long long view(const char *name, int inited)
{
    pthread_mutex_lock(&lock);
    note("%s", name);
    viewInited = inited;
    long long result = answer(name, 1);
    pthread_mutex_unlock(&lock);
    return result;
}

/* A call with up to three numbers that changes no state. */
static long long plain(const char *name, long long usual, const char *format, ...)
{
    char args[256] = "";
    if (format) {
        va_list list;
        va_start(list, format);
        vsnprintf(args, sizeof args, format, list);
        va_end(list);
    }
    pthread_mutex_lock(&lock);
    note(format ? "%s %s" : "%s%s", name, args);
    long long result = answer(name, usual);
    pthread_mutex_unlock(&lock);
    return result;
}

#define SHELL(type, name) JNIEXPORT type JNICALL Java_com_telrozo_PVRShell_PVRShell_##name
#define LIVE(type, name) JNIEXPORT type JNICALL Java_com_ObbeDex_LWP_ObbeDexLive_##name

/* com.telrozo.PVRShell.PVRShell */
SHELL(jboolean, GetBool)(JNIEnv *env, jclass c, jlong id) { return getInt("GetBool", id) != 0; }
SHELL(jlong, GetInt)(JNIEnv *env, jclass c, jlong id) { return getInt("GetInt", id); }
SHELL(jlong, GetParam)(JNIEnv *env, jclass c, jlong id) { return getInt("GetParam", id); }
SHELL(jlong, Init)(JNIEnv *env, jclass c, jint mode) { return plain("Init", 1, "%d", mode); }
SHELL(jboolean, InitApplication)(JNIEnv *env, jclass c, jlong flags, jstring name) { return initApplication(env, flags, name) != 0; }
SHELL(jboolean, InitView)(JNIEnv *env, jclass c) { return view("InitView", 1) != 0; }
SHELL(jlong, KeyDown)(JNIEnv *env, jclass c, jlong key) { return plain("KeyDown", 0, "%lld", (long long)key); }
SHELL(void, KeyPressed)(JNIEnv *env, jclass c, jlong key) { plain("KeyPressed", 0, "%lld", (long long)key); }
SHELL(jboolean, ReleaseView)(JNIEnv *env, jclass c) { return view("ReleaseView", 0) != 0; }
SHELL(jlong, RenderScene)(JNIEnv *env, jclass c, jlong time) { return plain("RenderScene", 1, "%lld", (long long)time); }
SHELL(void, SaveConf)(JNIEnv *env, jclass c) { plain("SaveConf", 0, NULL); }
SHELL(jlong, SetAccel)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z) { return plain("SetAccel", 0, "%g %g %g", x, y, z); }
SHELL(void, SetDeviceDefOrientation)(JNIEnv *env, jclass c, jlong o) { plain("SetDeviceDefOrientation", 0, "%lld", (long long)o); }
SHELL(void, SetFullscreen)(JNIEnv *env, jclass c, jlong f) { plain("SetFullscreen", 0, "%lld", (long long)f); }
SHELL(jboolean, SetInt)(JNIEnv *env, jclass c, jlong id, jlong value) { return setInt(id, value) != 0; }
SHELL(void, SetOrient)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z) { plain("SetOrient", 0, "%g %g %g", x, y, z); }
SHELL(jboolean, SetReadPath)(JNIEnv *env, jclass c, jstring path) { return setPath(env, "SetReadPath", &readPath, path) != 0; }
SHELL(void, SetScreenSize)(JNIEnv *env, jclass c, jfloat size) { plain("SetScreenSize", 0, "%g", size); }
SHELL(jboolean, SetWritePath)(JNIEnv *env, jclass c, jstring path) { return setPath(env, "SetWritePath", &writePath, path) != 0; }
SHELL(void, SetTouch)(JNIEnv *env, jclass c, jfloat x, jfloat y, jboolean down) { plain("SetTouch", 0, "%g %g %d", x, y, down); }
SHELL(void, doneCmd)(JNIEnv *env, jclass c, jlong cmd) { plain("doneCmd", 0, "%lld", (long long)cmd); }
SHELL(jlong, getCmd)(JNIEnv *env, jclass c) { return plain("getCmd", 0, NULL); }
SHELL(jlong, getCmd2)(JNIEnv *env, jclass c) { return plain("getCmd2", 0, NULL); }
SHELL(jlong, isDoneCmd)(JNIEnv *env, jclass c, jlong cmd) { return plain("isDoneCmd", 0, "%lld", (long long)cmd); }
SHELL(jboolean, isViewInited)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    note("isViewInited");
    long long result = answer("isViewInited", viewInited);
    pthread_mutex_unlock(&lock);
    return result != 0;
}
SHELL(jlong, sTouch)(JNIEnv *env, jclass c, jlong mode, jfloat x, jfloat y) { return plain("sTouch", 0, "%lld %g %g", (long long)mode, x, y); }
SHELL(void, setLWPactive)(JNIEnv *env, jclass c, jboolean active) { plain("setLWPactive", 0, "%d", active); }
SHELL(jboolean, SetString)(JNIEnv *env, jclass c, jlong id, jstring value)
{
    char *text = copy(env, value);
    pthread_mutex_lock(&lock);
    note("SetString %lld %s", (long long)id, text);
    if (slot(id) >= 0) {
        free(texts[slot(id)]);
        texts[slot(id)] = text;
    } else {
        free(text);
    }
    long long result = answer("SetString", 1);
    pthread_mutex_unlock(&lock);
    return result != 0;
}

/* com.ObbeDex.LWP.ObbeDexLive */
LIVE(jint, getCmd)(JNIEnv *env, jclass c) { return plain("getCmd", 0, NULL); }
LIVE(jint, Init)(JNIEnv *env, jclass c, jint mode) { return plain("Init", 1, "%d", mode); }
LIVE(jboolean, SetReadPath)(JNIEnv *env, jclass c, jstring path) { return setPath(env, "SetReadPath", &readPath, path) != 0; }
LIVE(jboolean, SetWritePath)(JNIEnv *env, jclass c, jstring path) { return setPath(env, "SetWritePath", &writePath, path) != 0; }
LIVE(jboolean, InitApplication)(JNIEnv *env, jclass c, jint flags, jstring name) { return initApplication(env, flags, name) != 0; }
LIVE(jboolean, InitView)(JNIEnv *env, jclass c) { return view("InitView", 1) != 0; }
LIVE(jboolean, QuitApplication)(JNIEnv *env, jclass c) { return plain("QuitApplication", 1, NULL) != 0; }
LIVE(jint, RenderScene)(JNIEnv *env, jclass c, jint flags) { return plain("RenderScene", 1, "%d", flags); }
LIVE(jboolean, ReleaseView)(JNIEnv *env, jclass c) { return view("ReleaseView", 0) != 0; }
LIVE(jboolean, SetInt)(JNIEnv *env, jclass c, jint id, jint value) { return setInt(id, value) != 0; }
LIVE(jint, sTouch)(JNIEnv *env, jclass c, jint mode, jfloat x, jfloat y) { return plain("sTouch", 0, "%d %g %g", mode, x, y); }
LIVE(void, SetTouch)(JNIEnv *env, jclass c, jfloat x, jfloat y, jboolean down) { plain("SetTouch", 0, "%g %g %d", x, y, down); }
LIVE(void, SetAccel)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z) { plain("SetAccel", 0, "%g %g %g", x, y, z); }
LIVE(void, SetOrient)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z) { plain("SetOrient", 0, "%g %g %g", x, y, z); }
LIVE(void, SetRotation)(JNIEnv *env, jclass c, jint rotation) { plain("SetRotation", 0, "%d", rotation); }
LIVE(void, SetWallpapperOrientation)(JNIEnv *env, jclass c) { plain("SetWallpapperOrientation", 0, NULL); }

/* engine.NativeEngine, the tests' side */
JNIEXPORT jstring JNICALL Java_engine_NativeEngine_calls(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    jstring result = (*env)->NewStringUTF(env, journal ? journal : "");
    journalLength = 0;
    if (journal) journal[0] = 0;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_engine_NativeEngine_answer(JNIEnv *env, jclass c, jstring name, jlong value)
{
    char *text = copy(env, name);
    pthread_mutex_lock(&lock);
    int i = 0;
    while (i < answerCount && strcmp(answers[i].name, text) != 0) i++;
    if (i < ANSWERS) {
        snprintf(answers[i].name, sizeof answers[i].name, "%s", text);
        answers[i].value = value;
        if (i == answerCount) answerCount++;
    }
    pthread_mutex_unlock(&lock);
    free(text);
}

JNIEXPORT void JNICALL Java_engine_NativeEngine_reset(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    memset(ints, 0, sizeof ints);
    for (int i = 0; i < SLOTS; i++) {
        free(texts[i]);
        texts[i] = NULL;
    }
    viewInited = 0;
    answerCount = 0;
    journalLength = 0;
    if (journal) journal[0] = 0;
    pthread_mutex_unlock(&lock);
}
