#!/usr/bin/env bash
# Android step of the plain-Maven build (no Gradle, no Android SDK). Run by exec-maven-plugin in
# generate-sources from the project base dir, after maven-dependency-plugin copied the AARs to
# target/aar-files/{main,test}/. Needs: bash, unzip, javap (JDK), aapt v1 (Debian package aapt) and
# framework-res.apk API 29 (Debian package android-framework-res).
#   $1 = android-all jar (the one Robolectric runs; only its android.R constants are read here)
# Output:
#   target/classes/, target/test-classes/   classes of every AAR (classes.jar + libs/*.jar)
#   target/resources.ap_                    resources apk (app res + all AAR res), what Robolectric loads
#   target/generated-sources/aapt/          R.java of every library package (non-final ids)
#   target/generated-test-resources/aapt/com/android/tools/test_config.properties  (for Robolectric)
set -euo pipefail
ANDROID_ALL=${1:?usage: android.sh ANDROID_ALL_JAR}
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=target
MANIFEST=src/main/AndroidManifest.xml
APP_RES=src/main/res
APP_ASSETS=src/main/assets
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
HAND_R="src/main/java/${APP_PKG//.//}/R.java"

# ---- 0. up to date? (nothing of the inputs newer than the last run's stamp)
STAMP="$T/.android.stamp"
if [ -f "$STAMP" ] && [ -f "$T/resources.ap_" ] && [ -z "$(find "$MANIFEST" "$APP_RES" "$T/aar-files" "$0" pom.xml \
     $( [ -d "$APP_ASSETS" ] && echo "$APP_ASSETS") $( [ -f "$HAND_R" ] && echo "$HAND_R") -newer "$STAMP" -print -quit)" ]; then
  echo "android.sh: up to date"; exit 0
fi
rm -f "$STAMP"

# ---- 1. unzip every AAR to target/aar/<artifactId>/ --------------------------------------------
rm -rf "$T/aar"; mkdir -p "$T/aar" "$T/classes" "$T/test-classes"
for scope in main test; do
  for f in "$T/aar-files/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d="$T/aar/$(basename "$f" .aar)"
    unzip -q -o "$f" -d "$d"
    echo "$scope" > "$d/.scope"
  done
done

# ---- 2. AAR classes onto the class paths: target/classes is first on the compile and test class
#         paths, target/test-classes on the test one. META-INF/*.kotlin_module files are kept (Kotlin
#         needs them to see top-level functions such as core-ktx's View.isVisible).
for d in "$T"/aar/*/; do
  out="$T/classes"; [ "$(cat "$d/.scope")" = test ] && out="$T/test-classes"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -e "$j" ] && unzip -q -o "$j" -d "$out"
  done
done

# ---- 3. copies of the AARs' res/ that aapt v1 accepts. They were compiled for aapt2, so:
#   a) <id name="x"/>                      -> <item type="id" name="x"/>     (aapt v1 knows no <id> tag)
#   b) <attr format=".." name="android:x"> -> <attr name="android:x">       (v1 rejects a format on a
#                                             framework attr in a styleable, e.g. constraintlayout)
#   c) <macro name="m">v</macro>, @macro/m -> v inlined                     (material >= 1.8 uses macros)
#   d) <dimen name="x">30%</dimen>         -> <item type="dimen" format="fraction" ...> (same value,
#                                             v1 only takes a fraction in a dimen when told so)
# None of this changes what the resources mean at run time.
rm -rf "$T/aar-res"; mkdir -p "$T/aar-res"
LIB_RES=() ; LIB_PKGS=()
for d in "$T"/aar/*/; do
  n=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # a library needs its own R class when its R.txt lists anything (even if it has no res/ itself)
  [ -s "$d/R.txt" ] && LIB_PKGS+=("$pkg")
  [ -d "$d/res" ] || continue
  [ -n "$(ls -A "$d/res")" ] || continue
  cp -r "$d/res" "$T/aar-res/$n"
  LIB_RES+=(-S "$T/aar-res/$n")
  macros="$T/aar-res/$n.macros.sed"
  : > "$macros"
  for v in "$T/aar-res/$n"/values*/*.xml; do
    [ -e "$v" ] || continue
    sed -n 's#^[[:space:]]*<macro name="\([^"]*\)">\([^<]*\)</macro>[[:space:]]*$#s|@macro/\1\\([<"[:space:]]\\)|\2\\1|g#p' "$v" \
      | sed 's/&/\\\&/g' >> "$macros"
  done
  find "$T/aar-res/$n" -name '*.xml' -path '*/values*' -exec sed -i \
    -e 's#<id name=\("[^"]*"\)[[:space:]]*/>#<item type="id" name=\1/>#g' \
    -e 's#<id name=\("[^"]*"\)[[:space:]]*>[[:space:]]*</id>#<item type="id" name=\1/>#g' \
    -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
    -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%p\{0,1\}\)</dimen>#<item type="dimen" name="\1" format="fraction">\2</item>#g' \
    -e '/^[[:space:]]*<macro name=.*<\/macro>[[:space:]]*$/d' {} +
  if [ -s "$macros" ]; then
    grep -rl '@macro/' "$T/aar-res/$n" | xargs -r sed -i -f "$macros"
    if grep -rq '@macro/' "$T/aar-res/$n"; then
      echo "android.sh: unexpanded @macro/ left in $n:" >&2; grep -rn '@macro/' "$T/aar-res/$n" | head -5 >&2; exit 1
    fi
  fi
done
#   e) aapt v1 rejects a layout's forward reference @id/x to an @+id/x further down the same file
#      (material's time picker): declare every @+id/ of the libraries in an extra values file.
mkdir -p "$T/aar-res/_ids/values"
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' --include='*.xml' "$T/aar-res" | sed 's#@+id/##' | sort -u \
    | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$T/aar-res/_ids/values/ids.xml"
LIB_RES+=(-S "$T/aar-res/_ids")

# ---- 4. framework names newer than API 29 (android:lStar from core >= 1.7, @android:color/system_*
#         from material >= 1.5, ...): a stub "android" package (id 0x01, aapt -x) that declares every
#         public android.R constant of the android-all jar missing from framework-res 29, pinned to its
#         real id with public.xml. aapt takes it as a second -I and merges it into package 0x01, so the
#         resources apk refers to the real API 35 ids that Robolectric's framework has at run time.
STUB="$T/android-stub"
rm -rf "$STUB"; mkdir -p "$STUB/res/values"
aapt dump resources "$FW" 2>/dev/null \
  | sed -n 's/^ *spec resource 0x[0-9a-f]* android:\([a-z]*\/[A-Za-z0-9_.]*\):.*/\1/p' | sort -u > "$STUB/fw29.txt"
javap -cp "$ANDROID_ALL" -constants 'android.R$attr' 'android.R$color' 'android.R$dimen' 'android.R$string' \
    'android.R$id' 'android.R$bool' 'android.R$integer' 'android.R$drawable' 'android.R$array' 2>/dev/null \
  | awk -v fw="$STUB/fw29.txt" -v vals="$STUB/res/values/values.xml" -v pub="$STUB/res/values/public.xml" '
      BEGIN { while ((getline l < fw) > 0) have[l] = 1
              print "<resources>" > vals; print "<resources>" > pub }
      /public final class android\.R\$/ { t = $4; sub(/.*\$/, "", t); next }
      /public static final int [A-Za-z0-9_]+ = / {
        n = $5; v = $7; sub(/;/, "", v)
        if ((t "/" n) in have) next
        printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, v > pub
        if (t == "attr")          printf "  <attr name=\"%s\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n", n > vals
        else if (t == "color")    printf "  <color name=\"%s\">#ff000000</color>\n", n > vals
        else if (t == "dimen")    printf "  <dimen name=\"%s\">0dp</dimen>\n", n > vals
        else if (t == "string")   printf "  <string name=\"%s\"></string>\n", n > vals
        else if (t == "id")       printf "  <item type=\"id\" name=\"%s\"/>\n", n > vals
        else if (t == "bool")     printf "  <bool name=\"%s\">false</bool>\n", n > vals
        else if (t == "integer")  printf "  <integer name=\"%s\">0</integer>\n", n > vals
        else if (t == "drawable") printf "  <drawable name=\"%s\">#00000000</drawable>\n", n > vals
        else if (t == "array")    printf "  <array name=\"%s\"/>\n", n > vals
      }
      END { print "</resources>" > vals; print "</resources>" > pub }'
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$STUB/AndroidManifest.xml"
aapt package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$STUB/android-stub.apk"

# ---- 4b. the app's res with its ids pinned: a copy of src/main/res plus values/ids_pinned.xml (every
#          R.id name) and values/public.xml (every resource of the hand-written R.java that the res
#          defines, at R.java's decimal id; R's Theme_X names stand for dotted style names Theme.X)
APP_RES_SRC=$APP_RES; APP_RES="$T/app-res"
rm -rf "$APP_RES"; cp -r "$APP_RES_SRC" "$APP_RES"; mkdir -p "$APP_RES/values"
{ for d in "$APP_RES_SRC"/*/; do t=$(basename "$d"); t=${t%%-*}; [ "$t" = values ] && continue
    for f in "$d"*; do [ -e "$f" ] && { n=$(basename "$f"); echo "$t ${n%%.*}"; }; done; done
  cat "$APP_RES_SRC"/values*/*.xml 2>/dev/null | tr '\n' ' ' | grep -oE '<(string|color|style|dimen|bool|integer|string-array|array|plurals|item type="[a-z]+") name="[^"]+"' \
    | sed -E 's/^<item type="([a-z]+)"/<\1/; s/^<string-array/<array/; s/^<([a-z]+) name="([^"]+)"/\1 \2/' | tr '.' '_'
} | sort -u > "$T/res-defined.txt"
awk -v defs="$T/res-defined.txt" -v ids="$APP_RES/values/ids_pinned.xml" -v pub="$APP_RES/values/public.xml" '
  BEGIN { while ((getline l < defs) > 0) have[l] = 1
          print "<resources>" > ids; print "<resources>" > pub }
  /static final class [a-z]+/ { for (i = 1; i <= NF; i++) if ($i == "class") t = $(i + 1); next }
  /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
    n = $4; v = $6; sub(/;/, "", v)
    if (t == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", n > ids
    else if (!((t " " n) in have)) next
    rn = n; if (t == "style") gsub(/_/, ".", rn)
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, rn, v > pub }
  END { print "</resources>" > ids; print "</resources>" > pub }' "$HAND_R"

# ---- 5. aapt: app res first (leftmost -S wins), then every AAR's res as auto-added overlays.
#         --extra-packages writes an R.java for each library package; the app's own R is hand-written
#         (ids pinned by res/values/public.xml), so aapt's app R is moved aside and only compared.
GEN="$T/generated-sources/aapt"; rm -rf "$GEN" "$T/aapt-app-R"; mkdir -p "$GEN" "$T/aapt-app-R"
ASSETS=(); [ -d "$APP_ASSETS" ] && ASSETS=(-A "$APP_ASSETS")
EXTRA=$(IFS=:; echo "${LIB_PKGS[*]}")
set +e
aapt package -f --auto-add-overlay --no-version-vectors --non-constant-id \
  -M "$MANIFEST" -S "$APP_RES" "${LIB_RES[@]}" "${ASSETS[@]}" \
  -I "$FW" -I "$STUB/android-stub.apk" \
  --extra-packages "$EXTRA" \
  -m -J "$GEN" -F "$T/resources.ap_" 2>&1 \
  | grep -v -e '^ResourceType W' -e 'iCCP: known incorrect sRGB profile' -e 'Package not found for resource #0101'
rc=${PIPESTATUS[0]}
set -e
[ "$rc" = 0 ] || { echo "android.sh: aapt failed ($rc)" >&2; exit "$rc"; }
APP_R_DIR="$GEN/${APP_PKG//.//}"
mv "$APP_R_DIR/R.java" "$T/aapt-app-R/R.java"

# ---- 6. every pinned resource got R.java's id from aapt (aapt's R is hex, the hand-written one decimal)
ids() { awk '/static final class [a-z]+/ { for (i = 1; i <= NF; i++) if ($i == "class") c = $(i + 1); sub(/\{.*/, "", c) }
            /int +[A-Za-z0-9_]+ *= *(0x)?[0-9a-f]+;/ { l = $0; sub(/.*int +/, "", l); sub(/;.*/, "", l); gsub(/ /, "", l)
              split(l, kv, "="); v = kv[2]
              if (v ~ /^0x/) { h = substr(v, 3); v = 0; for (i = 1; i <= length(h); i++) v = v * 16 + index("0123456789abcdef", substr(h, i, 1)) - 1 }
              printf "%s.%s=%d\n", c, kv[1], v }' "$1" | sort; }
pinned() { sed -n 's/.*type="\([a-z]*\)" name="\([^"]*\)".*/\1.\2/p' "$APP_RES/values/public.xml" | tr '.' '_' | sed 's/_/./'; }
bad=$(comm -23 <(ids "$HAND_R" | grep -F -f <(pinned | sed 's/$/=/')) <(ids "$T/aapt-app-R/R.java") || true)
if [ -n "$bad" ]; then
  echo "android.sh: aapt gave other ids than $HAND_R (see target/aapt-app-R/R.java):" >&2
  echo "$bad" | head -20 >&2; exit 1
fi

# ---- 7. Robolectric finds the app's binary resources through this file on the test class path
CFG="$T/generated-test-resources/aapt/com/android/tools"; mkdir -p "$CFG"
ABS=$(pwd)
mkdir -p "$T/empty-assets"; AS="$ABS/$T/empty-assets"; [ -d "$APP_ASSETS" ] && AS="$ABS/$APP_ASSETS"
cat > "$CFG/test_config.properties" <<EOF
android_merged_manifest=$ABS/$MANIFEST
android_merged_assets=$AS
android_resource_apk=$ABS/$T/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android.sh: $(ls "$T"/aar | wc -l) AARs, ${#LIB_PKGS[@]} library R classes, resources.ap_ $(wc -c < "$T/resources.ap_") bytes"
touch "$STAMP"
