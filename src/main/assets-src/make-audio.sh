#!/bin/sh
# Regenerate: sh src/main/assets-src/make-audio.sh   (needs sqlite3, sox, espeak-ng, lame)
#
# Makes the bundled audio from src/main/assets/programdb (build that first, see programdb.sql):
#   music/bgmusic.mp3      the default background track, a soft 10 s chord loop
#   <folder>/<folder><item_id>.mp3  one guided voice clip per item (en, ar, cn, jp, ru, th),
#                          espeak-ng speaking item_positive
# Everything is mono 22050 Hz mp3, so the voices and the music share one format.
set -eu

assets="$(cd "$(dirname "$0")/../assets" && pwd)"
tmp="$(mktemp -d)"
trap 'rm -rf "$tmp"' EXIT

# Background: A2, A3, C#4 and E4 sines, a slow swell (two 5 s cycles, so it loops evenly),
# quiet, with short fades against clicks at the loop point.
mkdir -p "$assets/music"
for f in 110 220 277.18 329.63; do
    sox -n -r 22050 -c 1 "$tmp/tone$f.wav" synth 10 sine "$f"
done
sox -m "$tmp"/tone*.wav "$tmp/chord.wav" tremolo 0.2 40 gain -n -12 fade t 0.3 10 0.3
lame --quiet -b 32 -m m "$tmp/chord.wav" "$assets/music/bgmusic.mp3"

# Voice clips for each language folder (Prefs.voiceFolder) from its item table (Prefs.tableSuffix).
# The tables repeat the English texts, so every folder is spoken with the English voice.
for pair in en: ar:_ar cn:_cns jp:_jp ru:_ru th:_th; do
    folder="${pair%%:*}"; sfx="${pair#*:}"
    mkdir -p "$assets/$folder"
    rm -f "$assets/$folder/$folder"*.mp3
    sqlite3 -separator '	' "$assets/programdb" "SELECT item_id, item_positive FROM item$sfx ORDER BY item_id" |
    while IFS='	' read -r id text; do
        espeak-ng -v en -s 140 -w "$tmp/voice.wav" "$text"
        lame --quiet -b 24 --resample 22.05 -m m "$tmp/voice.wav" "$assets/$folder/$folder$id.mp3"
    done
done
