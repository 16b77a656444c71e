/* Stand-in for the native live555 live-view library of g2f/LiveWrapper: drives the project's own Ability.RTP client over JNI. */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

#define FN(n) JNICALL Java_com_brarovex_dcasst2_g2f_LiveWrapper_##n

static volatile int running = 0;
static jbyteArray lastFrame = NULL;
static jint lastLength = 0;

static jint run(JNIEnv *env, jclass lw, jstring ip, const char *url);

static int failed(JNIEnv *env) {
	if (!(*env)->ExceptionCheck(env)) return 0;
	(*env)->ExceptionDescribe(env);
	(*env)->ExceptionClear(env);
	return 1;
}

JNIEXPORT void FN(initMyJNI)(JNIEnv *env, jobject thiz, jobject weak) {}
JNIEXPORT void FN(startLiveView)(JNIEnv *env, jobject thiz) { running = 1; }
JNIEXPORT void FN(stopLiveView)(JNIEnv *env, jobject thiz) { running = 0; }
JNIEXPORT jint FN(testRTSPGetBufferLength)(JNIEnv *env, jobject thiz) { return lastLength; }
JNIEXPORT jbyteArray FN(testRTSPGetBuffer)(JNIEnv *env, jobject thiz) {
	return lastFrame ? (*env)->NewLocalRef(env, lastFrame) : NULL;
}

/* Blocks until stopLiveView: RTSP to rtsp://<CommonData.DSC_IP>/MJPG on 554, RTP on 65362, each new JPEG to UpdateLiveCallback. */
JNIEXPORT jint FN(testRTSPClient)(JNIEnv *env, jobject thiz) {
	jclass cd = (*env)->FindClass(env, "com/brarovex/dcasst2/common/CommonData");
	jstring ip = (*env)->GetStaticObjectField(env, cd, (*env)->GetStaticFieldID(env, cd, "DSC_IP", "Ljava/lang/String;"));
	const char *cip = (*env)->GetStringUTFChars(env, ip, NULL);
	char url[128];
	snprintf(url, sizeof url, "rtsp://%s/MJPG", cip);
	(*env)->ReleaseStringUTFChars(env, ip, cip);

	jclass lw = (*env)->GetObjectClass(env, thiz);
	/* one client at a time: a restart waits for the last teardown, which frees the RTP port */
	(*env)->MonitorEnter(env, lw);
	jint res = run(env, lw, ip, url);
	(*env)->MonitorExit(env, lw);
	return res;
}

static jint run(JNIEnv *env, jclass lw, jstring ip, const char *url) {
	jclass rc = (*env)->FindClass(env, "Ability/RTP/RTP_Function/RtspClient");
	if (failed(env)) return -1;
	jobject client = (*env)->NewObject(env, rc, (*env)->GetMethodID(env, rc, "<init>", "(Ljava/lang/String;IILjava/lang/String;)V"),
			ip, 554, 65362, (*env)->NewStringUTF(env, url));
	if (failed(env)) return -1;
	jmethodID playState = (*env)->GetMethodID(env, rc, "getPlayState", "()I");
	jmethodID ended = (*env)->GetMethodID(env, rc, "CheckLivaViewEnd", "()I");
	jmethodID getBuf = (*env)->GetMethodID(env, rc, "GetLiveViewBuffer", "()[B");
	jmethodID getLen = (*env)->GetMethodID(env, rc, "GetLiveViewBufferLength", "()I");
	jmethodID callback = (*env)->GetStaticMethodID(env, lw, "UpdateLiveCallback", "([BI)V");
	(*env)->CallVoidMethod(env, client, (*env)->GetMethodID(env, rc, "requestConnect", "()V"));

	jint res = 0;
	jobject seen = NULL;
	while (running) {
		if ((*env)->CallIntMethod(env, client, playState) == 2) { res = -1; break; }
		jbyteArray buf = (*env)->CallObjectMethod(env, client, getBuf);
		jint len = (*env)->CallIntMethod(env, client, getLen);
		/* the client fills two buffers in turn: a new buffer object is a new frame */
		if (buf != NULL && len > 0 && !(*env)->IsSameObject(env, buf, seen)) {
			if (seen) (*env)->DeleteGlobalRef(env, seen);
			seen = (*env)->NewGlobalRef(env, buf);
			jbyteArray frame = (*env)->NewByteArray(env, len);
			jbyte *p = (*env)->GetByteArrayElements(env, buf, NULL);
			(*env)->SetByteArrayRegion(env, frame, 0, len, p);
			(*env)->ReleaseByteArrayElements(env, buf, p, JNI_ABORT);
			if (lastFrame) (*env)->DeleteGlobalRef(env, lastFrame);
			lastFrame = (*env)->NewGlobalRef(env, frame);
			lastLength = len;
			(*env)->CallStaticVoidMethod(env, lw, callback, frame, len);
			failed(env);
			(*env)->DeleteLocalRef(env, frame);
		}
		if (buf) (*env)->DeleteLocalRef(env, buf);
		usleep(10000);
	}
	if (seen) (*env)->DeleteGlobalRef(env, seen);
	(*env)->CallVoidMethod(env, client, (*env)->GetMethodID(env, rc, "requestTeardown", "()V"));
	for (int i = 0; i < 1500 && (*env)->CallIntMethod(env, client, ended) == 0; i++) usleep(10000);
	(*env)->CallVoidMethod(env, client, (*env)->GetMethodID(env, rc, "release", "()V"));
	failed(env);
	return res;
}
