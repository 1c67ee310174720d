/*
 * Builds a song list from the device's shared media store and formats millisecond times for
 * display. getMusicData keeps only entries flagged as music that are larger than 800,000 bytes and
 * have a non-empty display name. It splits names that contain a hyphen into singer and title, and
 * returns a partial or empty list instead of throwing when the query fails.
 */
package com.vellenia.aromalife.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.vellenia.aromalife.bean.Song;

import java.util.ArrayList;
import java.util.List;

public class MusicUtils {
    /**
     * 获取sd卡所有的音乐
     */
    public static List<Song> getMusicData(Context context) {
        List<Song> songs = new ArrayList<>();
        Cursor cursor = null;
        try {
            // 利用ContentProvider扫描手机中的音频文件，返回cursor
            cursor = context.getApplicationContext().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.IS_MUSIC + " != 0",
                    null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Song song = new Song();
                    song.song = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                    song.singer = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    song.path = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    song.duration = cursor.getInt(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    song.size = cursor.getLong(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                    // Entries of 800,000 bytes or less are skipped, as are those with a null or
                    // empty display name.
                    if (song.size > 1000 * 800) {// 大于800K
                        if (song.song != null && !song.song.equals("")) {
                            if (song.song.contains("-")) {
                                // "Artist-Title" splits into singer "Artist" and song "Title".
                                // Anything after a second hyphen is dropped, and a name ending in
                                // "-" gives an empty title.
                                song.singer = song.song.split("-", -1)[0];
                                song.song = song.song.split("-", -1)[1];
                            }
                            songs.add(song);
                        }

                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songs;

    }

    /**
     * Converts milliseconds to m:ss, dropping fractions: 125000 gives "2:05", and minutes aren't
     * capped, so 3725000 gives "62:05".
     */
    public static String formatTime(long time) {
        long minute = (time / 1000) / 60;
        long second = (time / 1000) % 60;
        if (second < 10) {
            return minute + ":0" + second;
        } else {
            return minute + ":" + second;
        }
    }

}
