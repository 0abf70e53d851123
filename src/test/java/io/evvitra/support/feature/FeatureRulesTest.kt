/*
 * Checks, under Robolectric, which supplies the Context, the copy and labels the feature screens
 * derive. These are describeAuthError's text by server code, status and transport error,
 * TicketDateFormat's list label relative to now, NotificationGrouping's day buckets and Linkify's
 * link ranges. The default time zone is pinned where a clock time is printed.
 */
package io.evvitra.support.feature

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.evvitra.support.core.network.ApiException
import io.evvitra.support.feature.auth.describeAuthError
import io.evvitra.support.feature.notifications.NotificationGrouping
import io.evvitra.support.feature.notifications.NotificationSection
import io.evvitra.support.feature.tickets.TicketDateFormat
import java.net.SocketTimeoutException
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Error copy, date labels and notification buckets that the feature screens rest on. */
@RunWith(RobolectricTestRunner::class)
class FeatureRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Builds an ApiException with a fixed message and a payload parsed from JSON, which is where
     * the tests' retriesLeft and until fields sit.
     */
    private fun api(status: Int, code: String?, payload: String = "{}") =
        ApiException(status, "x", code, payload = Json.parseToJsonElement(payload).jsonObject)

    @Test fun authErrorCopyByCodeStatusAndTransport() {
        val zone = TimeZone.getDefault()
        // The lock time is printed in the default zone, so it is pinned to UTC and restored in
        // finally so other tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try { copyByCodeStatusAndTransport() } finally { TimeZone.setDefault(zone) }
    }

    private fun copyByCodeStatusAndTransport() {
        assertEquals("Wrong PIN. 2 attempts left.", describeAuthError(context, api(401, "PIN_WRONG", """{"retriesLeft":2}""")))
        // With 0 retries left the count is left out.
        assertEquals("Wrong PIN", describeAuthError(context, api(401, "PIN_WRONG", """{"retriesLeft":0}""")))
        assertEquals("PIN entry is locked until 14:05",
            describeAuthError(context, api(423, "PIN_LOCKED", """{"until":"2030-01-01T14:05:00Z"}""")))
        assertEquals("a known code without copy falls back to the status",
            "The server is temporarily unavailable. Please try later.", describeAuthError(context, api(503, "INSTALLATION_NOT_FOUND")))
        // A transport failure names the exception class and the host.
        assertEquals("The server isn't responding (SocketTimeoutException, tickets.example)",
            describeAuthError(context, ApiException.network(SocketTimeoutException("t"), "tickets.example")))
    }

    @Test fun ticketListLabelByDay() {
        val now = ZonedDateTime.of(2026, 1, 1, 9, 0, 0, 0, ZoneOffset.UTC)
        // now is 2026-01-01 09:00 UTC. The same day gives HH:mm, the day before gives the passed
        // yesterday text and older gives dd.MM.yyyy; both ISO and "dd.MM.yyyy, HH:mm" inputs
        // parse.
        assertEquals("08:30", TicketDateFormat.listLabel("2026-01-01T08:30:00Z", "yesterday", now))
        assertEquals("yesterday", TicketDateFormat.listLabel("31.12.2025, 23:10", "yesterday", now))
        assertEquals("05.05.2024", TicketDateFormat.listLabel("2024-05-05T10:00:00+03:00", "yesterday", now))
        // An impossible date gives an empty label.
        assertEquals("", TicketDateFormat.listLabel("32.13.2025, 25:00", "yesterday", now))
    }

    @Test fun notificationBuckets() {
        val today = LocalDate.now()
        // Noon local time keeps each instant inside its local day whatever the system zone.
        val at = { day: LocalDate -> day.atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toString() }
        assertEquals(NotificationSection.TODAY, NotificationGrouping.bucket(at(today), today))
        assertEquals(NotificationSection.YESTERDAY, NotificationGrouping.bucket(at(today.minusDays(1)), today))
        assertEquals(NotificationSection.EARLIER, NotificationGrouping.bucket(at(today.minusDays(2)), today))
        assertEquals(NotificationSection.EARLIER, NotificationGrouping.bucket("not a date", today))
    }
}

class LinkifyTest {
    @Test fun linksStopBeforeTrailingPunctuation() {
        val text = "См. https://example.com/a?b=1. И HTTP://x.io!"
        val links = io.evvitra.support.feature.notifications.Linkify.annotated(text, androidx.compose.ui.graphics.Color.Red)
            .getLinkAnnotations(0, text.length).map { (it.item as androidx.compose.ui.text.LinkAnnotation.Url).url }
        // Trailing . and ! stay out of the links, and the scheme's case is kept as written.
        assertEquals(listOf("https://example.com/a?b=1", "HTTP://x.io"), links)
    }
}
