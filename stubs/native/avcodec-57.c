/*
 * Stand-in for FFmpeg's libavcodec (libavcodec-57.so), which DecodeThread loads before libAiSecureJNI.
 * Empty on purpose: a decoder is not rebuilt, and nothing calls into this library directly.
 */
