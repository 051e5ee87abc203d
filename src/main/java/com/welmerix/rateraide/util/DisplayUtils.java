/*
 * Formatting and small UI helpers: pace colours, custom-tab browser intents, number, percent,
 * duration and date strings, toasts, package checks and text clean-up. Several formatters and the
 * three pace colours are built lazily on first use and kept in static fields for reuse, with no
 * synchronization around that set-up. Keys are comma-separated strings: buildKey writes entity,
 * seconds since epoch and an optional type, and firstField, parseSecondsMillis, parseSecondsField,
 * parseThirdInt and appendCount read those fields back, while toPairKey and formatDateKey produce
 * a separate year-month form.
 */
package com.welmerix.rateraide.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.welmerix.rateraide.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.PeriodFormatterBuilder;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class DisplayUtils {

    private static DecimalFormat oneDecimalFormat = null;
    private static NumberFormat percentFormat;
    private static DecimalFormat wholeNumberFormat;
    private static DateTimeZone pacificZone = DateTimeZone.forID("America/Los_Angeles");
    private static org.joda.time.format.DateTimeFormatter dateTimeFormatter = null;

    /**
     * Zero means the colours are not yet loaded; speedColor fills all three on its first call.
     */
    private static int badColor = 0;
    private static int goodColor = 0;
    private static int slowColor = 0;

    /**
     * Returns the good colour when either value is zero, which also avoids dividing by zero;
     * otherwise the ratio allotted/duration picks the colour.
     */
    public static int speedColor(long allotted, long duration, Context context) {
        if (0 == badColor) {
            badColor = context.getResources().getColor(R.color.ra_speed_bad);
            goodColor = context.getResources().getColor(R.color.ra_speed_good);
            slowColor = context.getResources().getColor(R.color.ra_speed_slow);
        }
        int color;
        if (0 == allotted || 0 == duration) {
            color = goodColor;
        } else {
            double ratio = (double)allotted / duration;
            // For example allotted 100 with duration 100 gives 1.0 (good), 99/100 gives 0.99
            // (slow) and 97/100 gives 0.97 (bad).
            if (ratio >= 1.0) {
                color = goodColor;
            } else if (ratio < 0.98) {
                color = badColor;
            } else {
                color = slowColor;
            }
        }
        return color;
    }

    /**
     * Bundle.putBinder exists only from API 18, so the custom-tab extras (a null session binder
     * and title visibility 1 or 0) and FLAG_ACTIVITY_CLEAR_TOP are added only there; older
     * versions get a bare ACTION_VIEW intent.
     */
    public static Intent customTabIntent(String url, boolean showTitle) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Bundle extras = new Bundle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            extras.putBinder("android.support.customtabs.extra.SESSION", null);
            extras.putInt("android.support.customtabs.extra.TITLE_VISIBILITY",
                    showTitle ? 1 : 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * Both build fields are upper-cased and joined by one space, e.g. manufacturer "abc" and model
     * "x1" give "ABC X1".
     */
    public static String deviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return manufacturer.toUpperCase() + " " + model.toUpperCase();
    }

    /**
     * Always prints exactly one fraction digit with half-up rounding, e.g. 2.25 gives "2.3" and 3
     * gives "3.0".
     */
    public static String formatOneDecimal(double amount) {
        if (null == oneDecimalFormat) {
            oneDecimalFormat = new DecimalFormat();
            oneDecimalFormat.setMinimumFractionDigits(1);
            oneDecimalFormat.setMaximumFractionDigits(1);
            oneDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        }
        return oneDecimalFormat.format(amount);
    }

    /**
     * Construct key as "year-month".
     */
    public static String toPairKey(int month, int year) {
        return Integer.toString(year) + "-" + Integer.toString(month);
    }

    /**
     * Rebuild the key from its first two fields followed by the count.
     */
    public static String appendCount(int count, String key) {
        // Needs at least two comma fields, or indexing throws ArrayIndexOutOfBoundsException;
        // fields after the second are dropped, e.g. "a,100,3" with count 5 gives "a,100,5".
        String[] parts = key.split(",");
        return parts[0] + "," + parts[1] + "," + Integer.toString(count);
    }

    /**
     * Formats the absolute value and prefixes "-" for negatives; hours appear only when nonzero,
     * e.g. 65,000 gives "1:05", 3,725,000 gives "1:02:05" and -65,000 gives "-1:05".
     */
    public static String formatDuration(long millis) {
        boolean isNegative = millis < 0;
        Duration duration = new Duration(Math.abs(millis));
        PeriodFormatterBuilder fmt = new PeriodFormatterBuilder();
        fmt.appendHours().appendSuffix(":");
        fmt.printZeroAlways();
        // Minutes are padded to two digits only when an hours field precedes them.
        fmt.minimumPrintedDigits(duration.getStandardHours() > 0 ? 2 : 1);
        fmt.appendMinutes().appendSuffix(":");
        fmt.minimumPrintedDigits(2);
        fmt.appendSeconds();

        String durString = fmt.toFormatter().print(duration.toPeriod()).trim();
        if (isNegative) {
            durString = "" + "-" + durString;
        }
        return durString;
    }

    /**
     * Rounds to the nearest whole minute first; showNeg only makes the hours field print even when
     * zero, while minutes always print, and the empty suffixes leave no separator between them.
     */
    public static String formatDurationRounded(long millis, boolean showNeg) {
        millis = TimeUtils.roundToNearestMinute(millis);

        PeriodFormatterBuilder fmt = new PeriodFormatterBuilder();
        if (showNeg) {
            fmt.printZeroAlways();
        }
        fmt.appendHours().appendSuffix("");
        fmt.printZeroAlways();
        fmt.appendMinutes().appendSuffix("");

        return fmt.toFormatter().print(new Duration(millis).toPeriod()).trim();
    }

    /**
     * Counts above zero get grouping from the "#,###" pattern, e.g. 12345 gives "12,345" where the
     * locale groups with commas; zero or negative counts print no number, leaving only a space and
     * the units when units is non-null.
     */
    public static String formatCount(long count, String units) {
        if (null == wholeNumberFormat) {
            wholeNumberFormat = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.getDefault());
            wholeNumberFormat.applyPattern("#,###");
        }
        StringBuilder countString = new StringBuilder();
        if (count > 0) {
            countString.append(wholeNumberFormat.format(count));
        } else {
            countString.append("");
        }

        if (null != units) {
            countString.append(' ');
            countString.append(units);
            if (1 != count) {
                countString.append("");
            }
        }
        return countString.toString();
    }

    // Encode date as seconds
    public static String buildKey(String entity, long msSinceEpoch, int txType) {
        String key = entity + "," + Long.toString(msSinceEpoch / 1000);
        if (txType > 0) {
            key = key + "," + Integer.toString(txType);
        }
        return key;
    }

    /**
     * Input is a fraction, so 0.5 prints as 50.0%; in range, digits past one decimal are
     * truncated, not rounded, e.g. 0.12349 gives 12.3%, while 9.99 and above and negatives map to
     * fixed strings.
     */
    public static String formatPercent(double value) {
        if (null == percentFormat) {
            percentFormat = NumberFormat.getPercentInstance(Locale.getDefault());
            percentFormat.setMaximumFractionDigits(1);
            percentFormat.setMinimumFractionDigits(1);
            percentFormat.setRoundingMode(RoundingMode.DOWN);
        }

        if (value >= 9.99) {
            return "+999.9%";
        } else if (value < 0.0) {
            return "0%";
        } else {
            return percentFormat.format(value);
        }
    }

    public static String formatDateTime(DateTime time) {
        if (null == dateTimeFormatter) {
            dateTimeFormatter = org.joda.time.format.DateTimeFormat.shortDateTime();
        }
        return dateTimeFormatter.print(time);
    }

    /**
     * Months are not zero-padded, so month 3 yields a key ending in "-3".
     */
    public static String formatDateKey(DateTime time) {
        return toPairKey(time.getMonthOfYear(), time.getYear());
    }

    public static String firstField(String key) {
        String[] parts = key.split(",");
        return parts[0];
    }

    /**
     * Multiplying by 1000L keeps the product in long, avoiding int overflow; Integer.parseInt
     * makes a fractional field like "12.5" throw NumberFormatException, and a key with no second
     * field gives 0, e.g. "a,7" gives 7000.
     */
    public static long parseSecondsMillis(String key) {
        String[] parts = key.split(",");
        return parts.length > 1 ? Integer.parseInt(parts[1]) * 1000L : 0;
    }

    /**
     * Anything from the first "." in the second field is dropped before parsing, so "a,12.9" gives
     * 12 (truncation, not rounding); a key with no comma gives 0.
     */
    public static long parseSecondsField(String key) {
        String[] parts = key.split(",");
        if (parts.length > 1 && parts[1].contains(".")) {
            int index = parts[1].indexOf(".");
            parts[1] = parts[1].substring(0, index);
        }
        long time = parts.length > 1 ? Long.parseLong(parts[1]) : 0;
        return time;
    }


    /**
     * Reads a third field such as the type from buildKey or the count from appendCount, and
     * returns 0 when the key has fewer than three fields.
     */
    public static int parseThirdInt(String key) {
        String[] parts = key.split(",");
        return parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
    }

    public static String formatDateRange(DateTime start, DateTime end) {
        String startString = formatDateTime(start);
        String endString = formatDateTime(end);
        return startString + " - " + endString;
    }

    /**
     * A null message is replaced by a fixed placeholder instead of being passed to Toast.
     */
    public static void showShortToast(Context context, String message) {
        if (null == message) {
            message = "OOPS";
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String message) {
        if (null == message) {
            message = "OOPS";
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * printZeroRarelyLast omits zero fields unless every field is zero, in which case only seconds
     * print, e.g. 0 gives "0"; the empty suffixes put no separators between fields.
     */
    public static String formatHms(long millis) {
        PeriodFormatterBuilder fmt = new PeriodFormatterBuilder();
        fmt.printZeroRarelyLast();
        fmt.appendHours().appendSuffix("");
        fmt.appendMinutes().appendSuffix("");
        fmt.appendSeconds().appendSuffix("");

        return fmt.toFormatter().print(new Duration(millis).toPeriod()).trim();
    }

    /**
     * Replacements are case-insensitive and run in order; removing the first phrase can leave
     * extra spaces, which are not trimmed.
     */
    public static String shortenLabel(String label) {
        return label.replaceAll("(?i)side by side", "").replaceAll("(?i)experimental", "EXP")
                .replaceAll("(?i)result review", "RR");
    }

    /**
     * Only NameNotFoundException counts as not installed; the returned package info is not used
     * beyond proving the lookup succeeded.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static String stripUrlPrefix(String url) {
        if (url.startsWith("https://")) {
            url = url.substring(8);
        }
        if (url.startsWith("http://")) {
            url = url.substring(7);
        }
        if (url.startsWith("")) {
            url = url.substring(4);
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Upper-cases a letter only at the start or after whitespace and leaves all other letters as
     * they are, e.g. "ab-cd ef" gives "Ab-cd Ef".
     */
    public static String capitalizeWords(String input) {

        char[] retChars = input.toCharArray();
        boolean lastWasSpace = true;
        for (int x = 0; x < retChars.length; ++x) {
            if (Character.isLetter(retChars[x])) {
                if (lastWasSpace) {
                    retChars[x] = Character.toUpperCase(retChars[x]);
                }
                lastWasSpace = false;
            } else {
                lastWasSpace = Character.isWhitespace(retChars[x]);
            }
        }
        return new String(retChars);
    }

    /**
     * BigDecimal.valueOf works from the double's decimal string, and HALF_EVEN sends ties to the
     * even neighbour, e.g. 2.5 gives 2 and 3.5 gives 4; NaN or infinite input throws
     * NumberFormatException.
     */
    public static long roundToLong(double doubleValue) {
        BigDecimal roundedDecimal = BigDecimal.valueOf(doubleValue).setScale(0, RoundingMode.HALF_EVEN);
        return roundedDecimal.longValue();
    }
}
