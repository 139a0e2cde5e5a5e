/*
 * Stand-in for the host's natives that JDBCDataSource declares. Each hands its call on to the
 * stand-in host, com.calnelia.lassopro.LassoHost, which loads this library before a module runs.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_calnelia_jdbc_JDBCDataSource_registerJDBCModule(
    JNIEnv *env, jobject module, jstring name, jstring function, jint count) {
  jclass host = (*env)->FindClass(env, "com/calnelia/lassopro/LassoHost");
  if (host == NULL) return;
  jmethodID m = (*env)->GetStaticMethodID(env, host, "registerModule",
      "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V");
  if (m == NULL) return;
  (*env)->CallStaticVoidMethod(env, host, m, module, name, function);
}

JNIEXPORT jobjectArray JNICALL Java_com_calnelia_jdbc_JDBCDataSource_StoreManExecute(
    JNIEnv *env, jclass module, jstring query) {
  jclass host = (*env)->FindClass(env, "com/calnelia/lassopro/LassoHost");
  if (host == NULL) return NULL;
  jmethodID m = (*env)->GetStaticMethodID(env, host, "storeManExecute",
      "(Ljava/lang/String;)[[Ljava/lang/String;");
  if (m == NULL) return NULL;
  return (jobjectArray)(*env)->CallStaticObjectMethod(env, host, m, query);
}
