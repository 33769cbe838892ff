#!/usr/bin/env bash
# Run by Maven (generate-sources): what Android's own tools would do for this app.
#   1. the plug-in com.lansator.util -> src/main/assets/lansator_util.zip (classes.dex), which the app copies out and loads
#   2. Debian's aapt -> R.java (com.lansator.unitylock) and the resources apk
#   3. Robolectric's test_config.properties, which points at the apk, the manifest and the assets
#   4. the classes of the aars (androidx.core and firebase-components into target/classes)
# Arguments: the android-all jar and the dx jar.
set -euo pipefail
cd "$(dirname "$0")"
ANDROID_ALL=$1
DX=$2
APP=$PWD/src/main
T=$PWD/target
mkdir -p "$T/util-classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$APP/assets"

javac -nowarn -Xlint:-options --release 7 -encoding UTF-8 -cp "$ANDROID_ALL" -d "$T/util-classes" \
    $(find src/main/java/com/lansator/util -name '*.java')
java -cp "$DX" com.android.dx.command.Main --dex --output="$APP/assets/lansator_util.zip" "$T/util-classes"

aapt package -f -m -M "$APP/AndroidManifest.xml" -S "$APP/res" -A "$APP/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$APP/AndroidManifest.xml
android_merged_assets=$APP/assets
PROPS

# androidx and firebase-components are served as aars: core's and firebase-components' classes go
# where the compiler and the tests find them,
# androidx.test:monitor's to the jar that surefire adds to the test class path
mkdir -p "$T/classes"
for a in core monitor firebase-components; do
    (cd "$T/aar" && jar xf $a.aar classes.jar && mv classes.jar $a-classes.jar)
done
(cd "$T/classes" && jar xf "$T/aar/core-classes.jar" && jar xf "$T/aar/firebase-components-classes.jar")
