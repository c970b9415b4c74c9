/*
 * Stand-in for the native library recorderenginejni (not part of the project): declarations shared
 * by engine.c (storage, process, engine proxy, scanner, position tracker) and edit.c (the edit
 * natives of the engine proxy).
 */
#ifndef ENGINE_H
#define ENGINE_H

#include <jni.h>
#include <pthread.h>
#include <sndfile.h>

#define J(cls, name) Java_com_dorlalin_free_tapemachine_##cls##_##name
#define PKG "com/dorlalin/free/tapemachine/"

/* Peaks of the open file, one per chunk (largest absolute sample). */
struct scanner {
	int readonly;
	short *peaks;
	long npeaks;
};

/* The open file, kept in memory (interleaved 16-bit frames at storage_rate) and written whole at its own
 * rate by commit/close. */
struct storage {
	char *path;                 /* NULL when no file is open */
	int fmt, sf_format, rate, channels, writable, error, read_nchunks, dirty;
	double quality;             /* 0..1 for lossy formats */
	short *buf;
	long len, cap, max;         /* frames */
	jobject listener;           /* FileUtil.OnFileEventListener, global ref */
	struct scanner *scanner;
	long long load_ns;          /* time spent in storage work since the last load figure */
};

struct process {
	struct storage *st;
	int state, warning, autogain, soft_limit, seek_failed, pause_at_end, loop, bg_resumed;
	float gain, agc_gain, speed;
	double head;                /* frames */
	short *in, *out;
	int bufsize;
	long win_start, win_len;    /* frames, win_len < 0: no window */
	jobject listener;           /* AudioProcess.OnProcessStateChangedListener, global ref */
	SNDFILE *dump;
	int cpu, load;              /* per-mille */
	int in_level, out_level;
};

/* Client-side proxy: edit parameters and state live here. */
struct proxy {
	char *tmpdir, *outfile;
	long region_off, region_len;        /* chunks; len -1 = to the end */
	float gain_l, gain_r;
	int out_fmt;
	double out_quality;
	volatile int action, state, progress, cancel;
	int history_len;
	long last_off, last_len;            /* chunks */
	long clip_len;                      /* chunks */
	pthread_t thread;
	int running;
};

extern pthread_mutex_t engine_lock;
extern struct storage *cur_storage;
extern struct process *cur_process;
extern JavaVM *engine_vm;
extern int chunk_nframes;

/* Values given to the Java "constants" by nativeInit. */
enum { STATE_PAUSE = 1, STATE_PLAYBACK, STATE_MONITOR, STATE_RECORD };
enum { ERROR_NONE, ERROR_NO_SUCH_FILE, ERROR_BAD_FORMAT, ERROR_WRONG_NCHANNELS, ERROR_CREATE, ERROR_OPEN,
	ERROR_INTEGRITY, ERROR_READ, ERROR_WRITE, ERROR_INDEX };
enum { FLAG_SCAN = 1, FLAG_CREATE = 2 };
/* FileUtil.EVENT_* in the order of ev_names in engine.c; the codes are read from Java. */
enum { EV_OPEN_ERROR, EV_OPENING, EV_OPENED, EV_CLOSING, EV_CLOSED, EV_CLOSED_EMPTY, EV_MODIFIED, EV_MOVED,
	EV_COMMITED, EV_DELETED, EV_CONVERTED, EV_COUNT };

void engine_cache(JNIEnv *env);
JNIEnv *engine_env(int *attached);
void engine_release_env(int attached);
int engine_static_int(JNIEnv *env, const char *cls, const char *name, int fallback);
void storage_event(JNIEnv *env, struct storage *s, int ev, int err, const char *f1, const char *f2);
int storage_open(JNIEnv *env, struct storage *s, const char *path, int fmt, int c, int flags);
void storage_close(JNIEnv *env, struct storage *s);
int storage_write(struct storage *s);
int storage_rate(struct storage *s);
short *resample(const short *in, long len, int ch, int from, int to, long *n);
int sf_format_of(int fmt);
double quality_of(JNIEnv *env, int fmt, int quality);
void sf_set_quality(SNDFILE *sf, double quality);
void storage_changed(struct storage *s, long from);
void edit_proxy_destroy(struct proxy *p);

#endif
