/*
 * Stand-in for the phone's firmware: the device side of every native method that
 * com.siemens.mp.* declares. The JVM loads it as an agent (-agentpath:libfirmware.so) and looks
 * the natives up in it; no Java code loads it. Each function computes its result from the
 * caller's input; the phone's files live in one folder (system property siemens.files, else
 * siemens-files in java.io.tmpdir), the one the file:// connection stand-in uses too.
 */
#include <jni.h>
#include <dirent.h>
#include <limits.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    return 0;
}

/* System.getProperty(name) in buffer, or "" when it is not set */
static void property(JNIEnv *env, const char *name, char *buffer, size_t size) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
    buffer[0] = 0;
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(buffer, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

/* the folder of the phone's files, made when it is missing */
static void folder(JNIEnv *env, char *path, size_t size) {
    property(env, "siemens.files", path, size);
    if (path[0] == 0) {
        char tmp[PATH_MAX];
        property(env, "java.io.tmpdir", tmp, sizeof tmp);
        snprintf(path, size, "%s/siemens-files", tmp);
    }
    mkdir(path, 0755);
}

static void file_path(JNIEnv *env, jstring name, char *path, size_t size) {
    char dir[PATH_MAX];
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    folder(env, dir, sizeof dir);
    snprintf(path, size, "%s/%s", dir, chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
}

static jint file_exists(JNIEnv *env, jstring name) {
    char path[PATH_MAX];
    struct stat info;
    if (name == NULL) {
        return 0;
    }
    file_path(env, name, path, sizeof path);
    return stat(path, &info) == 0 && S_ISREG(info.st_mode) ? 1 : 0;
}

/* misc.Debug: the debug log is the JVM's standard error */
JNIEXPORT void JNICALL Java_com_siemens_mp_misc_Debug_log2file(JNIEnv *env, jclass cls, jstring msg) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject err = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;"));
    jclass stream = (*env)->GetObjectClass(env, err);
    (*env)->CallVoidMethod(env, err, (*env)->GetMethodID(env, stream, "print", "(Ljava/lang/String;)V"), msg);
}

JNIEXPORT void JNICALL Java_com_siemens_mp_misc_Debug_breakpoint(JNIEnv *env, jclass cls) {
}

/* misc.Security: the user's answer is the setting siemens.confirm; anything but "yes" is no */
JNIEXPORT jboolean JNICALL Java_com_siemens_mp_misc_Security_ConfirmationRequest(JNIEnv *env, jclass cls, jstring text, jint action, jobject mem) {
    char answer[16];
    property(env, "siemens.confirm", answer, sizeof answer);
    return strcmp(answer, "yes") == 0 ? JNI_TRUE : JNI_FALSE;
}

/* misc.StringConverter: GSM 7-bit through misc.CharsetConverter's table */
JNIEXPORT jbyteArray JNICALL Java_com_siemens_mp_misc_StringConverter_Unicode2GSM0(JNIEnv *env, jclass cls, jstring str, jobject mem) {
    jclass converter = (*env)->FindClass(env, "com/siemens/mp/misc/CharsetConverter");
    jmethodID toGsm = (*env)->GetStaticMethodID(env, converter, "ascii2gsm", "(Ljava/lang/String;)[B");
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, converter, toGsm, str);
}

JNIEXPORT jcharArray JNICALL Java_com_siemens_mp_misc_StringConverter_GSM2Unicode0(JNIEnv *env, jclass cls, jbyteArray gsm, jobject mem) {
    jclass converter = (*env)->FindClass(env, "com/siemens/mp/misc/CharsetConverter");
    jmethodID toAscii = (*env)->GetStaticMethodID(env, converter, "gsm2ascii", "([B)Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallStaticObjectMethod(env, converter, toAscii, gsm);
    jclass string = (*env)->FindClass(env, "java/lang/String");
    return (jcharArray) (*env)->CallObjectMethod(env, text, (*env)->GetMethodID(env, string, "toCharArray", "()[C"));
}

/* io.Connection: a loopback link, a message sent reaches the listener of its own connection */
JNIEXPORT void JNICALL Java_com_siemens_mp_io_Connection_setListener0(JNIEnv *env, jobject connection) {
    /* the listener is read from the connection when a message arrives */
}

JNIEXPORT void JNICALL Java_com_siemens_mp_io_Connection_send0(JNIEnv *env, jobject connection, jbyteArray data, jint appId) {
    jclass type = (*env)->GetObjectClass(env, connection);
    jobject listener = (*env)->GetObjectField(env, connection, (*env)->GetFieldID(env, type, "listener", "Lcom/siemens/mp/io/ConnectionListener;"));
    if (listener != NULL) {
        jsize length = (*env)->GetArrayLength(env, data);
        jbyteArray copy = (*env)->NewByteArray(env, length);
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        (*env)->SetByteArrayRegion(env, copy, 0, length, bytes);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
        jclass listenerType = (*env)->FindClass(env, "com/siemens/mp/io/ConnectionListener");
        (*env)->CallVoidMethod(env, listener, (*env)->GetMethodID(env, listenerType, "receiveData", "([B)V"), copy);
    }
}

/* io.File: the phone's flat file store */
JNIEXPORT jint JNICALL Java_com_siemens_mp_io_File_exists(JNIEnv *env, jclass cls, jstring name) {
    return file_exists(env, name);
}

JNIEXPORT jint JNICALL Java_com_siemens_mp_io_File_spaceAvailable(JNIEnv *env, jclass cls) {
    char path[PATH_MAX];
    struct statvfs info;
    folder(env, path, sizeof path);
    if (statvfs(path, &info) != 0) {
        return 0;
    }
    unsigned long long space = (unsigned long long) info.f_bavail * info.f_frsize;
    return space > INT_MAX ? INT_MAX : (jint) space;
}

/* game.Sound: the tone generator, a device; nothing sounds here */
JNIEXPORT void JNICALL Java_com_siemens_mp_game_Sound_playTone(JNIEnv *env, jclass cls, jint note, jint duration) {
}

/* media.NativePlayer: plays what exists; events go to NativePlayerListener */
JNIEXPORT void JNICALL Java_com_siemens_mp_media_NativePlayer_init(JNIEnv *env, jclass cls) {
}

JNIEXPORT jboolean JNICALL Java_com_siemens_mp_media_NativePlayer_playSoundFile(JNIEnv *env, jobject player, jstring name, jint type, jint loops, jint level) {
    return file_exists(env, name) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_siemens_mp_media_NativePlayer_playSoundData(JNIEnv *env, jobject player, jbyteArray data, jint type, jint loops, jint level) {
    return data != NULL && (*env)->GetArrayLength(env, data) > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_com_siemens_mp_media_NativePlayer_convertMidiData(JNIEnv *env, jobject player, jbyteArray data) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "com/siemens/mp/media/MediaException"), "MIDI conversion not supported");
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_siemens_mp_media_NativePlayer_convertMidiFile(JNIEnv *env, jobject player, jstring source, jstring target) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_siemens_mp_media_NativePlayer_deleteSoundFiles(JNIEnv *env, jobject player) {
    static const char *kinds[] = {".mid", ".wav", ".mmf", ".seq", ".si3"};
    char dir[PATH_MAX], path[PATH_MAX * 2];
    struct dirent *entry;
    folder(env, dir, sizeof dir);
    DIR *files = opendir(dir);
    if (files == NULL) {
        return;
    }
    while ((entry = readdir(files)) != NULL) {
        size_t length = strlen(entry->d_name);
        for (int i = 0; i < 5; i++) {
            if (length > 4 && strcmp(entry->d_name + length - 4, kinds[i]) == 0) {
                snprintf(path, sizeof path, "%s/%s", dir, entry->d_name);
                unlink(path);
            }
        }
    }
    closedir(files);
}

JNIEXPORT void JNICALL Java_com_siemens_mp_media_NativePlayer_setVolume(JNIEnv *env, jclass cls, jint volume) {
}

JNIEXPORT void JNICALL Java_com_siemens_mp_media_NativePlayer_stopSound(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_siemens_mp_media_NativePlayer_addSoundEvent(JNIEnv *env, jclass cls, jint type) {
    jobject hub = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "getPlayerListener", "()Lcom/siemens/mp/media/NativePlayerListener;"));
    if (hub != NULL) {
        jclass hubType = (*env)->GetObjectClass(env, hub);
        (*env)->CallVoidMethod(env, hub, (*env)->GetMethodID(env, hubType, "soundEvent", "(I)V"), type);
    }
}

/* game.GraphicObjectManager: the ordered list is a Vector kept in the field nativeObject */
static jobject objects(JNIEnv *env, jobject manager) {
    jclass type = (*env)->GetObjectClass(env, manager);
    return (*env)->GetObjectField(env, manager, (*env)->GetFieldID(env, type, "nativeObject", "Ljava/lang/Object;"));
}

static jmethodID vector_method(JNIEnv *env, const char *name, const char *signature) {
    return (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/Vector"), name, signature);
}

JNIEXPORT void JNICALL Java_com_siemens_mp_game_GraphicObjectManager_createGOManager(JNIEnv *env, jobject manager) {
    jclass vector = (*env)->FindClass(env, "java/util/Vector");
    jobject list = (*env)->NewObject(env, vector, (*env)->GetMethodID(env, vector, "<init>", "()V"));
    jclass type = (*env)->GetObjectClass(env, manager);
    (*env)->SetObjectField(env, manager, (*env)->GetFieldID(env, type, "nativeObject", "Ljava/lang/Object;"), list);
}

JNIEXPORT void JNICALL Java_com_siemens_mp_game_GraphicObjectManager_addObject1(JNIEnv *env, jobject manager, jobject object) {
    (*env)->CallVoidMethod(env, objects(env, manager), vector_method(env, "addElement", "(Ljava/lang/Object;)V"), object);
}

JNIEXPORT void JNICALL Java_com_siemens_mp_game_GraphicObjectManager_insertObject1(JNIEnv *env, jobject manager, jobject object, jint position) {
    (*env)->CallVoidMethod(env, objects(env, manager), vector_method(env, "insertElementAt", "(Ljava/lang/Object;I)V"), object, position);
}

JNIEXPORT jint JNICALL Java_com_siemens_mp_game_GraphicObjectManager_getObjectPosition(JNIEnv *env, jobject manager, jobject object) {
    return (*env)->CallIntMethod(env, objects(env, manager), vector_method(env, "indexOf", "(Ljava/lang/Object;)I"), object);
}

JNIEXPORT jobject JNICALL Java_com_siemens_mp_game_GraphicObjectManager_getObjectAt(JNIEnv *env, jobject manager, jint position) {
    return (*env)->CallObjectMethod(env, objects(env, manager), vector_method(env, "elementAt", "(I)Ljava/lang/Object;"), position);
}

JNIEXPORT void JNICALL Java_com_siemens_mp_game_GraphicObjectManager_deleteGObject(JNIEnv *env, jobject manager, jobject object) {
    (*env)->CallBooleanMethod(env, objects(env, manager), vector_method(env, "removeElement", "(Ljava/lang/Object;)Z"), object);
}

JNIEXPORT void JNICALL Java_com_siemens_mp_game_GraphicObjectManager_deleteObject1(JNIEnv *env, jobject manager, jint position) {
    (*env)->CallVoidMethod(env, objects(env, manager), vector_method(env, "removeElementAt", "(I)V"), position);
}

/* the renderer is the phone's display hardware; nothing is drawn here */
JNIEXPORT void JNICALL Java_com_siemens_mp_game_GraphicObjectManager_paintNative(JNIEnv *env, jobject manager, jobject image, jint x, jint y) {
}
