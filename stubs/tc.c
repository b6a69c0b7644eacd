/*
 * Stand-in for the licence library that com.base.web.lib.TC binds to (JNI). It is not the real
 * library: mid reports this machine's host name as the machine id, and crc and code always
 * refuse, so no licence is ever accepted and the licensed filters stay unloaded.
 * Built by the pom (exec-maven-plugin) into target/stub-lib/tt.so for the tests and jetty:run.
 */
#include <jni.h>
#include <string.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_base_web_lib_TC_mid(JNIEnv *env, jobject self, jbyteArray mid)
{
	char host[256] = {0};
	jsize len = (*env)->GetArrayLength(env, mid);
	gethostname(host, sizeof(host) - 1);
	jsize n = (jsize) strlen(host);
	if (n > len) n = len;
	(*env)->SetByteArrayRegion(env, mid, 0, n, (const jbyte *) host);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_base_web_lib_TC_crc(JNIEnv *env, jobject self, jstring src, jlong crc)
{
	return 1;
}

JNIEXPORT jint JNICALL Java_com_base_web_lib_TC_code(JNIEnv *env, jobject self, jstring cmp, jbyteArray src, jbyteArray offset, jbyteArray mod)
{
	return 1;
}
