/*
 * Action strings for the broadcasts that link the music service with the rest of the app, plus
 * small int codes for on/off switches and night-light modes.
 */
package com.vellenia.aromalife.utils;

public class Constants {
  public static final String REFRESH_LIST = "com.vellenia.aromalife.music.refresh_list";
  /**
   * Both sent and received by MusicServer; the song rides in the "song" extra, and receiving it
   * restarts playback with that song.
   */
  public static final String CHANGE_MUSIC_SONG = "com.vellenia.aromalife.music.song";
  public static final String CHANGE_PLAYED = "com.vellenia.aromalife.music.played";
  public static final String CHANGE_MUSIC_UP_MUSIC_DATA = "com.vellenia.aromalife.music.up_music_data";
  public static final String CHANGE_MUSIC_START_PAUSE = "com.vellenia.aromalife.music.start.pause";
  public static final String CHANGE_ALL_LIST = "com.vellenia.aromalife.music.all.list";
  public static final String CHANGE_COLLECT_LIST = "com.vellenia.aromalife.music.collect.list";
  public static final String STOP_MUSIC_PLAY = "com.vellenia.aromalife.music.stop_play";

  public static final String MAC = "mac";
  public static final int SWTICH_ON = 1;//spf 开
  public static final int SWTICH_OFF = 0;//spf 关

  public final static int NIGHT_MODE_ON = 1;//夜灯模式开
  public final static int NIGHT_MODE_OFF = 0;//夜灯模式关

  public final static int SMALL_MODE = 1;//小夜灯模式
  public final static int BIG_MODE = 2;//大夜灯模式


}
