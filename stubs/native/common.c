/*
 * Stand-in for the native library recorderenginejni (not part of the project): the natives of
 * the common package.
 *  - common/FileUtil: nativeInit (EVENT_* codes), getFileSystemId (st_dev of the path).
 *  - common/TextUtil: formatFloat (printf-style, C locale), formatTime (strftime, local time,
 *    -1 = now).
 *  - common/Log: nativeSetEnabled (keeps the flag for the native side).
 * Config has no natives. Audio files are in audiofile.c, cues and scene in scene.c; the engine
 * natives are in engine.c / edit.c.
 */
#include <jni.h>
#include <locale.h>
#include <stdio.h>
#include <sys/stat.h>
#include <time.h>

#define J(cls, name) Java_com_dorlalin_free_tapemachine_##cls##_##name

/* Logging switch of the native side, set by Log.setEnabled. */
int native_log_enabled;

/* Same codes the engine sends through OnFileEventListener.onFileEvent. */
static const char *const event_names[] = {
	"EVENT_OPEN_ERROR", "EVENT_OPENING", "EVENT_OPENED", "EVENT_CLOSING", "EVENT_CLOSED",
	"EVENT_CLOSED_EMPTY", "EVENT_MODIFIED", "EVENT_MOVED", "EVENT_COMMITED", "EVENT_DELETED",
	"EVENT_CONVERTED", NULL
};

JNIEXPORT void JNICALL J(common_FileUtil, nativeInit)(JNIEnv *env, jclass cls)
{
	for (int i = 0; event_names[i]; i++)
		(*env)->SetStaticIntField(env, cls,
			(*env)->GetStaticFieldID(env, cls, event_names[i], "I"), i + 1);
}

JNIEXPORT jlong JNICALL J(common_FileUtil, getFileSystemId)(JNIEnv *env, jclass cls, jstring name)
{
	struct stat st;
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	jlong id = stat(path, &st) == 0 ? (jlong) st.st_dev : 0;
	(*env)->ReleaseStringUTFChars(env, name, path);
	return id;
}

/* Writes the text into buffer (cut to its length) and returns the number of chars written. */
JNIEXPORT jint JNICALL J(common_TextUtil, formatFloat)(JNIEnv *env, jclass cls, jcharArray buffer,
	jstring format, jfloat value)
{
	static locale_t c_locale;
	char text[256];
	jchar chars[256];
	if (!c_locale)
		c_locale = newlocale(LC_ALL_MASK, "C", (locale_t) 0);
	locale_t old = uselocale(c_locale);
	const char *fmt = (*env)->GetStringUTFChars(env, format, NULL);
	snprintf(text, sizeof text, fmt, (double) value);
	(*env)->ReleaseStringUTFChars(env, format, fmt);
	uselocale(old);
	jstring s = (*env)->NewStringUTF(env, text);
	jsize len = (*env)->GetStringLength(env, s);
	if (len > (*env)->GetArrayLength(env, buffer))
		len = (*env)->GetArrayLength(env, buffer);
	(*env)->GetStringRegion(env, s, 0, len, chars);
	(*env)->SetCharArrayRegion(env, buffer, 0, len, chars);
	return len;
}

JNIEXPORT jstring JNICALL J(common_TextUtil, formatTime)(JNIEnv *env, jclass cls, jstring format,
	jlong timeMs)
{
	char text[256];
	struct tm tm;
	time_t t = timeMs == -1 ? time(NULL) : (time_t) (timeMs / 1000);
	const char *fmt = (*env)->GetStringUTFChars(env, format, NULL);
	size_t n = strftime(text, sizeof text, fmt, localtime_r(&t, &tm));
	(*env)->ReleaseStringUTFChars(env, format, fmt);
	text[n] = 0;
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL J(common_Log, nativeSetEnabled)(JNIEnv *env, jclass cls, jboolean value)
{
	native_log_enabled = value;
}
