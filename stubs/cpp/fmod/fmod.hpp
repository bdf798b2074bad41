// Stand-in for the FMOD low-level engine's C++ header (fmod.hpp): only the names mylibrary uses.
#ifndef FMOD_HPP
#define FMOD_HPP

typedef enum { FMOD_OK, FMOD_ERR_FILE_NOTFOUND, FMOD_ERR_FORMAT, FMOD_ERR_INVALID_PARAM } FMOD_RESULT;
typedef unsigned int FMOD_MODE;
typedef unsigned int FMOD_INITFLAGS;
typedef unsigned int FMOD_TIMEUNIT;
#define FMOD_DEFAULT 0x0
#define FMOD_LOOP_OFF 0x1
#define FMOD_LOOP_NORMAL 0x2
#define FMOD_INIT_NORMAL 0x0
#define FMOD_TIMEUNIT_MS 0x1
#define FMOD_TIMEUNIT_PCM 0x2
typedef enum { FMOD_OUTPUTTYPE_AUTODETECT, FMOD_OUTPUTTYPE_WAVWRITER_NRT } FMOD_OUTPUTTYPE;
typedef enum { FMOD_SPEAKERMODE_DEFAULT, FMOD_SPEAKERMODE_MONO, FMOD_SPEAKERMODE_STEREO } FMOD_SPEAKERMODE;
typedef enum {
    FMOD_DSP_TYPE_PITCHSHIFT, FMOD_DSP_TYPE_HIGHPASS, FMOD_DSP_TYPE_LOWPASS, FMOD_DSP_TYPE_ECHO, FMOD_DSP_TYPE_FLANGE,
    FMOD_DSP_TYPE_DISTORTION, FMOD_DSP_TYPE_TREMOLO, FMOD_DSP_TYPE_NORMALIZE, FMOD_DSP_TYPE_SFXREVERB, FMOD_DSP_TYPE_CHORUS
} FMOD_DSP_TYPE;
enum { FMOD_DSP_PITCHSHIFT_PITCH, FMOD_DSP_PITCHSHIFT_FFTSIZE };
enum { FMOD_DSP_HIGHPASS_CUTOFF, FMOD_DSP_HIGHPASS_RESONANCE };
enum { FMOD_DSP_LOWPASS_CUTOFF, FMOD_DSP_LOWPASS_RESONANCE };
enum { FMOD_DSP_ECHO_DELAY, FMOD_DSP_ECHO_FEEDBACK, FMOD_DSP_ECHO_DRYLEVEL, FMOD_DSP_ECHO_WETLEVEL };
enum { FMOD_DSP_FLANGE_MIX, FMOD_DSP_FLANGE_DEPTH, FMOD_DSP_FLANGE_RATE };
enum { FMOD_DSP_DISTORTION_LEVEL };
enum { FMOD_DSP_TREMOLO_FREQUENCY, FMOD_DSP_TREMOLO_DEPTH, FMOD_DSP_TREMOLO_SHAPE, FMOD_DSP_TREMOLO_SKEW,
       FMOD_DSP_TREMOLO_DUTY, FMOD_DSP_TREMOLO_SQUARE, FMOD_DSP_TREMOLO_PHASE, FMOD_DSP_TREMOLO_SPREAD };
enum { FMOD_DSP_NORMALIZE_FADETIME, FMOD_DSP_NORMALIZE_THRESHOLD, FMOD_DSP_NORMALIZE_MAXAMP };
enum { FMOD_DSP_SFXREVERB_DECAYTIME, FMOD_DSP_SFXREVERB_EARLYDELAY, FMOD_DSP_SFXREVERB_LATEDELAY,
       FMOD_DSP_SFXREVERB_HFREFERENCE, FMOD_DSP_SFXREVERB_HFDECAYRATIO, FMOD_DSP_SFXREVERB_DIFFUSION,
       FMOD_DSP_SFXREVERB_DENSITY, FMOD_DSP_SFXREVERB_LOWSHELFFREQUENCY, FMOD_DSP_SFXREVERB_LOWSHELFGAIN,
       FMOD_DSP_SFXREVERB_HIGHCUT, FMOD_DSP_SFXREVERB_EARLYLATEMIX, FMOD_DSP_SFXREVERB_WETLEVEL,
       FMOD_DSP_SFXREVERB_DRYLEVEL };
enum { FMOD_DSP_CHORUS_MIX, FMOD_DSP_CHORUS_RATE, FMOD_DSP_CHORUS_DEPTH };
struct FMOD_CREATESOUNDEXINFO;

namespace FMOD {
class Sound;
class Channel;
class ChannelGroup;
class DSP;

class System {
    System();
public:
    FMOD_RESULT setOutput(FMOD_OUTPUTTYPE output);
    FMOD_RESULT setSoftwareFormat(int samplerate, FMOD_SPEAKERMODE speakermode, int numrawspeakers);
    FMOD_RESULT init(int maxchannels, FMOD_INITFLAGS flags, void *extradriverdata);
    FMOD_RESULT createSound(const char *name, FMOD_MODE mode, FMOD_CREATESOUNDEXINFO *exinfo, Sound **sound);
    FMOD_RESULT createDSPByType(FMOD_DSP_TYPE type, DSP **dsp);
    FMOD_RESULT playSound(Sound *sound, ChannelGroup *channelgroup, bool paused, Channel **channel);
    FMOD_RESULT update();
    FMOD_RESULT release();
};

class Sound {
    Sound();
public:
    FMOD_RESULT getLength(unsigned int *length, FMOD_TIMEUNIT lengthtype);
};

class Channel {
    Channel();
public:
    FMOD_RESULT setPaused(bool paused);
    FMOD_RESULT stop();
    FMOD_RESULT isPlaying(bool *isplaying);
    FMOD_RESULT setMode(FMOD_MODE mode);
    FMOD_RESULT setFrequency(float frequency);
    FMOD_RESULT getFrequency(float *frequency);
    FMOD_RESULT setPosition(unsigned int position, FMOD_TIMEUNIT postype);
    FMOD_RESULT getPosition(unsigned int *position, FMOD_TIMEUNIT postype);
    FMOD_RESULT setLoopPoints(unsigned int loopstart, FMOD_TIMEUNIT loopstarttype, unsigned int loopend, FMOD_TIMEUNIT loopendtype);
    FMOD_RESULT addDSP(int index, DSP *dsp);
};

class DSP {
    DSP();
public:
    FMOD_RESULT setParameterFloat(int index, float value);
};

FMOD_RESULT System_Create(System **system);
}

#endif
