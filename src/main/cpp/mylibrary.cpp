#include <jni.h>
#include <chrono>
#include <cstdio>
#include <mutex>
#include <thread>
#include <vector>
#include "fmod.hpp"

namespace {
std::mutex gLock;
FMOD::Channel *gChannel = nullptr; // the channel fmodStartPlay is playing, stopped by fmodStopPlay

struct Activity {
    JNIEnv *env;
    jobject thiz;
    jclass cls;
    Activity(JNIEnv *e, jobject t) : env(e), thiz(t), cls(e->GetObjectClass(t)) {}
    jmethodID m(const char *name, const char *sig) { return env->GetMethodID(cls, name, sig); }
    void call(const char *name) { env->CallVoidMethod(thiz, m(name, "()V")); }
    bool active(int i) { return env->CallBooleanMethod(thiz, m("fmodEffectActive", "(I)Z"), i); }
    float value(int i) { return env->CallFloatMethod(thiz, m("fmodGetPropertyValue", "(I)F"), i); }
    float get(const char *name) { return env->CallFloatMethod(thiz, m(name, "()F")); }
};

// Effect groups 1..10 in initEffects' order: the DSP and its parameters, set from property indices first, first + 1, ...
struct Effect {
    FMOD_DSP_TYPE type;
    int first;
    std::vector<int> params;
};
const Effect kEffects[] = {
    {FMOD_DSP_TYPE_PITCHSHIFT, 0, {FMOD_DSP_PITCHSHIFT_PITCH, FMOD_DSP_PITCHSHIFT_FFTSIZE}},
    {FMOD_DSP_TYPE_HIGHPASS, 2, {FMOD_DSP_HIGHPASS_CUTOFF, FMOD_DSP_HIGHPASS_RESONANCE}},
    {FMOD_DSP_TYPE_LOWPASS, 4, {FMOD_DSP_LOWPASS_CUTOFF, FMOD_DSP_LOWPASS_RESONANCE}},
    {FMOD_DSP_TYPE_ECHO, 6, {FMOD_DSP_ECHO_DELAY, FMOD_DSP_ECHO_DRYLEVEL, FMOD_DSP_ECHO_FEEDBACK, FMOD_DSP_ECHO_WETLEVEL}},
    {FMOD_DSP_TYPE_FLANGE, 10, {FMOD_DSP_FLANGE_DEPTH, FMOD_DSP_FLANGE_MIX, FMOD_DSP_FLANGE_RATE}},
    {FMOD_DSP_TYPE_DISTORTION, 13, {FMOD_DSP_DISTORTION_LEVEL}},
    {FMOD_DSP_TYPE_TREMOLO, 14, {FMOD_DSP_TREMOLO_DEPTH, FMOD_DSP_TREMOLO_DUTY, FMOD_DSP_TREMOLO_FREQUENCY, FMOD_DSP_TREMOLO_PHASE,
                                 FMOD_DSP_TREMOLO_SHAPE, FMOD_DSP_TREMOLO_SKEW, FMOD_DSP_TREMOLO_SPREAD, FMOD_DSP_TREMOLO_SQUARE}},
    {FMOD_DSP_TYPE_NORMALIZE, 22, {FMOD_DSP_NORMALIZE_FADETIME, FMOD_DSP_NORMALIZE_MAXAMP, FMOD_DSP_NORMALIZE_THRESHOLD}},
    {FMOD_DSP_TYPE_SFXREVERB, 25, {FMOD_DSP_SFXREVERB_DECAYTIME, FMOD_DSP_SFXREVERB_DENSITY, FMOD_DSP_SFXREVERB_DIFFUSION,
                                   FMOD_DSP_SFXREVERB_DRYLEVEL, FMOD_DSP_SFXREVERB_EARLYDELAY, FMOD_DSP_SFXREVERB_EARLYLATEMIX,
                                   FMOD_DSP_SFXREVERB_HFDECAYRATIO, FMOD_DSP_SFXREVERB_HFREFERENCE, FMOD_DSP_SFXREVERB_HIGHCUT,
                                   FMOD_DSP_SFXREVERB_LATEDELAY, FMOD_DSP_SFXREVERB_LOWSHELFFREQUENCY,
                                   FMOD_DSP_SFXREVERB_LOWSHELFGAIN, FMOD_DSP_SFXREVERB_WETLEVEL}},
    {FMOD_DSP_TYPE_CHORUS, 38, {FMOD_DSP_CHORUS_DEPTH, FMOD_DSP_CHORUS_MIX, FMOD_DSP_CHORUS_RATE}},
};
const int kMultiply = 41; // group 0, frequency: multiplies the channel's playback frequency

// Loads the sound and starts it paused with the checked effects; false when it can't be loaded.
bool start(Activity &a, FMOD::System *system, jstring path, FMOD::Sound **sound, FMOD::Channel **channel) {
    const char *p = a.env->GetStringUTFChars(path, nullptr);
    FMOD_RESULT r = system->createSound(p, FMOD_DEFAULT, nullptr, sound);
    a.env->ReleaseStringUTFChars(path, p);
    if (r != FMOD_OK) return false;
    system->playSound(*sound, nullptr, true, channel);
    if (a.active(0)) {
        float f;
        (*channel)->getFrequency(&f);
        (*channel)->setFrequency(f * a.value(kMultiply));
    }
    for (int i = 0; i < 10; i++) {
        if (!a.active(i + 1)) continue;
        FMOD::DSP *dsp;
        system->createDSPByType(kEffects[i].type, &dsp);
        for (size_t k = 0; k < kEffects[i].params.size(); k++) dsp->setParameterFloat(kEffects[i].params[k], a.value(kEffects[i].first + k));
        (*channel)->addDSP(0, dsp);
    }
    return true;
}
}

extern "C" JNIEXPORT void JNICALL
Java_com_solmerel_voice_nw_EffectActivity_fmodStartPlay(JNIEnv *env, jobject thiz, jstring path, jfloat) {
    Activity a(env, thiz);
    FMOD::System *system;
    FMOD::Sound *sound;
    FMOD::Channel *channel;
    FMOD::System_Create(&system);
    system->init(32, FMOD_INIT_NORMAL, nullptr);
    if (start(a, system, path, &sound, &channel)) {
        unsigned length, position;
        bool loop = false, playing = true;
        sound->getLength(&length, FMOD_TIMEUNIT_MS);
        // Start and end come as percent of the length; the loop runs over that span.
        unsigned begin = length * a.get("fmodGetStartPosition") / 100, end = length * a.get("fmodGetEndPosition") / 100;
        channel->setLoopPoints(begin, FMOD_TIMEUNIT_MS, end - 1, FMOD_TIMEUNIT_MS);
        channel->setPosition(begin, FMOD_TIMEUNIT_MS);
        channel->setPaused(false);
        {
            std::lock_guard<std::mutex> g(gLock);
            gChannel = channel;
        }
        env->CallVoidMethod(thiz, a.m("fmodSoundStarted", "(I)V"), (jint)length);
        while (channel->isPlaying(&playing) == FMOD_OK && playing) {
            bool l = env->CallBooleanMethod(thiz, a.m("fmodSoundLoopActive", "()Z"));
            if (l != loop) channel->setMode((loop = l) ? FMOD_LOOP_NORMAL : FMOD_LOOP_OFF);
            channel->getPosition(&position, FMOD_TIMEUNIT_MS);
            if (!loop && position >= end) channel->stop();
            system->update();
            std::this_thread::sleep_for(std::chrono::milliseconds(15));
        }
        std::lock_guard<std::mutex> g(gLock);
        if (gChannel == channel) gChannel = nullptr;
    }
    a.call("fmodSoundStoped");
    system->release();
}

extern "C" JNIEXPORT void JNICALL
Java_com_solmerel_voice_nw_EffectActivity_fmodStopPlay(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> g(gLock);
    if (gChannel) gChannel->stop();
}

// Renders source through the checked effects into destination as fast as it can, then the rendered file takes
// the recording's place at source, which fmodFinishSaveing moves into the app folder or crops.
extern "C" JNIEXPORT void JNICALL
Java_com_solmerel_voice_nw_EffectActivity_fmodSaveEffect(JNIEnv *env, jobject thiz, jstring source, jstring destination, jfloat sampleRate) {
    Activity a(env, thiz);
    FMOD::System *system;
    FMOD::Sound *sound;
    FMOD::Channel *channel;
    bool playing = true;
    const char *dst = env->GetStringUTFChars(destination, nullptr);
    FMOD::System_Create(&system);
    system->setOutput(FMOD_OUTPUTTYPE_WAVWRITER_NRT);
    system->setSoftwareFormat((int)sampleRate, FMOD_SPEAKERMODE_MONO, 0);
    system->init(32, FMOD_INIT_NORMAL, (void *)dst);
    bool rendered = start(a, system, source, &sound, &channel);
    if (rendered) {
        channel->setPaused(false);
        while (channel->isPlaying(&playing) == FMOD_OK && playing) {
            system->update();
            a.call("fmodCallLoading");
        }
    }
    system->release();
    if (rendered) {
        const char *src = env->GetStringUTFChars(source, nullptr);
        std::rename(dst, src);
        env->ReleaseStringUTFChars(source, src);
    }
    env->ReleaseStringUTFChars(destination, dst);
    a.call("fmodFinishSaveing");
}
