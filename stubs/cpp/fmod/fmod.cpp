// Stand-in for the FMOD low-level engine (libfmod.so): no audio device. A sound is a 16-bit PCM WAV file's samples;
// a channel's position follows a steady clock (at its frequency); a DSP keeps its type and parameters and passes the
// audio through unchanged; the WAVWRITER_NRT output mixes one block per update() into the WAV file named by
// extradriverdata for as long as a channel plays, and fixes the header sizes on release.
#include "fmod.hpp"
#include <algorithm>
#include <atomic>
#include <chrono>
#include <cmath>
#include <cstdint>
#include <cstdio>
#include <cstring>
#include <fstream>
#include <iterator>
#include <map>
#include <memory>
#include <vector>

namespace {
typedef std::chrono::steady_clock Clock;
const int kBlock = 1024;

struct SoundI {
    std::vector<int16_t> pcm;
    int channels = 0, rate = 0;
    unsigned frames() const { return pcm.size() / channels; }
};

struct DSPI {
    FMOD_DSP_TYPE type;
    std::map<int, float> params;
};

struct ChannelI {
    SoundI *sound;
    bool nrt, paused;
    std::atomic<bool> stopped{false};
    FMOD_MODE mode = FMOD_LOOP_OFF;
    double pos = 0, freq;
    unsigned loopStart = 0, loopEnd;
    Clock::time_point last = Clock::now();
    std::vector<DSPI *> dsps;

    void advance(double n) {
        pos += n;
        if (!(mode & FMOD_LOOP_NORMAL) || !sound->frames()) {
            if (pos >= sound->frames()) stopped = true;
        } else if (pos >= loopEnd + 1.0) {
            pos = loopStart + std::fmod(pos - loopStart, loopEnd + 1.0 - loopStart);
        }
    }
    // In real time the clock moves a playing channel on; with non-real-time output update() does.
    void sync() {
        Clock::time_point now = Clock::now();
        if (!nrt && !paused && !stopped) advance(std::chrono::duration<double>(now - last).count() * freq);
        last = now;
    }
    unsigned toFrames(unsigned v, FMOD_TIMEUNIT unit) const {
        return unit == FMOD_TIMEUNIT_MS ? (unsigned)((double)v * sound->rate / 1000) : v;
    }
};

struct SystemI {
    FMOD_OUTPUTTYPE output = FMOD_OUTPUTTYPE_AUTODETECT;
    int rate = 48000, speakers = 2;
    FILE *file = nullptr;
    uint32_t bytes = 0;
    std::vector<std::unique_ptr<SoundI>> sounds;
    std::vector<std::unique_ptr<ChannelI>> channels;
    std::vector<std::unique_ptr<DSPI>> dsps;
};

#pragma pack(push, 1)
struct WavHeader {
    char riff[4]; uint32_t riffSize; char waveFmt[8]; uint32_t fmtSize;
    uint16_t format, channels; uint32_t rate, byteRate; uint16_t align, bits; char data[4]; uint32_t dataSize;
};
#pragma pack(pop)

void writeHeader(SystemI *s) {
    uint16_t ch = s->speakers;
    WavHeader h = {{'R', 'I', 'F', 'F'}, 36 + s->bytes, {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}, 16, 1, ch,
                   (uint32_t)s->rate, (uint32_t)s->rate * ch * 2, (uint16_t)(ch * 2), 16, {'d', 'a', 't', 'a'}, s->bytes};
    std::fseek(s->file, 0, SEEK_SET);
    std::fwrite(&h, sizeof h, 1, s->file);
    std::fseek(s->file, 0, SEEK_END);
}

SystemI *I(FMOD::System *p) { return reinterpret_cast<SystemI *>(p); }
SoundI *I(FMOD::Sound *p) { return reinterpret_cast<SoundI *>(p); }
ChannelI *I(FMOD::Channel *p) { return reinterpret_cast<ChannelI *>(p); }
DSPI *I(FMOD::DSP *p) { return reinterpret_cast<DSPI *>(p); }
}

namespace FMOD {
FMOD_RESULT System_Create(System **system) {
    *system = reinterpret_cast<System *>(new SystemI);
    return FMOD_OK;
}

FMOD_RESULT System::setOutput(FMOD_OUTPUTTYPE output) {
    I(this)->output = output;
    return FMOD_OK;
}

FMOD_RESULT System::setSoftwareFormat(int samplerate, FMOD_SPEAKERMODE speakermode, int) {
    if (samplerate < 8000 || samplerate > 192000) return FMOD_ERR_INVALID_PARAM;
    I(this)->rate = samplerate;
    I(this)->speakers = speakermode == FMOD_SPEAKERMODE_MONO ? 1 : 2;
    return FMOD_OK;
}

FMOD_RESULT System::init(int, FMOD_INITFLAGS, void *extradriverdata) {
    SystemI *s = I(this);
    if (s->output != FMOD_OUTPUTTYPE_WAVWRITER_NRT) return FMOD_OK;
    s->file = std::fopen(extradriverdata ? (const char *)extradriverdata : "fmodoutput.wav", "wb");
    if (!s->file) return FMOD_ERR_FILE_NOTFOUND;
    writeHeader(s);
    return FMOD_OK;
}

FMOD_RESULT System::createSound(const char *name, FMOD_MODE, FMOD_CREATESOUNDEXINFO *, Sound **sound) {
    std::ifstream in(name, std::ios::binary);
    if (!in) return FMOD_ERR_FILE_NOTFOUND;
    std::vector<char> b((std::istreambuf_iterator<char>(in)), std::istreambuf_iterator<char>());
    if (b.size() < 12 || std::memcmp(&b[0], "RIFF", 4) || std::memcmp(&b[8], "WAVE", 4)) return FMOD_ERR_FORMAT;
    std::unique_ptr<SoundI> s(new SoundI);
    uint16_t bits = 0;
    for (size_t p = 12; p + 8 <= b.size();) {
        uint32_t len;
        std::memcpy(&len, &b[p + 4], 4);
        const char *d = &b[p + 8];
        size_t avail = std::min<size_t>(len, b.size() - p - 8);
        if (!std::memcmp(&b[p], "fmt ", 4) && avail >= 16) {
            uint16_t ch;
            uint32_t rate;
            std::memcpy(&ch, d + 2, 2), std::memcpy(&rate, d + 4, 4), std::memcpy(&bits, d + 14, 2);
            s->channels = ch, s->rate = rate;
        } else if (!std::memcmp(&b[p], "data", 4)) {
            s->pcm.resize(avail / 2);
            std::memcpy(s->pcm.data(), d, s->pcm.size() * 2);
        }
        p += 8 + (size_t)len + (len & 1);
    }
    if (bits != 16 || !s->channels || !s->rate) return FMOD_ERR_FORMAT;
    *sound = reinterpret_cast<Sound *>(s.get());
    I(this)->sounds.push_back(std::move(s));
    return FMOD_OK;
}

FMOD_RESULT System::createDSPByType(FMOD_DSP_TYPE type, DSP **dsp) {
    I(this)->dsps.emplace_back(new DSPI{type, {}});
    *dsp = reinterpret_cast<DSP *>(I(this)->dsps.back().get());
    return FMOD_OK;
}

FMOD_RESULT System::playSound(Sound *sound, ChannelGroup *, bool paused, Channel **channel) {
    ChannelI *c = new ChannelI;
    I(this)->channels.emplace_back(c);
    c->sound = I(sound);
    c->nrt = I(this)->output == FMOD_OUTPUTTYPE_WAVWRITER_NRT;
    c->paused = paused;
    c->freq = c->sound->rate;
    c->loopEnd = c->sound->frames() ? c->sound->frames() - 1 : 0;
    c->advance(0);
    *channel = reinterpret_cast<Channel *>(c);
    return FMOD_OK;
}

FMOD_RESULT System::update() {
    SystemI *s = I(this);
    if (!s->file) return FMOD_OK;
    std::vector<int16_t> out;
    std::vector<ChannelI *> live;
    for (int f = 0; f < kBlock; f++) {
        live.clear();
        for (auto &c : s->channels)
            if (!c->stopped && !c->paused) live.push_back(c.get());
        if (live.empty()) break;
        for (int k = 0; k < s->speakers; k++) {
            int v = 0;
            for (ChannelI *c : live) v += c->sound->pcm[(size_t)c->pos * c->sound->channels + std::min(k, c->sound->channels - 1)];
            out.push_back((int16_t)std::max(-32768, std::min(32767, v)));
        }
        for (ChannelI *c : live) c->advance(c->freq / s->rate);
    }
    std::fwrite(out.data(), 2, out.size(), s->file);
    s->bytes += out.size() * 2;
    return FMOD_OK;
}

FMOD_RESULT System::release() {
    SystemI *s = I(this);
    if (s->file) writeHeader(s), std::fclose(s->file);
    delete s;
    return FMOD_OK;
}

FMOD_RESULT Sound::getLength(unsigned int *length, FMOD_TIMEUNIT lengthtype) {
    SoundI *s = I(this);
    *length = lengthtype == FMOD_TIMEUNIT_MS ? (unsigned)(s->frames() * 1000ull / s->rate) : s->frames();
    return FMOD_OK;
}

FMOD_RESULT Channel::setPaused(bool paused) {
    I(this)->sync();
    I(this)->paused = paused;
    return FMOD_OK;
}

FMOD_RESULT Channel::stop() {
    I(this)->stopped = true;
    return FMOD_OK;
}

FMOD_RESULT Channel::isPlaying(bool *isplaying) {
    I(this)->sync();
    *isplaying = !I(this)->stopped;
    return FMOD_OK;
}

FMOD_RESULT Channel::setMode(FMOD_MODE mode) {
    I(this)->sync();
    I(this)->mode = mode;
    return FMOD_OK;
}

FMOD_RESULT Channel::setFrequency(float frequency) {
    I(this)->sync();
    I(this)->freq = frequency;
    return FMOD_OK;
}

FMOD_RESULT Channel::getFrequency(float *frequency) {
    *frequency = I(this)->freq;
    return FMOD_OK;
}

FMOD_RESULT Channel::setPosition(unsigned int position, FMOD_TIMEUNIT postype) {
    ChannelI *c = I(this);
    c->sync();
    c->pos = c->toFrames(position, postype);
    c->advance(0);
    return FMOD_OK;
}

FMOD_RESULT Channel::getPosition(unsigned int *position, FMOD_TIMEUNIT postype) {
    ChannelI *c = I(this);
    c->sync();
    *position = postype == FMOD_TIMEUNIT_MS ? (unsigned)(c->pos * 1000 / c->sound->rate) : (unsigned)c->pos;
    return FMOD_OK;
}

FMOD_RESULT Channel::setLoopPoints(unsigned int loopstart, FMOD_TIMEUNIT loopstarttype, unsigned int loopend, FMOD_TIMEUNIT loopendtype) {
    ChannelI *c = I(this);
    unsigned a = c->toFrames(loopstart, loopstarttype), b = c->toFrames(loopend, loopendtype);
    if (a >= b || b >= c->sound->frames()) return FMOD_ERR_INVALID_PARAM;
    c->sync();
    c->loopStart = a, c->loopEnd = b;
    return FMOD_OK;
}

FMOD_RESULT Channel::addDSP(int, DSP *dsp) {
    I(this)->dsps.push_back(I(dsp));
    return FMOD_OK;
}

FMOD_RESULT DSP::setParameterFloat(int index, float value) {
    I(this)->params[index] = value;
    return FMOD_OK;
}
}
