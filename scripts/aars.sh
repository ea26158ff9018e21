#!/usr/bin/env bash
# Puts the AARs that Maven copied on the class paths and makes R with Debian's aapt.
# Usage: aars.sh TARGET_DIR AARS_DIR R_SOURCES_DIR   (run from the project folder)
set -e
target=$1 aars=$2 rsources=$3

# Unzips each AAR under $1, then its classes.jar and libs/*.jar into the class folder $2.
unpack() {
    for a in $(find "$1" -name '*.aar' | sort); do
        d=${a%.aar}
        mkdir -p "$d" "$2"
        (cd "$d" && jar xf "$a")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi
        done
    done
    rm -rf "$2/META-INF"
}
unpack "$aars/main" "$target/classes"
unpack "$aars/test" "$target/test-classes"

# The app's resources and every AAR's, linked in one go; R for the app and each AAR's package.
# androidx.cardview's R.java stands in src/main/java already.
res=() packages=()
for m in $(find "$aars/main" -name AndroidManifest.xml | sort); do
    if [ -d "$(dirname "$m")/res" ]; then res+=(-S "$(dirname "$m")/res"); fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
    if [ "$p" != androidx.cardview ]; then packages+=("$p"); fi
done
mkdir -p "$rsources"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$rsources" -F "$target/app.ap_"
