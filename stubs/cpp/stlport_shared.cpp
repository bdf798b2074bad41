// Stand-in for the NDK C++ runtime libstlport_shared.so: empty, so that EffectActivity's load of it succeeds.
