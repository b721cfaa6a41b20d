#!/bin/sh
# Stand-in for the audio server that the bundled playlist points at: serves the sample tracks in
# tracks/ over HTTP on this machine, at http://localhost:8000/track1.mp3 (track2.mp3, track3.mp3).
# The tracks are about a second of silent MPEG-1 Layer III frames (32 kbit/s, 44.1 kHz, mono), each
# ending with an ID3v1 tag of its own title, artist, album, year and genre.
# Start: stubs/audio-server/serve.sh (needs python3; PORT=8001 picks another port; Ctrl-C stops it).
cd "$(dirname "$0")/tracks" || exit 1
exec python3 -m http.server "${PORT:-8000}" --bind 127.0.0.1
