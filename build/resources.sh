#!/usr/bin/env bash
# 解包 AAR（classes 进 class path，res 交给 aapt），用 Debian 的 aapt 链接资源，
# 并为 Robolectric 与 stubs/ 的替身服务备好 target/ 下的文件。由 pom.xml 在 generate-sources 调用。
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

res=() pkgs=()
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; unzip -qo "$aar" -d "$d"
  case $aar in $T/aar-test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $out; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt v1 不认 aapt2 的 <id name=".."/> 简写，也不认 API 31 的 android:lStar
    find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' {} +
    res+=(-S "$d/res")
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -A src/main/assets -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F $T/resources.ap_
# 编译的是仓库里的 R.java
rm -f $T/generated-sources/r/com/dranovex/rider/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dranovex.rider
P

# rider.example → 127.0.0.1，及替身服务自签的证书（同一个 PKCS12 兼作信任库）
echo "127.0.0.1 rider.example" > $T/hosts
[ -f $T/rider.p12 ] || keytool -genkeypair -keystore $T/rider.p12 -storetype PKCS12 -storepass rider-stub \
  -alias rider -keyalg RSA -dname CN=rider.example -ext SAN=dns:rider.example -validity 3650 >/dev/null 2>&1
