/*
 * Checks that the ISO 8601 helpers parse and format in UTC whatever the default zone is, and that
 * TimestampFormatter labels a time on the previous local calendar day as yesterday.
 */
package com.privator.android_chat_sdk

import android.os.SystemClock
import com.privator.android_chat_sdk.utils.TimestampFormatter
import com.privator.android_chat_sdk.utils.formatIso8601
import com.privator.android_chat_sdk.utils.parseIso8601
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun timesKeepUtcAndTheCalendarDayOffUtc() {
        val zone = TimeZone.getDefault()
        // New York is behind UTC, so epoch zero falls on 31 December 1969 locally. A helper that
        // used the default zone would shift the result.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            assertEquals(Date(0), "1970-01-01T00:00:00.000Z".parseIso8601())
            assertEquals("1970-01-01T00:00:00.000Z", Date(0).formatIso8601())
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis()) // the device's clock, for the day label
            // yesterday's first second, more than 24 hours ago
            val yesterday = Calendar.getInstance().run { set(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DATE) - 1, 0, 0, 0); timeInMillis }
            val context = RuntimeEnvironment.getApplication()
            assertEquals(context.getString(R.string.privator_chat_message_date_yesterday), TimestampFormatter.formatDayLabel(context, yesterday))
        } finally {
            // Restores the default zone so that later tests run in it again.
            TimeZone.setDefault(zone)
        }
    }
}
