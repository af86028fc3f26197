#!/usr/bin/env bash
# Run by the pom: unpacks the AARs in target/aar, puts their classes in target/classes and links
# their resources with the app's into target/res.apk and the R classes, compiled into target/classes.
set -e
cd target
overlays=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'; fi
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$dir.zip"
        overlays+=(-R "$dir.zip")
    fi
done
aapt2 compile --dir ../src/main/res -o app.zip
rm -rf gen
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest ../src/main/AndroidManifest.xml \
    --auto-add-overlay "${overlays[@]}" -R app.zip -o res.apk --java gen --extra-packages \
    android.support.compat:android.support.coordinatorlayout:android.support.design:android.support.transition:android.support.v7.appcompat:android.support.v7.cardview:android.support.v7.recyclerview
javac -d classes $(find gen -name R.java)
