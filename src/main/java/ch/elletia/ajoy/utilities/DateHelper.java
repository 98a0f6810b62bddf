package ch.elletia.ajoy.utilities;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import ch.elletia.ajoy.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A helper class to handle date and time formats.
 */
public class DateHelper {

    /**
     * Format given date into date string, based on system date format setting.
     */
    public static String formatDate(Context context, long milliseconds) {

       // The value is read as milliseconds since the epoch and wrapped unchanged in a Date.
       return formatDate(context, new Date(milliseconds));

    }

    /**
     * Format given date into date string, based on system date format setting.
     */
    public static String formatDate(Context context, Date date) {

        // Init output date.
        String dateString = "";

        // Init date format.
        java.text.DateFormat format;

        // Try to create date.
        try {
            // A null date skips formatting, so the result stays an empty string.
            if(date != null) {
                // The user's date format setting may be unset or empty, so its value decides which
                // formatter is used.
                String dateFormat =
                        Settings.System.getString(
                                context.getContentResolver(), Settings.System.DATE_FORMAT);
                if (TextUtils.isEmpty(dateFormat)) {
                    // With no explicit setting, fall back to the context's default short date
                    // format.
                    format = DateFormat.getDateFormat(context);
                } else {
                    // The setting is used directly as a SimpleDateFormat pattern. An invalid
                    // pattern throws, and the catch below swallows it.
                    format = new SimpleDateFormat(dateFormat);
                }

                // Format date.
                dateString = format.format(date);
            }
        } catch(Exception e) { }

        // Returns an empty string on a null date or on any formatting failure; it never returns
        // null.
        return dateString;

    }

    /**
     * Format given time into time string, based on system time format setting.
     */
    public static String formatTime(Context context, long milliseconds) {

        // The value is read as milliseconds since the epoch, as in formatDate.
        return formatTime(context, new Date(milliseconds));

    }

    /**
     * Format given time into time string, based on system time format setting.
     */
    public static String formatTime(Context context, Date date) {

        // Init output time.
        String timeString = "";

        try {
            if(date != null) {
                // Android's time format follows the system 12/24-hour setting, so this formatter
                // needs no pattern.
                java.text.DateFormat dateFormat = DateFormat.getTimeFormat(context);
                timeString = dateFormat.format(date);
            }
        } catch(Exception e) { }

        // Returns an empty string on a null date or on any failure.
        return timeString;

    }

    /**
     * Format given date into Day string: "Today" or "Yesterday" or Day, eg. "Monday", "Tuesday" etc,
     * or date if older than 7 Days.
     */
    public static String getDayString(Context context, Date date) {

        // Init output Day string.
        String dayString = "";

        // Break down given date.
        Calendar targetDate = Calendar.getInstance();
        // The date must not be null, because setTime dereferences it. Unlike formatDate, there is
        // no null check here.
        targetDate.setTime(date);

        // Get current date.
        Calendar now = Calendar.getInstance();

        // Get yesterday's date.
        Calendar yesterday = Calendar.getInstance();
        // Subtracting one day rolls back across month and year boundaries. For example, Jan 1
        // gives Dec 31 of the previous year, so both YEAR and DAY_OF_YEAR must be compared.
        yesterday.add(Calendar.DATE, -1);

        // Check if target date is today.
        if(targetDate.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                targetDate.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
        {
            // The target date is today.
            dayString = context.getResources().getString(R.string.date_today);
        }
        // Check if target date is yesterday.
        else if(targetDate.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
                targetDate.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))
        {
            // The target date is yesterday.
            dayString = context.getResources().getString(R.string.date_yesterday);
        }
        // Check if target date is within this week.
        else if((targetDate.get(Calendar.YEAR) * 365) + targetDate.get(Calendar.DAY_OF_YEAR) >
                (now.get(Calendar.YEAR) * 365) + now.get(Calendar.DAY_OF_YEAR) - 7) {

            // Set day of the week.
            switch(targetDate.get(Calendar.DAY_OF_WEEK)) {
                // Reached when year*365 + dayOfYear is more than today's value minus 7. For
                // example, with today on day 10, days 4 to 8 land here (day 9 is yesterday) and
                // day 3 gets a full date.
                case Calendar.SUNDAY: {
                    dayString = context.getResources().getString(R.string.date_sunday);
                    break;
                }
                case Calendar.MONDAY: {
                    dayString = context.getResources().getString(R.string.date_monday);
                    break;
                }
                case Calendar.TUESDAY: {
                    dayString = context.getResources().getString(R.string.date_tuesday);
                    break;
                }
                case Calendar.WEDNESDAY: {
                    dayString = context.getResources().getString(R.string.date_wednesday);
                    break;
                }
                case Calendar.THURSDAY: {
                    dayString = context.getResources().getString(R.string.date_thursday);
                    break;
                }
                case Calendar.FRIDAY: {
                    dayString = context.getResources().getString(R.string.date_friday);
                    break;
                }
                case Calendar.SATURDAY: {
                    dayString = context.getResources().getString(R.string.date_saturday);
                    break;
                }
                default:
                    dayString = "";
                break;
            }
        }
        else // The date is older than 7 days.
        {
            // Show date.
            dayString = formatDate(context, date);
        }

        return dayString;

    }

    /**
     * Get time string, depending on the given date.
     *
     * @param context   Context.
     * @param date      Date object.
     * @return          Timestamp string.
     */
    public static String getTimeString(Context context, Date date)
    {
        String timeString = "";

        Calendar targetDate = Calendar.getInstance();
        targetDate.setTime(date);

        Calendar now = Calendar.getInstance();

        Calendar yesterday = Calendar.getInstance();
        // Same one-day rollback as in getDayString, so a year change is handled by comparing YEAR
        // too.
        yesterday.add(Calendar.DATE, -1);

        // Today shows only the time and yesterday a fixed label. Anything else, including dates
        // within the week, shows the full date.
        if(targetDate.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                targetDate.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
        {
            // Today
            timeString = formatTime(context, date);
        }
        else if(targetDate.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
                targetDate.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))
        {
            // Yesterday
            timeString = context.getResources().getString(R.string.date_yesterday);
        }
        else
        {
            // Show date.
            timeString = formatDate(context, date);
        }

        return timeString;

    }

}
