/*
 * Robolectric checks of the hex helpers used by the device protocol and of the Celsius–Fahrenheit
 * conversion under a decimal-comma locale. The music helpers are checked too: the device's audio
 * scan, time formatting and the default saved play mode.
 */
package com.vellenia.aromalife;

import com.vellenia.aromalife.bean.Song;
import com.vellenia.aromalife.utils.MusicUtils;
import com.vellenia.aromalife.utils.SharedPreferencesHelper;
import com.vellenia.blelibrary.utils.StringHexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void hexAsTheProtocolUsesIt() {
        // Each byte prints as two upper-case digits, so -1 becomes FF, while parsing accepts
        // either case.
        assertEquals("7301FF05", StringHexUtils.Bytes2HexString(new byte[]{0x73, 0x01, -1, 5}));
        assertArrayEquals(new byte[]{0x73, 0x0B, -1}, StringHexUtils.hexStr2Bytes("730bFF"));
        assertEquals(48, StringHexUtils.sixteenStr2Ten("30"));
        // Strings longer than one byte read big-endian: "012C" is 1 × 256 + 44 = 300.
        assertEquals(300, StringHexUtils.sixteenStr2Ten("012C"));
        assertEquals("05", StringHexUtils.ten2SixteenOfOneByte(5));
        assertEquals("ff", StringHexUtils.ten2SixteenOfOneByte(255));
        // One-byte output is lower case and keeps only the low byte: 300 − 256 = 44, which is
        // 0x2c.
        assertEquals("2c", StringHexUtils.ten2SixteenOfOneByte(300));
        assertEquals("07", StringHexUtils.getdoubleString("7"));
        // A single digit is padded to two, and a three-digit input gives an empty string.
        assertEquals("", StringHexUtils.getdoubleString("100"));
    }

    @Test
    public void temperaturesConvertUnderADecimalCommaLocale() {
        Locale before = Locale.getDefault();
        // The default locale is switched to one that writes decimals with a comma, and restored
        // afterwards. The results must still be exact: 36.6 × 1.8 + 32 = 97.88 comes out as 97.9,
        // and 97.9 converts back to 36.6.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(97.9, StringHexUtils.getTemp2F(36.6), 0);
            assertEquals(36.6, StringHexUtils.getF2Temp(97.9), 0);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void musicKeepsFilesAbove800KbAndSplitsArtistFromTitle() {
        // Two files survive the scan, and each file name is split into singer and title, with the
        // title keeping its .mp3 extension.
        List<Song> songs = MusicUtils.getMusicData(APPContext.getInstance());
        assertEquals(2, songs.size());
        assertEquals("Sea Breeze", songs.get(0).singer);
        assertEquals("Morning Tide.mp3", songs.get(0).song);
        assertEquals("Nature Sounds", songs.get(1).singer);
        assertEquals("Forest Rain.mp3", songs.get(1).song);
        // Minutes are not folded into hours: 3,730,000 ms is 3730 s, which is 62 min 10 s.
        assertEquals("2:05", MusicUtils.formatTime(125000));
        assertEquals("62:10", MusicUtils.formatTime(3730000));
        // With no mode saved, the play mode reads as 2.
        assertEquals(2, SharedPreferencesHelper.getCurrMusicMode(APPContext.getInstance()));
    }
}
