#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied into target/aar/{main,test}/.
#   target/aar/<scope>/<groupId>.<artifactId>/   full AAR content (res/, AndroidManifest.xml, classes.jar, R.txt...)
#   classes of main AARs (classes.jar + libs/*.jar) -> target/classes       (javac and the tests see them)
#   classes of test AARs (androidx.test:monitor...) -> target/test-classes  (only the tests see them)
# Also creates the output directories of aapt (-J, -F), which aapt does not create itself.
# Usage: sh unpack-aars.sh <project.build.directory>
set -eu
build="$1"
mkdir -p "$build/generated-sources/aapt" "$build/android" "$build/assets"

unpack() { # $1 = scope dir under target/aar, $2 = where the classes go
    [ -d "$build/aar/$1" ] || return 0
    mkdir -p "$2"
    for aar in "$build/aar/$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="${aar%.aar}"
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
    done
    rm -f "$2/META-INF/MANIFEST.MF" # from the classes.jar files, not ours
}
unpack main "$build/classes"
unpack test "$build/test-classes"
