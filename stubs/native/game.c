/* Stand-in for the game's native engine (libGAME.so): the natives of
 * com.meldefen.gamelib.NativeMethods over one table of string variables.
 * Every call is written to stderr and appended to the variable "received".
 * Data pack lines "NAME VALUE" become variables; "CMDSTR#X" goes back to Java. */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct Var { struct Var *next; char *name, *value; } Var;
static Var *vars;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

/* Sets name to value, or appends value as a new line when append is set. */
static void put(const char *name, const char *value, int append)
{
	pthread_mutex_lock(&mu);
	Var *v = vars;
	while (v && strcmp(v->name, name))
		v = v->next;
	if (!v) {
		v = calloc(1, sizeof *v);
		v->name = strdup(name);
		v->next = vars;
		vars = v;
	}
	if (append && v->value && *v->value) {
		size_t n = strlen(v->value);
		v->value = realloc(v->value, n + strlen(value) + 2);
		v->value[n] = '\n';
		strcpy(v->value + n + 1, value);
	} else {
		free(v->value);
		v->value = strdup(value);
	}
	pthread_mutex_unlock(&mu);
}

/* Returns a copy of the value of name, "" when unset; the caller frees it. */
static char *get(const char *name)
{
	pthread_mutex_lock(&mu);
	Var *v = vars;
	while (v && strcmp(v->name, name))
		v = v->next;
	char *r = strdup(v ? v->value : "");
	pthread_mutex_unlock(&mu);
	return r;
}

static void say(const char *fmt, ...)
{
	va_list a;
	va_start(a, fmt);
	int n = vsnprintf(NULL, 0, fmt, a);
	va_end(a);
	char *s = malloc(n + 1);
	va_start(a, fmt);
	vsnprintf(s, n + 1, fmt, a);
	va_end(a);
	fprintf(stderr, "engine: %s\n", s);
	if (strcmp(s, "executeCommand getGlobalVariable received"))
		put("received", s, 1);
	free(s);
}

static char *jdup(JNIEnv *e, jstring j)
{
	if (!j)
		return strdup("");
	const char *c = (*e)->GetStringUTFChars(e, j, NULL);
	char *s = strdup(c);
	(*e)->ReleaseStringUTFChars(e, j, c);
	return s;
}

#define N(ret, name) JNIEXPORT ret JNICALL Java_com_meldefen_gamelib_NativeMethods_##name

N(jint, is_1online)(JNIEnv *e, jclass c)
{
	say("is_online");
	char *v = get("online");
	int r = atoi(v);
	free(v);
	return r;
}

N(void, do_1onDeviceCreated)(JNIEnv *e, jclass c) { say("do_onDeviceCreated"); }
N(void, do_1onDeviceDeleting)(JNIEnv *e, jclass c) { say("do_onDeviceDeleting"); }
N(void, do_1onActivate)(JNIEnv *e, jclass c, jint a) { say("do_onActivate %d", a); }
N(void, do_1onDeviceAccelerometer)(JNIEnv *e, jclass c, jfloat x, jfloat y, jfloat z) { say("do_onDeviceAccelerometer %g %g %g", x, y, z); }
N(void, do_1onTouchBegin)(JNIEnv *e, jclass c, jint x, jint y, jint id) { say("do_onTouchBegin %d %d %d", x, y, id); }
N(void, do_1onTouchEnded)(JNIEnv *e, jclass c, jint x, jint y, jint id) { say("do_onTouchEnded %d %d %d", x, y, id); }
N(void, do_1onTouchMoved)(JNIEnv *e, jclass c, jint x, jint y, jint id) { say("do_onTouchMoved %d %d %d", x, y, id); }
N(void, do_1setWindowSize)(JNIEnv *e, jclass c, jint w, jint h) { say("do_setWindowSize %d %d", w, h); }
N(void, do_1main_1game_1init)(JNIEnv *e, jclass c) { say("do_main_game_init"); }
N(void, do_1main_1footer)(JNIEnv *e, jclass c) { say("do_main_footer"); }
N(jint, do_1render)(JNIEnv *e, jclass c, jint refresh) { say("do_render %d", refresh); return 0; }

/* Calls a static int method of NativeMethods; a method taking fewer ints ignores the rest. */
static jint call(JNIEnv *e, jclass c, const char *name, const char *sig, jint a, jint b)
{
	return (*e)->CallStaticIntMethod(e, c, (*e)->GetStaticMethodID(e, c, name, sig), a, b);
}

N(void, do_1main_1header)(JNIEnv *e, jclass c, jstring path)
{
	char *p = jdup(e, path);
	say("do_main_header %s", p);
	put("libpath", p, 0);
	free(p);
	jmethodID m = (*e)->GetStaticMethodID(e, c, "fopenDataPack", "()V");
	(*e)->CallStaticVoidMethod(e, c, m);
	if ((*e)->ExceptionCheck(e))
		return;
	call(e, c, "fseekDataPack", "(II)I", 0, 2);
	jint size = call(e, c, "ftellDataPack", "()I", 0, 0);
	call(e, c, "fseekDataPack", "(II)I", 0, 0);
	call(e, c, "freadDataPack", "(I)I", size, 0);
	if ((*e)->ExceptionCheck(e))
		return;
	jobject buf = (*e)->GetStaticObjectField(e, c, (*e)->GetStaticFieldID(e, c, "byteBuffer", "Ljava/nio/MappedByteBuffer;"));
	const char *a = buf ? (*e)->GetDirectBufferAddress(e, buf) : NULL;
	if (a) {
		jlong n = (*e)->GetDirectBufferCapacity(e, buf);
		char *s = malloc(n + 1), *l, *next;
		memcpy(s, a, n);
		s[n] = 0;
		for (l = s; l; l = next) {
			if ((next = strchr(l, '\n')))
				*next++ = 0;
			size_t len = strlen(l);
			if (len && l[len - 1] == '\r')
				l[--len] = 0;
			if (!len || *l == '#')
				continue;
			char *v = strchr(l, ' ');
			if (v)
				*v++ = 0;
			put(l, v ? v : "", 0);
		}
		free(s);
	}
	(*e)->DeleteLocalRef(e, buf);
	m = (*e)->GetStaticMethodID(e, c, "fcloseDataPack", "()V");
	(*e)->CallStaticVoidMethod(e, c, m);
}

N(jstring, executeCommand)(JNIEnv *e, jclass c, jstring cmd, jbyteArray handle)
{
	char *s = jdup(e, cmd), *r, *v;
	say("executeCommand %s", s);
	if (!strncmp(s, "setGlobalVariable ", 18)) {
		if ((v = strchr(s + 18, ' ')))
			*v++ = 0;
		put(s + 18, v ? v : "", 0);
		r = strdup("");
	} else if (!strncmp(s, "getGlobalVariable ", 18)) {
		r = get(s + 18);
	} else if (!strncmp(s, "getCVar ", 8)) {
		r = get(s + 8);
	} else if (!strncmp(s, "CMDSTR#", 7)) {
		jmethodID m = (*e)->GetStaticMethodID(e, c, "executeCommandJava", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
		jstring x = (*e)->NewStringUTF(e, s + 7), h = (*e)->NewStringUTF(e, "");
		jstring res = (*e)->CallStaticObjectMethod(e, c, m, x, h);
		(*e)->DeleteLocalRef(e, x);
		(*e)->DeleteLocalRef(e, h);
		if ((*e)->ExceptionCheck(e)) {
			free(s);
			return NULL;
		}
		r = jdup(e, res);
		(*e)->DeleteLocalRef(e, res);
	} else if (!strncmp(s, "CMDRESPONSESTR#", 15)) {
		/* the reply TEXT to request H is kept under "CMDRESPONSESTR#H" */
		if ((v = strchr(s + 15, '#')))
			*v++ = 0;
		put(s, v ? v : "", 0);
		r = strdup("");
	} else {
		r = get(s);
	}
	free(s);
	jstring out = (*e)->NewStringUTF(e, r);
	free(r);
	return out;
}
