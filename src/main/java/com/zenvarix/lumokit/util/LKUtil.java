/*
 * Static helpers shared across the kit: tagged logging, local and UTC time conversion and
 * formatting, text and file reading, MD5 hex digests, image and JSON checks, random IDs, locale
 * strings, and a per-second metabolic rate built from the profile held by LKLumoKitMgr. The
 * methods keep no state between calls, and every formatter is built fresh with Locale.US. The time
 * helpers read the device's default zone through Calendar.getInstance(), so their results change
 * with the device's zone setting.
 */
package com.zenvarix.lumokit.util;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.zenvarix.lumokit.core.LKCommonConstants;
import com.zenvarix.lumokit.core.LKLumoKitMgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class LKUtil {
    private static final String LOG_TAG = "LUMOKit";

    /**
     * Each log line goes under the shared tag, prefixed with the simple class name of the object
     * passed in, so the caller's class shows in the message.
     */
    public static void logd(Object logTagObj, String message) {
        Log.d(LOG_TAG, format("%s:%s", logTagObj.getClass().getSimpleName(), message));
    }

    public static void logi(Object logTagObj, String message) {
        Log.i(LOG_TAG, format("%s:%s", logTagObj.getClass().getSimpleName(), message));
    }

    public static void loge(Object logTagObj, String message) {
        Log.e(LOG_TAG, format("%s:%s", logTagObj.getClass().getSimpleName(), message));
    }

    public static void loge(Object logTagObj, String message, Throwable ex) {
        Log.e(LOG_TAG, format("%s:%s", logTagObj.getClass().getSimpleName(), message), ex);
    }

    public static void assertOrLog(Object assertTagObj, String failMessage, boolean assertCondition) {
        if (!assertCondition) {
            Log.e(LOG_TAG, format("%s:%s assert failed", assertTagObj.getClass().getSimpleName(), failMessage));
        }
    }

    /**
     * Unlike the boolean overload, this one has no condition and always logs the exception at
     * error level.
     */
    public static void assertOrLog(Object assertTagObj, String failMessage, Exception e) {
        LKUtil.loge(assertTagObj, failMessage, e);
    }

    /**
     * The offset is the zone's offset at the moment of the call, DST included if it applies now,
     * and it is applied to whatever instant is passed in.
     */
    public static long localEpochToUtcEpoch(long tlocalMillis) {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        Date d = new Date();
        int offset = tz.getOffset(d.getTime());
        return tlocalMillis - offset;
    }

    public static long utcEpochToLocalEpoch(long utcMillis) {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        Date d = new Date();
        int offset = tz.getOffset(d.getTime());
        return utcMillis + offset;
    }


    /*
     * Returns number of seconds in current time zone referenced by the current timestamp while honoring DST in current zone.
     * E.g. if the time zone is EST, this method will return a value X given the current time is 5:00pm PST, and X will map to 8:00pm
     */
    public static long getTLocalSecsInCurrTimeZone(final Date d) {
        // Unlike the two conversions above, the offset here is looked up for the given instant.
        // Example: 3,600,000 ms in a UTC+2 zone gives (3,600,000 + 7,200,000) / 1000 = 10,800
        // seconds.
        long millisSinceEpoch = d.getTime();
        int offset = Calendar.getInstance().getTimeZone().getOffset(millisSinceEpoch);
        long tlocal = (millisSinceEpoch + offset) / 1000;
        logd(LKUtil.class, format("offset=%d t=%d tlocal=%d", offset, millisSinceEpoch / 1000, tlocal));
        return tlocal;
    }

    public static Date dateFromLocalDateStr(final String format, final String inStr) throws ParseException {
        // The string is parsed in the device's default zone; Locale.US keeps month and day names
        // in English whatever the device language.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return sdf.parse(inStr);
    }

    public static String getLocalDateStr(final String format) {
        return getLocalDateStr(format, new Date());
    }

    public static String getLocalDateStr(final String format, final Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return sdf.format(date);
    }

    public static String getFormattedUTCDateFromMillis(long millis, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        // The zone is set on the formatter's calendar, so the output is UTC no matter what zone
        // the device is in.
        sdf.getCalendar().setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(millis));
    }

    public static String stringFromBufferedReader(BufferedReader r) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            // A newline goes before each line, not after it, so lines "a" and "b" give "\na\nb".
            // An empty reader gives "".
            sb.append('\n').append(line);
        }
        return sb.toString();
    }

    public static String format(final String formatStr, Object... args) {
        // Locale.US keeps ASCII digits and '.' as the decimal separator, whatever the device
        // locale.
        return String.format(Locale.US, formatStr, args);
    }

    public static boolean isJson(final String s) {
        String trimmedStr = s.trim();
        // Only the first non-blank character is checked, so "{x" passes. A null argument throws on
        // trim.
        return trimmedStr.startsWith("{") || trimmedStr.startsWith("[");
    }

    public static String md5sum(final String s) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(s.getBytes("UTF-8"));
        byte byteData[] = md.digest();

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < byteData.length; i++) {
            String hex = Integer.toHexString(byteData[i] & 0xff);
            // A byte below 16 gives a single hex digit and gets a leading zero, so 0x0a becomes
            // "0a" and each of the 16 digest bytes adds two characters, 32 in all.
            if (hex.length() == 1)
                sb.append('0');
            sb.append(hex);
        }
        return sb.toString();
    }

    public static boolean isImage(final String path) {
        File file = new File(path);
        BitmapFactory.Options options;
        if (file != null && file.exists()) {
            options = new BitmapFactory.Options();
            // Only the image size is read, not the pixels. When the file can't be decoded,
            // outWidth and outHeight stay -1.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            if (options.outWidth != -1 && options.outHeight != -1) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static String getTextFromFile(final String path) {
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            try {
                // The nested finally closes the reader whether reading succeeds or throws. Its
                // IOException reaches the catch below.
                return stringFromBufferedReader(br);
            } finally {
                br.close();
            }

        } catch (FileNotFoundException e) {
            Log.e(LKUtil.class.getSimpleName(), "bad file", e);
        } catch (UnsupportedEncodingException e) {
            Log.e(LKUtil.class.getSimpleName(), "bad file", e);
        } catch (IOException e) {
            Log.e(LKUtil.class.getSimpleName(), "io error", e);
        }

        // Any open, encoding or read error is logged and turned into an empty string, so callers
        // can't tell a failure from an empty file.
        return "";
    }

    public static String generateSensorId() {
        UUID id = UUID.randomUUID();
        // A random UUID with its dashes removed: 32 lowercase hex characters.
        return id.toString().replaceAll("-", "").toLowerCase();
    }

    public static double getSMR(LKLumoKitMgr lumoKitMgr) {
        int age = lumoKitMgr.getAge();
        // Profile values out of range are replaced with defaults before the formula is applied:
        // age 5 or under becomes 35, a height outside 50–300 cm becomes 170, a weight of 10 kg or
        // less becomes 65.
        if (age <= 5) {
            age = 35;
        }
        double height_cms = lumoKitMgr.getHeightMeters() * 100;
        if (height_cms < 50 || height_cms > 300) {
            height_cms = 170;
        }
        double weight = lumoKitMgr.getWeightKgs();
        if (weight <= 10) {
            weight = 65;
        }

        LKCommonConstants.LKGender gender = lumoKitMgr.getGender();
        logd(LKUtil.class, format("age=%d height=%f weight=%f, gender=%s", age, height_cms, weight, gender.toString()));

        double rmr = 0;
        // Any gender other than MALE takes the -161 branch. Example: a male aged 30, 175 cm, 70 kg
        // gives 700 + 1093.75 − 150 + 5 = 1648.75.
        if (gender == LKCommonConstants.LKGender.MALE) {
            rmr = (10 * weight) + (6.25 * height_cms) - (age * 5) + 5;
        } else {
            rmr = (10 * weight) + (6.25 * height_cms) - (age * 5) - 161;
        }


        // The daily value is scaled by 1.2 and divided by 86,400 seconds per day. For the example
        // above, 1.2 × 1648.75 / 86400 ≈ 0.0229 per second.
        double smr = (1.2 * rmr) / (60 * 60 * 24);
        logd(LKUtil.class, format("smr=%f", smr));
        return smr;
    }

    /**
     * Returns a string representation of locale. E.g en_US, es_MX
     */
    public static String getLocaleString(Locale locale) {
        String lang;
        if (locale.getLanguage() != null) {
            lang = locale.getLanguage();
        } else {
            lang = "en";
        }
        // Language and country are joined with an underscore, so language "es" and country "MX"
        // give "es_MX".
        return format("%s_%s", lang, locale.getCountry() != null ? locale.getCountry() : "US");
    }
}
