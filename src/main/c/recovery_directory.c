/*
 * JNI side of com.rennefen.recovery.recovery.NativeDirectory: directory listing by handle.
 * The handle is a DIR* passed as a jlong; names and paths cross as raw UTF-8 byte arrays, so
 * no name is altered on the way. "." and ".." are skipped.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static void throw_errno(JNIEnv *env, int error, const char *what) {
    const char *type = (error == ENOENT || error == ENOTDIR) ? "java/io/FileNotFoundException"
                     : (error == EACCES || error == EPERM) ? "java/lang/SecurityException"
                     : "java/io/IOException";
    jclass cls = (*env)->FindClass(env, type);
    if (cls != NULL) (*env)->ThrowNew(env, cls, what);
}

JNIEXPORT jlong JNICALL
Java_com_rennefen_recovery_recovery_NativeDirectory_open(JNIEnv *env, jobject self, jbyteArray path) {
    (void) self;
    if (path == NULL) { throw_errno(env, EINVAL, "null path"); return 0; }
    jsize length = (*env)->GetArrayLength(env, path);
    char *raw = malloc((size_t) length + 1);
    if (raw == NULL) { throw_errno(env, ENOMEM, "out of memory"); return 0; }
    (*env)->GetByteArrayRegion(env, path, 0, length, (jbyte *) raw);
    raw[length] = '\0';
    /* An embedded NUL would silently shorten the path, so it is refused. */
    if (strlen(raw) != (size_t) length) { free(raw); throw_errno(env, EINVAL, "path contains NUL"); return 0; }
    DIR *dir = opendir(raw);
    int error = errno;
    free(raw);
    if (dir == NULL) { throw_errno(env, error, strerror(error)); return 0; }
    return (jlong) (intptr_t) dir;
}

JNIEXPORT jint JNICALL
Java_com_rennefen_recovery_recovery_NativeDirectory_descriptor(JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    if (handle == 0) { throw_errno(env, EBADF, "closed handle"); return -1; }
    int fd = dirfd((DIR *) (intptr_t) handle);
    if (fd < 0) throw_errno(env, errno, strerror(errno));
    return fd;
}

JNIEXPORT jbyteArray JNICALL
Java_com_rennefen_recovery_recovery_NativeDirectory_next(JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    if (handle == 0) { throw_errno(env, EBADF, "closed handle"); return NULL; }
    DIR *dir = (DIR *) (intptr_t) handle;
    for (;;) {
        errno = 0;
        struct dirent *entry = readdir(dir);
        if (entry == NULL) {
            /* NULL with errno unchanged is the end of the listing. */
            if (errno != 0) throw_errno(env, errno, strerror(errno));
            return NULL;
        }
        const char *name = entry->d_name;
        if (strcmp(name, ".") == 0 || strcmp(name, "..") == 0) continue;
        jsize length = (jsize) strlen(name);
        jbyteArray result = (*env)->NewByteArray(env, length);
        if (result == NULL) return NULL;
        (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) name);
        return result;
    }
}

JNIEXPORT void JNICALL
Java_com_rennefen_recovery_recovery_NativeDirectory_close(JNIEnv *env, jobject self, jlong handle) {
    (void) env; (void) self;
    if (handle != 0) closedir((DIR *) (intptr_t) handle);
}
