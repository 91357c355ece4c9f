/*
 * Stand-in for FFmpeg's libswscale (libswscale-4.so), which DecodeThread loads before libAiSecureJNI.
 * Empty on purpose: a decoder is not rebuilt, and nothing calls into this library directly.
 */
