#!/bin/sh
# Maven puts no AAR on a class path: this unpacks each AAR's classes into target/classes, and makes the
# R classes of the app and of every AAR with Debian's aapt. Argument: the AAR paths, ':'-separated.
set -e
out=target/aars
gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes
res=""
packages=""
IFS=:
for aar in $1; do
	dir="$out/$(basename "$aar" .aar)"
	unzip -qo "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
	done
	if [ -d "$dir/res" ]; then
		# Debian's aapt (API 29) reads neither <id name=".."/> nor the framework attribute android:lStar.
		find "$dir/res" -name 'values*.xml' -exec sed -i \
			-e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
			-e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
		res="$res:$dir/res"
	fi
	if [ -s "$dir/R.txt" ]; then
		packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
	fi
done
set --
for dir in $res; do
	if [ -n "$dir" ]; then set -- "$@" -S "$dir"; fi
done
unset IFS
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "$@" \
	--extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk \
	-J "$gen" -F target/res.ap_
javac -nowarn -d target/classes $(find "$gen" -name R.java)
