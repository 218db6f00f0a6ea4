/*
 * Gathers app-wide helpers: number formatting, date parsing, relative-time text, string checks,
 * AES string encryption, device root checks, keyboard control, and reading raw and XML resources
 * into JSON or maps. getInstance creates the single instance under a lock. Only on that first call
 * does it build the static DecimalFormat sets that formatNumber later picks from, so any instance
 * method that formats numbers can rely on them existing. Context, activity and display access all
 * go through WatchListItem.getInstance(), which must already hold a context and an activity before
 * those helpers run. Most failures are swallowed and become null, empty or fallback results, with
 * logging only when Trading.debugEnabled is set.
 */
package app.core;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.gartador.stocktrader.error.SLException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

public class Utility {
    /**
     * Day-first patterns tried by parseDate; only usDateTimeFormat uses slashes, a 12-hour clock
     * and an AM/PM marker.
     */
    private static String dateFormat = "dd-MM-yyyy";
    private static String shortYearDateFormat = "dd-MM-yy";
    private static String dateTimeFormat = "dd-MM-yyyy HH:mm:ss";
    private static String shortYearDateTimeFormat = "dd-MM-yy HH:mm:ss";
    private static String usDateTimeFormat = "dd/MM/yyyy hh:mm:ss a";
    /**
     * Separators the formatters are expected to use. useUsSymbols compares each DecimalFormat
     * against them, and parseAbbreviatedNumber strips groupingSeparator before parsing. Being
     * public and mutable, a change here affects only formats checked or numbers parsed afterwards.
     */
    public static char groupingSeparator = ',';
    public static char decimalSeparator = '.';
    /**
     * Sole instance, set once by getInstance; its creation also means the static formats below
     * have been built.
     */
    private static Utility instance;
    /**
     * Each style keeps three formats, chosen by the sign written at the start of the input: the
     * Negative one for a leading '-', the Positive one for a leading '+', and the plain one
     * otherwise. The Positive one also prints '+' before non-negative results. They are static,
     * shared by every caller, and null until getInstance first runs.
     */
    private static DecimalFormat quantityNegativeFormat, quantityPositiveFormat, quantityFormat;
    private static DecimalFormat priceNegativeFormat, pricePositiveFormat, priceFormat;
    private static DecimalFormat priceMinTwoNegativeFormat, priceMinTwoPositiveFormat, priceMinTwoFormat;
    private static DecimalFormat priceOneNegativeFormat, priceOnePositiveFormat, priceOneFormat;
    private static DecimalFormat priceFourNegativeFormat, priceFourPositiveFormat, priceFourFormat;
    private static DecimalFormat amountNegativeFormat, amountPositiveFormat, amountFormat;
    private static DecimalFormat formatter0w03NegativeFormat, formatter0w03PositiveFormat, formatter0w03Format;
    private static DecimalFormat formatter0w04NegativeFormat, formatter0w04PositiveFormat, formatter0w04Format;
    private static DecimalFormat priceFiveNegativeFormat, priceFivePositiveFormat, priceFiveFormat;

    /**
     * Asks the system ConnectivityManager, through the app context held by WatchListItem, for the
     * active network. Returns true whenever one is reported, without looking at its connected
     * state.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) WatchListItem.getInstance().getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Replaces the symbols with Locale.US ones when either separator differs from the static
     * groupingSeparator or decimalSeparator. So under a locale such as German, where new
     * DecimalFormat() picks '.' for grouping and ',' for decimals, 1234.5 prints as 1,234.5 rather
     * than 1.234,5. Symbols that already match are left untouched.
     */
    public static void useUsSymbols(DecimalFormat format) {
        if (format.getDecimalFormatSymbols().getGroupingSeparator() != Utility.groupingSeparator ||
                format.getDecimalFormatSymbols().getDecimalSeparator() != Utility.decimalSeparator) {
            format.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        }
    }

    /**
     * Private so that instances come only from getInstance, which is also where the shared formats
     * get built.
     */
    private Utility() {
        // Constructor is hidden
    }

    /**
     * Returns "YES" as soon as any path in a fixed list of filesystem paths exists on the device,
     * else "NO"; the first existing path ends the scan.
     */
    private String checkSuBinaries() {
        String[] paths = new String[]{String.format("%s%s%s%s", "/syst", "em/app/Sup", "erus", "er.apk"), String.format("%s%s", "/sb", "in/su"), String.format("%s%s%s", "/sys", "tem/bi", "n/su"), String.format("%s%s%s%s", "/sys", "tem/x", "bin/s", "u"), String.format("%s%s%s", "/dat", "a/local/x", "bin/su"), String.format("%s%s%s%s", "/dat", "a/loc", "al/bi", "n/su"), String.format("%s%s%s%s", "/sys", "tem/s", "d/xb", "in/su"), String.format("%s%s%s%s", "/sys", "tem/b", "in/fai", "lsafe/su"), String.format("%s%s%s%s", "/dat", "a/lo", "cal/s", "u")};
        for (String path : paths) {
            if (new File(path).exists()) {
                return "YES";
            }
        }
        return "NO";
    }

    /**
     * Starts a process with ProcessBuilder and answers "YES" if it writes at least one line to
     * standard output. When the command cannot be started, the IOException leaves the answer at
     * "NO". The process is destroyed on every path, and any other Throwable is rethrown after
     * destroying it.
     */
    private String checkSuWhich() {
        String answer = "NO";
        Process process = null;
        try {
            process = new ProcessBuilder().command("su", String.format("%s%s%s%s", "sy", "stem/x", "bin/w", "hich")).start();
            // Only the first line is read, so this blocks until the process prints a line or
            // closes its output.
            if (new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() != null) {
                answer = "YES";
            }
            if (process != null) {
                process.destroy();
            }
        } catch (IOException e) {
            if (process != null) {
                process.destroy();
            }
        } catch (Throwable th) {
            if (process != null) {
                process.destroy();
            }
            throw th;
        }
        return answer;
    }

    /**
     * Reports "YES" when Build.TAGS is present and contains the marker built on the next check,
     * and "NO" when the tags are null or lack it.
     */
    private String checkTestKeys() {
        String tags = Build.TAGS;
        if (tags == null || !tags.contains(String.format("%s%s%s", "te", "st-k", "eys"))) {
            return "NO";
        }
        return "YES";
    }

    /**
     * Renames list tags so that "<ul>", "<ol>" and "<li>" become "<unordered>", "<ordered>" and
     * "<list>", with matching closing tags. Opening tags are matched by prefix only, so attributes
     * survive: "<li class=a>" becomes "<list class=a>". A null input gives null.
     */
    public static String convertHtmlLists(@Nullable String aString) {
        if (aString == null) return null;
        return aString.replace("<ul", "<" + "unordered")
                .replace("</ul>", "</" + "unordered" + ">")
                .replace("<ol", "<" + "ordered")
                .replace("</ol>", "</" + "ordered" + ">")
                .replace("<li", "<" + "list")
                .replace("</li>", "</" + "list" + ">");
    }

    /**
     * Reverses encrypt. The input is hex-decoded, and if it is not valid hex its raw bytes are
     * used instead. The key string's bytes become an AES key directly, so they must be 16, 24 or
     * 32 bytes long; otherwise cipher.init throws and null is returned, as for any other
     * decryption failure such as a wrong key or bad padding.
     */
    private String decrypt(String str, String key) {
        Cipher cipher;
        byte[] encryptedBytes;
        byte[] plainBytes;
        try {
            encryptedBytes = Hex.decodeHex(str.toCharArray());
        } catch (DecoderException e) {
            encryptedBytes = str.getBytes();
        }
        byte[] keyBytes = key.getBytes();
        SecretKeySpec secretKeySpec = null;
        try {
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(128, secureRandom);
            secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        } catch (Exception e) {
            if (Trading.debugEnabled) {
                Log.e("Utility", "AES secret key spec error");
            }
        }
        try {
            // The transformation "AES" alone takes the provider's default mode and padding, so
            // encrypt and decrypt must both keep this same string for a round trip to work. The 2
            // passed to init is Cipher.DECRYPT_MODE.
            cipher = Cipher.getInstance("AES");
            cipher.init(2, secretKeySpec);
            plainBytes = cipher.doFinal(encryptedBytes);
        } catch (Exception e) {
            plainBytes = null;
            if (Trading.debugEnabled) {
                Log.e("Utility", "AES decryption error");
            }
            return null;
        }
        return new String(plainBytes);
    }

    /**
     * Encrypts the UTF-8 bytes of str with an AES key made from the bytes of key and returns the
     * ciphertext as lowercase hex, two characters per byte. Any failure, including a key that is
     * not 16, 24 or 32 bytes, logs when debugging is on and yields null.
     */
    private String encrypt(String str, String key) {
        Cipher cipher;
        byte[] encryptedBytes;
        byte[] keyBytes = key.getBytes();
        SecretKeySpec secretKeySpec = null;
        try {
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(128, secureRandom);
            secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        } catch (Exception e) {
            if (Trading.debugEnabled) {
                Log.e("Utility", "AES secret key spec error");
            }
        }
        try {
            cipher = Cipher.getInstance("AES");
            // Mode 1 is Cipher.ENCRYPT_MODE. With the usual PKCS5 default padding, a 5-byte input
            // fills one 16-byte block, so 32 hex characters come back.
            cipher.init(1, secretKeySpec);
            encryptedBytes = cipher.doFinal(str.getBytes("UTF-8"));
        } catch (Exception e) {
            encryptedBytes = null;
            if (Trading.debugEnabled) {
                Log.e("Utility", "AES encryption error");
            }
            return null;
        }
        char[] encoded = Hex.encodeHex(encryptedBytes);
        return new String(encoded);
    }

    /**
     * Fills a new array of length i from a fresh SecureRandom. A negative length throws
     * NegativeArraySizeException, and zero returns an empty array.
     */
    public static byte[] randomBytes(int i) {
        SecureRandom secureRandom = new SecureRandom();
        byte[] bytes = new byte[i];
        secureRandom.nextBytes(bytes);
        return bytes;
    }

    /**
     * Returns a random version 4 UUID in its 36-character hyphenated text form.
     */
    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Synchronized lazy singleton: the first caller creates the instance and builds every
     * DecimalFormat below, and later callers get the same instance back. The formats are static,
     * and this block is the only place they are assigned. Since the constructor is private,
     * holding an instance means they have been built.
     */
    public static synchronized Utility getInstance() {
        if (instance == null) {
            instance = new Utility();

            // new DecimalFormat() starts from the default locale's pattern, which brings grouping,
            // so each format only gets its fraction limits and prefix set before useUsSymbols
            // fixes the separators. With 0 fraction digits, a quantity such as 1234.6 prints as
            // 1,235.
            quantityNegativeFormat = new DecimalFormat();
            quantityNegativeFormat.setNegativePrefix("-");
            quantityNegativeFormat.setMinimumFractionDigits(0);
            quantityNegativeFormat.setMaximumFractionDigits(0);
            useUsSymbols(quantityNegativeFormat);

            quantityPositiveFormat = new DecimalFormat();
            // A '+' positive prefix makes non-negative values print with a sign, for example 5 as
            // +5, and also makes parsing require the '+'. formatNumber picks this format only for
            // text that starts with '+', so the two agree.
            quantityPositiveFormat.setPositivePrefix("+");
            quantityPositiveFormat.setMinimumFractionDigits(0);
            quantityPositiveFormat.setMaximumFractionDigits(0);
            useUsSymbols(quantityPositiveFormat);

            quantityFormat = new DecimalFormat();
            quantityFormat.setMinimumFractionDigits(0);
            quantityFormat.setMaximumFractionDigits(0);
            useUsSymbols(quantityFormat);

            priceNegativeFormat = new DecimalFormat();
            priceNegativeFormat.setNegativePrefix("-");
            // Prices keep between 3 and 5 fraction digits: 12.5 prints as 12.500, and 1.234567 as
            // 1.23457 under the default HALF_EVEN rounding.
            priceNegativeFormat.setMinimumFractionDigits(3);
            priceNegativeFormat.setMaximumFractionDigits(5);
            useUsSymbols(priceNegativeFormat);

            pricePositiveFormat = new DecimalFormat();
            pricePositiveFormat.setPositivePrefix("+");
            pricePositiveFormat.setMinimumFractionDigits(3);
            pricePositiveFormat.setMaximumFractionDigits(5);
            useUsSymbols(pricePositiveFormat);

            priceFormat = new DecimalFormat();
            priceFormat.setMinimumFractionDigits(3);
            priceFormat.setMaximumFractionDigits(5);
            useUsSymbols(priceFormat);

            priceMinTwoNegativeFormat = new DecimalFormat();
            priceMinTwoNegativeFormat.setNegativePrefix("-");
            // Same as the price formats but with a minimum of 2, so 12.5 prints as 12.50.
            priceMinTwoNegativeFormat.setMinimumFractionDigits(2);
            priceMinTwoNegativeFormat.setMaximumFractionDigits(5);
            useUsSymbols(priceMinTwoNegativeFormat);

            priceMinTwoPositiveFormat = new DecimalFormat();
            priceMinTwoPositiveFormat.setPositivePrefix("+");
            priceMinTwoPositiveFormat.setMinimumFractionDigits(2);
            priceMinTwoPositiveFormat.setMaximumFractionDigits(5);
            useUsSymbols(priceMinTwoPositiveFormat);

            priceMinTwoFormat = new DecimalFormat();
            priceMinTwoFormat.setMinimumFractionDigits(2);
            priceMinTwoFormat.setMaximumFractionDigits(5);
            useUsSymbols(priceMinTwoFormat);

            priceOneNegativeFormat = new DecimalFormat();
            priceOneNegativeFormat.setNegativePrefix("-");
            // Exactly one fraction digit: 3 prints as 3.0, and 3.25 as 3.2, because HALF_EVEN
            // rounds a tie toward the even digit.
            priceOneNegativeFormat.setMaximumFractionDigits(1);
            priceOneNegativeFormat.setMinimumFractionDigits(1);
            useUsSymbols(priceOneNegativeFormat);

            priceOnePositiveFormat = new DecimalFormat();
            priceOnePositiveFormat.setPositivePrefix("+");
            priceOnePositiveFormat.setMaximumFractionDigits(1);
            priceOnePositiveFormat.setMinimumFractionDigits(1);
            useUsSymbols(priceOnePositiveFormat);

            priceOneFormat = new DecimalFormat();
            priceOneFormat.setMaximumFractionDigits(1);
            priceOneFormat.setMinimumFractionDigits(1);
            useUsSymbols(priceOneFormat);

            amountNegativeFormat = new DecimalFormat();
            amountNegativeFormat.setNegativePrefix("-");
            // Exactly two fraction digits, so 1234 prints as 1,234.00. formatNumber shares these
            // formats between Amount0w2Style and MarketVal0w2Style.
            amountNegativeFormat.setMaximumFractionDigits(2);
            amountNegativeFormat.setMinimumFractionDigits(2);
            useUsSymbols(amountNegativeFormat);

            amountPositiveFormat = new DecimalFormat();
            amountPositiveFormat.setPositivePrefix("+");
            amountPositiveFormat.setMaximumFractionDigits(2);
            amountPositiveFormat.setMinimumFractionDigits(2);
            useUsSymbols(amountPositiveFormat);

            amountFormat = new DecimalFormat();
            amountFormat.setMaximumFractionDigits(2);
            amountFormat.setMinimumFractionDigits(2);
            useUsSymbols(amountFormat);

            priceFourNegativeFormat = new DecimalFormat();
            priceFourNegativeFormat.setNegativePrefix("-");
            // Exactly four fraction digits, so 0.5 prints as 0.5000.
            priceFourNegativeFormat.setMaximumFractionDigits(4);
            priceFourNegativeFormat.setMinimumFractionDigits(4);
            useUsSymbols(priceFourNegativeFormat);

            priceFourPositiveFormat = new DecimalFormat();
            priceFourPositiveFormat.setPositivePrefix("+");
            priceFourPositiveFormat.setMaximumFractionDigits(4);
            priceFourPositiveFormat.setMinimumFractionDigits(4);
            useUsSymbols(priceFourPositiveFormat);

            priceFourFormat = new DecimalFormat();
            priceFourFormat.setMaximumFractionDigits(4);
            priceFourFormat.setMinimumFractionDigits(4);
            useUsSymbols(priceFourFormat);

            formatter0w03NegativeFormat = new DecimalFormat();
            formatter0w03NegativeFormat.setNegativePrefix("-");
            // Zero to three fraction digits, so trailing zeros drop: 2.500 prints as 2.5, and 2.0
            // as 2.
            formatter0w03NegativeFormat.setMinimumFractionDigits(0);
            formatter0w03NegativeFormat.setMaximumFractionDigits(3);
            useUsSymbols(formatter0w03NegativeFormat);

            formatter0w03PositiveFormat = new DecimalFormat();
            formatter0w03PositiveFormat.setPositivePrefix("+");
            formatter0w03PositiveFormat.setMinimumFractionDigits(0);
            formatter0w03PositiveFormat.setMaximumFractionDigits(3);
            useUsSymbols(formatter0w03PositiveFormat);

            formatter0w03Format = new DecimalFormat();
            formatter0w03Format.setMinimumFractionDigits(0);
            formatter0w03Format.setMaximumFractionDigits(3);
            useUsSymbols(formatter0w03Format);

            formatter0w04NegativeFormat = new DecimalFormat();
            formatter0w04NegativeFormat.setNegativePrefix("-");
            // Zero to four fraction digits: 1.23456 prints as 1.2346, and 7.0 as 7.
            formatter0w04NegativeFormat.setMinimumFractionDigits(0);
            formatter0w04NegativeFormat.setMaximumFractionDigits(4);
            useUsSymbols(formatter0w04NegativeFormat);

            formatter0w04PositiveFormat = new DecimalFormat();
            formatter0w04PositiveFormat.setPositivePrefix("+");
            formatter0w04PositiveFormat.setMinimumFractionDigits(0);
            formatter0w04PositiveFormat.setMaximumFractionDigits(4);
            useUsSymbols(formatter0w04PositiveFormat);

            formatter0w04Format = new DecimalFormat();
            formatter0w04Format.setMinimumFractionDigits(0);
            formatter0w04Format.setMaximumFractionDigits(4);
            useUsSymbols(formatter0w04Format);

            priceFiveNegativeFormat = new DecimalFormat();
            priceFiveNegativeFormat.setNegativePrefix("-");
            // Exactly five fraction digits, so 1.5 prints as 1.50000.
            priceFiveNegativeFormat.setMaximumFractionDigits(5);
            priceFiveNegativeFormat.setMinimumFractionDigits(5);
            useUsSymbols(priceFiveNegativeFormat);

            priceFivePositiveFormat = new DecimalFormat();
            priceFivePositiveFormat.setPositivePrefix("+");
            priceFivePositiveFormat.setMaximumFractionDigits(5);
            priceFivePositiveFormat.setMinimumFractionDigits(5);
            useUsSymbols(priceFivePositiveFormat);

            priceFiveFormat = new DecimalFormat();
            priceFiveFormat.setMaximumFractionDigits(5);
            priceFiveFormat.setMinimumFractionDigits(5);
            useUsSymbols(priceFiveFormat);
        }
        return instance;
    }

    /**
     * Accepts ASCII letters and digits unconditionally. Any other character passes only if the
     * list holds its code in hex, lowercase or uppercase. For example, "a-b" passes with ["2d"] or
     * ["2D"] because '-' is 0x2D, and fails with ["2e"]. A null list allows everything, an empty
     * string returns true, and a null str throws before the try.
     */
    public static boolean containsOnlyAllowedChars(String str, List<String> __) {
        if (str.length() == 0) return true;
        try {
            str.getBytes("utf-8");
            for (int n = 0; n < str.length(); n++) {
                char c = str.charAt(n);
                // The three ranges excluded here are '0'-'9' (0x30-0x39), 'A'-'Z' (0x41-0x5A) and
                // 'a'-'z' (0x61-0x7A); only characters outside all of them reach the list check.
                if ((c <= 0x2F || c >= 0x3A) && (c <= 0x40 || c >= 0x5B) && (c <= 0x60 || c >= 0x7B)) {
                    // %02x pads to at least two digits but never truncates, so a character above
                    // 0xFF such as '€' is looked up as "20ac".
                    if (__ != null && !__.contains(String.format("%02x", (int) c)))
                        if (__ != null && !__.contains(String.format("%02X", (int) c)))
                            return false;
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Requires the whole string to be ASCII letters and digits with at least one of each. So
     * "abc1" matches, while "abc", "123", "ab 1" and the empty string do not. The pattern is
     * compiled on every call.
     */
    public boolean hasDigitAndLetter(String input) {
        // Regular expression pattern to match at least one digit and one letter
        String pattern = "^(?=.*[0-9])(?=.*[a-zA-Z])([a-zA-Z0-9]+)$";

        // Compile the pattern
        Pattern regex = Pattern.compile(pattern);

        // Use the matcher to check for the pattern in the input string
        return regex.matcher(input).matches();
    }

    /**
     * True when any of the patterns tried by parseDate accepts the text.
     */
    public boolean isValidDate(String aDate) {
        return parseDate(aDate) != null;
    }

    /**
     * Inverts the three checks: "YES" means none of them found anything. || short-circuits, so the
     * cheap tag check runs first, and the process launched by checkSuWhich only starts when the
     * tag and path checks both answered "NO".
     */
    public String isNotRooted() {
        return (checkTestKeys().equals("YES") || checkSuBinaries().equals("YES") || checkSuWhich().equals("YES")) ? "NO" : "YES";
    }

    /**
     * Turns text such as "1,250K" into 1250000.0. A trailing uppercase K, M or B sets a multiplier
     * of a thousand, a million or a billion, grouping separators are removed, and the rest goes to
     * Double.parseDouble. Text that still fails to parse, including a lowercase suffix or an empty
     * string, returns 0.0; a null argument throws.
     */
    public Double parseAbbreviatedNumber(String aNumber) {
        String numberStr;
        double multiplier;
        if (aNumber.endsWith("K") || aNumber.endsWith("M") || aNumber.endsWith("B")) {
            numberStr = aNumber.substring(0, aNumber.length() - 1).replace(String.valueOf(Utility.groupingSeparator), "");
            multiplier = aNumber.endsWith("K") ? 1000.0 : aNumber.endsWith("M") ? 1000000.0 : 1000000000.0;
        } else {
            numberStr = aNumber.replace(String.valueOf(Utility.groupingSeparator), "");
            multiplier = 1.0;
        }
        double returnVal = 0.0;
        try {
            returnVal = Double.parseDouble(numberStr) * multiplier;
        } catch (NumberFormatException e) {
            // Do nothing
        }
        return returnVal;
    }

    /**
     * Removes every '%' anywhere in the string, so "12.5%" becomes "12.5".
     */
    public String removePercent(String str) {
        return str.replace("%", "");
    }

    /**
     * Focus must move first because the input method shows for the focused view. The flag 1 is
     * InputMethodManager.SHOW_IMPLICIT, marking the request as implicit rather than user-forced.
     */
    public void focusAndShowKeyboard(EditText input) {
        input.requestFocus(); // move the focus to the view
        InputMethodManager imeManager = (InputMethodManager) WatchListItem.getInstance().getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imeManager.showSoftInput(input, 1);
    }

    /**
     * Selects both the format family and the abbreviation rule in formatNumber. VolumeStyle,
     * QuantityStyle and Quantity9w0Style share the whole-number formats, and Amount0w2Style and
     * MarketVal0w2Style share the two-digit ones. Members of each group differ only in when they
     * shorten to K, M or B.
     */
    public enum NumberStyle {
        NoStyle,
        PriceStyle,
        PriceMinTwoStyle,
        VolumeStyle,
        QuantityStyle,
        PriceOneStyle,
        PriceFourStyle,
        Amount0w2Style,
        Quantity9w0Style,
        Formatter0w03Style,
        Formatter0w04Style,
        MarketVal0w2Style,
        PriceFiveStyle
    }

    /**
     * Reformats numeric text in two steps. The first switch chooses the style's Negative, Positive
     * or plain format from the text's leading sign. The second parses the text with that format
     * and prints it again, in some styles after dividing large magnitudes and adding a K, M or B
     * suffix. A parse failure leaves the original text in place, and NoStyle and PriceFiveStyle
     * return the input as given.
     */
    public String formatNumber(String _text, NumberStyle numberStyle) {
        DecimalFormat format = null;
        String text = _text;
        switch (numberStyle) {
            // Choosing by sign keeps parse and format consistent: "+1.5" needs the '+' prefix to
            // parse, and the result is printed again with that same '+'.
            case PriceStyle:
                if (_text.startsWith("-")) {
                    format = priceNegativeFormat;
                } else if (_text.startsWith("+")) {
                    format = pricePositiveFormat;
                } else {
                    format = priceFormat;
                }
                break;
            case PriceMinTwoStyle:
                if (_text.startsWith("-")) {
                    format = priceMinTwoNegativeFormat;
                } else if (_text.startsWith("+")) {
                    format = priceMinTwoPositiveFormat;
                } else {
                    format = priceMinTwoFormat;
                }
                break;
            case VolumeStyle:
            case QuantityStyle:
            case Quantity9w0Style:
                if (_text.startsWith("-")) {
                    format = quantityNegativeFormat;
                } else if (_text.startsWith("+")) {
                    format = quantityPositiveFormat;
                } else {
                    format = quantityFormat;
                }
                break;
            case PriceOneStyle:
                if (_text.startsWith("-")) {
                    format = priceOneNegativeFormat;
                } else if (_text.startsWith("+")) {
                    format = priceOnePositiveFormat;
                } else {
                    format = priceOneFormat;
                }
                break;
            case PriceFourStyle:
                if (_text.startsWith("-")) {
                    format = priceFourNegativeFormat;
                } else if (_text.startsWith("+")) {
                    format = priceFourPositiveFormat;
                } else {
                    format = priceFourFormat;
                }
                break;
            case Amount0w2Style:
            case MarketVal0w2Style:
                if (_text.startsWith("-")) {
                    format = amountNegativeFormat;
                } else if (_text.startsWith("+")) {
                    format = amountPositiveFormat;
                } else {
                    format = amountFormat;
                }
                break;
            case Formatter0w03Style:
                if (_text.startsWith("-")) {
                    format = formatter0w03NegativeFormat;
                } else if (_text.startsWith("+")) {
                    format = formatter0w03PositiveFormat;
                } else {
                    format = formatter0w03Format;
                }
                break;
            case Formatter0w04Style:
                if (_text.startsWith("-")) {
                    format = formatter0w04NegativeFormat;
                } else if (_text.startsWith("+")) {
                    format = formatter0w04PositiveFormat;
                } else {
                    format = formatter0w04Format;
                }
                break;
            case PriceFiveStyle:
                if (_text.startsWith("-")) {
                    format = priceFiveNegativeFormat;
                } else if (_text.startsWith("+")) {
                    format = priceFivePositiveFormat;
                } else {
                    format = priceFiveFormat;
                }
                break;
            default:

                break;
        }
        // Each case parses with the format chosen above. DecimalFormat.parse stops at the first
        // character it cannot use, so a trailing suffix like "K" is ignored rather than failing,
        // and grouping commas are accepted.
        switch (numberStyle) {
            case Formatter0w03Style:
            case Formatter0w04Style:
                try {
                    Number number = format.parse(_text);
                    double val = number.doubleValue();
                    text = format.format(val);
                } catch (Exception e) {
                    // Do nothing
                }
                break;
            // Magnitudes above one billion are shown in millions, and above one million in
            // thousands. So 2,500,000 in VolumeStyle prints as 2,500K, and 3,000,000,000 as
            // 3,000M. Math.abs lets negative values shorten the same way.
            case PriceStyle:
            case PriceMinTwoStyle:
            case VolumeStyle:
                try {
                    Number number = format.parse(_text);
                    double val = number.doubleValue();
                    boolean isM = false;
                    boolean isK = false;
                    if (Math.abs(val) > 1000000000.0) {
                        val /= 1000000.0;
                        isM = true;
                    } else if (Math.abs(val) > 1000000.0) {
                        val /= 1000.0;
                        isK = true;
                    }
                    text = format.format(val);
                    if (isM) {
                        text = text.concat("M");
                    } else if (isK) {
                        text = text.concat("K");
                    }
                } catch (Exception e) {
                    // Do nothing
                }
                break;
            // Whole-number formatting without shortening: "1234.6" becomes "1,235".
            case QuantityStyle:
                try {
                    Number number = format.parse(_text);
                    double val = number.doubleValue();
                    text = format.format(val);
                } catch (Exception e) {
                    // Do nothing
                }
                break;
            // Same thresholds as the price styles above, so 1,500,000 in PriceOneStyle becomes
            // 1,500.0K.
            case PriceOneStyle:
            case PriceFourStyle:
                try {
                    Number number = format.parse(_text);
                    double val = number.doubleValue();
                    boolean isM = false;
                    boolean isK = false;
                    if (Math.abs(val) > 1000000000.0) {
                        val /= 1000000.0;
                        isM = true;
                    } else if (Math.abs(val) > 1000000.0) {
                        val /= 1000.0;
                        isK = true;
                    }
                    text = format.format(val);
                    if (isM) {
                        text = text.concat("M");
                    } else if (isK) {
                        text = text.concat("K");
                    }
                } catch (Exception e) {
                    // Do nothing
                }
                break;
            // Amounts shorten only from higher thresholds: in billions above 1e14, in millions
            // above 1e11, and in thousands above 1e8. For example, 250,000,000 becomes
            // 250,000.00K.
            case Amount0w2Style:
                try {
                    Number number = format.parse(_text);
                    double val = number.doubleValue();
                    boolean isB = false;
                    boolean isM = false;
                    boolean isK = false;
                    if (Math.abs(val) > 100000000000000.0) {
                        val /= 1000000000.0;
                        isB = true;
                    } else if (Math.abs(val) > 100000000000.0) {
                        val /= 1000000.0;
                        isM = true;
                    } else if (Math.abs(val) > 100000000.0) {
                        val /= 1000.0;
                        isK = true;
                    }
                    text = format.format(val);
                    if (isB) {
                        text = text.concat("B");
                    } else if (isM) {
                        text = text.concat("M");
                    } else if (isK) {
                        text = text.concat("K");
                    }
                } catch (Exception e) {
                    // Do nothing
                }
                break;
            // Whole numbers shorten above 1e15, 1e12 and 1e9, and loc records which divisor was
            // applied so the matching suffix is appended. 5,000,000,000 becomes 5,000,000K.
            case Quantity9w0Style:
                try {
                    Number number = format.parse(_text);
                    double val = number.doubleValue();
                    int loc = 0;
                    if (Math.abs(val) > 1000000000000000.0) {
                        val /= 1000000000.0;
                        loc = 1;
                    } else if (Math.abs(val) > 1000000000000.0) {
                        val /= 1000000.0;
                        loc = 2;
                    } else if (Math.abs(val) > 1000000000.0) {
                        val /= 1000.0;
                        loc = 3;
                    }
                    text = format.format(val);
                    if (loc == 1) {
                        text = text.concat("B");
                    } else if (loc == 2) {
                        text = text.concat("M");
                    } else if (loc == 3) {
                        text = text.concat("K");
                    }
                } catch (Exception e) {
                    // Do nothing
                }
                break;
            // Market values share the Amount0w2Style formats but shorten much sooner: in billions
            // above 1e15, in millions above 1e7, and in thousands above 1e5. 25,000,000 becomes
            // 25.00M, and 250,000 becomes 250.00K.
            case MarketVal0w2Style:
                try {
                    Number number = format.parse(_text);
                    double val = number.doubleValue();
                    boolean isB = false;
                    boolean isM = false;
                    boolean isK = false;
                    if (Math.abs(val) > 1000000000000000.0) {
                        val /= 1000000000.0;
                        isB = true;
                    } else if (Math.abs(val) > 10000000.0) {
                        val /= 1000000.0;
                        isM = true;
                    } else if (Math.abs(val) > 100000.0) {
                        val /= 1000.0;
                        isK = true;
                    }
                    text = format.format(val);
                    if (isB) {
                        text = text.concat("B");
                    } else if (isM) {
                        text = text.concat("M");
                    } else if (isK) {
                        text = text.concat("K");
                    }
                } catch (Exception e) {
                    // Do nothing
                }
                break;
            case PriceFiveStyle:
            case NoStyle:
            default:
                break;
        }

        // text starts as the input and is replaced only after a successful format, so the original
        // comes back when parsing failed.
        return text != null ? text : _text;
    }

    /**
     * Renders how long ago a timestamp in milliseconds was, measured against the current time in
     * whole seconds. Up to 60 seconds, and any future timestamp, read as "now".
     */
    public String timeAgo(long timestamp) {
        long now = Calendar.getInstance().getTimeInMillis() / 1000;
        long timeSince = now - timestamp / 1000;
        if (timeSince <= 60) {
            return "now";
        }
        // timeSince / 60 is integer division, so Math.round has nothing left to round. 150 seconds
        // gives 2 and "2m ago", while 3,700 seconds gives 61, fails the minute check and falls
        // through to "1h ago".
        int m = Math.round(timeSince / 60);
        if (m <= 60) {
            return m + "m ago";
        }
        int h = Math.round(timeSince / 3600);
        if (h <= 24) {
            return h + "h ago";
        }
        // Each unit takes over once the previous one exceeds its limit: 25 hours give d = 1, and 8
        // days give w = 1.
        int d = Math.round(timeSince / (24 * 3600));
        if (d <= 7) {
            return d + "d ago";
        }
        int w = Math.round(timeSince / (7 * 24 * 3600));
        // w is an int, so w <= 4.3 admits up to 4 weeks. 31 days gives w = 4 and "4w ago", while
        // 35 days gives w = 5 and falls through to "1mo ago".
        if (w <= 4.3) {
            return w + "w ago";
        }
        // a month is taken as 4.3 weeks, a year as 12 such months
        int mo = Math.round(timeSince / 2600640);
        if (mo <= 12) {
            return mo + "mo ago";
        }
        // Beyond 12 months the count switches to years: 400 days is 34,560,000 seconds, giving mo
        // = 13 and then y = 1, so "1y ago".
        int y = Math.round(timeSince / 31207680);
        return y + "y ago";
    }

    /**
     * Tries the patterns in turn with new SimpleDateFormat objects and returns the first that
     * parses, or null when none does. SimpleDateFormat.parse(String) may stop before the end of
     * the text and is lenient by default, so "31-02-24" rolls over into March rather than failing.
     * Each failed attempt prints its stack trace.
     */
    public Date parseDate(String date) {
        SimpleDateFormat formatter;
        Date dateFromString;

        // "yy" reads two digits in the current century and more digits as written, so a date and
        // time in either form is taken here; "yyyy" would read "24" as the year 24.
        formatter = new SimpleDateFormat(shortYearDateTimeFormat);
        dateFromString = null;
        try {
            dateFromString = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (dateFromString != null) return dateFromString;

        formatter = new SimpleDateFormat(shortYearDateFormat);
        dateFromString = null;
        try {
            dateFromString = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (dateFromString != null) return dateFromString;

        formatter = new SimpleDateFormat(dateFormat);
        dateFromString = null;
        try {
            dateFromString = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (dateFromString != null) return dateFromString;

        formatter = new SimpleDateFormat(dateTimeFormat);
        dateFromString = null;
        try {
            dateFromString = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (dateFromString != null) return dateFromString;

        // Locale.US makes the AM/PM marker parse as "AM" or "PM" regardless of the device
        // language; "hh" is the 12-hour clock.
        formatter = new SimpleDateFormat(usDateTimeFormat, Locale.US);
        dateFromString = null;
        try {
            dateFromString = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateFromString;
    }

    /**
     * Adds a single '%' at the end, even when one is already there.
     */
    public String appendPercent(String str) {
        return str.concat("%");
    }

    /**
     * Linear scan with equals. A duplicate in the list changes nothing, and a null str throws once
     * the list has any element.
     */
    public boolean listContains(String str, ArrayList<String> list) {
        for (int i = 0; i < list.size(); i++)
            if (str.equals(list.get(i)))
                return true;
        return false;
    }

    /**
     * Public entry to the private AES helper; returns null when the key or ciphertext cannot be
     * used.
     */
    public String decryptString(String str, String key) {
        return this.decrypt(str, key);
    }

    /**
     * Hides the soft keyboard through the window token of the activity's focused view. With
     * nothing focused, a new View is made for the current activity so the call has a view to take
     * a token from.
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) WatchListItem.getInstance().getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = WatchListItem.getInstance().getActivity().getCurrentFocus();
        if (currentFocusedView == null) {
            currentFocusedView = new View(WatchListItem.getInstance().getActivity());
        }
        inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

    public String encryptString(String str, String key) {
        return this.encrypt(str, key);
    }

    /**
     * Encodes the string's default-charset bytes. Base64.NO_PADDING drops the trailing '='
     * characters, so "ab" gives YWI rather than YWI=. Without NO_WRAP, the encoder also ends lines
     * with '\n'.
     */
    public String base64Encode(String str) {
        return Base64.encodeToString(str.getBytes(), Base64.NO_PADDING);
    }

    /**
     * Parses the raw XML resource named listName and returns one JSON object per changeList
     * element, each holding a numeric version and a list array of item texts, e.g.
     * {"version":1.2,"list":["a","b"]}. The root must be named dbchangeList in any letter case,
     * else the array is empty. Any error, including a changeList without a version or list child,
     * discards everything read so far and returns an empty array.
     */
    public JSONArray readDbChangeList(String listName) {
        JSONArray jsonArray = new JSONArray();
        Document document;
        String list = listName;

        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();

            // getIdentifier returns 0 for an unknown name, and openRawResource then throws; being
            // inside the try, that also ends in an empty result.
            document = documentBuilder.parse(WatchListItem.getInstance().getAppContext().getResources().openRawResource(WatchListItem.getInstance().getAppContext().getResources().getIdentifier(list, "raw", WatchListItem.getInstance().getAppContext().getPackageName())));
            Element root = document.getDocumentElement();
            root.normalize();


            if (!root.getNodeName().equalsIgnoreCase("dbchangeList")) return jsonArray;
            // getElementsByTagName searches all descendants, not just direct children, and so do
            // the version, list and item lookups below; each takes the first match in document
            // order.
            NodeList items = document.getElementsByTagName("changeList");

            // read the items
            for (int i = 0; i < items.getLength(); i++) {
                Node itemNode = items.item(i);
                if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element itemElement = (Element) itemNode;
                    JSONObject jsonObject = new JSONObject();
                    NodeList tmpNodeList;
                    Node tmpNode;
                    String tmpStr;

                    tmpNodeList = itemElement.getElementsByTagName("version");
                    tmpNode = tmpNodeList.item(0);
                    tmpStr = tmpNode.getTextContent();
                    // A version that is not a number throws NumberFormatException here, which
                    // empties the whole result.
                    jsonObject.put("version", Double.parseDouble(tmpStr));

                    tmpNodeList = itemElement.getElementsByTagName("list");
                    tmpNode = tmpNodeList.item(0);
                    if (tmpNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element lElement = (Element) tmpNode;
                        NodeList lItems = lElement.getElementsByTagName("item");
                        JSONArray lList = new JSONArray();
                        for (int j = 0; j < lItems.getLength(); j++) {
                            Node lItem = lItems.item(j);
                            if (lItem.getNodeType() == Node.ELEMENT_NODE) {
                                lList.put(lItem.getTextContent());
                            }
                        }
                        jsonObject.put("list", lList);
                        jsonArray.put(jsonObject);
                    }
                }
            }
        } catch (Exception e) {
            if (Trading.debugEnabled)
                Log.e("Utility", "Exception while reading DB change list - " + list + " - " + e.getMessage());
            jsonArray = new JSONArray();
        }

        return jsonArray;
    }

    /**
     * Reads a raw resource as UTF-8 and parses it as a JSON array; a read or parse failure logs
     * when debugging is on and returns an empty array. Looking up and opening the resource happen
     * before the try, so an unknown name throws Resources.NotFoundException to the caller.
     */
    public JSONArray readJsonArrayResource(String resourceName) {
        InputStream resourceReader = WatchListItem.getInstance().getAppContext().getResources().openRawResource(WatchListItem.getInstance().getAppContext().getResources().getIdentifier(resourceName, "raw", WatchListItem.getInstance().getAppContext().getPackageName()));
        JSONArray jsonArray = null;
        try {
            // The buffer is sized from available() and filled with a single read call.
            byte[] b = new byte[Integer.valueOf(resourceReader.available())];
            resourceReader.read(b);
            resourceReader.close();
            String json = new String(b, "utf-8");
            jsonArray = new JSONArray(json);
        } catch (Exception e) {
            if (Trading.debugEnabled)
                Log.e("Utility", "Exception while reading " + resourceName + " - " + e.getMessage());
        }
        if (jsonArray == null) jsonArray = new JSONArray();
        return jsonArray;
    }

    /**
     * Same steps as readJsonArrayResource, but for a JSON object, falling back to an empty object;
     * an unknown resource name likewise throws before the try.
     */
    public JSONObject readJsonObjectResource(String resourceName) {
        InputStream resourceReader = WatchListItem.getInstance().getAppContext().getResources().openRawResource(WatchListItem.getInstance().getAppContext().getResources().getIdentifier(resourceName, "raw", WatchListItem.getInstance().getAppContext().getPackageName()));
        JSONObject jsonObject = null;
        try {
            byte[] b = new byte[Integer.valueOf(resourceReader.available())];
            resourceReader.read(b);
            resourceReader.close();
            String json = new String(b, "utf-8");
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            if (Trading.debugEnabled)
                Log.e("Utility", "Exception while reading " + resourceName + " - " + e.getMessage());
        }
        if (jsonObject == null) jsonObject = new JSONObject();
        return jsonObject;
    }

    /**
     * Builds a map from an XML resource of entries like <entry key="k">v</entry>. A start tag
     * named entry sets the key, text sets the value, and every end tag stores the current pair,
     * with later duplicates overwriting earlier ones. key and value are never reset, so the end
     * tag of an enclosing element stores the last pair again. An end tag before any key or value
     * throws, which stops parsing but keeps the entries already stored; the parser is closed in
     * finally.
     */
    public Map<String, String> readXmlMap(String resourceName) {
        String key = null;
        String name;
        String value = null;
        Map<String, String> map = new HashMap<String, String>();
        XmlResourceParser xmlParser = WatchListItem.getInstance().getAppContext().getResources().getXml(
                WatchListItem.getInstance().getAppContext().getResources().getIdentifier(resourceName, "xml", WatchListItem.getInstance().getAppContext().getPackageName()));
        try {
            // iterate through all of the tags in the xml file
            while (true) {
                // END_DOCUMENT matches none of the three branches, so the check after them only
                // ends the loop.
                int eventType = xmlParser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    name = xmlParser.getName();
                    if (name.equals("entry")) {
                        key = xmlParser.getAttributeValue(null, "key");
                        if (key == null)
                            throw new SLException("Key is NULL");
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    value = xmlParser.getText();
                    if (value == null)
                        throw new SLException("Value is NULL");
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (value != null && key != null) {
                        map.put(key, value);
                    } else {
                        throw new SLException("Key or Value is NULL");
                    }
                }
                if (eventType == XmlPullParser.END_DOCUMENT)
                    break;
            }
        } catch (Exception e) {
            if (Trading.debugEnabled)
                Log.e("Utility", "Exception while mapping - " + e.getMessage());
        } finally {
            xmlParser.close();
        }
        return map;
    }

    /**
     * Converts the display height from pixels to dp by dividing by density and truncating, e.g.
     * 2,400 px at density 2.75 gives 872 dp.
     */
    public Integer getScreenHeightDp() {
        Integer returnVal = (int) (WatchListItem.getInstance().getAppContext().getResources().getDisplayMetrics().heightPixels / WatchListItem.getInstance().getAppContext().getResources().getDisplayMetrics().density);
        return returnVal;
    }

    /**
     * Same conversion for the width: 1,080 px at density 2.75 gives 392 dp.
     */
    public Integer getScreenWidthDp() {
        Integer returnVal = (int) (WatchListItem.getInstance().getAppContext().getResources().getDisplayMetrics().widthPixels / WatchListItem.getInstance().getAppContext().getResources().getDisplayMetrics().density);
        return returnVal;
    }

    /**
     * Returns the top of the window's visible display frame, the height in pixels above the app's
     * visible area, as the window is currently laid out.
     */
    public int getStatusBarHeight() {
        Rect rectangle = new Rect();
        Window window = WatchListItem.getInstance().getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    /**
     * Copies each element as text via optString. With translated true, each string goes through
     * LanguageManager.translate, and the original is kept when that returns null. A null array
     * gives null, and a null translated flag throws on unboxing.
     */
    public String[] jsonArrayToStrings(JSONArray jsonArray, Boolean translated) {
        String[] strings = null;
        if (jsonArray != null) {
            int count = jsonArray.length();
            strings = new String[count];
            for (int i = 0; i < count; i++) {
                if (translated) {
                    strings[i] = LanguageManager.getInstance().translate(jsonArray.optString(i)) != null ? LanguageManager.getInstance().translate(jsonArray.optString(i)) : jsonArray.optString(i);
                } else {
                    strings[i] = jsonArray.optString(i);
                }
            }
        }
        return strings;
    }

    /**
     * Like jsonArrayToStrings but one slot longer, with prependString at index 0 and element i-1
     * at index i: ["a","b"] with "All" gives ["All","a","b"]. The prepended string is translated
     * too when asked, and a null array still returns null.
     */
    public String[] prependToStrings(JSONArray jsonArray, Boolean translated, String prependString) {
        String[] strings = null;
        if (jsonArray != null) {
            int count = jsonArray.length() + 1;
            strings = new String[count];
            for (int i = 0; i < count; i++) {
                if (translated) {
                    if (i == 0) {
                        strings[i] = LanguageManager.getInstance().translate(prependString) != null ? LanguageManager.getInstance().translate(prependString) : prependString;
                    } else {
                        strings[i] = LanguageManager.getInstance().translate(jsonArray.optString(i - 1)) != null ? LanguageManager.getInstance().translate(jsonArray.optString(i - 1)) : jsonArray.optString(i - 1);
                    }
                } else {
                    if (i == 0) {
                        strings[i] = prependString;
                    } else {
                        strings[i] = jsonArray.optString(i - 1);
                    }
                }
            }
        }
        return strings;
    }

    /**
     * True when every character is an ASCII letter, digit or one of ! @ $ % ^ & * + #. "Pa$$1"
     * passes, "a b" fails on the space, and an empty string passes.
     */
    public boolean isValidInput(String input) {
        // Regular expression pattern to match any character outside the allowed set
        String pattern = "[^a-zA-Z0-9!@$%^&*+#]";

        // Compile the pattern
        Pattern regex = Pattern.compile(pattern);

        // Use the matcher to find the pattern in the input string
        return !regex.matcher(input).find();
    }

}
