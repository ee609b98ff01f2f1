/*
 * Builds a calendar insert intent from the page's JSON event: createFromJSON reads five optional
 * string fields, and insertIntent copies the text fields as extras. Begin and end times are added
 * only when they parse.
 */
package sdk.main.core.inappmessaging.display.mraid.utils

import android.content.Intent
import android.provider.CalendarContract
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

/**
 * A calendar event as the page describes it (W3C calendar fields), and the intent that inserts it.
 */
internal class W3CEvent(
    private val summary: String?,
    private val description: String?,
    private val location: String?,
    private val start: String?,
    private val end: String?,
) {
    val insertIntent: Intent
        get() = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI).apply {
            putExtra(CalendarContract.Events.TITLE, summary)
            putExtra(CalendarContract.Events.DESCRIPTION, description)
            putExtra(CalendarContract.Events.EVENT_LOCATION, location)
            // A start or end that fails both parses is left out of the intent instead of failing
            // the whole event.
            toMs(start)?.let { putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, it) }
            toMs(end)?.let { putExtra(CalendarContract.EXTRA_EVENT_END_TIME, it) }
        }

    private fun toMs(date: String?): Long? = date?.let {
        // A plain number is taken as epoch milliseconds as it is; other text must be a date, a T,
        // a time and an RFC 822 zone such as +0000.
        it.toLongOrNull() ?: try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).parse(it)?.time
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        /**
         * Malformed JSON makes the JSONObject constructor throw, and the exception reaches the
         * caller.
         */
        fun createFromJSON(json: String): W3CEvent = JSONObject(json).let {
            // optString gives "" for a missing key and ifEmpty maps that to null, so missing and
            // empty fields are treated alike.
            fun opt(key: String) = it.optString(key).ifEmpty { null }
            W3CEvent(opt("summary"), opt("description"), opt("location"), opt("start"), opt("end"))
        }
    }
}
