/*
 * Converts between text, bytes and hexadecimal strings, and adds small numeric helpers: decimal
 * and hex conversion, a one-byte checksum appended to a frame, temperature conversion and string
 * parsing. The encoders differ in case and padding: toHexString writes unpadded lowercase digits
 * per char, while encode and Bytes2HexString write two uppercase digits per byte. decode and
 * hexStr2Str look digits up in hexString and accept only uppercase; toStringHex, hexStr2Bytes and
 * the uniteBytes-based decoders accept either case.
 */
package com.vellenia.blelibrary.utils;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class StringHexUtils {
    /**
     * A character's index in this string is its digit value; lowercase and non-hex characters give
     * -1.
     */
    private static String hexString = "0123456789ABCDEF";

    public static String toHexString(String s) {
        String str = "";
        // Each char becomes Integer.toHexString of its code without padding, so codes below 0x10
        // take one digit and codes above 0xFF take three or four.
        for (int i = 0; i < s.length(); i++) {
            int ch = s.charAt(i);
            String hex = Integer.toHexString(ch);
            str = str + hex;
        }
        return str;
    }

    /**
     * 十六进制字符串转换成utf-8字符串
     * @param s
     * @return
     */
    public static String toStringHex(String s) {
        // Each pair of characters becomes one byte and an odd trailing character is ignored:
        // "4142" gives "AB". A pair that fails to parse is printed and left as 0, and if decoding
        // fails the input string is returned unchanged.
        byte[] baKeyword = new byte[s.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            try {
                baKeyword[i] = (byte) (0xff & Integer.parseInt(
                        s.substring(i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            s = new String(baKeyword, "utf-8");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return s;
    }

    /**
     * 把字符串转换成十六进制字符串
     * @param bt
     * @return
     */
    public static String encode(String bt) {
        // Uses the platform default charset; each byte gives its high nibble then its low nibble
        // as uppercase digits, so "AB" gives "4142".
        byte[] bs = bt.getBytes();

        StringBuilder sb = new StringBuilder(bs.length * 2);

        for (int i = 0; i < bs.length; i++) {
            sb.append(hexString.charAt((bs[i] & 0xf0) >> 4));
            sb.append(hexString.charAt((bs[i] & 0x0f) >> 0));
        }

        return sb.toString();
    }

    /**
     * 把十六进制字符串转换成字符串
     * @param bt
     * @return
     */
    public static String decode(String bt) {
        // Needs an even-length string of uppercase digits, since an odd length makes charAt(i + 1)
        // throw; write keeps only the low 8 bits of each combined value.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bt.length() / 2);
        for (int i = 0; i < bt.length(); i += 2) {

            baos.write((hexString.indexOf(bt.charAt(i)) << 4 |hexString.indexOf(bt.charAt(i + 1))));
        }

        return new String(baos.toByteArray());
    }

    public static String Bytes2HexString(byte[] b) {

        String ret = "";
        // Masking with 0xFF maps negative bytes to 0-255, and single digits are padded: {0x0A,
        // (byte) 0xFF} gives "0AFF".
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }

        return ret;

    }





    /**
     * 十六进制字符串转换成byte数组
     *
     * @param hexStr
     *            Byte字符串(Byte之间无分隔符 如:"[616C69]")
     * @return byte[] 对应的byte数组
     */
    public static byte[] hexStr2Bytes(String hexStr) {
        // Each pair is decoded as "0x" plus the pair, so either case works; an odd trailing digit
        // is dropped, a non-hex pair throws NumberFormatException, and the byte count is printed
        // to standard output.
        int Length = hexStr.length() / 2;
        System.out.println(Length);

        byte[] b = new byte[Length];
        for (int i = 0; i < Length; i++) {
            String st = hexStr.substring(i * 2, i * 2 + 1);
            String st1 = hexStr.substring(i * 2 + 1, i * 2 + 2);
            String strr = "0x" + st + st1;
            int num = Integer.decode(strr);
            b[i] = (byte) (num & 0xff);
        }

        return b;
    }

    public static String hexStr2Str(String hexStr) {

        char[] hexs = hexStr.toCharArray();
        byte[] bytes = new byte[hexStr.length() / 2];
        int n;
        for (int i = 0; i < bytes.length; i++) {
            // The same uppercase-only lookup as decode; the bytes are read back in the platform
            // default charset.
            n = hexString.indexOf(hexs[2 * i]) * 16;
            n += hexString.indexOf(hexs[2 * i + 1]);
            bytes[i] = (byte) (n & 0xff);

        }

        return new String(bytes);

    }

    /**
     * 十六进制字符串转换成bytes
     */
    public static byte[] hexString2Bytes(String hex) {
        // Hex字符串转byte
        int len = (hex.length() / 2);
        // Each pair of ASCII digit bytes goes through uniteBytes, so "7F01" gives {0x7F, 0x01}.
        byte[] result = new byte[len];
        byte[] achar = hex.getBytes();
        for (int i = 0; i < len; i++) {
            int p = 2 * i;
            result[i] = uniteBytes(achar[p], achar[p + 1]);
        }
        return result;

    }

    /**
     * Does the same work as hexString2Bytes, step for step.
     */
    public static byte[] HexString2Bytes(String hex) {
        // Hex字符串转byte
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        byte[] achar = hex.getBytes();
        for (int i = 0; i < len; i++) {
            int p = 2 * i;
            result[i] = uniteBytes(achar[p], achar[p + 1]);
        }
        return result;

    }

    /**
     * 16进制字符串转换为10进制数
     */
    public static int sixteenStr2Ten(String sixteen) {

        // Accepts either case and an optional sign: "ff" gives 255, and a value above 7fffffff
        // throws NumberFormatException.
        return Integer.parseInt(sixteen, 16);
    }

    /**
     * 十进制转换十六进制
     */
    public static String ten2Sixteen(int ten) {
        // Lowercase and unpadded; a negative number comes out as eight two's-complement digits, so
        // -1 gives "ffffffff".
        return Integer.toHexString(ten);
    }

    /**
     * 十进制转换成一个字节的十六进制（两位）
     */
    public static String ten2SixteenOfOneByte(int ten) {
        // Keeps only the low 8 bits, so 300 gives "2c", -1 gives "ff", and getdoubleString pads 5
        // to "05".
        return getdoubleString(ten2Sixteen(ten & 0xFF));
    }

    /**
     * 把两个十六进制字符合并成一个byte
     */
    public static byte uniteBytes(byte src0, byte src1) {
        // Byte.decode of "0x" plus one digit gives its value 0-15. The high digit is shifted left
        // 4 and XOR joins the two nibbles, which don't overlap: '7','F' gives 0x70 ^ 0x0F = 0x7F.
        // A non-hex character throws NumberFormatException.
        byte _b0 = Byte.decode("0x" + new String(new byte[] { src0 }))
                .byteValue();
        _b0 = (byte) (_b0 << 4);
        byte _b1 = Byte.decode("0x" + new String(new byte[] { src1 }))
                .byteValue();
        byte ret = (byte) (_b0 ^ _b1);
        return ret;
    }

    /**
     *
     * @param str 10进制字符串
     * @return 16进制字符串
     */
    public static String str2str(String str) {
        String hexStr = "";
        if (!"".equals(str)) {
            // Scales a decimal value by 10, drops the fraction and writes it in lowercase hex:
            // "25.5" gives 255, so "ff"; str2doublestr converts it back.
            double num = Double.valueOf(str);
            hexStr = Integer.toHexString((int) (num * 10));
        }
        return hexStr;

    }

    public static byte charToByte(char c) {
        // The digit value for 0-9 and A-F, and -1 for anything else, lowercase included.
        return (byte) hexString.indexOf(c);
    }

    /**
     * 求校验和
     *
     * @param data
     * @return
     */

    public static byte[] sumCheck(byte[] data) {
        // Copies data and appends one byte with the sum of all bytes, wrapping modulo 256: {0x01,
        // 0x02, 0xFF} gets 0x02 appended, and empty data gives the single byte 0x00.
        byte[] bytes = new byte[data.length + 1];
        byte sum = 0x00;
        for (int i = 0; i < data.length; i++) {
            sum += data[i];
            bytes[i] = data[i];
        }
        bytes[bytes.length - 1] = sum;
        return bytes;

    }


    public static String str2doublestr(String str) {
        String numberStr = "";
        if (!"".equals(str)) {
            // Reads the text as hex and divides by 10, so "ff" gives 255 and then "25.5".
            int hex = Integer.valueOf(str, 16);
            double number = (double) hex / 10;
            numberStr = String.valueOf(number);
        }
        return numberStr;
    }

    public static String getdoubleString(String number) {
        StringBuilder sb = new StringBuilder();
        // A one-character string is padded to two and a two-character string is kept; any other
        // length, empty or longer, gives "".
        if (number.length() == 1) {
            sb.append("0");
            sb.append(number);
        } else if (number.length() == 2) {
            sb.append(number);

        }
        return sb.toString();
    }

    /**
     * 摄氏度转华氏度
     *
     * @param c
     * @return
     */
    public static double getTemp2F(double c) {
        // The result is rounded to one decimal; for example, 36.6°C gives 97.9°F. The format uses a
        // point in every locale, so Double.valueOf can read it back.
        DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        double f = c * 1.8 + 32;
        String format = df.format(f);
        double v = Double.valueOf(format);
        return v;
    }

    /**
     * 华氏度转摄氏度
     *
     * @param f
     * @return
     */
    public static double getF2Temp(double f) {
        DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        // Rounded to one decimal like getTemp2F: 98.6°F gives 37.0.
        double t = (f - 32) / 1.8;
        String format = df.format(t);
        double v = Double.valueOf(format);
        return v;
    }

    public static int str2Integer(String standarY, int defaultValue) {
        int standar = 0;
        if (!standarY.equals("")) {
            // Parses the text before the first space as an int, so "120 abc" gives 120; an empty
            // string gives defaultValue, and a non-numeric first word throws
            // NumberFormatException.
            standar = Integer.valueOf(standarY.split(" ")[0]);
        } else {
            standar = defaultValue;
        }
        return standar;
    }

    public static double[] ArrayStringToDouble(ArrayList<String> str) {
        double vaule[] = new double[str.size()];
        for (int i = 0; i < vaule.length; i++) {
            // Each element is parsed with Double.valueOf, so one bad entry throws and no array is
            // returned.
            vaule[i] = Double.valueOf(str.get(i));
        }
        return vaule;

    }

    public static String getWarnning(String text) {
        // Returns the text up to and including the first space, so "High temp" gives "High "; with
        // no space indexOf is -1 and the result is "".
        return text.substring(0, text.indexOf(" ") + 1);
    }
}
