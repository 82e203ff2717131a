package com.privator.android_chat_sdk.utils

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.text.format.DateUtils

import com.privator.android_chat_sdk.R

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * TimestampFormatter
 *
 * Used to format and handle ISO8601 timestamps.
 */
object TimestampFormatter {

    // ISO8601 format: "2016-03-04T11:56:55.334Z"
    private val iso8601Format = newIso8601Format()

    // Helpful variables
    private val timeFormat = SimpleDateFormat(if (usesAmPm(Locale.getDefault())) "hh:mm a" else "HH:mm", Locale.getDefault())
    /**
     * Like timeFormat, built once from the default locale when the object is first used, so later
     * locale changes are not picked up.
     */
    private val weekdayFormat = SimpleDateFormat("EEEE", Locale.getDefault())

    // Cached vars
    private var timeWithSecondsFormat: SimpleDateFormat? = null
    /**
     * An empty string means the pattern has not been computed yet.
     */
    private var bestTimePattern: String = ""

    /**
     * Get the current time in milliseconds from a UTC calendar.
     *
     * @return Long - Current time in milliseconds
     */
    fun currentTimeMillisUtc(): Long {
        // Epoch milliseconds don't depend on the calendar's zone, so this matches
        // System.currentTimeMillis().
        val now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).time
        return now.time
    }

    /**
     * Parses an ISO8601 timestamp from String to Long.
     *
     * @param tstamp String ISO8601 timestamp to be parsed
     * @return Long - Timestamp as Long
     */
    fun parseTimestamp(tstamp: String): Long {
        // Any parse failure, including a malformed or empty string, falls back to the current time
        // rather than throwing.
        try {
            return iso8601Format.parse(tstamp).time
        } catch (e: Throwable) {
            // If the timestamp was empty or malformed, return the current time instead of throwing an error.
            return currentTimeMillisUtc()
        }
    }

    /**
     * Format our chat timestamp into a somewhat pretty format.
     *
     * @param context Context - context required to call string resources
     * @param iso8601 Date - the timestamp to format in ISO8601 format
     * @return String - Timestamp formatted as a pretty date string (by day/week).
     */
    fun formatChatTimestamp(context: Context, iso8601: Date): String {
        return formatMessageTime(context, iso8601.time)
    }

    /**
     * Format a given timestamp into a somewhat pretty format.
     *
     * We'll do simple rules here. Is it less than a week ago? If so, then mention the weekday or yesterday.
     * If messages are longer than a week old, we'll just show the date.
     *
     * @param context Context - context to be used to get the string resources and present the formatted timestamp
     * @param timestamp Long - timestamp in milliseconds to be formatted
     * @return String - timestamp formatted as a pretty date string
     */
    fun formatMessageTime(context: Context, timestamp: Long): String {

        // Determine whether we want to use day of week or just a regular date.
        val date = toDate(timestamp)
        // Older than 7 days (604,800,000 ms) shows the short date plus the time.
        if (!date.isWithinLastWeek()) {
            return formatFullDateTime(timestamp)
        }

        // Today shows only the time.
        if (DateUtils.isToday(timestamp)) {
            return timeFormat.format(timestamp)
        }
        // A rolling 24 hours (86,400,000 ms), not the calendar day. A message 20 hours old from an
        // earlier date is labelled yesterday. Anything between 24 hours and 7 days shows the
        // weekday.
        if (timestamp >= System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) {
            return context.resources.getString(R.string.privator_chat_message_date_yesterday) + ", " + timeFormat.format(timestamp)
        }
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        return weekdayFormat.format(calendar.time) + ", " + timeFormat.format(timestamp)
    }

    /**
     * Check whether date is within last week
     *
     * @return Boolean - whether date is the last week or not.
     */
    fun Date.isWithinLastWeek(): Boolean {
        return time >= System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS
    }

    /**
     * Check whether date is within last 24 hours
     *
     * @return Boolean - whether date is the last day or not.
     */
    fun Date.isWithinLastDay(): Boolean {
        return time >= System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS
    }

    /**
     * Convert timestamp to date.
     *
     * @param timestamp Long
     * @return Date
     */
    fun toDate(timestamp: Long): Date {
        // The calendar round trip returns the same instant as Date(timestamp). On an exception the
        // current date is used.
        return try {
            val calendar = Calendar.getInstance(Locale.getDefault())
            val date = Date(timestamp)
            calendar.time = date
            return calendar.time
        } catch (ex: Exception) {
            Date()
        }
    }

    /**
     * Given our timestamp in milliseconds, we's show either:
     * Yesterday, Today or formatted date
     *
     * @param context   the application context
     * @param timestamp the timestamp to convert into a useful string
     * @return a formatted string for our day label based on
     */
    fun formatDayLabel(context: Context, timestamp: Long): String {
        return when {
            // Checked in order: today wins, then anything before the start of yesterday (by the
            // calendar) gets a date. Everything else falls to the yesterday label.
            DateUtils.isToday(timestamp) -> context.resources.getString(R.string.privator_chat_message_date_today)
            timestamp < Calendar.getInstance().run { set(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DATE) - 1, 0, 0, 0); set(Calendar.MILLISECOND, 0); timeInMillis } -> formatDateOnly(timestamp)
            else -> context.resources.getString(R.string.privator_chat_message_date_yesterday)
        }
    }

    /**
     * Format time as hours and minutes
     *
     * @param timestamp Long
     * @param mostRecent Boolean
     */
    fun formatTime(timestamp: Long, mostRecent: Boolean): String {
        return timeFormat.format(timestamp)
    }

    /**
     * Does this locale use AM/PM?
     *
     * @param locale the locale of current device
     * @return Whether or not the locale uses AM/PM
     */
    fun usesAmPm(locale: Locale): Boolean {
        // a is AM/PM pattern
        val timeFormat = DateFormat.getTimeInstance(DateFormat.FULL, locale)
        // The returned format is not guaranteed to be a SimpleDateFormat. If it isn't, a 24-hour
        // clock is assumed.
        if (timeFormat is SimpleDateFormat) {
            val pattern = timeFormat.toPattern()
            return pattern.contains("a")
        }
        return false
    }

    /**
     * Calculate the best time pattern possible.
     *
     * @param locale the locale of current device
     * @return A pattern based on 24/12 hours
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private fun getBestTimePattern(locale: Locale): String {
        // Once computed, the cached pattern is returned for every later call, whatever locale is
        // passed.
        if (bestTimePattern != "") {
            return bestTimePattern
        }

        // Canonical time, 24 hour a.m./p.m.
        val skeleton = if (usesAmPm(Locale.getDefault())) "hh:mm a" else "HH:mm"

        // getBestDateTimePattern needs API 18, hence the TargetApi annotation and the SDK check in
        // the caller.
        bestTimePattern = android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton)
        return bestTimePattern
    }

    /**
     * Return a formatted date string for the provided locale and timestamp.
     *
     * @param locale    the locale of current device
     * @param timestamp the timestamp to represent in the string
     * @return a formatted string for the date.
     */
    private fun formatDateOnly(locale: Locale, timestamp: Long): String {
        // Format our date with the provided locale
        val date = Date(timestamp)
        // LONG style spells the date out, e.g. "March 4, 2016" in US English.
        return DateFormat.getDateInstance(DateFormat.LONG, locale).format(date)
    }

    /**
     * Return a formatted date string for the configured locale and timestamp.
     *
     * @param timestamp the timestamp to represent in the string
     * @return a formatted string for the date.
     */
    private fun formatDateOnly(timestamp: Long): String {
        return formatDateOnly(Locale.getDefault(), timestamp)
    }

    /**
     * Return a formatted date and hours string for the provided locale and timestamp.
     *
     * @param locale    the locale of current device
     * @param timestamp the timestamp to represent in the string
     * @return a formatted string for the date and hours.
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun formatFullDateTime(locale: Locale, timestamp: Long): String {
        // Built lazily on the first call and reused afterwards.
        if (timeWithSecondsFormat == null) {
            // From API 18 the pattern comes from the locale-aware skeleton (hours and minutes).
            // Older devices use a fixed pattern that includes seconds.
            timeWithSecondsFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                SimpleDateFormat(getBestTimePattern(locale), Locale.getDefault())
            } else {
                SimpleDateFormat(if (usesAmPm(Locale.getDefault())) "hh:mm:ss a" else "HH:mm:ss", Locale.getDefault())
            }
        }

        // Format our date with the provided locale
        val date = Date(timestamp)
        // SHORT style gives a compact numeric date, e.g. "3/4/16" in US English.
        val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale).format(date)

        return "$dateFormat ${timeWithSecondsFormat!!.format(Date(timestamp))}"
    }

    /**
     * Return a formatted date and hours string for the configured locale.
     *
     * @param timestamp the timestamp to represent in the string
     * @return a formatted string for the date and hours.
     */
    private fun formatFullDateTime(timestamp: Long): String {
        return formatFullDateTime(Locale.getDefault(), timestamp)
    }
}
