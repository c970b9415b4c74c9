/*
 * Stand-in for the native library recorderenginejni (not part of the project): the engine part.
 *  - engine/AudioStorage: the open audio file (read and written through libsndfile, samples kept in
 *    memory at the engine's rate, the whole file rewritten at its own rate on commit/close), file
 *    events, library versions.
 *  - engine/AudioProcess: transport states, one audio cycle per nativeIterate (record, monitor,
 *    playback at a speed inside a loop window), input gain and auto gain, soft limit, loads, dump file.
 *  - engine/AudioEngineProxy: the client-side handle onto the engine the service created (the edit
 *    natives are in edit.c).
 *  - engine/AudioScanner: per-chunk peaks of the open file.
 *  - engine/PositionTracker: the head position and levels.
 * Positions and lengths count chunks of AudioEngine.CHUNK_NFRAMES frames at the engine's rate.
 */
#define _GNU_SOURCE
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include "engine.h"

pthread_mutex_t engine_lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
struct storage *cur_storage;
struct process *cur_process;
JavaVM *engine_vm;
int chunk_nframes = 256;
/* Sample rate of the engine's streams, when the engine tells it. */
static int engine_rate;

#define MINUTES_MAX 180
#define MAX_INPUT_GAINDB 30.0f
#define READ_BUFFER_NCHUNKS_DEFAULT 8

static const char *const ev_names[EV_COUNT] = {
	"EVENT_OPEN_ERROR", "EVENT_OPENING", "EVENT_OPENED", "EVENT_CLOSING", "EVENT_CLOSED", "EVENT_CLOSED_EMPTY",
	"EVENT_MODIFIED", "EVENT_MOVED", "EVENT_COMMITED", "EVENT_DELETED", "EVENT_CONVERTED"
};
static int ev_codes[EV_COUNT];
/* AudioFile.FORMAT_WAV, AIFF, FLAC, MP3, OGG as set in Java, and the libsndfile formats for them. */
static int fmt_flags[5];
static const int sf_formats[5] = {
	SF_FORMAT_WAV | SF_FORMAT_PCM_16, SF_FORMAT_AIFF | SF_FORMAT_PCM_16, SF_FORMAT_FLAC | SF_FORMAT_PCM_16,
	SF_FORMAT_MPEG | SF_FORMAT_MPEG_LAYER_III, SF_FORMAT_OGG | SF_FORMAT_VORBIS
};

static void lock(void) { pthread_mutex_lock(&engine_lock); }
static void unlock(void) { pthread_mutex_unlock(&engine_lock); }

static long long now_ns(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000000000LL + t.tv_nsec;
}

int engine_static_int(JNIEnv *env, const char *cls, const char *name, int fallback)
{
	char path[128] = PKG;
	strcat(path, cls);
	jclass c = (*env)->FindClass(env, path);
	jfieldID f = c ? (*env)->GetStaticFieldID(env, c, name, "I") : NULL;
	if (!f) {
		(*env)->ExceptionClear(env);
		return fallback;
	}
	return (*env)->GetStaticIntField(env, c, f);
}

/* Reads the Java-side codes once, on a Java thread (threads attached later can't find app classes). */
void engine_cache(JNIEnv *env)
{
	static int done;
	static const char *const fmts[5] = { "FORMAT_WAV", "FORMAT_AIFF", "FORMAT_FLAC", "FORMAT_MP3", "FORMAT_OGG" };
	if (!engine_vm)
		(*env)->GetJavaVM(env, &engine_vm);
	if (done)
		return;
	for (int i = 0; i < EV_COUNT; i++)
		ev_codes[i] = engine_static_int(env, "common/FileUtil", ev_names[i], i + 1);
	for (int i = 0; i < 5; i++)
		fmt_flags[i] = engine_static_int(env, "engine/AudioFile", fmts[i], 1 << i);
	chunk_nframes = engine_static_int(env, "engine/AudioEngine", "CHUNK_NFRAMES", 256);
	done = 1;
}

JNIEnv *engine_env(int *attached)
{
	JNIEnv *env;
	*attached = 0;
	if ((*engine_vm)->GetEnv(engine_vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
		(*engine_vm)->AttachCurrentThread(engine_vm, (void **) &env, NULL);
		*attached = 1;
	}
	return env;
}

void engine_release_env(int attached)
{
	if (attached)
		(*engine_vm)->DetachCurrentThread(engine_vm);
}

static jstring jstr(JNIEnv *env, const char *s)
{
	return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static char *cstr(JNIEnv *env, jstring s)
{
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static void set_static(JNIEnv *env, jclass cls, const char *name, const char *sig, double v)
{
	jfieldID f = (*env)->GetStaticFieldID(env, cls, name, sig);
	if (sig[0] == 'I')
		(*env)->SetStaticIntField(env, cls, f, (jint) v);
	else if (sig[0] == 'J')
		(*env)->SetStaticLongField(env, cls, f, (jlong) v);
	else
		(*env)->SetStaticFloatField(env, cls, f, (jfloat) v);
}

/* ---- file formats ---- */

int sf_format_of(int fmt)
{
	for (int i = 0; i < 5; i++)
		if (fmt_flags[i] == fmt)
			return sf_formats[i];
	return 0;
}

static int fmt_of_sf(int format)
{
	switch (format & SF_FORMAT_TYPEMASK) {
	case SF_FORMAT_WAV: case SF_FORMAT_WAVEX: case SF_FORMAT_RF64: return fmt_flags[0];
	case SF_FORMAT_AIFF: return fmt_flags[1];
	case SF_FORMAT_FLAC: return fmt_flags[2];
	case SF_FORMAT_MPEG: return fmt_flags[3];
	case SF_FORMAT_OGG: return fmt_flags[4];
	}
	return 0;
}

/* AudioFormat of the flag, as AudioFile lists it (null when unknown). */
static jobject format_object(JNIEnv *env, int fmt)
{
	jclass c = (*env)->FindClass(env, PKG "engine/AudioFile");
	jmethodID m = (*env)->GetStaticMethodID(env, c, "getFormatByFlag", "(I)L" PKG "engine/AudioFormat;");
	return (*env)->CallStaticObjectMethod(env, c, m, fmt);
}

/* Quality 0..qualityMax of the format as 0..1 (lossy formats only). */
double quality_of(JNIEnv *env, int fmt, int quality)
{
	jobject f = format_object(env, fmt);
	if (!f)
		return 0.5;
	jclass c = (*env)->GetObjectClass(env, f);
	int max = (*env)->GetIntField(env, f, (*env)->GetFieldID(env, c, "qualityMax", "I"));
	return max > 0 ? (double) quality / max : 0.5;
}

void sf_set_quality(SNDFILE *sf, double quality)
{
	/* libsndfile counts 0 as the best quality */
	double q = 1.0 - quality;
	sf_command(sf, SFC_SET_VBR_ENCODING_QUALITY, &q, sizeof q);
}

/* ---- AudioEngine (service side) ---- */

JNIEXPORT void JNICALL J(engine_AudioEngine, nativeSetSampleRate)(JNIEnv *env, jclass cls, jint rate)
{
	engine_rate = rate;
}

/* ---- AudioStorage ---- */

/* Rate of the frames kept in storage: a file at another rate is kept at the engine's. */
int storage_rate(struct storage *s)
{
	return engine_rate > 0 ? engine_rate : s->rate;
}

/* len frames of ch channels at rate "from" as *n frames at rate "to" (linear interpolation). */
short *resample(const short *in, long len, int ch, int from, int to, long *n)
{
	*n = from == to ? len : lround((double) len * to / from);
	short *out = malloc((*n + 1) * ch * sizeof(short));
	for (long j = 0; j < *n; j++) {
		double pos = (double) j * from / to;
		long i = (long) pos;
		for (int c = 0; c < ch; c++) {
			double a = in[i * ch + c], b = i + 1 < len ? in[(i + 1) * ch + c] : a;
			out[j * ch + c] = (short) lrint(a + (b - a) * (pos - i));
		}
	}
	return out;
}

void storage_event(JNIEnv *env, struct storage *s, int ev, int err, const char *f1, const char *f2)
{
	if (!s->listener)
		return;
	jclass c = (*env)->GetObjectClass(env, s->listener);
	jmethodID m = (*env)->GetMethodID(env, c, "onFileEvent", "(IILjava/lang/String;Ljava/lang/String;)V");
	jstring a = jstr(env, f1), b = jstr(env, f2);
	(*env)->CallVoidMethod(env, s->listener, m, ev_codes[ev], err, a, b);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, c);
	if (a)
		(*env)->DeleteLocalRef(env, a);
	if (b)
		(*env)->DeleteLocalRef(env, b);
}

/* Recomputes the peaks of the chunks from frame "from" to the end. */
void storage_changed(struct storage *s, long from)
{
	struct scanner *sc = s->scanner;
	s->dirty = 1;
	if (!sc)
		return;
	long n = (s->len + chunk_nframes - 1) / chunk_nframes, first = from / chunk_nframes;
	sc->peaks = realloc(sc->peaks, (n + 1) * sizeof(short));
	sc->npeaks = n;
	for (long c = first; c < n; c++) {
		int peak = 0;
		long end = (c + 1) * chunk_nframes < s->len ? (c + 1) * chunk_nframes : s->len;
		for (long i = c * chunk_nframes * s->channels; i < end * s->channels; i++)
			if (abs(s->buf[i]) > peak)
				peak = abs(s->buf[i]);
		sc->peaks[c] = peak > 32767 ? 32767 : peak;
	}
}

int storage_write(struct storage *s)
{
	long long t = now_ns();
	SF_INFO info = { .samplerate = s->rate, .channels = s->channels, .format = s->sf_format };
	SNDFILE *sf = sf_open(s->path, SFM_WRITE, &info);
	if (!sf)
		return s->error = ERROR_WRITE;
	sf_set_quality(sf, s->quality);
	long len = s->len;
	short *buf = storage_rate(s) == s->rate ? s->buf
		: resample(s->buf, s->len, s->channels, storage_rate(s), s->rate, &len);
	if (sf_writef_short(sf, buf, len) != len)
		s->error = ERROR_WRITE;
	else
		s->dirty = 0;
	if (buf != s->buf)
		free(buf);
	sf_close(sf);
	s->load_ns += now_ns() - t;
	return s->error;
}

static void storage_clear(struct storage *s)
{
	free(s->path);
	s->path = NULL;
	s->len = 0;
	s->dirty = 0;
	if (s->scanner)
		s->scanner->npeaks = 0;
	if (cur_process && cur_process->st == s) {
		cur_process->head = 0;
		cur_process->win_len = -1;
	}
}

static int process_set(JNIEnv *env, struct process *p, int state);
static void process_notify(JNIEnv *env, struct process *p, int state);

/* A playing or recording process is paused first. */
void storage_close(JNIEnv *env, struct storage *s)
{
	if (!s->path)
		return;
	if (cur_process && cur_process->st == s && cur_process->state != STATE_MONITOR
			&& process_set(env, cur_process, STATE_PAUSE))
		process_notify(env, cur_process, STATE_PAUSE);
	char *path = strdup(s->path);
	storage_event(env, s, EV_CLOSING, 0, path, NULL);
	if (s->dirty)
		storage_write(s);
	int empty = s->len == 0;
	storage_clear(s);
	storage_event(env, s, empty ? EV_CLOSED_EMPTY : EV_CLOSED, 0, path, NULL);
	free(path);
}

/*
 * c is the quality of the format flag for a new file; a value from 8000 up is taken as its sample
 * rate instead. Without one a new file takes the engine's rate, else the last file's, else 44100.
 */
int storage_open(JNIEnv *env, struct storage *s, const char *path, int fmt, int c, int flags)
{
	storage_close(env, s);
	storage_event(env, s, EV_OPENING, 0, path, NULL);
	SF_INFO info = { 0 };
	int err = ERROR_NONE;
	if (flags & FLAG_CREATE) {
		info.format = sf_format_of(fmt);
		info.samplerate = c >= 8000 ? c : engine_rate > 0 ? engine_rate : s->rate > 0 ? s->rate : 44100;
		info.channels = 1;
		if (!info.format || !sf_format_check(&info))
			err = ERROR_BAD_FORMAT;
	} else {
		SNDFILE *sf = sf_open(path, SFM_READ, &info);
		if (!sf)
			err = access(path, F_OK) ? ERROR_NO_SUCH_FILE : ERROR_BAD_FORMAT;
		else if (info.channels > 2)
			err = ERROR_WRONG_NCHANNELS;
		else if (!fmt_of_sf(info.format))
			err = ERROR_BAD_FORMAT;
		else {
			s->buf = realloc(s->buf, (info.frames + 1) * info.channels * sizeof(short));
			s->cap = info.frames + 1;
			s->len = sf_readf_short(sf, s->buf, info.frames);
			if (s->len < info.frames)
				err = ERROR_READ;
			else if (engine_rate > 0 && info.samplerate != engine_rate) {
				short *b = resample(s->buf, s->len, info.channels, info.samplerate, engine_rate, &s->len);
				free(s->buf);
				s->buf = b;
				s->cap = s->len + 1;
			}
		}
		if (sf)
			sf_close(sf);
	}
	if (err == ERROR_NONE) {
		s->path = strdup(path);
		s->fmt = fmt_of_sf(info.format);
		s->sf_format = info.format;
		s->rate = info.samplerate;
		s->channels = info.channels;
		s->quality = (flags & FLAG_CREATE) && c < 8000 ? quality_of(env, fmt, c) : 0.5;
		s->writable = sf_format_check(&info) && (access(path, W_OK) == 0 || (flags & FLAG_CREATE));
		if (flags & FLAG_CREATE) {
			s->len = 0;
			if (storage_write(s) != ERROR_NONE)
				err = ERROR_CREATE;
		}
		storage_changed(s, 0);
		s->dirty = 0;
	}
	s->error = err;
	if (err != ERROR_NONE) {
		storage_clear(s);
		storage_event(env, s, EV_OPEN_ERROR, err, path, NULL);
	} else
		storage_event(env, s, EV_OPENED, 0, path, NULL);
	return err;
}

/* Writes n frames of mono input at frame "at". */
static void storage_put(struct storage *s, long at, const short *in, int n)
{
	long long t = now_ns();
	if (at + n >= s->cap) {
		s->cap = (at + n) * 2 + 4096;
		s->buf = realloc(s->buf, s->cap * s->channels * sizeof(short));
	}
	for (int i = 0; i < n; i++)
		for (int c = 0; c < s->channels; c++)
			s->buf[(at + i) * s->channels + c] = in[i];
	if (at + n > s->len)
		s->len = at + n;
	storage_changed(s, at);
	s->load_ns += now_ns() - t;
}

JNIEXPORT void JNICALL J(engine_AudioStorage, nativeInit)(JNIEnv *env, jclass cls)
{
	static const char *const errs[] = { "ERROR_NONE", "ERROR_NO_SUCH_FILE", "ERROR_BAD_FORMAT",
		"ERROR_WRONG_NCHANNELS", "ERROR_CREATE", "ERROR_OPEN", "ERROR_INTEGRITY", "ERROR_READ", "ERROR_WRITE",
		"ERROR_INDEX" };
	for (int i = 0; i < 10; i++)
		set_static(env, cls, errs[i], "I", i);
	set_static(env, cls, "MINUTES_MAX", "I", MINUTES_MAX);
	set_static(env, cls, "NCHUNKS_MAX", "J", MINUTES_MAX * 60.0 * 48000 / 256);
	set_static(env, cls, "FLAG_SCAN", "I", FLAG_SCAN);
	set_static(env, cls, "FLAG_CREATE", "I", FLAG_CREATE);
	set_static(env, cls, "READ_BUFFER_NCHUNKS_MIN", "I", 2);
	set_static(env, cls, "READ_BUFFER_NCHUNKS_MAX", "I", 64);
	set_static(env, cls, "READ_BUFFER_NCHUNKS_DEFAULT", "I", READ_BUFFER_NCHUNKS_DEFAULT);
	set_static(env, cls, "READ_BUFFER_NCHUNKS_SAFE", "I", 32);
}

JNIEXPORT jlong JNICALL J(engine_AudioStorage, nativeCreate)(JNIEnv *env, jclass cls, jint flags, jlong max,
	jlong scanner)
{
	engine_cache(env);
	struct storage *s = calloc(1, sizeof *s);
	s->scanner = (struct scanner *) (intptr_t) scanner;
	s->read_nchunks = READ_BUFFER_NCHUNKS_DEFAULT;
	s->max = max * chunk_nframes;
	s->channels = 1;
	lock();
	cur_storage = s;
	unlock();
	return (jlong) (intptr_t) s;
}

/* A Java AudioStorage keeps its handle after nativeDestroy: the natives a client reaches answer as with no
 * file once the handle is no longer the engine's storage. */
#define ST ((struct storage *) (intptr_t) h)

JNIEXPORT jint JNICALL J(engine_AudioStorage, nativeOpen)(JNIEnv *env, jclass cls, jlong h, jstring file, jint fmt,
	jint quality, jint flags)
{
	char *path = cstr(env, file);
	lock();
	int err = ST == cur_storage ? storage_open(env, ST, path, fmt, quality, flags) : ERROR_OPEN;
	unlock();
	free(path);
	return err;
}

JNIEXPORT void JNICALL J(engine_AudioStorage, nativeClose)(JNIEnv *env, jclass cls, jlong h)
{
	lock();
	if (ST == cur_storage)
		storage_close(env, ST);
	unlock();
}

JNIEXPORT void JNICALL J(engine_AudioStorage, nativeCommit)(JNIEnv *env, jclass cls, jlong h)
{
	lock();
	if (ST == cur_storage && ST->path && storage_write(ST) == ERROR_NONE)
		storage_event(env, ST, EV_COMMITED, 0, ST->path, NULL);
	unlock();
}

JNIEXPORT void JNICALL J(engine_AudioStorage, nativeDestroy)(JNIEnv *env, jclass cls, jlong h)
{
	lock();
	storage_close(env, ST);
	if (ST->listener)
		(*env)->DeleteGlobalRef(env, ST->listener);
	if (cur_storage == ST)
		cur_storage = NULL;
	free(ST->buf);
	free(ST);
	unlock();
}

JNIEXPORT jstring JNICALL J(engine_AudioStorage, nativeGetFilename)(JNIEnv *env, jclass cls, jlong h)
{
	lock();
	jstring r = jstr(env, ST == cur_storage && ST->path ? ST->path : "");
	unlock();
	return r;
}

JNIEXPORT jint JNICALL J(engine_AudioStorage, nativeError)(JNIEnv *env, jclass cls, jlong h)
{
	return ST->error;
}

JNIEXPORT void JNICALL J(engine_AudioStorage, nativeRename)(JNIEnv *env, jclass cls, jlong h, jstring file)
{
	char *path = cstr(env, file);
	lock();
	if (ST == cur_storage && ST->path) {
		char *old = ST->path;
		ST->path = path;
		storage_event(env, ST, EV_MOVED, 0, old, path);
		free(old);
	} else
		free(path);
	unlock();
}

JNIEXPORT jint JNICALL J(engine_AudioStorage, nativeGetFileSamplerate)(JNIEnv *env, jclass cls, jlong h)
{
	return ST == cur_storage && ST->path ? ST->rate : 0;
}

JNIEXPORT jint JNICALL J(engine_AudioStorage, nativeGetChannelsNum)(JNIEnv *env, jclass cls, jlong h)
{
	return ST == cur_storage && ST->path ? ST->channels : 0;
}

JNIEXPORT jobject JNICALL J(engine_AudioStorage, nativeGetFormat)(JNIEnv *env, jclass cls, jlong h)
{
	return ST == cur_storage && ST->path ? format_object(env, ST->fmt) : NULL;
}

JNIEXPORT jlong JNICALL J(engine_AudioStorage, nativeLength)(JNIEnv *env, jclass cls, jlong h)
{
	return (ST->len + chunk_nframes - 1) / chunk_nframes;
}

JNIEXPORT jfloat JNICALL J(engine_AudioStorage, nativeMaxDuration)(JNIEnv *env, jclass cls, jlong h)
{
	return MINUTES_MAX * 60.0f;
}

JNIEXPORT void JNICALL J(engine_AudioStorage, nativeSetReadBufferSize)(JNIEnv *env, jclass cls, jlong h, jint n)
{
	if (ST == cur_storage)
		ST->read_nchunks = n;
}

JNIEXPORT jint JNICALL J(engine_AudioStorage, nativeGetReadBufferSize)(JNIEnv *env, jclass cls, jlong h)
{
	return ST == cur_storage ? ST->read_nchunks : 0;
}

JNIEXPORT jint JNICALL J(engine_AudioStorage, nativeGetAverageLoad)(JNIEnv *env, jclass cls, jlong h)
{
	return cur_process && cur_process->st == ST ? cur_process->load : 0;
}

JNIEXPORT jint JNICALL J(engine_AudioStorage, nativeGetQuality)(JNIEnv *env, jclass cls, jlong h)
{
	return (jint) lround(ST->quality * 10);
}

JNIEXPORT jboolean JNICALL J(engine_AudioStorage, nativeIsWritable)(JNIEnv *env, jclass cls, jlong h)
{
	return ST->path && ST->writable;
}

JNIEXPORT void JNICALL J(engine_AudioStorage, nativeSetFileEventListener)(JNIEnv *env, jclass cls, jlong h,
	jobject listener)
{
	lock();
	if (ST->listener)
		(*env)->DeleteGlobalRef(env, ST->listener);
	ST->listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
	unlock();
}

/* Library loading: libsndfile is linked in; the other codec libraries are not used by this stand-in. */
JNIEXPORT void JNICALL J(engine_AudioStorage, unloadLibraries)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL J(engine_AudioStorage, unloadMpegLibraries)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL J(engine_AudioStorage, setArchivePath)(JNIEnv *env, jclass cls, jstring path) {}

JNIEXPORT jstring JNICALL J(engine_AudioStorage, getSndfileVersion)(JNIEnv *env, jclass cls)
{
	return jstr(env, sf_version_string());
}

JNIEXPORT jstring JNICALL J(engine_AudioStorage, getMpg123Version)(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT jstring JNICALL J(engine_AudioStorage, getLameVersion)(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT jlong JNICALL J(engine_AudioStorage, getAVCodecVersion)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jlong JNICALL J(engine_AudioStorage, getAVUtilVersion)(JNIEnv *env, jclass cls) { return 0; }

JNIEXPORT jint JNICALL J(engine_AudioStorage, loadSndfileLibrary)(JNIEnv *env, jclass cls, jstring so, jboolean check)
{
	return 0;
}

JNIEXPORT jint JNICALL J(engine_AudioStorage, loadMpg123Library)(JNIEnv *env, jclass cls, jstring so, jboolean check)
{
	return -1;
}

JNIEXPORT jint JNICALL J(engine_AudioStorage, loadLameLibrary)(JNIEnv *env, jclass cls, jstring so, jstring codec,
	jboolean check)
{
	return -1;
}

JNIEXPORT jint JNICALL J(engine_AudioStorage, loadAVCodecResampleLibrary)(JNIEnv *env, jclass cls, jstring so,
	jboolean check)
{
	return -1;
}

JNIEXPORT jint JNICALL J(engine_AudioStorage, nativegetFileSamplerate)(JNIEnv *env, jclass cls)
{
	return cur_storage && cur_storage->path ? cur_storage->rate : 0;
}

JNIEXPORT jfloat JNICALL J(engine_AudioStorage, fileDuration)(JNIEnv *env, jclass cls, jstring file)
{
	char *path = cstr(env, file);
	SF_INFO info = { 0 };
	SNDFILE *sf = sf_open(path, SFM_READ, &info);
	free(path);
	if (!sf)
		return -1;
	sf_close(sf);
	return (float) info.frames / info.samplerate;
}

/* ---- AudioProcess ---- */

/* As ST: a client's AudioProcess keeps its handle after nativeRelease. */
#define PR ((struct process *) (intptr_t) h)

static void process_notify(JNIEnv *env, struct process *p, int state)
{
	if (!p->listener)
		return;
	jclass c = (*env)->GetObjectClass(env, p->listener);
	(*env)->CallVoidMethod(env, p->listener, (*env)->GetMethodID(env, c, "onProcessStateChanged", "(I)V"), state);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, c);
}

/* Where recording stops: the soft limit, else the storage capacity. */
static long limit_frames(struct process *p)
{
	return p->soft_limit > 0 ? (long) p->soft_limit * storage_rate(p->st) : p->st->max > 0 ? p->st->max : -1;
}

/*
 * Changes the state (caller holds the lock); returns the new state or 0 when unchanged. A record
 * refused at the soft limit returns the pause even when paused already, so the warning is told.
 */
static int process_set(JNIEnv *env, struct process *p, int state)
{
	struct storage *s = p->st;
	if (state == STATE_RECORD) {
		if (!s->path || !s->writable)
			return 0;
		p->warning = 0;
		if (limit_frames(p) >= 0 && s->len >= limit_frames(p)) {
			p->warning = p->soft_limit > 0;
			if (p->warning && p->state == STATE_PAUSE)
				return STATE_PAUSE;
			state = STATE_PAUSE;
		}
	}
	if ((state == STATE_PLAYBACK && !s->path) || state == p->state)
		return 0;
	if (state == STATE_PLAYBACK) {
		p->seek_failed = 0;
		if (p->win_len >= 0 && (p->head < p->win_start || p->head >= p->win_start + p->win_len))
			p->head = p->win_start;
	}
	if (p->state == STATE_RECORD && s->path && storage_write(s) == ERROR_NONE)
		storage_event(env, s, EV_MODIFIED, 0, s->path, NULL);
	p->state = state;
	return state;
}

JNIEXPORT void JNICALL J(engine_AudioProcess, nativeInit)(JNIEnv *env, jclass cls)
{
	set_static(env, cls, "STATE_PAUSE", "I", STATE_PAUSE);
	set_static(env, cls, "STATE_PLAYBACK", "I", STATE_PLAYBACK);
	set_static(env, cls, "STATE_MONITOR", "I", STATE_MONITOR);
	set_static(env, cls, "STATE_RECORD", "I", STATE_RECORD);
	set_static(env, cls, "WHENCE_SET", "I", SEEK_SET);
	set_static(env, cls, "WHENCE_CUR", "I", SEEK_CUR);
	set_static(env, cls, "WHENCE_END", "I", SEEK_END);
	set_static(env, cls, "WARNING_SOFT_LIMIT", "I", 1);
	set_static(env, cls, "MIN_SPEED", "F", 0.5);
	set_static(env, cls, "MAX_SPEED", "F", 2.0);
	set_static(env, cls, "MAX_INPUT_GAINDB", "F", MAX_INPUT_GAINDB);
}

JNIEXPORT jlong JNICALL J(engine_AudioProcess, nativeCreate)(JNIEnv *env, jclass cls, jlong storage, jlong flags)
{
	engine_cache(env);
	struct process *p = calloc(1, sizeof *p);
	p->st = (struct storage *) (intptr_t) storage;
	p->state = STATE_PAUSE;
	p->gain = p->agc_gain = p->speed = 1;
	p->win_len = -1;
	lock();
	cur_process = p;
	unlock();
	return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL J(engine_AudioProcess, nativeRelease)(JNIEnv *env, jclass cls, jlong h)
{
	lock();
	if (PR->state == STATE_RECORD)
		process_set(env, PR, STATE_PAUSE);
	if (PR->listener)
		(*env)->DeleteGlobalRef(env, PR->listener);
	if (PR->dump)
		sf_close(PR->dump);
	if (cur_process == PR)
		cur_process = NULL;
	free(PR->in);
	free(PR->out);
	free(PR);
	unlock();
}

JNIEXPORT jint JNICALL J(engine_AudioProcess, nativeGetCpuUsage)(JNIEnv *env, jclass cls, jlong h)
{
	return PR->cpu;
}

JNIEXPORT void JNICALL J(engine_AudioProcess, nativeRequest)(JNIEnv *env, jclass cls, jlong h, jint state)
{
	lock();
	int changed = PR == cur_process ? process_set(env, PR, state) : 0;
	if (changed)
		process_notify(env, PR, changed);
	unlock();
}

JNIEXPORT void JNICALL J(engine_AudioProcess, nativeSetInputLatency)(JNIEnv *env, jclass cls, jlong h, jint a, jint b) {}
JNIEXPORT void JNICALL J(engine_AudioProcess, nativeSetOutputLatency)(JNIEnv *env, jclass cls, jlong h, jint a, jint b) {}

/* Sample at frame position pos (linear interpolation), channels mixed to mono. */
static int sample_at(struct storage *s, double pos)
{
	long i = (long) pos;
	double f = pos - i, v = 0;
	for (int c = 0; c < s->channels; c++) {
		double a = s->buf[i * s->channels + c];
		double b = i + 1 < s->len ? s->buf[(i + 1) * s->channels + c] : a;
		v += a + (b - a) * f;
	}
	return (int) lrint(v / s->channels);
}

JNIEXPORT jint JNICALL J(engine_AudioProcess, nativeIterate)(JNIEnv *env, jclass cls, jlong h, jshortArray rec,
	jint nrec, jshortArray play, jint nplay)
{
	long long t0 = now_ns();
	struct process *p = PR;
	lock();
	struct storage *s = p->st;
	int n = nrec > nplay ? nrec : nplay, ended = 0, changed = 0;
	if (n > p->bufsize) {
		p->in = realloc(p->in, n * sizeof(short));
		p->out = realloc(p->out, n * sizeof(short));
		p->bufsize = n;
	}
	short *in = p->in, *out = p->out;
	memset(in, 0, n * sizeof(short));
	memset(out, 0, n * sizeof(short));
	if (nrec > 0)
		(*env)->GetShortArrayRegion(env, rec, 0, nrec, in);
	/* input gain, or auto gain aiming the peaks at half scale */
	int peak = 0;
	for (int i = 0; i < nrec; i++)
		if (abs(in[i]) > peak)
			peak = abs(in[i]);
	if (p->autogain && nrec > 0) {
		float want = peak > 0 ? 16384.0f / peak : 1e9f, max = powf(10, MAX_INPUT_GAINDB / 20);
		p->agc_gain = want < p->agc_gain ? want : p->agc_gain + (want - p->agc_gain) * 0.01f;
		p->agc_gain = p->agc_gain < 1 ? 1 : p->agc_gain > max ? max : p->agc_gain;
	}
	float g = p->autogain ? p->agc_gain : p->gain;
	if (g != 1)
		for (int i = 0; i < nrec; i++) {
			float v = in[i] * g;
			in[i] = v > 32767 ? 32767 : v < -32768 ? -32768 : (short) lrintf(v);
		}
	p->in_level = peak * g > 32767 ? 32767 : (int) (peak * g);
	long long ts = s->load_ns;
	if (p->state == STATE_MONITOR || p->state == STATE_RECORD)
		memcpy(out, in, nplay * sizeof(short));
	if (p->state == STATE_RECORD && s->path) {
		long limit = limit_frames(p), k = nrec;
		if (limit >= 0 && (long) p->head + k > limit && limit > (long) p->head)
			k = limit - (long) p->head;
		storage_put(s, (long) p->head, in, (int) k);
		p->head += k;
		if (limit >= 0 && s->len >= limit) {
			p->warning = p->soft_limit > 0;
			changed = process_set(env, p, STATE_PAUSE);
		}
	} else if (p->state == STATE_PLAYBACK) {
		long long t = now_ns();
		for (int i = 0; i < nplay; i++) {
			long start = p->win_len >= 0 ? p->win_start : 0;
			long end = p->win_len >= 0 && p->win_start + p->win_len < s->len ? p->win_start + p->win_len : s->len;
			if (p->head >= end) {
				if (p->loop && end > start) {
					p->head = start;
				} else {
					ended = 1;
					break;
				}
			}
			out[i] = sample_at(s, p->head);
			p->head += p->speed;
		}
		s->load_ns += now_ns() - t;
		if (ended) {
			p->seek_failed = 1;
			changed = process_set(env, p, STATE_PAUSE);
		}
	}
	int opeak = 0;
	for (int i = 0; i < nplay; i++)
		if (abs(out[i]) > opeak)
			opeak = abs(out[i]);
	p->out_level = opeak;
	if (p->dump) {
		short *frames = malloc(n * 2 * sizeof(short));
		for (int i = 0; i < n; i++) {
			frames[2 * i] = in[i];
			frames[2 * i + 1] = out[i];
		}
		sf_writef_short(p->dump, frames, n);
		free(frames);
	}
	if (nplay > 0)
		(*env)->SetShortArrayRegion(env, play, 0, nplay, out);
	/* loads: work done against the time the cycle stands for, smoothed */
	if (n > 0) {
		double cycle = (double) n / (storage_rate(s) > 0 ? storage_rate(s) : 44100) * 1e9;
		p->cpu = (int) ((p->cpu * 7 + (now_ns() - t0) / cycle * 1000) / 8);
		p->load = (int) ((p->load * 7 + (s->load_ns - ts) / cycle * 1000) / 8);
	}
	if (changed)
		process_notify(env, p, changed);
	unlock();
	return nplay;
}

JNIEXPORT jlong JNICALL J(engine_AudioProcess, nativePosition)(JNIEnv *env, jclass cls, jlong h)
{
	return (jlong) (PR->head / chunk_nframes);
}

JNIEXPORT jint JNICALL J(engine_AudioProcess, nativeState)(JNIEnv *env, jclass cls, jlong h)
{
	return PR->state;
}

static jboolean process_seek(struct process *p, jlong where, jint whence)
{
	struct storage *s = p->st;
	double base = whence == SEEK_CUR ? p->head : whence == SEEK_END ? s->len : 0;
	double pos = base + (double) where * chunk_nframes;
	jboolean ok = pos >= 0 && pos <= s->len;
	p->head = pos < 0 ? 0 : pos > s->len ? s->len : pos;
	p->seek_failed = 0;
	return ok;
}

JNIEXPORT jboolean JNICALL J(engine_AudioProcess, nativeReadSeek)(JNIEnv *env, jclass cls, jlong h, jlong where,
	jint whence)
{
	lock();
	jboolean r = process_seek(PR, where, whence);
	unlock();
	return r;
}

JNIEXPORT void JNICALL J(engine_AudioProcess, nativeSetStateChangedListener)(JNIEnv *env, jclass cls, jlong h,
	jobject listener)
{
	lock();
	if (PR->listener)
		(*env)->DeleteGlobalRef(env, PR->listener);
	PR->listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
	unlock();
}

JNIEXPORT void JNICALL J(engine_AudioProcess, nativeEnableAutoGain)(JNIEnv *env, jclass cls, jlong h, jboolean on)
{
	if (PR != cur_process)
		return;
	PR->autogain = on;
	PR->agc_gain = PR->gain;
}

JNIEXPORT jboolean JNICALL J(engine_AudioProcess, nativeAutoGainEnabled)(JNIEnv *env, jclass cls, jlong h)
{
	return PR->autogain;
}

JNIEXPORT void JNICALL J(engine_AudioProcess, nativeSetInputGain)(JNIEnv *env, jclass cls, jlong h, jfloat gain)
{
	if (PR == cur_process)
		PR->gain = gain;
}

JNIEXPORT jfloat JNICALL J(engine_AudioProcess, nativeGetInputGain)(JNIEnv *env, jclass cls, jlong h)
{
	return PR->autogain ? PR->agc_gain : PR->gain;
}

JNIEXPORT void JNICALL J(engine_AudioProcess, nativeSetSpeed)(JNIEnv *env, jclass cls, jlong h, jfloat speed)
{
	if (PR == cur_process)
		PR->speed = speed < 0.5f ? 0.5f : speed > 2.0f ? 2.0f : speed;
}

JNIEXPORT jfloat JNICALL J(engine_AudioProcess, nativeGetSpeed)(JNIEnv *env, jclass cls, jlong h)
{
	return PR->speed;
}

JNIEXPORT jint JNICALL J(engine_AudioProcess, nativeGetWarning)(JNIEnv *env, jclass cls, jlong h)
{
	return PR->warning;
}

JNIEXPORT void JNICALL J(engine_AudioProcess, nativeSetSoftLimit)(JNIEnv *env, jclass cls, jlong h, jint seconds)
{
	if (PR == cur_process)
		PR->soft_limit = seconds;
}

JNIEXPORT jlong JNICALL J(engine_AudioProcess, nativePrepareRecord)(JNIEnv *env, jclass cls, jlong h, jboolean preload)
{
	lock();
	jlong r = PR == cur_process && PR->st->path && PR->st->writable ? (jlong) (PR->head / chunk_nframes) : -1;
	unlock();
	return r;
}

/* Dump of what passes through: two channels, input then output. */
JNIEXPORT void JNICALL J(engine_AudioProcess, nativeSetDumpFile)(JNIEnv *env, jclass cls, jlong h, jstring file,
	jint fmt, jint quality)
{
	char *path = cstr(env, file);
	double q = quality_of(env, fmt, quality);
	lock();
	if (PR == cur_process) {
		if (PR->dump)
			sf_close(PR->dump);
		SF_INFO info = { .samplerate = storage_rate(PR->st) > 0 ? storage_rate(PR->st) : 44100, .channels = 2,
			.format = sf_format_of(fmt) };
		PR->dump = sf_open(path, SFM_WRITE, &info);
		if (PR->dump)
			sf_set_quality(PR->dump, q);
	}
	unlock();
	free(path);
}

/* ---- AudioEngineProxy (engine side; edits in edit.c) ---- */

#define PX ((struct proxy *) (intptr_t) h)

JNIEXPORT jlong JNICALL J(engine_AudioEngineProxy, nativeCreate)(JNIEnv *env, jclass cls, jstring cacheDir)
{
	engine_cache(env);
	if (!cur_process)
		return 0;
	struct proxy *p = calloc(1, sizeof *p);
	p->region_len = -1;
	p->gain_l = p->gain_r = 1;
	return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL J(engine_AudioEngineProxy, nativeDestroy)(JNIEnv *env, jclass cls, jlong h)
{
	edit_proxy_destroy(PX);
}

JNIEXPORT void JNICALL J(engine_AudioEngineProxy, nativeSetBgTasksResumed)(JNIEnv *env, jclass cls, jlong h,
	jboolean on)
{
	if (cur_process)
		cur_process->bg_resumed = on;
}

JNIEXPORT void JNICALL J(engine_AudioEngineProxy, nativeReadSeek)(JNIEnv *env, jclass cls, jlong h, jlong where,
	jint whence)
{
	lock();
	if (cur_process)
		process_seek(cur_process, where, whence);
	unlock();
}

JNIEXPORT void JNICALL J(engine_AudioEngineProxy, nativeSetReadWindow)(JNIEnv *env, jclass cls, jlong h, jlong start,
	jlong len)
{
	lock();
	if (cur_process) {
		cur_process->win_start = start < 0 ? 0 : start * chunk_nframes;
		cur_process->win_len = start < 0 || len < 0 ? -1 : len * chunk_nframes;
	}
	unlock();
}

JNIEXPORT jlong JNICALL J(engine_AudioEngineProxy, nativeGetHeadPosition)(JNIEnv *env, jclass cls, jlong h)
{
	return cur_process ? (jlong) (cur_process->head / chunk_nframes) : 0;
}

JNIEXPORT jlong JNICALL J(engine_AudioEngineProxy, nativeGetTotalLength)(JNIEnv *env, jclass cls, jlong h)
{
	return cur_storage ? (cur_storage->len + chunk_nframes - 1) / chunk_nframes : 0;
}

JNIEXPORT void JNICALL J(engine_AudioEngineProxy, nativeStorageOpen)(JNIEnv *env, jclass cls, jlong h, jstring file,
	jint fmt, jint quality, jint rate)
{
	char *path = cstr(env, file);
	lock();
	if (cur_storage && storage_open(env, cur_storage, path, fmt, rate, access(path, F_OK) ? FLAG_CREATE : 0)
			== ERROR_NONE)
		cur_storage->quality = quality_of(env, fmt, quality);
	unlock();
	free(path);
}

JNIEXPORT void JNICALL J(engine_AudioEngineProxy, nativeStorageCommit)(JNIEnv *env, jclass cls, jlong h)
{
	if (cur_storage)
		J(engine_AudioStorage, nativeCommit)(env, cls, (jlong) (intptr_t) cur_storage);
}

JNIEXPORT void JNICALL J(engine_AudioEngineProxy, nativeStorageClose)(JNIEnv *env, jclass cls, jlong h)
{
	lock();
	if (cur_storage)
		storage_close(env, cur_storage);
	unlock();
}

JNIEXPORT jboolean JNICALL J(engine_AudioEngineProxy, nativeIsStorageWritable)(JNIEnv *env, jclass cls, jlong h)
{
	return cur_storage && cur_storage->path && cur_storage->writable;
}

JNIEXPORT jfloat JNICALL J(engine_AudioEngineProxy, nativeGetSpeed)(JNIEnv *env, jclass cls, jlong h)
{
	return cur_process ? cur_process->speed : 1;
}

JNIEXPORT jfloat JNICALL J(engine_AudioEngineProxy, nativeGetInputGain)(JNIEnv *env, jclass cls, jlong h)
{
	return !cur_process ? 1 : cur_process->autogain ? cur_process->agc_gain : cur_process->gain;
}

/* Max duration in seconds: the soft limit, or the storage capacity without one. */
JNIEXPORT jfloat JNICALL J(engine_AudioEngineProxy, nativeGetMaxDuration)(JNIEnv *env, jclass cls, jlong h)
{
	return cur_process && cur_process->soft_limit > 0 ? cur_process->soft_limit : MINUTES_MAX * 60.0f;
}

JNIEXPORT jboolean JNICALL J(engine_AudioEngineProxy, nativeIsLoopEnabled)(JNIEnv *env, jclass cls, jlong h)
{
	return cur_process && cur_process->loop;
}

JNIEXPORT jboolean JNICALL J(engine_AudioEngineProxy, nativeIsAutoGainEnabled)(JNIEnv *env, jclass cls, jlong h)
{
	return cur_process && cur_process->autogain;
}

JNIEXPORT void JNICALL J(engine_AudioEngineProxy, nativeSetLoopEnabled)(JNIEnv *env, jclass cls, jlong h, jboolean on)
{
	if (cur_process)
		cur_process->loop = on;
}

/* True once after playback reached the end. */
JNIEXPORT jboolean JNICALL J(engine_AudioEngineProxy, nativeSeekFailed)(JNIEnv *env, jclass cls, jlong h)
{
	lock();
	jboolean r = cur_process && cur_process->seek_failed;
	if (r)
		cur_process->seek_failed = 0;
	unlock();
	return r;
}

JNIEXPORT jint JNICALL J(engine_AudioEngineProxy, nativeGetProcessState)(JNIEnv *env, jclass cls, jlong h)
{
	return cur_process ? cur_process->state : STATE_PAUSE;
}

JNIEXPORT jint JNICALL J(engine_AudioEngineProxy, nativeGetProcessWarning)(JNIEnv *env, jclass cls, jlong h)
{
	return cur_process ? cur_process->warning : 0;
}

JNIEXPORT jint JNICALL J(engine_AudioEngineProxy, nativeGetStorageError)(JNIEnv *env, jclass cls, jlong h)
{
	return cur_storage ? cur_storage->error : ERROR_NONE;
}

/* Files are read whole on open, so there is never an index in progress. */
JNIEXPORT jint JNICALL J(engine_AudioEngineProxy, nativeGetFileIndexProgress)(JNIEnv *env, jclass cls, jlong h)
{
	return 0;
}

JNIEXPORT jint JNICALL J(engine_AudioEngineProxy, nativeGetStorageLoad)(JNIEnv *env, jclass cls, jlong h)
{
	return cur_process ? cur_process->load : 0;
}

JNIEXPORT jint JNICALL J(engine_AudioEngineProxy, nativeGetProcessCpuUsage)(JNIEnv *env, jclass cls, jlong h)
{
	return cur_process ? cur_process->cpu : 0;
}

JNIEXPORT void JNICALL J(engine_AudioEngineProxy, nativeSetPauseAtEnd)(JNIEnv *env, jclass cls, jlong h, jboolean on)
{
	if (cur_process)
		cur_process->pause_at_end = on;
}

/* ---- AudioScanner ---- */

#define SC ((struct scanner *) (intptr_t) h)

/* The UI-side READONLY scanner shows the peaks of the storage's scanner. */
static struct scanner *peaks_of(struct scanner *sc)
{
	return sc->readonly && cur_storage && cur_storage->scanner ? cur_storage->scanner : sc;
}

JNIEXPORT void JNICALL J(engine_AudioScanner, nativeInit)(JNIEnv *env, jclass cls)
{
	set_static(env, cls, "READONLY", "I", 1);
}

JNIEXPORT jlong JNICALL J(engine_AudioScanner, nativeCreate)(JNIEnv *env, jclass cls, jstring path, jint flags,
	jlong spp, jint channels)
{
	engine_cache(env);
	struct scanner *sc = calloc(1, sizeof *sc);
	sc->readonly = flags & 1;
	return (jlong) (intptr_t) sc;
}

JNIEXPORT void JNICALL J(engine_AudioScanner, nativeDestroy)(JNIEnv *env, jclass cls, jlong h)
{
	lock();
	if (cur_storage && cur_storage->scanner == SC)
		cur_storage->scanner = NULL;
	free(SC->peaks);
	free(SC);
	unlock();
}

JNIEXPORT void JNICALL J(engine_AudioScanner, nativeClear)(JNIEnv *env, jclass cls, jlong h)
{
	lock();
	if (!SC->readonly)
		SC->npeaks = 0;
	unlock();
}

JNIEXPORT jint JNICALL J(engine_AudioScanner, nativeNeedsSetup)(JNIEnv *env, jclass cls, jlong h)
{
	return peaks_of(SC)->npeaks == 0;
}

/* range = { number of chunks with a peak, largest peak } */
JNIEXPORT void JNICALL J(engine_AudioScanner, nativeGetPeaksRange)(JNIEnv *env, jclass cls, jlong h, jlongArray range)
{
	lock();
	struct scanner *sc = peaks_of(SC);
	jlong r[2] = { sc->npeaks, 0 };
	for (long i = 0; i < sc->npeaks; i++)
		if (sc->peaks[i] > r[1])
			r[1] = sc->peaks[i];
	unlock();
	(*env)->SetLongArrayRegion(env, range, 0, (*env)->GetArrayLength(env, range) < 2 ? 1 : 2, r);
}

/* Peaks of the file at path, read through libsndfile. */
JNIEXPORT void JNICALL J(engine_AudioScanner, nativeAnalyze)(JNIEnv *env, jclass cls, jlong h, jstring file)
{
	char *path = cstr(env, file);
	SF_INFO info = { 0 };
	SNDFILE *sf = sf_open(path, SFM_READ, &info);
	free(path);
	if (!sf)
		return;
	struct storage tmp = { .channels = info.channels, .scanner = SC };
	tmp.buf = malloc((info.frames + 1) * info.channels * sizeof(short));
	tmp.len = sf_readf_short(sf, tmp.buf, info.frames);
	sf_close(sf);
	lock();
	storage_changed(&tmp, 0);
	unlock();
	free(tmp.buf);
}

/* ---- PositionTracker ---- */

struct tracker {
	int in, out;
};

#define TR ((struct tracker *) (intptr_t) h)

JNIEXPORT jlong JNICALL J(engine_PositionTracker, nativeCreate)(JNIEnv *env, jclass cls, jlong proxy)
{
	return proxy ? (jlong) (intptr_t) calloc(1, sizeof(struct tracker)) : 0;
}

JNIEXPORT void JNICALL J(engine_PositionTracker, nativeDestroy)(JNIEnv *env, jclass cls, jlong h)
{
	free(TR);
}

/* Levels are taken at update; the position is read live. */
JNIEXPORT void JNICALL J(engine_PositionTracker, nativeUpdate)(JNIEnv *env, jclass cls, jlong h)
{
	if (cur_process) {
		TR->in = cur_process->in_level;
		TR->out = cur_process->out_level;
	}
}

JNIEXPORT jint JNICALL J(engine_PositionTracker, nativeGetOutputLevel)(JNIEnv *env, jclass cls, jlong h, jboolean left)
{
	return TR->out;
}

JNIEXPORT jint JNICALL J(engine_PositionTracker, nativeGetInputLevel)(JNIEnv *env, jclass cls, jlong h, jboolean left)
{
	return TR->in;
}

JNIEXPORT jlong JNICALL J(engine_PositionTracker, nativeGetPosition)(JNIEnv *env, jclass cls, jlong h)
{
	return cur_process ? (jlong) (cur_process->head / chunk_nframes) : 0;
}
