#!/usr/bin/env bash
# Puts the classes of each AAR ($1: main, $2: main and test, colon-separated) on the class paths,
# then makes R and the resource apk from src/main/res and the AARs' res with aapt.
set -e
t=target; rm -rf $t/aar; mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(); pkgs=(); n=0
for a in ${2//:/ }; do
  n=$((n+1)); d=$t/aar/$n; unzip -qo "$a" -d $d
  case ":$1:" in *":$a:"*) out=$t/classes;; *) out=$t/test-classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  if [ $out = $t/classes ] && [ -n "$(find $d/res -type f 2>/dev/null)" ]; then
    find $d/res -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/(<attr name="android:[^"]*") format="[^"]*"/\1/g; s/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
    res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
done
p=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $p -J $t/generated-sources/r -F $t/resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.sdk.getidlib\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
