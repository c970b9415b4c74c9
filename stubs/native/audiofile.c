/*
 * Stand-in for the native library recorderenginejni (not part of the project): the natives of
 * engine/AudioUtil (gain, dB and slider conversions) and engine/AudioFile (FORMAT_* flags, the
 * format list, format detection through libsndfile, default format and bitrate estimates).
 * WAV, AIFF, FLAC and Ogg Vorbis are read and written by libsndfile; MP3 is listed too, but it
 * needs the separately installed "mpeg" codec (CodecInstaller.getCodecLevel tells whether it is
 * there), so the app asks for it before using MP3.
 */
#include <jni.h>
#include <math.h>
#include <sndfile.h>
#include <stdlib.h>
#include <string.h>

#define J(cls, name) Java_com_dorlalin_free_tapemachine_##cls##_##name

/* ---- AudioUtil ---- */

JNIEXPORT jfloat JNICALL J(engine_AudioUtil, db2gain)(JNIEnv *env, jclass cls, jfloat db)
{
	return powf(10.0f, db / 20.0f);
}

JNIEXPORT jfloat JNICALL J(engine_AudioUtil, gain2db)(JNIEnv *env, jclass cls, jfloat gain)
{
	return 20.0f * log10f(gain);
}

/* A slider runs from 0 (-range dB) to 1 (0 dB), linear in dB. */
JNIEXPORT jfloat JNICALL J(engine_AudioUtil, slide2db)(JNIEnv *env, jclass cls, jfloat pos, jfloat range)
{
	return (pos - 1.0f) * range;
}

JNIEXPORT jfloat JNICALL J(engine_AudioUtil, db2slide)(JNIEnv *env, jclass cls, jfloat db, jfloat range)
{
	return 1.0f + db / range;
}

JNIEXPORT jfloat JNICALL J(engine_AudioUtil, slide2gain)(JNIEnv *env, jclass cls, jfloat s, jfloat range)
{
	return powf(10.0f, (s - 1.0f) * range / 20.0f);
}

JNIEXPORT jfloat JNICALL J(engine_AudioUtil, gain2slide)(JNIEnv *env, jclass cls, jfloat gain, jfloat range)
{
	return 1.0f + 20.0f * log10f(gain) / range;
}

/* ---- AudioFile ---- */

/* Values given to AudioFile.FORMAT_*; the engine reads them back from the Java fields. */
enum { FMT_WAV = 1, FMT_AIFF = 2, FMT_FLAC = 4, FMT_MP3 = 8, FMT_OGG = 16 };

/* Quality 0..qualityMax runs from the lowest to the highest bitrate; kbps for stereo 44.1 kHz. */
static const int mp3_kbps[] = { 32, 48, 64, 80, 96, 112, 128, 160, 192, 256 };
static const int ogg_kbps[] = { 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 500 };

static const struct format {
	int flag;
	const char *code, *label, *ext[4], *mimetype;
	jboolean realtimeRecord;
	int qualityMax, qualityDefault;
	jboolean lossy, compressed, randomWrite;
} formats[] = {
	{ FMT_WAV,  "wav",  "WAV",        { "wav" },                "audio/x-wav",  1, 0, 0, 0, 0, 1 },
	{ FMT_AIFF, "aiff", "AIFF",       { "aiff", "aif", "aifc" }, "audio/x-aiff", 1, 0, 0, 0, 0, 1 },
	{ FMT_FLAC, "flac", "FLAC",       { "flac" },               "audio/flac",   1, 0, 0, 0, 1, 0 },
	{ FMT_MP3,  "mp3",  "MP3",        { "mp3" },                "audio/mpeg",   1, 9, 6, 1, 1, 0 },
	{ FMT_OGG,  "ogg",  "Ogg Vorbis", { "ogg", "oga" },         "audio/ogg",    1, 10, 4, 1, 1, 0 },
};
#define NFORMATS (int) (sizeof formats / sizeof formats[0])

JNIEXPORT void JNICALL J(engine_AudioFile, nativeInit)(JNIEnv *env, jclass cls)
{
	static const char *const names[NFORMATS] = { "FORMAT_WAV", "FORMAT_AIFF", "FORMAT_FLAC", "FORMAT_MP3", "FORMAT_OGG" };
	for (int i = 0; i < NFORMATS; i++)
		(*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, names[i], "I"), formats[i].flag);
}

static void set_string(JNIEnv *env, jclass cls, jobject obj, const char *name, const char *value)
{
	jstring s = (*env)->NewStringUTF(env, value);
	(*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"), s);
	(*env)->DeleteLocalRef(env, s);
}

static void set_field(JNIEnv *env, jclass cls, jobject obj, const char *name, const char *sig, int value)
{
	jfieldID id = (*env)->GetFieldID(env, cls, name, sig);
	if (sig[0] == 'Z')
		(*env)->SetBooleanField(env, obj, id, (jboolean) value);
	else
		(*env)->SetIntField(env, obj, id, value);
}

JNIEXPORT jobjectArray JNICALL J(engine_AudioFile, nativeListFormats)(JNIEnv *env, jclass cls)
{
	jclass fcls = (*env)->FindClass(env, "com/dorlalin/free/tapemachine/engine/AudioFormat");
	jclass scls = (*env)->FindClass(env, "java/lang/String");
	jmethodID ctor = (*env)->GetMethodID(env, fcls, "<init>", "()V");
	jobjectArray list = (*env)->NewObjectArray(env, NFORMATS, fcls, NULL);
	for (int i = 0; i < NFORMATS; i++) {
		const struct format *f = &formats[i];
		jobject o = (*env)->NewObject(env, fcls, ctor);
		int n = 0;
		while (n < 4 && f->ext[n])
			n++;
		jobjectArray ext = (*env)->NewObjectArray(env, n, scls, NULL);
		for (int j = 0; j < n; j++) {
			jstring s = (*env)->NewStringUTF(env, f->ext[j]);
			(*env)->SetObjectArrayElement(env, ext, j, s);
			(*env)->DeleteLocalRef(env, s);
		}
		(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, fcls, "extensions", "[Ljava/lang/String;"), ext);
		set_field(env, fcls, o, "flag", "I", f->flag);
		set_string(env, fcls, o, "code", f->code);
		set_string(env, fcls, o, "label", f->label);
		set_string(env, fcls, o, "mimetype", f->mimetype);
		set_field(env, fcls, o, "realtimeRecord", "Z", f->realtimeRecord);
		set_field(env, fcls, o, "qualityMax", "I", f->qualityMax);
		set_field(env, fcls, o, "qualityDefault", "I", f->qualityDefault);
		set_field(env, fcls, o, "lossy", "Z", f->lossy);
		set_field(env, fcls, o, "compressed", "Z", f->compressed);
		set_field(env, fcls, o, "randomWrite", "Z", f->randomWrite);
		(*env)->SetObjectArrayElement(env, list, i, o);
		(*env)->DeleteLocalRef(env, ext);
		(*env)->DeleteLocalRef(env, o);
	}
	return list;
}

/* FORMAT_* flag of an open libsndfile handle (0 when none or unknown); closes it. */
static jint flag_of(SNDFILE *sf, const SF_INFO *info)
{
	if (!sf)
		return 0;
	sf_close(sf);
	switch (info->format & SF_FORMAT_TYPEMASK) {
	case SF_FORMAT_WAV: case SF_FORMAT_WAVEX: case SF_FORMAT_RF64: return FMT_WAV;
	case SF_FORMAT_AIFF: return FMT_AIFF;
	case SF_FORMAT_FLAC: return FMT_FLAC;
	case SF_FORMAT_OGG: return FMT_OGG;
	case SF_FORMAT_MPEG: return FMT_MP3;
	}
	return 0;
}

JNIEXPORT jint JNICALL J(engine_AudioFile, getFileFormat)(JNIEnv *env, jclass cls, jstring path)
{
	SF_INFO info = { 0 };
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	jint flag = flag_of(sf_open(p, SFM_READ, &info), &info);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return flag;
}

/* The head of a stream, read into memory, is handed to libsndfile as a virtual file. */
#define HEAD_SIZE 65536
struct head { jbyte data[HEAD_SIZE]; sf_count_t len, pos; };

static sf_count_t head_len(void *u) { return ((struct head *) u)->len; }
static sf_count_t head_tell(void *u) { return ((struct head *) u)->pos; }
static sf_count_t head_write(const void *p, sf_count_t n, void *u) { return 0; }

static sf_count_t head_seek(sf_count_t off, int whence, void *u)
{
	struct head *h = u;
	sf_count_t pos = whence == SEEK_SET ? off : whence == SEEK_CUR ? h->pos + off : h->len + off;
	return pos < 0 ? -1 : (h->pos = pos);
}

static sf_count_t head_read(void *p, sf_count_t n, void *u)
{
	struct head *h = u;
	if (n > h->len - h->pos)
		n = h->pos < h->len ? h->len - h->pos : 0;
	memcpy(p, h->data + h->pos, n);
	h->pos += n;
	return n;
}

JNIEXPORT jint JNICALL J(engine_AudioFile, getStreamFormat)(JNIEnv *env, jclass cls, jobject stream)
{
	SF_VIRTUAL_IO io = { head_len, head_seek, head_read, head_write, head_tell };
	SF_INFO info = { 0 };
	jmethodID read = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "read", "([BII)I");
	jbyteArray buf = (*env)->NewByteArray(env, HEAD_SIZE);
	struct head *h = calloc(1, sizeof *h);
	jint n = 0;
	while (h->len < HEAD_SIZE && n >= 0) {
		n = (*env)->CallIntMethod(env, stream, read, buf, (jint) h->len, (jint) (HEAD_SIZE - h->len));
		if ((*env)->ExceptionCheck(env)) {
			free(h);
			return 0;
		}
		if (n > 0)
			h->len += n;
	}
	(*env)->GetByteArrayRegion(env, buf, 0, (jsize) h->len, h->data);
	jint flag = flag_of(sf_open_virtual(&io, SFM_READ, &info, h), &info);
	free(h);
	return flag;
}

JNIEXPORT jint JNICALL J(engine_AudioFile, getDefaultFormat)(JNIEnv *env, jclass cls)
{
	return FMT_WAV;
}

/* Callers pass (flag, quality, sample rate, channels). Lossless formats give the 16-bit PCM rate. */
JNIEXPORT jlong JNICALL J(engine_AudioFile, getFormatBitrate)(JNIEnv *env, jclass cls, jint flag,
	jint quality, jint sampleRate, jint channels)
{
	const int *kbps = flag == FMT_MP3 ? mp3_kbps : flag == FMT_OGG ? ogg_kbps : NULL;
	if (!kbps)
		return (jlong) sampleRate * channels * 16;
	return (jlong) kbps[quality] * 1000 * channels * sampleRate / (2 * 44100);
}
