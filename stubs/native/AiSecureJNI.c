/*
 * Stand-in for libAiSecureJNI.so, the app's FFmpeg-based decoder behind the native methods of
 * com.velveza.aisecure.stream.DecodeThread. Plain stand-in: a decoder is not rebuilt. Video
 * (MPEG-4, H.264, H.265) and G.726 audio are reported as not decodable, so DecodeThread leaves
 * those streams; its MJPEG and PCM paths decode in Java and do not come here.
 */
#include <jni.h>

#define NO_DECODER (-1)

/* int InitVideoDecoder(int type): 0 would mean the decoder for type is ready. */
JNIEXPORT jint JNICALL
Java_com_velveza_aisecure_stream_DecodeThread_InitVideoDecoder(JNIEnv *env, jobject thiz, jint type)
{
    return NO_DECODER;
}

/* int SetParams(int type, byte[] extradata, int length, Surface surface, int width, int height) */
JNIEXPORT jint JNICALL
Java_com_velveza_aisecure_stream_DecodeThread_SetParams(JNIEnv *env, jobject thiz, jint type,
        jbyteArray raw, jint length, jobject surface, jint width, jint height)
{
    return NO_DECODER;
}

/* int DecodeFrameAndRender(int type, byte[] frame, int length, Surface surface): 0 = rendered */
JNIEXPORT jint JNICALL
Java_com_velveza_aisecure_stream_DecodeThread_DecodeFrameAndRender(JNIEnv *env, jobject thiz,
        jint type, jbyteArray raw, jint length, jobject surface)
{
    return NO_DECODER;
}

/* void InitAudioDecoder(int type, int bps, int channels, int sampleRate) */
JNIEXPORT void JNICALL
Java_com_velveza_aisecure_stream_DecodeThread_InitAudioDecoder(JNIEnv *env, jobject thiz,
        jint type, jint bps, jint channels, jint sampleRate)
{
}

/* int DecodeAudio(byte[] raw, int length, byte[] pcmOut): the number of PCM bytes written */
JNIEXPORT jint JNICALL
Java_com_velveza_aisecure_stream_DecodeThread_DecodeAudio(JNIEnv *env, jobject thiz,
        jbyteArray raw, jint length, jbyteArray decoded)
{
    return 0;
}

/* int UninitVideoDecoder(): 0 = released */
JNIEXPORT jint JNICALL
Java_com_velveza_aisecure_stream_DecodeThread_UninitVideoDecoder(JNIEnv *env, jobject thiz)
{
    return 0;
}

/* void UninitAudioDecoder() */
JNIEXPORT void JNICALL
Java_com_velveza_aisecure_stream_DecodeThread_UninitAudioDecoder(JNIEnv *env, jobject thiz)
{
}
