#!/usr/bin/env bash
# Turns the fetched AARs into class files and builds the R classes and resource package
# (see ../shared/android-build.md): classes.jar of each AAR into target/classes, the app's R and
# target/app.apk from aapt, and an R class for each library from its R.txt.
set -euo pipefail
t=target; gen=$t/gen; rm -rf "$gen"; mkdir -p "$gen/rtxt" "$t/classes"
for aar in "$t"/aar/*.aar; do
  d=$t/unpacked/$(basename "$aar" .aar); rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  if [ -s "$d/R.txt" ]; then sed "s/^/$pkg /" "$d/R.txt" >> "$gen/rtxt/all.txt"; fi
done
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.apk"
# Library ids are placeholders: one distinct 0x7fTTNNNN per type and name, styleable indices kept.
sort -u "$gen/rtxt/all.txt" | awk -v gen="$gen" '
  $2 == "int[]" || $3 == "styleable" { v = $5; for (i = 6; i <= NF; i++) v = v " " $i }
  $2 == "int" && $3 != "styleable" {
    k = $3 "/" $4
    if (!(k in id)) { if (!($3 in ti)) ti[$3] = nt++; id[k] = sprintf("0x7f%02x%04x", 64 + ti[$3], n[$3]++) }
    v = id[k]
  }
  { body[$1, $3] = body[$1, $3] "    public static final " $2 " " $4 " = " v ";\n"; pk[$1] }
  END {
    for (key in body) { split(key, p, SUBSEP); cls[p[1]] = cls[p[1]] "  public static final class " p[2] " {\n" body[key] "  }\n" }
    for (q in pk) {
      d = q; gsub(/\./, "/", d); d = gen "/lib/" d; system("mkdir -p " d)
      print "package " q ";\npublic final class R {\n" cls[q] "}" > (d "/R.java"); close(d "/R.java")
    }
  }'
javac -nowarn -d "$t/classes" $(find "$gen" -name '*.java')
