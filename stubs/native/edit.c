/*
 * Stand-in for the native library recorderenginejni (not part of the project): the edit part, the
 * edit natives of engine/AudioEngineProxy. Each AudioEditor action runs on a thread of its own on
 * the samples of the open file (engine.c), reports its state and progress, and leaves the file
 * rewritten only when it finishes. The clipboard is a WAV file in the edit tmp dir, at the rate the
 * samples are kept at; the undo history keeps the frames each edit replaced. AudioEditor's ACTION_*,
 * STATE_* and FLAG_* are read from Java.
 */
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <math.h>
#include "engine.h"

enum { A_UNDO, A_COPY, A_CUT, A_PASTE, A_DELETE, A_SILENCE, A_CROP, A_AMP, A_NORMALIZE, A_REVERSE, A_TRANSCODE,
	NACTIONS };
enum { S_PROCESSING, S_DONE, S_CANCELED, S_ERR_READ, S_ERR_WRITE, S_ERR_INTERNAL, S_ERR_HISTORY, S_ERR_SAMPLERATE,
	S_ERR_CHANNELS, NSTATES };
static const char *const action_names[NACTIONS] = { "ACTION_UNDO", "ACTION_COPY", "ACTION_CUT", "ACTION_PASTE",
	"ACTION_DELETE", "ACTION_SILENCE", "ACTION_CROP", "ACTION_AMP", "ACTION_NORMALIZE", "ACTION_REVERSE",
	"ACTION_TRANSCODE" };
static const char *const state_names[NSTATES] = { "STATE_PROCESSING", "STATE_DONE", "STATE_CANCELED",
	"STATE_ERR_READ", "STATE_ERR_WRITE", "STATE_ERR_INTERNAL", "STATE_ERR_HISTORY", "STATE_ERR_SAMPLERATE",
	"STATE_ERR_CHANNELS" };
static int actions[NACTIONS], states[NSTATES], flag_delete_original, flag_load_outfile;

#define HISTORY_MAX 16
#define BLOCK 65536

/* One undo step: frames [off, off + new_len) replaced what is kept in old. */
struct undo {
	long off, new_len, old_len;
	int channels;
	short *old;
};

/* Length in chunks of the clipboard last written or found. */
static long clip_len;

/* Undo history, per proxy (the app has one at a time). */
static struct undo history[HISTORY_MAX];

#define PX ((struct proxy *) (intptr_t) h)

static void read_constants(JNIEnv *env)
{
	for (int i = 0; i < NACTIONS; i++)
		actions[i] = engine_static_int(env, "engine/AudioEditor", action_names[i], i + 1);
	for (int i = 0; i < NSTATES; i++)
		states[i] = engine_static_int(env, "engine/AudioEditor", state_names[i], i ? 0x80 << i : 1);
	flag_delete_original = engine_static_int(env, "engine/AudioEditor", "FLAG_DELETE_ORIGINAL", 1);
	flag_load_outfile = engine_static_int(env, "engine/AudioEditor", "FLAG_LOAD_OUTFILE", 2);
}

static void history_drop(int i)
{
	free(history[i].old);
	memmove(&history[i], &history[i + 1], (HISTORY_MAX - 1 - i) * sizeof *history);
	memset(&history[HISTORY_MAX - 1], 0, sizeof *history);
}

static void history_clear(struct proxy *p)
{
	while (p->history_len > 0)
		history_drop(--p->history_len);
}

/* Replaces frames [off, off + old_len) of the open file by nw (caller holds the lock), writes the file. */
static int splice(JNIEnv *env, struct proxy *p, struct storage *s, long off, long old_len, const short *nw,
	long new_len, int record)
{
	int ch = s->channels;
	if (record) {
		if (p->history_len == HISTORY_MAX)
			history_drop(0), p->history_len--;
		struct undo *u = &history[p->history_len++];
		u->off = off;
		u->new_len = new_len;
		u->old_len = old_len;
		u->channels = ch;
		u->old = malloc((old_len + 1) * ch * sizeof(short));
		memcpy(u->old, s->buf + off * ch, old_len * ch * sizeof(short));
	}
	long len = s->len - old_len + new_len;
	if (len >= s->cap) {
		s->cap = len + 4096;
		s->buf = realloc(s->buf, s->cap * ch * sizeof(short));
	}
	memmove(s->buf + (off + new_len) * ch, s->buf + (off + old_len) * ch, (s->len - off - old_len) * ch * sizeof(short));
	if (new_len)
		memcpy(s->buf + off * ch, nw, new_len * ch * sizeof(short));
	s->len = len;
	/* the head stays where it was: the screen places it after each edit (EditController) */
	storage_changed(s, off);
	p->last_off = off / chunk_nframes;
	p->last_len = (new_len + chunk_nframes - 1) / chunk_nframes;
	if (storage_write(s) != ERROR_NONE)
		return S_ERR_WRITE;
	storage_event(env, s, EV_MODIFIED, 0, s->path, NULL);
	return S_DONE;
}

/* Writes frames to a new file through libsndfile; progress runs over the writing. */
static int write_file(struct proxy *p, const char *path, int format, double quality, int rate, int ch,
	const short *buf, long len)
{
	SF_INFO info = { .samplerate = rate, .channels = ch, .format = format };
	SNDFILE *sf = sf_open(path, SFM_WRITE, &info);
	if (!sf)
		return S_ERR_WRITE;
	sf_set_quality(sf, quality);
	for (long i = 0; i < len; i += BLOCK) {
		long n = len - i < BLOCK ? len - i : BLOCK;
		if (p->cancel) {
			sf_close(sf);
			unlink(path);
			return S_CANCELED;
		}
		if (sf_writef_short(sf, buf + i * ch, n) != n) {
			sf_close(sf);
			return S_ERR_WRITE;
		}
		p->progress = (int) ((i + n) * 100 / len);
	}
	sf_close(sf);
	return S_DONE;
}

static char *clip_path(struct proxy *p)
{
	char *path = malloc(strlen(p->tmpdir) + 16);
	strcpy(path, p->tmpdir);
	strcat(path, "/clipboard.wav");
	return path;
}

/* The new content of the region for the effects, or NULL with *err set when cancelled. */
static short *effect(struct proxy *p, int a, const short *src, long len, int ch, int *err)
{
	short *out = malloc((len + 1) * ch * sizeof(short));
	double scale = 1;
	if (a == A_NORMALIZE) {
		int peak = 0;
		for (long i = 0; i < len * ch; i++)
			if (abs(src[i]) > peak)
				peak = abs(src[i]);
		scale = peak ? p->gain_l * 32767.0 / peak : 1;
	}
	for (long i = 0; i < len; i += BLOCK) {
		if (p->cancel) {
			free(out);
			*err = S_CANCELED;
			return NULL;
		}
		for (long f = i; f < len && f < i + BLOCK; f++)
			for (int c = 0; c < ch; c++) {
				double v;
				if (a == A_SILENCE)
					v = 0;
				else if (a == A_REVERSE)
					v = src[(len - 1 - f) * ch + c];
				else if (a == A_AMP)
					v = src[f * ch + c] * (p->gain_l + (p->gain_r - p->gain_l) * (len > 1 ? (double) f / (len - 1) : 0));
				else
					v = src[f * ch + c] * scale;
				v = lrint(v);
				out[f * ch + c] = v > 32767 ? 32767 : v < -32768 ? -32768 : (short) v;
			}
		p->progress = (int) ((i + BLOCK < len ? i + BLOCK : len) * 100 / len);
	}
	return out;
}

static int edit_do(JNIEnv *env, struct proxy *p, int action, int flags)
{
	int a = 0;
	while (a < NACTIONS && actions[a] != action)
		a++;
	pthread_mutex_lock(&engine_lock);
	struct storage *s = cur_storage;
	if (a == NACTIONS || !s || !s->path) {
		pthread_mutex_unlock(&engine_lock);
		return S_ERR_INTERNAL;
	}
	int ch = s->channels, rate = storage_rate(s), file_rate = s->rate, st = S_DONE;
	long off = p->region_off * chunk_nframes, len = p->region_len * chunk_nframes;
	off = off < 0 ? 0 : off > s->len ? s->len : off;
	len = p->region_len < 0 || len > s->len - off ? s->len - off : len;
	char *src_path = strdup(s->path);
	if (a == A_UNDO) {
		if (p->history_len == 0)
			st = S_ERR_HISTORY;
		else {
			struct undo *u = &history[p->history_len - 1];
			st = splice(env, p, s, u->off, u->new_len, u->old, u->old_len, 0);
			history_drop(--p->history_len);
		}
		pthread_mutex_unlock(&engine_lock);
		free(src_path);
		return st;
	}
	/* the region, copied so the work can run without the lock */
	short *region = malloc((len + 1) * ch * sizeof(short));
	memcpy(region, s->buf + off * ch, len * ch * sizeof(short));
	pthread_mutex_unlock(&engine_lock);

	short *nw = NULL;
	long new_len = 0, old_len = len;
	if (a == A_COPY || a == A_CUT) {
		char *path = clip_path(p);
		st = write_file(p, path, SF_FORMAT_WAV | SF_FORMAT_PCM_16, 0, rate, ch, region, len);
		free(path);
		if (st == S_DONE)
			clip_len = p->clip_len = (len + chunk_nframes - 1) / chunk_nframes;
	} else if (a == A_PASTE) {
		char *path = clip_path(p);
		SF_INFO info = { 0 };
		SNDFILE *sf = sf_open(path, SFM_READ, &info);
		free(path);
		if (!sf)
			st = S_ERR_READ;
		else if (info.samplerate != rate)
			st = S_ERR_SAMPLERATE;
		else if (info.channels != ch)
			st = S_ERR_CHANNELS;
		else {
			nw = malloc((info.frames + 1) * ch * sizeof(short));
			new_len = sf_readf_short(sf, nw, info.frames);
			old_len = 0;
		}
		if (sf)
			sf_close(sf);
	} else if (a == A_DELETE) {
		new_len = 0;
	} else if (a == A_CROP) {
		nw = region;
		region = NULL;
		new_len = len;
	} else if (a == A_TRANSCODE) {
		long n;
		short *out = resample(region, len, ch, rate, file_rate, &n);
		st = write_file(p, p->outfile, sf_format_of(p->out_fmt), p->out_quality, file_rate, ch, out, n);
		free(out);
	} else {
		nw = effect(p, a, region, len, ch, &st);
		new_len = len;
	}
	free(region);

	pthread_mutex_lock(&engine_lock);
	/* the engine may have freed the storage while the edit ran */
	if (s != cur_storage)
		st = S_ERR_INTERNAL;
	if (st == S_DONE && p->cancel)
		st = a == A_TRANSCODE ? (unlink(p->outfile), S_CANCELED) : S_CANCELED;
	if (st == S_DONE && a == A_CROP)
		st = splice(env, p, s, 0, s->len, nw, new_len, 1);
	else if (st == S_DONE && a != A_COPY && a != A_TRANSCODE)
		st = splice(env, p, s, off, old_len, nw, new_len, 1);
	if (st == S_DONE && a == A_TRANSCODE) {
		storage_event(env, s, EV_CONVERTED, 0, src_path, p->outfile);
		if (flags & flag_load_outfile) {
			history_clear(p);
			if (storage_open(env, s, p->outfile, p->out_fmt, rate, 0) == ERROR_NONE)
				s->quality = p->out_quality;
			else
				st = S_ERR_READ;
		}
		if ((flags & flag_delete_original) && unlink(src_path) == 0)
			storage_event(env, s, EV_DELETED, 0, src_path, NULL);
	}
	pthread_mutex_unlock(&engine_lock);
	free(nw);
	free(src_path);
	return st;
}

struct job {
	struct proxy *p;
	int action, flags;
};

static void *edit_thread(void *arg)
{
	struct job *j = arg;
	int attached;
	JNIEnv *env = engine_env(&attached);
	int st = edit_do(env, j->p, j->action, j->flags);
	j->p->progress = 100;
	j->p->state = states[st];
	engine_release_env(attached);
	free(j);
	return NULL;
}

static void edit_join(struct proxy *p)
{
	if (p->running) {
		pthread_join(p->thread, NULL);
		p->running = 0;
	}
}

void edit_proxy_destroy(struct proxy *p)
{
	p->cancel = 1;
	edit_join(p);
	history_clear(p);
	free(p->tmpdir);
	free(p->outfile);
	free(p);
}

static char *cstr(JNIEnv *env, jstring s)
{
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

JNIEXPORT void JNICALL J(engine_AudioEngineProxy, nativePerformEdit)(JNIEnv *env, jclass cls, jlong h, jint action,
	jint flags)
{
	engine_cache(env);
	read_constants(env);
	edit_join(PX);
	struct job *j = malloc(sizeof *j);
	*j = (struct job) { PX, action, flags };
	PX->action = action;
	PX->state = states[S_PROCESSING];
	PX->progress = 0;
	PX->cancel = 0;
	if (!PX->tmpdir)
		PX->tmpdir = strdup("/tmp");
	PX->running = pthread_create(&PX->thread, NULL, edit_thread, j) == 0;
	if (!PX->running) {
		free(j);
		PX->state = states[S_ERR_INTERNAL];
	}
}

JNIEXPORT void JNICALL J(engine_AudioEngineProxy, nativeCancelEdit)(JNIEnv *env, jclass cls, jlong h)
{
	PX->cancel = 1;
}

JNIEXPORT jint JNICALL J(engine_AudioEngineProxy, nativeGetEditAction)(JNIEnv *env, jclass cls, jlong h)
{
	return PX->action;
}

JNIEXPORT jint JNICALL J(engine_AudioEngineProxy, nativeGetEditState)(JNIEnv *env, jclass cls, jlong h)
{
	return PX->state;
}

JNIEXPORT jint JNICALL J(engine_AudioEngineProxy, nativeGetEditProgress)(JNIEnv *env, jclass cls, jlong h)
{
	return PX->progress;
}

JNIEXPORT jint JNICALL J(engine_AudioEngineProxy, nativeGetEditHistoryLen)(JNIEnv *env, jclass cls, jlong h)
{
	return PX->history_len;
}

JNIEXPORT jlong JNICALL J(engine_AudioEngineProxy, nativeGetEditRegionOffset)(JNIEnv *env, jclass cls, jlong h)
{
	return PX->last_off;
}

JNIEXPORT jlong JNICALL J(engine_AudioEngineProxy, nativeGetEditRegionLength)(JNIEnv *env, jclass cls, jlong h)
{
	return PX->last_len;
}

JNIEXPORT void JNICALL J(engine_AudioEngineProxy, nativeClearEditHistory)(JNIEnv *env, jclass cls, jlong h)
{
	pthread_mutex_lock(&engine_lock);
	history_clear(PX);
	pthread_mutex_unlock(&engine_lock);
}

/* Back to idle (0) once a finished state was read; a running edit keeps its state. */
JNIEXPORT void JNICALL J(engine_AudioEngineProxy, nativeClearEditState)(JNIEnv *env, jclass cls, jlong h)
{
	if (PX->state != states[S_PROCESSING])
		PX->state = 0;
}

/* The clipboard left in the tmp dir by an earlier proxy is found again by its length. */
JNIEXPORT void JNICALL J(engine_AudioEngineProxy, nativeSetEditTmpDir)(JNIEnv *env, jclass cls, jlong h, jstring dir)
{
	free(PX->tmpdir);
	PX->tmpdir = cstr(env, dir);
	char *path = clip_path(PX);
	SF_INFO info = { 0 };
	SNDFILE *sf = sf_open(path, SFM_READ, &info);
	free(path);
	clip_len = PX->clip_len = sf ? (info.frames + chunk_nframes - 1) / chunk_nframes : 0;
	if (sf)
		sf_close(sf);
}

JNIEXPORT void JNICALL J(engine_AudioEngineProxy, nativeSetEditRegion)(JNIEnv *env, jclass cls, jlong h, jlong off,
	jlong len)
{
	PX->region_off = off;
	PX->region_len = len;
}

JNIEXPORT void JNICALL J(engine_AudioEngineProxy, nativeSetEditGain)(JNIEnv *env, jclass cls, jlong h, jfloat l,
	jfloat r)
{
	PX->gain_l = l;
	PX->gain_r = r;
}

JNIEXPORT void JNICALL J(engine_AudioEngineProxy, nativeSetEditOutfile)(JNIEnv *env, jclass cls, jlong h, jstring path,
	jint fmt, jint quality)
{
	engine_cache(env);
	free(PX->outfile);
	PX->outfile = cstr(env, path);
	PX->out_fmt = fmt;
	PX->out_quality = quality_of(env, fmt, quality);
}

/* For the service side (binder getTotalLength): the clipboard length; no Java declaration uses it yet. */
JNIEXPORT jlong JNICALL J(engine_AudioEngine, nativeGetClipboardLength)(JNIEnv *env, jclass cls)
{
	return clip_len;
}
