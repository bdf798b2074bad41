#!/bin/bash
# Android build steps Maven has no plugin for: AARs, aapt, kotlinc (with the synthetic-import plugin), JNI.
# Called from pom.xml as: android-build.sh prepare | kotlinc main|test | native
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

jars() { tr ':' '\n' < "$1" | grep '\.jar$' || true; }

merge() { # merge classes.jar (and libs/*.jar) of the AARs under $1 into jar $2
  local out=$2 tmp; tmp=$(mktemp -d)
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && (cd "$tmp" && unzip -qo "$OLDPWD/$j" && rm -rf META-INF); done
  done
  (cd "$tmp" && jar cf "$OLDPWD/$out" .); rm -rf "$tmp"
}

prepare() {
  rm -rf $T/aar-unpacked && mkdir -p $T/aar-unpacked/main $T/aar-unpacked/test
  local res=() pkgs=() scope a name
  for scope in main test; do
    for a in $(find $T/aars -name '*.aar' | sort); do
      case "$a" in */test/*) [ $scope = test ] || continue;; *) [ $scope = main ] || continue;; esac
      name=$(basename "$a" .aar); mkdir -p $T/aar-unpacked/$scope/$name
      unzip -qo "$a" -d $T/aar-unpacked/$scope/$name
      if [ $scope = main ]; then
        [ -d $T/aar-unpacked/main/$name/res ] && res+=(-S $T/aar-unpacked/main/$name/res)
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar-unpacked/main/$name/AndroidManifest.xml | head -1)")
      fi
    done
  done
  merge $T/aar-unpacked/main $T/aar-main-classes.jar
  merge $T/aar-unpacked/test $T/aar-test-classes.jar
  zip -qd $T/aar-test-classes.jar 'META-INF/*.kotlin_module' >/dev/null 2>&1 || true
  mkdir -p $T/generated-sources/android $T/android
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $T/generated-sources/android -F $T/android/resources.ap_
  mkdir -p $T/test-classes/com/android/tools
  cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=com.evreno
PROPS
  # kotlinc 1.7 rejects the Kotlin 1.9 stdlib that android-all bundles: give it a copy without it
  local all; all=$(jars $T/cp-main.txt | grep android-all)
  cp "$all" $T/android-all-for-kotlinc.jar
  zip -qd $T/android-all-for-kotlinc.jar 'META-INF/*.kotlin_module' 'kotlin/*' >/dev/null
}

kotlin() {
  local cp out src
  if [ "$1" = main ]; then
    cp=$(jars $T/cp-main.txt | grep -v android-all | tr '\n' ':')$T/aar-main-classes.jar
    out=$T/classes; src=(src/main/java stubs/java $T/generated-sources/android)
  else
    cp=$(jars $T/cp-test.txt | grep -v -e android-all -e test-parameter-injector | tr '\n' ':')$T/aar-main-classes.jar:$T/aar-test-classes.jar:$T/classes
    out=$T/test-classes; src=(src/test/java)
  fi
  mkdir -p $out
  # skip when nothing has changed since the last run (the stamp is written after a good compile)
  [ -f $out/.kotlinc-stamp ] && [ -z "$(find "${src[@]}" src/main stubs -newer $out/.kotlinc-stamp -print -quit)" ] && return
  java -cp "$T/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 1.8 \
    -nowarn -Xnullability-annotations=@android.annotation:ignore -Xnullability-annotations=@libcore.util:ignore -d $out -classpath "$cp:$T/android-all-for-kotlinc.jar" \
    -Xplugin=$T/kotlinc/kotlin-android-extensions-1.7.21.jar \
    -P "plugin:org.jetbrains.kotlin.android:package=com.evreno,plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
    "${src[@]}"
  touch $out/.kotlinc-stamp
}

native() { # the FMOD stand-in and stlport_shared (stubs/cpp), then mylibrary linked against them
  local jh; jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  local cc=(g++ -I"$jh/include" -I"$jh/include/linux" -Istubs/cpp/fmod -fPIC -shared -O2)
  mkdir -p $T/native
  "${cc[@]}" stubs/cpp/stlport_shared.cpp -o $T/native/libstlport_shared.so
  "${cc[@]}" stubs/cpp/fmod/fmod.cpp -o $T/native/libfmod.so
  "${cc[@]}" src/main/cpp/mylibrary.cpp -o $T/native/libmylibrary.so -L$T/native -lfmod -Wl,-rpath,'$ORIGIN'
}

case "$1" in
  prepare) prepare;;
  kotlinc) kotlin "$2";;
  native) native;;
esac
