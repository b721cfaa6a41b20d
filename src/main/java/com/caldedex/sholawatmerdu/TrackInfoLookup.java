package com.caldedex.sholawatmerdu;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * Reads the ID3v1 tag at the end of a track's file on a thread of its own. The listener hears
 * onTrackInfo (null for a file without a tag), or onError with ERROR_NOT_FOUND for a missing file
 * and ERROR_UNREADABLE for one that can't be read.
 */
final class TrackInfoLookup implements Runnable {

    interface Listener extends TrackInfoCallback {
        void onError(String message, int type);
    }

    static final int ERROR_NOT_FOUND = -1;
    static final int ERROR_UNREADABLE = -3;

    private static final int TAG_SIZE = 128;

    private final String path;
    private final Listener listener;

    TrackInfoLookup(String path, Listener listener) {
        this.path = path;
        this.listener = listener;
    }

    void start() {
        new Thread(this, "TrackInfoLookup").start();
    }

    @Override
    public void run() {
        TrackInfo info;
        try {
            info = read(path);
        } catch (FileNotFoundException e) {
            listener.onError(e.getMessage(), ERROR_NOT_FOUND);
            return;
        } catch (IOException e) {
            listener.onError(e.getMessage(), ERROR_UNREADABLE);
            return;
        }
        listener.onTrackInfo(info);
    }

    // the tag is the last 128 bytes: "TAG", title 30, artist 30, album 30, year 4, comment 30, genre 1
    static TrackInfo read(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            if (file.length() < TAG_SIZE) {
                return null;
            }
            byte[] tag = new byte[TAG_SIZE];
            file.seek(file.length() - TAG_SIZE);
            file.readFully(tag);
            if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
                return null;
            }
            TrackInfo info = new TrackInfo();
            info.artist = text(tag, 33, 30);
            info.album = text(tag, 63, 30);
            info.year = text(tag, 93, 4);
            info.genre = tag[127] & 0xff;
            return info;
        } finally {
            file.close();
        }
    }

    // a tag field ends at its first zero byte and may be padded with spaces
    private static String text(byte[] tag, int offset, int length) {
        int end = offset;
        while (end < offset + length && tag[end] != 0) {
            end++;
        }
        return new String(tag, offset, end - offset, Charset.forName("ISO-8859-1")).trim();
    }
}
