/*
 * Natives of com.wo.voice.audio.MutableResampler, on the speexdsp resampler. One resampler at a
 * time: the Java class keeps no handle, so the state lives here between init and deinit.
 */
#include <jni.h>
#include <speex/speex_resampler.h>

static SpeexResamplerState *resampler;

JNIEXPORT jboolean JNICALL
Java_com_wo_voice_audio_MutableResampler_initResamplerNative(JNIEnv *env, jobject obj,
                                                             jint srcRate, jint destRate)
{
    int err;

    if (resampler != NULL)
        speex_resampler_destroy(resampler);
    resampler = speex_resampler_init(1, srcRate, destRate, SPEEX_RESAMPLER_QUALITY_VOIP, &err);
    return err == RESAMPLER_ERR_SUCCESS ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_wo_voice_audio_MutableResampler_deinitResamplerNative(JNIEnv *env, jobject obj)
{
    if (resampler != NULL)
        speex_resampler_destroy(resampler);
    resampler = NULL;
}

/* Resamples lenIn samples into at most lenOut; returns the samples written. */
JNIEXPORT jint JNICALL
Java_com_wo_voice_audio_MutableResampler_resampleNative(JNIEnv *env, jobject obj, jshortArray in,
                                                        jint offIn, jint lenIn, jshortArray out,
                                                        jint offOut, jint lenOut)
{
    jshort *src;
    jshort *dst;
    spx_uint32_t inLen = lenIn;
    spx_uint32_t outLen = lenOut;

    if (resampler == NULL)
        return 0;
    src = (*env)->GetShortArrayElements(env, in, NULL);
    dst = (*env)->GetShortArrayElements(env, out, NULL);
    speex_resampler_process_int(resampler, 0, src + offIn, &inLen, dst + offOut, &outLen);
    (*env)->ReleaseShortArrayElements(env, out, dst, 0);
    (*env)->ReleaseShortArrayElements(env, in, src, JNI_ABORT);
    return outLen;
}
