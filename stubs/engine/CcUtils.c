/*
 * Stand-in for the native game engine (libCcUtils.so), which is not part of this project.
 * It implements every native method of the built Java classes, logs each call with its
 * arguments through android.util.Log under the tag "Engine", and answers plainly.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define CCUTILS(name) Java_com_pelrevex_CcUtils_CcUtils_##name

static const char *menuItems[] = { "Sound", "Help" };

static void engineLog(JNIEnv *env, const char *format, ...)
{
	char text[256];
	va_list args;
	jclass log;
	jmethodID info;
	jstring tag, message;

	va_start(args, format);
	vsnprintf(text, sizeof(text), format, args);
	va_end(args);

	log = (*env)->FindClass(env, "android/util/Log");
	info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	tag = (*env)->NewStringUTF(env, "Engine");
	message = (*env)->NewStringUTF(env, text);
	(*env)->CallStaticIntMethod(env, log, info, tag, message);
	(*env)->DeleteLocalRef(env, message);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

static const char *yesNo(jboolean value)
{
	return value ? "true" : "false";
}

JNIEXPORT jboolean JNICALL CCUTILS(preInitDone)(JNIEnv *env, jclass c)
{
	engineLog(env, "preInitDone");
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL CCUTILS(gameMayStart)(JNIEnv *env, jclass c)
{
	engineLog(env, "gameMayStart");
	return JNI_TRUE;
}

JNIEXPORT void JNICALL CCUTILS(startGame)(JNIEnv *env, jclass c)
{
	engineLog(env, "startGame");
}

JNIEXPORT jboolean JNICALL CCUTILS(respondsToBackButton)(JNIEnv *env, jclass c)
{
	engineLog(env, "respondsToBackButton");
	return JNI_FALSE;
}

JNIEXPORT void JNICALL CCUTILS(onBackButtonPressed)(JNIEnv *env, jclass c)
{
	engineLog(env, "onBackButtonPressed");
}

JNIEXPORT void JNICALL CCUTILS(onOptionMenuItemClick)(JNIEnv *env, jclass c, jint index)
{
	engineLog(env, "onOptionMenuItemClick %d", index);
}

/* Both callers pass the action first, then x and y. */
JNIEXPORT void JNICALL CCUTILS(onInput)(JNIEnv *env, jclass c, jint action, jint x, jint y)
{
	engineLog(env, "onInput %d %d %d", action, x, y);
}

JNIEXPORT void JNICALL CCUTILS(reportScreenSize)(JNIEnv *env, jclass c, jfloat width, jfloat height)
{
	engineLog(env, "reportScreenSize %g %g", width, height);
}

JNIEXPORT void JNICALL CCUTILS(informPopupState)(JNIEnv *env, jclass c, jboolean active)
{
	engineLog(env, "informPopupState %s", yesNo(active));
}

JNIEXPORT void JNICALL CCUTILS(activityResult)(JNIEnv *env, jclass c, jint requestCode, jint resultCode, jobject data)
{
	engineLog(env, "activityResult %d %d", requestCode, resultCode);
}

JNIEXPORT void JNICALL CCUTILS(getFileData)(JNIEnv *env, jclass c, jbyteArray data)
{
	if (data == NULL)
		engineLog(env, "getFileData null");
	else
		engineLog(env, "getFileData %d", (int)(*env)->GetArrayLength(env, data));
}

static void logDescriptor(JNIEnv *env, const char *name, jobject fd, jlong offset, jlong length)
{
	engineLog(env, "%s %s %lld %lld", name, fd == NULL ? "null" : "fd", (long long)offset, (long long)length);
}

JNIEXPORT void JNICALL CCUTILS(getFileDescriptor)(JNIEnv *env, jclass c, jobject fd, jlong offset, jlong length)
{
	logDescriptor(env, "getFileDescriptor", fd, offset, length);
}

JNIEXPORT void JNICALL CCUTILS(getSoundFileDescriptor)(JNIEnv *env, jclass c, jobject fd, jlong offset, jlong length)
{
	logDescriptor(env, "getSoundFileDescriptor", fd, offset, length);
}

JNIEXPORT jstring JNICALL CCUTILS(gameName)(JNIEnv *env, jclass c)
{
	engineLog(env, "gameName");
	return (*env)->NewStringUTF(env, "Fling");
}

JNIEXPORT jint JNICALL CCUTILS(optionMenuItemCount)(JNIEnv *env, jclass c)
{
	engineLog(env, "optionMenuItemCount");
	return sizeof(menuItems) / sizeof(menuItems[0]);
}

JNIEXPORT jstring JNICALL CCUTILS(optionMenuItemValue)(JNIEnv *env, jclass c, jint i)
{
	engineLog(env, "optionMenuItemValue %d", i);
	return (*env)->NewStringUTF(env, i >= 0 && i < 2 ? menuItems[i] : "");
}

JNIEXPORT void JNICALL CCUTILS(triggerCrash)(JNIEnv *env, jclass c)
{
	engineLog(env, "triggerCrash");
}

JNIEXPORT void JNICALL CCUTILS(informTextChange)(JNIEnv *env, jclass c, jint ref)
{
	engineLog(env, "informTextChange %d", ref);
}

JNIEXPORT void JNICALL CCUTILS(onGLSurfaceCreated)(JNIEnv *env, jclass c)
{
	engineLog(env, "onGLSurfaceCreated");
}

JNIEXPORT void JNICALL CCUTILS(drawFrame)(JNIEnv *env, jclass c)
{
	engineLog(env, "drawFrame");
}

JNIEXPORT jboolean JNICALL Java_com_pelrevex_CcUtils_Tapjoy_CcUtilsTapjoyOffers_informTapjoyIncome(JNIEnv *env, jclass c, jint qty)
{
	engineLog(env, "informTapjoyIncome %d", qty);
	return JNI_TRUE;
}
