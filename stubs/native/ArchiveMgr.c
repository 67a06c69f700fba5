/* Stand-in for the native library "ArchiveMgr" behind com.dratetro.dms.archivemgr.det.DET: each native method that a
 * job reaches is forwarded, with the same arguments, to the static method of the same name in
 * com.dratetro.standin.ArchiveMgrNative, where the work is done. */
#include <jni.h>

#define STANDIN "com/dratetro/standin/ArchiveMgrNative"
#define STR "Ljava/lang/String;"
#define FN(name) Java_com_dratetro_dms_archivemgr_det_DET_##name

/* Finds the static method; on failure a Java exception is pending and NULL is returned. */
static jmethodID method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
	*cls = (*env)->FindClass(env, STANDIN);
	if (*cls == NULL)
		return NULL;
	return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

#define OBJECT(name, sig, ...) \
	jclass c; \
	jmethodID m = method(env, &c, name, sig); \
	return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, ##__VA_ARGS__)

#define INT(name, sig, ...) \
	jclass c; \
	jmethodID m = method(env, &c, name, sig); \
	return m == NULL ? 0 : (*env)->CallStaticIntMethod(env, c, m, ##__VA_ARGS__)

#define LONG(name, sig, ...) \
	jclass c; \
	jmethodID m = method(env, &c, name, sig); \
	return m == NULL ? 0 : (*env)->CallStaticLongMethod(env, c, m, ##__VA_ARGS__)

JNIEXPORT jstring JNICALL FN(findXmlname)(JNIEnv *env, jobject self)
{
	OBJECT("findXmlname", "()" STR);
}

JNIEXPORT jstring JNICALL FN(findDllname)(JNIEnv *env, jobject self)
{
	OBJECT("findDllname", "()" STR);
}

JNIEXPORT jint JNICALL FN(LoadVendorLibrary)(JNIEnv *env, jobject self, jstring dll)
{
	INT("LoadVendorLibrary", "(" STR ")I", dll);
}

JNIEXPORT jint JNICALL FN(LoadVendorLibrary64)(JNIEnv *env, jobject self, jstring dll)
{
	INT("LoadVendorLibrary64", "(" STR ")I", dll);
}

JNIEXPORT void JNICALL FN(UnloadVendorLibrary)(JNIEnv *env, jobject self)
{
	jclass c;
	jmethodID m = method(env, &c, "UnloadVendorLibrary", "()V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT jlong JNICALL FN(init)(JNIEnv *env, jobject self)
{
	LONG("init", "()J");
}

JNIEXPORT jstring JNICALL FN(getResult)(JNIEnv *env, jobject self, jlong h)
{
	OBJECT("getResult", "(J)" STR, h);
}

JNIEXPORT jint JNICALL FN(Start)(JNIEnv *env, jobject self, jlong h, jint op, jstring xml)
{
	INT("Start", "(JI" STR ")I", h, op, xml);
}

JNIEXPORT jint JNICALL FN(Stop)(JNIEnv *env, jobject self, jlong h)
{
	INT("Stop", "(J)I", h);
}

JNIEXPORT jint JNICALL FN(Cancel)(JNIEnv *env, jobject self, jlong h)
{
	INT("Cancel", "(J)I", h);
}

JNIEXPORT jobjectArray JNICALL FN(GetStatus)(JNIEnv *env, jobject self, jlong h)
{
	OBJECT("GetStatus", "(J)[" STR, h);
}

JNIEXPORT jstring JNICALL FN(GetLastError)(JNIEnv *env, jobject self, jlong h, jint code)
{
	OBJECT("GetLastError", "(JI)" STR, h, code);
}

JNIEXPORT jobjectArray JNICALL FN(getMasterMobIDList)(JNIEnv *env, jobject self, jstring aaf)
{
	OBJECT("getMasterMobIDList", "(" STR ")[[" STR, aaf);
}

JNIEXPORT jobjectArray JNICALL FN(getMasterMobIDListSkipMotionEffect)(JNIEnv *env, jobject self, jstring aaf)
{
	OBJECT("getMasterMobIDListSkipMotionEffect", "(" STR ")[[" STR, aaf);
}

JNIEXPORT jobjectArray JNICALL FN(getFileMobFrameIndexAndSegmentList)(JNIEnv *env, jobject self, jstring dir, jint n,
		jobjectArray ids, jobjectArray durations, jobjectArray partial, jobjectArray files)
{
	OBJECT("getFileMobFrameIndexAndSegmentList",
			"(" STR "I[Ljava/lang/Object;[Ljava/lang/Object;[Ljava/lang/Object;[Ljava/lang/Object;)[[" STR,
			dir, n, ids, durations, partial, files);
}

JNIEXPORT jobjectArray JNICALL FN(getMasterMobSegmentListWithNames)(JNIEnv *env, jobject self, jstring aaf)
{
	OBJECT("getMasterMobSegmentListWithNames", "(" STR ")[[" STR, aaf);
}

JNIEXPORT jint JNICALL FN(MXFConvert)(JNIEnv *env, jobject self, jstring path)
{
	INT("MXFConvert", "(" STR ")I", path);
}

JNIEXPORT jint JNICALL FN(MXFConvertAudioRate)(JNIEnv *env, jobject self, jstring path, jboolean convert)
{
	INT("MXFConvertAudioRate", "(" STR "Z)I", path, convert);
}

JNIEXPORT jlong JNICALL FN(getFreeSpaceFromWorkspaceNative)(JNIEnv *env, jobject self, jstring server, jstring user,
		jstring password, jstring workspace)
{
	LONG("getFreeSpaceFromWorkspaceNative", "(" STR STR STR STR ")J", server, user, password, workspace);
}

JNIEXPORT jint JNICALL FN(updateNetworkLocators)(JNIEnv *env, jobject self, jstring in, jstring out, jobjectArray ids,
		jobjectArray paths)
{
	INT("updateNetworkLocators", "(" STR STR "[" STR "[" STR ")I", in, out, ids, paths);
}

JNIEXPORT jobjectArray JNICALL FN(buildOneMediaFile)(JNIEnv *env, jobject self, jstring aaf, jstring mmob, jstring fmob,
		jstring fmobFn, jstring videoRes, jstring audioRate, jstring audioSize, jstring trackType, jstring in,
		jstring count, jstring startOffset, jstring fiFn, jstring rawFile, jstring metadataFile, jstring destDir)
{
	OBJECT("buildOneMediaFile", "(" STR STR STR STR STR STR STR STR STR STR STR STR STR STR STR ")[" STR,
			aaf, mmob, fmob, fmobFn, videoRes, audioRate, audioSize, trackType, in, count, startOffset, fiFn, rawFile,
			metadataFile, destDir);
}

JNIEXPORT jstring JNICALL FN(getPartialMediaOriginalFMOBID)(JNIEnv *env, jobject self, jstring path)
{
	OBJECT("getPartialMediaOriginalFMOBID", "(" STR ")" STR, path);
}
