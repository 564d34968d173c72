/*
 * Natives of com.wo.voice.audio.OpusEncoder, on libopus. One encoder at a time: the Java class
 * keeps no handle, so the encoder lives here between initNative and deinitNative.
 */
#include <jni.h>
#include <opus/opus.h>

static OpusEncoder *encoder;

JNIEXPORT jboolean JNICALL
Java_com_wo_voice_audio_OpusEncoder_initNative(JNIEnv *env, jobject obj, jint rate, jint channels,
                                               jint frameMs)
{
    int err;

    if (encoder != NULL)
        opus_encoder_destroy(encoder);
    encoder = opus_encoder_create(rate, channels, OPUS_APPLICATION_VOIP, &err);
    return err == OPUS_OK ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_wo_voice_audio_OpusEncoder_deinitNative(JNIEnv *env, jobject obj)
{
    if (encoder != NULL)
        opus_encoder_destroy(encoder);
    encoder = NULL;
}

/* Encodes lenIn samples (one frame) into out from offOut; returns the byte count, 0 on error. */
JNIEXPORT jint JNICALL
Java_com_wo_voice_audio_OpusEncoder_encodeNative(JNIEnv *env, jobject obj, jshortArray in,
                                                 jint offIn, jint lenIn, jbyteArray out,
                                                 jint offOut)
{
    jshort *pcm;
    jbyte *data;
    jint n;

    if (encoder == NULL)
        return 0;
    pcm = (*env)->GetShortArrayElements(env, in, NULL);
    data = (*env)->GetByteArrayElements(env, out, NULL);
    n = opus_encode(encoder, pcm + offIn, lenIn, (unsigned char *) data + offOut,
                    (*env)->GetArrayLength(env, out) - offOut);
    (*env)->ReleaseByteArrayElements(env, out, data, 0);
    (*env)->ReleaseShortArrayElements(env, in, pcm, JNI_ABORT);
    return n < 0 ? 0 : n;
}
