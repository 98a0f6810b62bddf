/* Stands in for the native SuperpoweredPlayer library behind common/SuperpoweredAudioPlayer: plays no sound, keeps the player's state. */

#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <string.h>
#include <time.h>

/* One player, as the Java side holds one shared instance. */
static int m_sampleRate = 0;
static int m_bufferSize = 0;

static int64_t m_durationMs = 0;
static int     m_playing = 0;
static double  m_positionMs = 0.0;   /* position in the file when the clock last started or changed */
static double  m_clockStartMs = 0.0; /* clock time when m_positionMs was taken */

static int   m_echoEnabled = 0;
static float m_echoWetDry = 0.0f;
static int   m_pitchEnabled = 0;
static int   m_pitchSemitones = 0;
static int   m_tempoEnabled = 0;
static float m_tempo = 1.0f;
static int   m_reverbEnabled = 0;
static float m_reverbWetDry = 0.0f;


static double nowMs(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (double)ts.tv_sec * 1000.0 + (double)ts.tv_nsec / 1000000.0;
}

static double currentTempo(void)
{
    return m_tempoEnabled ? m_tempo : 1.0;
}

/* Position in the file in ms, which advances by the tempo while playing and stops at the end. */
static double currentPositionMs(void)
{
    double position = m_positionMs;
    if (m_playing)
    {
        position += (nowMs() - m_clockStartMs) * currentTempo();
    }
    if (position > (double)m_durationMs)
    {
        position = (double)m_durationMs;
    }
    return position;
}

/* Takes the position so far as the new start, before the tempo changes or the clock stops. */
static void takePosition(void)
{
    m_positionMs = currentPositionMs();
    m_clockStartMs = nowMs();
    if (m_positionMs >= (double)m_durationMs)
    {
        m_playing = 0;
    }
}


static uint64_t readBig(const unsigned char *p, int n)
{
    uint64_t v = 0;
    int i;
    for (i = 0; i < n; i++)
    {
        v = (v << 8) | p[i];
    }
    return v;
}

/*
 * Walks the boxes from start to end and returns the duration in ms of the movie header (mvhd),
 * or of the first media header (mdhd) if the movie header gives none; 0 if neither is found.
 */
static int64_t findDurationMs(FILE *file, int64_t start, int64_t end)
{
    int64_t offset = start;
    int64_t mdhdMs = 0;

    while (offset + 8 <= end)
    {
        unsigned char header[16];
        int64_t size;
        int64_t headerSize = 8;

        if (fseeko(file, offset, SEEK_SET) != 0 || fread(header, 1, 8, file) != 8)
        {
            break;
        }
        size = (int64_t)readBig(header, 4);
        if (size == 1)
        {
            if (fread(header + 8, 1, 8, file) != 8)
            {
                break;
            }
            size = (int64_t)readBig(header + 8, 8);
            headerSize = 16;
        }
        else if (size == 0)
        {
            size = end - offset;
        }
        if (size < headerSize || offset + size > end)
        {
            break;
        }

        if (memcmp(header + 4, "moov", 4) == 0 || memcmp(header + 4, "trak", 4) == 0
                || memcmp(header + 4, "mdia", 4) == 0)
        {
            int64_t ms = findDurationMs(file, offset + headerSize, offset + size);
            if (ms > 0 && memcmp(header + 4, "moov", 4) == 0)
            {
                return ms;
            }
            if (ms > 0 && mdhdMs == 0)
            {
                mdhdMs = ms;
            }
        }
        else if (memcmp(header + 4, "mvhd", 4) == 0 || memcmp(header + 4, "mdhd", 4) == 0)
        {
            /* version 0: flags, 32-bit times, timescale, 32-bit duration; version 1: 64-bit times and duration */
            unsigned char body[32];
            uint64_t timescale;
            uint64_t duration;
            size_t n = fread(body, 1, sizeof(body), file);
            if (n >= 32 && body[0] == 1)
            {
                timescale = readBig(body + 20, 4);
                duration = readBig(body + 24, 8);
            }
            else if (n >= 20)
            {
                timescale = readBig(body + 12, 4);
                duration = readBig(body + 16, 4);
            }
            else
            {
                break;
            }
            if (timescale > 0 && duration > 0)
            {
                int64_t ms = (int64_t)(duration * 1000 / timescale);
                if (memcmp(header + 4, "mvhd", 4) == 0)
                {
                    return ms;
                }
                if (mdhdMs == 0)
                {
                    mdhdMs = ms;
                }
            }
        }
        offset += size;
    }
    return mdhdMs;
}


JNIEXPORT void JNICALL Java_ch_elletia_ajoy_common_SuperpoweredAudioPlayer_SuperpoweredPlayer(JNIEnv *env, jobject obj, jint samplerate, jint buffersize)
{
    m_sampleRate = samplerate;
    m_bufferSize = buffersize;
}

JNIEXPORT void JNICALL Java_ch_elletia_ajoy_common_SuperpoweredAudioPlayer_open(JNIEnv *env, jobject obj, jstring path)
{
    const char *sPath = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(sPath, "rb");

    m_playing = 0;
    m_positionMs = 0.0;
    m_durationMs = 0;
    if (file != NULL)
    {
        if (fseeko(file, 0, SEEK_END) == 0)
        {
            m_durationMs = findDurationMs(file, 0, (int64_t)ftello(file));
        }
        fclose(file);
    }
    if (m_durationMs == 0)
    {
        fprintf(stderr, "SuperpoweredPlayer: no duration in %s\n", sPath);
    }
    (*env)->ReleaseStringUTFChars(env, path, sPath);
}

/* Plays from the start; fails when no file with a duration is open. */
JNIEXPORT jboolean JNICALL Java_ch_elletia_ajoy_common_SuperpoweredAudioPlayer_start(JNIEnv *env, jobject obj)
{
    if (m_durationMs <= 0)
    {
        return JNI_FALSE;
    }
    m_positionMs = 0.0;
    m_clockStartMs = nowMs();
    m_playing = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_ch_elletia_ajoy_common_SuperpoweredAudioPlayer_stop(JNIEnv *env, jobject obj)
{
    takePosition();
    m_playing = 0;
}

JNIEXPORT jboolean JNICALL Java_ch_elletia_ajoy_common_SuperpoweredAudioPlayer_isPlaying(JNIEnv *env, jobject obj)
{
    return (m_playing && currentPositionMs() < (double)m_durationMs) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_ch_elletia_ajoy_common_SuperpoweredAudioPlayer_getDurationMs(JNIEnv *env, jobject obj)
{
    return (jint)m_durationMs;
}

/* Fraction of the file played, from 0 to 1. */
JNIEXPORT jfloat JNICALL Java_ch_elletia_ajoy_common_SuperpoweredAudioPlayer_getPositionPercent(JNIEnv *env, jobject obj)
{
    if (m_durationMs <= 0)
    {
        return 0.0f;
    }
    return (jfloat)(currentPositionMs() / (double)m_durationMs);
}

JNIEXPORT void JNICALL Java_ch_elletia_ajoy_common_SuperpoweredAudioPlayer_setEcho(JNIEnv *env, jobject obj, jboolean bEnable, jfloat wetdry)
{
    m_echoEnabled = bEnable;
    m_echoWetDry = wetdry;
}

JNIEXPORT void JNICALL Java_ch_elletia_ajoy_common_SuperpoweredAudioPlayer_setPitchShift(JNIEnv *env, jobject obj, jboolean bEnable, jint semitones)
{
    m_pitchEnabled = bEnable;
    m_pitchSemitones = semitones;
}

/* A change while playing keeps the position reached and goes on at the new tempo. */
JNIEXPORT void JNICALL Java_ch_elletia_ajoy_common_SuperpoweredAudioPlayer_setTempo(JNIEnv *env, jobject obj, jboolean bEnable, jfloat tempo)
{
    takePosition();
    m_tempoEnabled = bEnable;
    m_tempo = tempo;
}

JNIEXPORT void JNICALL Java_ch_elletia_ajoy_common_SuperpoweredAudioPlayer_setReverb(JNIEnv *env, jobject obj, jboolean bEnable, jfloat wetdry)
{
    m_reverbEnabled = bEnable;
    m_reverbWetDry = wetdry;
}
