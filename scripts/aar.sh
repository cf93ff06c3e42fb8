#!/usr/bin/env bash
# Desempaqueta los AAR que Maven copió en target/aar/{main,test} y arma los recursos:
#  - classes.jar de cada AAR de la app -> target/classes; los de los tests -> target/test-classes;
#  - aapt (v1, de Debian) compila src/main/res y los res de los AAR en target/matiz.apk y genera
#    los R de las bibliotecas (el R de la app es el escrito a mano en src/main/java);
#  - target/test-classes/com/android/tools/test_config.properties le dice a Robolectric dónde está todo.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/res" "$target/gen"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/res" "$target/gen"

unpack() { # aar destino
    local tmp; tmp=$(mktemp -d)
    unzip -q -o "$1" classes.jar -d "$tmp" 2>/dev/null && unzip -q -o "$tmp/classes.jar" -d "$2"
    rm -rf "$tmp"
}

res_dirs=() packages=()
for aar in "$target"/aar/main/*.aar; do
    name=$(basename "$aar" .aar)
    unpack "$aar" "$target/classes"
    dir="$target/res/$name"
    unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    if [ -d "$dir/res" ]; then
        # aapt v1 no entiende el <id name="x"/> de aapt2 ni conoce android:lStar (API 31).
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#\s*android:lStar="[^"]*"##g' -e '/android:lStar/d' {} +
        res_dirs+=(-S "$dir/res")
    fi
done
for aar in "$target"/aar/test/*.aar; do
    [ -e "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
    -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/gen" -F "$target/matiz.apk"

# El R de la app queda fuera: vale el de src/main/java, con los mismos ids (res/values/public.xml).
rm -f "$target/gen/com/lanromex/matiz/R.java"
find "$target/gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$target/classes"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/matiz.apk
android_custom_package=com.lanromex.matiz
EOF
