/*
 * Stand-in for libffvideo, the ffmpeg-based decoder behind VideoReceiver's video mode 1
 * (static natives naInit, naPlay, naStop, naSetSurface, naGetVideoRes of
 * com.zensavik.vds_phone.VideoReceiver). It decodes and draws nothing: it keeps the stream's
 * state only.
 * - naInit(uri, sendSurface): opens the "stream": the URI must be "<scheme>://..."; its size is
 *   the first "<W>x<H>" in the URI (16..8192 each, e.g. rtsp://h:8554/camera_320x180), else
 *   640x480. Returns 0, or -1 for a missing or scheme-less URI. sendSurface is not used.
 * - naPlay: marks an open stream as playing. naStop: closes the stream (size back to 0x0).
 * - naSetSurface(surface): keeps a global reference to the surface (null releases it).
 * - naGetVideoRes: int[2] {width, height} of the open stream, {0, 0} when none is open.
 * It makes no calls into Java.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int opened = 0;
static int playing = 0;
static int width = 0;
static int height = 0;
static jobject surface = NULL;

/* reads the first "<W>x<H>" of s into *w, *h; returns 1 if found */
static int size_in(const char *s, int *w, int *h) {
	const char *p;
	for (p = s; *p; p++) {
		char *end;
		long a, b;
		if (*p < '0' || *p > '9' || (p > s && p[-1] >= '0' && p[-1] <= '9'))
			continue;
		a = strtol(p, &end, 10);
		if (*end != 'x' || end[1] < '0' || end[1] > '9')
			continue;
		b = strtol(end + 1, NULL, 10);
		if (a >= 16 && a <= 8192 && b >= 16 && b <= 8192) {
			*w = (int) a;
			*h = (int) b;
			return 1;
		}
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_VideoReceiver_naInit(JNIEnv *env, jclass cls, jstring address, jint sendSurface) {
	const char *uri;
	int w = 640, h = 480, ret = -1;
	if (address == NULL)
		return -1;
	uri = (*env)->GetStringUTFChars(env, address, NULL);
	if (uri == NULL)
		return -1;
	if (strstr(uri, "://") != NULL && strstr(uri, "://") != uri) {
		size_in(uri, &w, &h);
		pthread_mutex_lock(&lock);
		opened = 1;
		playing = 0;
		width = w;
		height = h;
		pthread_mutex_unlock(&lock);
		ret = 0;
	}
	(*env)->ReleaseStringUTFChars(env, address, uri);
	return ret;
}

JNIEXPORT void JNICALL Java_com_zensavik_vds_1phone_VideoReceiver_naPlay(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	if (opened)
		playing = 1;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_zensavik_vds_1phone_VideoReceiver_naStop(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	opened = 0;
	playing = 0;
	width = 0;
	height = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_zensavik_vds_1phone_VideoReceiver_naSetSurface(JNIEnv *env, jclass cls, jobject s) {
	jobject old;
	jobject ref = s != NULL ? (*env)->NewGlobalRef(env, s) : NULL;
	pthread_mutex_lock(&lock);
	old = surface;
	surface = ref;
	pthread_mutex_unlock(&lock);
	if (old != NULL)
		(*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT jintArray JNICALL Java_com_zensavik_vds_1phone_VideoReceiver_naGetVideoRes(JNIEnv *env, jclass cls) {
	jint res[2];
	jintArray arr = (*env)->NewIntArray(env, 2);
	if (arr == NULL)
		return NULL;
	pthread_mutex_lock(&lock);
	res[0] = width;
	res[1] = height;
	pthread_mutex_unlock(&lock);
	(*env)->SetIntArrayRegion(env, arr, 0, 2, res);
	return arr;
}
