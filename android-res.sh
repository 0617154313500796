#!/usr/bin/env bash
# Runs at generate-sources (exec-maven-plugin), from the project dir, after
# maven-dependency-plugin has copied every AAR of the dependency tree to target/aars.
# $1 = class path holding jetifier-processor (exec plugin dependency).
#  0. jetifies AARs that still use the old support library (android.support.* -> androidx.*)
#  1. unpacks each AAR's classes.jar (+ libs/*.jar) into target/classes (javac + surefire see it)
#  2. runs aapt v1 once over app res + all AAR res -> R.java for app and every library package,
#     and the binary resource apk target/resources.ap_
#  3. writes com/android/tools/test_config.properties so Robolectric loads that apk
set -euo pipefail
R_PKG=com.ralrevik                                   # namespace of the app's R class
FW=/usr/share/android-framework-res/framework-res.apk
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
cat > "$T/Jetify.java" <<'JAVA'
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.Collections;
public class Jetify {  // args: in.aar out.aar
  public static void main(String[] a) {
    Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
        false, false, true, false, false, null)
      .transform(Collections.singleton(new FileMapping(new File(a[0]), new File(a[1]))), true);
  }
}
JAVA
res=(-S src/main/res); pkgs=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  refs=$( (unzip -p "$d/classes.jar" 2>/dev/null || true) | grep -aoE 'android/support/|androidx/' | sort -u | paste -sd' ' || true)
  if [ "$refs" = android/support/ ]; then   # pre-AndroidX library: jetify it
    java -cp "$1" "$T/Jetify.java" "$aar" "$d-jetified.aar"
    rm -rf "$d"; unzip -qo "$d-jetified.aar" -d "$d"
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt v1 rejects aapt2-era idioms: <id name=".."/> and re-typed android: attrs
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
           -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
           -e 's|<attr name="\(android:[^"]*\)" format="[^"]*"|<attr name="\1"|g' \
           {} +
    # ...and forward references to ids declared later in the same layout
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$R_PKG" | paste -sd: -)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" -I "$FW" \
  --custom-package "$R_PKG" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$R_PKG
PROPS
