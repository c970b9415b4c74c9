/*
 * Stand-in for the native library recorderenginejni (not part of the project): the natives of
 * the scene package.
 *  - scene/CueList: a sorted list of cue offsets (chunks) with add, remove, next, previous,
 *    list, clear, shift, and load/save of the ".cue" file: plain text, one offset per line.
 *  - scene/WaveScene: the waveform renderer is NOT rebuilt. This only sets the POSITION_*,
 *    ORIENTATION_* and THEME_* constants and keeps the values it is given (handle, cue list,
 *    area, colours, orientation, binding, selection, chunks per line, theme); it draws nothing.
 * GLTools and view/GLBuffers declare no natives.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define J(cls, name) Java_com_dorlalin_free_tapemachine_##cls##_##name

/* ---- CueList ---- */

struct cues { jlong *v; jsize n, cap; };

#define CUES(ptr) ((struct cues *) (intptr_t) (ptr))

/* Index of the first cue >= offset. */
static jsize lower_bound(const struct cues *c, jlong offset)
{
	jsize lo = 0, hi = c->n;
	while (lo < hi) {
		jsize mid = (lo + hi) / 2;
		if (c->v[mid] < offset)
			lo = mid + 1;
		else
			hi = mid;
	}
	return lo;
}

static void cue_add(struct cues *c, jlong offset)
{
	jsize i = lower_bound(c, offset);
	if (i < c->n && c->v[i] == offset)
		return;
	if (c->n == c->cap) {
		c->cap = c->cap ? 2 * c->cap : 16;
		c->v = realloc(c->v, c->cap * sizeof *c->v);
	}
	memmove(c->v + i + 1, c->v + i, (c->n - i) * sizeof *c->v);
	c->v[i] = offset;
	c->n++;
}

JNIEXPORT jlong JNICALL J(scene_CueList, nativeCreate)(JNIEnv *env, jclass cls)
{
	return (jlong) (intptr_t) calloc(1, sizeof(struct cues));
}

JNIEXPORT void JNICALL J(scene_CueList, nativeRelease)(JNIEnv *env, jclass cls, jlong ptr)
{
	free(CUES(ptr)->v);
	free(CUES(ptr));
}

JNIEXPORT void JNICALL J(scene_CueList, nativeAdd)(JNIEnv *env, jclass cls, jlong ptr, jlong offset)
{
	cue_add(CUES(ptr), offset);
}

JNIEXPORT void JNICALL J(scene_CueList, nativeRemove)(JNIEnv *env, jclass cls, jlong ptr, jlong offset)
{
	struct cues *c = CUES(ptr);
	jsize i = lower_bound(c, offset);
	if (i < c->n && c->v[i] == offset)
		memmove(c->v + i, c->v + i + 1, (--c->n - i) * sizeof *c->v);
}

/* First cue after offset, or -1. */
JNIEXPORT jlong JNICALL J(scene_CueList, nativeNext)(JNIEnv *env, jclass cls, jlong ptr, jlong offset)
{
	struct cues *c = CUES(ptr);
	jsize i = lower_bound(c, offset + 1);
	return i < c->n ? c->v[i] : -1;
}

/* Last cue before offset, or -1. */
JNIEXPORT jlong JNICALL J(scene_CueList, nativePrevious)(JNIEnv *env, jclass cls, jlong ptr, jlong offset)
{
	struct cues *c = CUES(ptr);
	jsize i = lower_bound(c, offset);
	return i > 0 ? c->v[i - 1] : -1;
}

JNIEXPORT jlongArray JNICALL J(scene_CueList, nativeList)(JNIEnv *env, jclass cls, jlong ptr)
{
	struct cues *c = CUES(ptr);
	jlongArray a = (*env)->NewLongArray(env, c->n);
	(*env)->SetLongArrayRegion(env, a, 0, c->n, c->v);
	return a;
}

JNIEXPORT void JNICALL J(scene_CueList, nativeClear)(JNIEnv *env, jclass cls, jlong ptr)
{
	CUES(ptr)->n = 0;
}

/*
 * Follows an edit at offset: by > 0 inserts by chunks there (cues from offset on move up);
 * by < 0 removes the -by chunks from offset on (cues in them are dropped, later ones move down);
 * by == 0 cuts the audio at offset (cues from offset on are dropped), as cropping does.
 */
JNIEXPORT void JNICALL J(scene_CueList, nativeShift)(JNIEnv *env, jclass cls, jlong ptr, jlong offset,
	jlong byOffset)
{
	struct cues *c = CUES(ptr);
	jsize n = 0;
	for (jsize i = 0; i < c->n; i++) {
		jlong v = c->v[i];
		if (v >= offset && (byOffset == 0 || v < offset - byOffset))
			continue;
		c->v[n++] = v >= offset ? v + byOffset : v;
	}
	c->n = n;
}

/* Replaces the list with the file's cues; a missing file leaves it empty. */
JNIEXPORT void JNICALL J(scene_CueList, nativeLoad)(JNIEnv *env, jclass cls, jlong ptr, jstring path,
	jint type)
{
	struct cues *c = CUES(ptr);
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(p, "r");
	long long v;
	(*env)->ReleaseStringUTFChars(env, path, p);
	c->n = 0;
	if (!f)
		return;
	while (fscanf(f, "%lld", &v) == 1)
		cue_add(c, v);
	fclose(f);
}

/* An empty list leaves no file behind. */
JNIEXPORT void JNICALL J(scene_CueList, nativeSave)(JNIEnv *env, jclass cls, jlong ptr, jstring path,
	jint type)
{
	struct cues *c = CUES(ptr);
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = c->n ? fopen(p, "w") : NULL;
	if (!c->n)
		unlink(p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (!f)
		return;
	for (jsize i = 0; i < c->n; i++)
		fprintf(f, "%lld\n", (long long) c->v[i]);
	fclose(f);
}

/* ---- WaveScene ---- */

struct scene {
	jlong cues, engine, scanner, tracker, selectionStart, selectionEnd, chunksPerLine;
	jfloat chunkWidth;
	jshort x, y, width, height;
	jint backgroundColor, orientation, meterPosition, channel, theme;
	jboolean focus;
};

#define SCENE(ptr) ((struct scene *) (intptr_t) (ptr))

JNIEXPORT void JNICALL J(scene_WaveScene, nativeInit)(JNIEnv *env, jclass cls)
{
	static const struct { const char *name; jint value; } constants[] = {
		{ "POSITION_BOTTOM", 0 }, { "POSITION_TOP", 1 }, { "POSITION_TOP_LEFT", 2 },
		{ "ORIENTATION_HORIZONTAL", 0 }, { "ORIENTATION_VERTICAL", 1 },
		{ "THEME_CYAN", 1 }, { "THEME_GREY", 2 }, { "THEME_GOLD", 3 }, { "THEME_PINK", 4 },
	};
	for (size_t i = 0; i < sizeof constants / sizeof constants[0]; i++)
		(*env)->SetStaticIntField(env, cls,
			(*env)->GetStaticFieldID(env, cls, constants[i].name, "I"), constants[i].value);
}

JNIEXPORT jlong JNICALL J(scene_WaveScene, nativeCreate)(JNIEnv *env, jclass cls)
{
	struct scene *s = calloc(1, sizeof *s);
	s->chunksPerLine = 16;
	return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL J(scene_WaveScene, nativeRelease)(JNIEnv *env, jclass cls, jlong ptr)
{
	free(SCENE(ptr));
}

JNIEXPORT void JNICALL J(scene_WaveScene, nativeSetCueList)(JNIEnv *env, jclass cls, jlong ptr, jlong cueListPtr)
{
	SCENE(ptr)->cues = cueListPtr;
}

JNIEXPORT void JNICALL J(scene_WaveScene, nativeSetup)(JNIEnv *env, jclass cls, jlong ptr, jobject glTools,
	jfloat chunkWidth)
{
	SCENE(ptr)->chunkWidth = chunkWidth;
}

JNIEXPORT void JNICALL J(scene_WaveScene, nativeAllocate)(JNIEnv *env, jclass cls, jlong ptr, jshort x, jshort y,
	jshort width, jshort height)
{
	struct scene *s = SCENE(ptr);
	s->x = x;
	s->y = y;
	s->width = width;
	s->height = height;
}

JNIEXPORT void JNICALL J(scene_WaveScene, nativeDraw)(JNIEnv *env, jclass cls, jlong ptr)
{
}

JNIEXPORT void JNICALL J(scene_WaveScene, nativeSetBackgroundColor)(JNIEnv *env, jclass cls, jlong ptr, jint clearColor)
{
	SCENE(ptr)->backgroundColor = clearColor;
}

JNIEXPORT void JNICALL J(scene_WaveScene, nativeShowFocus)(JNIEnv *env, jclass cls, jlong ptr, jboolean enabled)
{
	SCENE(ptr)->focus = enabled;
}

JNIEXPORT void JNICALL J(scene_WaveScene, nativeSetOrientation)(JNIEnv *env, jclass cls, jlong ptr, jint orientation)
{
	SCENE(ptr)->orientation = orientation;
}

JNIEXPORT void JNICALL J(scene_WaveScene, nativeSetLevelMeterPosition)(JNIEnv *env, jclass cls, jlong ptr, jint position)
{
	SCENE(ptr)->meterPosition = position;
}

JNIEXPORT void JNICALL J(scene_WaveScene, nativeBind)(JNIEnv *env, jclass cls, jlong ptr, jint channel,
	jlong audioEngineHandle, jlong scanner, jlong positionTracker)
{
	struct scene *s = SCENE(ptr);
	s->channel = channel;
	s->engine = audioEngineHandle;
	s->scanner = scanner;
	s->tracker = positionTracker;
}

JNIEXPORT void JNICALL J(scene_WaveScene, nativeUnbind)(JNIEnv *env, jclass cls, jlong ptr)
{
	struct scene *s = SCENE(ptr);
	s->engine = s->scanner = s->tracker = 0;
}

JNIEXPORT void JNICALL J(scene_WaveScene, nativeSetSelection)(JNIEnv *env, jclass cls, jlong ptr,
	jlong selectionStartPos, jlong selectionEndPos)
{
	SCENE(ptr)->selectionStart = selectionStartPos;
	SCENE(ptr)->selectionEnd = selectionEndPos;
}

JNIEXPORT jlong JNICALL J(scene_WaveScene, nativeGetChunksPerLine)(JNIEnv *env, jclass cls, jlong ptr)
{
	return SCENE(ptr)->chunksPerLine;
}

JNIEXPORT void JNICALL J(scene_WaveScene, nativeSetChunksPerLine)(JNIEnv *env, jclass cls, jlong ptr,
	jlong chunksPerLine)
{
	SCENE(ptr)->chunksPerLine = chunksPerLine;
}

JNIEXPORT void JNICALL J(scene_WaveScene, nativeSetColorTheme)(JNIEnv *env, jclass cls, jlong ptr, jint colorScheme)
{
	SCENE(ptr)->theme = colorScheme;
}
