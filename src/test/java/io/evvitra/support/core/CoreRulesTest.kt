/*
 * Checks the pure core.models rules with plain JUnit. It covers how SendGuard folds acks into a
 * cooldown, a streak warning and a rejected flag, and how SendMessageAck.parse maps server JSON.
 * It also covers how MessageVisibility hides deleted messages, their optimistic copies and quotes
 * of them per ticket, and how PurchaseSearch filters and labels purchases.
 */
package io.evvitra.support.core

import io.evvitra.support.core.models.MessageDeletedEvent
import io.evvitra.support.core.models.MessageVisibility
import io.evvitra.support.core.models.PurchaseOption
import io.evvitra.support.core.models.PurchaseSearch
import io.evvitra.support.core.models.SendGuard
import io.evvitra.support.core.models.SendLimit
import io.evvitra.support.core.models.SendLimitInfo
import io.evvitra.support.core.models.SendMessageAck
import io.evvitra.support.core.models.TicketMessage
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules of core.models that sending and the purchase picker rest on. */
class CoreRulesTest {
    @Test fun sendGuardCooldownStreakAndRateLimit() {
        val guard = SendGuard()
        // A 1_001 ms cooldown at time 0 reads as 2 seconds left, so part of a second counts as a
        // whole one.
        guard.apply(SendMessageAck.Accepted("m1", null, 1_001, 5, SendLimit.DEFAULT), nowMs = 0)
        assertEquals(2, guard.secondsLeft(0))
        assertNull("a streak of 5 raises nothing", guard.streakWarning)
        // Streak 6 is the first that sets streakWarning; this ack's cooldown of 0 does not pull
        // the end back from 1_001 ms.
        guard.apply(SendMessageAck.Accepted("m2", null, 0, 6, SendLimit.DEFAULT), nowMs = 0)
        assertEquals(6, guard.streakWarning)
        guard.apply(SendMessageAck.RateLimited(null, 500, SendLimit.DEFAULT), nowMs = 0)
        assertTrue("a shorter rate limit still marks rejected", guard.rejected)
        assertEquals("but never shortens the cooldown", 1_001L, guard.untilMs)
        // Expiring at exactly untilMs ends the cooldown and also clears rejected.
        guard.expire(1_001)
        assertFalse(guard.coolingDown(1_001))
        assertFalse(guard.rejected)
    }

    @Test fun sendAckAcceptedRateLimitedReplayAndUnreadable() {
        // cooldownMs 1500.9 is cut to 1_500, and a limit giving only max takes its window from
        // SendLimit.DEFAULT.
        val accepted = SendMessageAck.parse("""{"ok":true,"messageId":"m1","clientMessageId":"c1","cooldownMs":1500.9,"unansweredStreak":3,"limit":{"max":4}}""")
        assertEquals(SendMessageAck.Accepted("m1", "c1", 1_500, 3, SendLimitInfo(4, SendLimit.DEFAULT.windowMs)), accepted)
        // A retryAfterMs of 0 comes out as 1_000, and with no limit object the DEFAULT limit is
        // used.
        val limited = SendMessageAck.parse("""{"ok":false,"code":"rate_limited","clientMessageId":"c2","retryAfterMs":0}""")
        assertEquals(SendMessageAck.RateLimited("c2", 1_000, SendLimit.DEFAULT), limited)
        assertEquals(SendMessageAck.Rejected("replay", "c3"), SendMessageAck.parse("""{"ok":false,"code":"replay","clientMessageId":"c3"}"""))
        // Codes match case-sensitively, so Rate_Limited is not the rate-limit case and stays a
        // plain Rejected.
        assertEquals(SendMessageAck.Rejected("Rate_Limited", null), SendMessageAck.parse("""{"ok":false,"code":"Rate_Limited"}"""))
        // Null, blank, non-object and malformed JSON, and acks missing the fields their ok value
        // needs, all parse to null.
        for (raw in listOf(null, " ", "[1]", "{oops", """{"ok":true}""", """{"ok":false}""")) assertNull(raw, SendMessageAck.parse(raw))
    }

    @Test fun deletedMessagesAndTheirQuotesDisappear() {
        fun message(id: String, chat: String = "t1", deletedAt: String? = null, replyTo: String? = null, client: String? = null) =
            TicketMessage(id, "u", chat, "Ann", "user", TicketMessage.Body("text $id"), deletedAt = deletedAt, clientMessageId = client,
                replyTo = replyTo?.let { TicketMessage.Reply(it, "Ann", "user", TicketMessage.Body("quoted")) })
        val visibility = MessageVisibility()
        // In ticket t1, a is deleted, c belongs to t2, b quotes a and d quotes b, so only b and d
        // stay.
        val shown = visibility.visible(listOf(message("a", deletedAt = "2024-01-01"), message("b", replyTo = "a"), message("c", chat = "t2"), message("d", replyTo = "b")), "t1")
        assertEquals(listOf("b", "d"), shown.map { it.id })
        assertNull("the quote of a deleted message goes", shown[0].replyTo)
        // A delete event hides a message under both its id and its clientMessageId, and it applies
        // only within its own ticket.
        visibility.record(MessageDeletedEvent("t1", "b", "2024-01-02", clientMessageId = "temp-1"))
        assertNull(visibility.visible(message("b")))
        assertNull("the optimistic copy goes too", visibility.visible(message("temp-1")))
        assertNull(visibility.visible(message("d", replyTo = "b"))!!.replyTo)
        assertEquals("other tickets keep theirs", "b", visibility.visible(message("e", chat = "t2", replyTo = "b"))!!.replyTo!!.id)
    }

    @Test fun purchaseSearchFoldsAndNeedsEveryTerm() {
        val options = listOf(
            PurchaseOption("ORDER-1234567890", "Ёлка Pro", "Годовой", "2024-03-05T10:00:00Z"),
            PurchaseOption("A42", "Basic", null, null),
        )
        // The query is trimmed, split on runs of spaces and folded, so Ё matches е and case is
        // ignored.
        assertEquals(listOf(options[0]), PurchaseSearch.filter(options, " елка  pro "))
        // Every term must match the same option; basic and pro each match a different one, so
        // nothing is returned.
        assertEquals(emptyList<PurchaseOption>(), PurchaseSearch.filter(options, "basic pro"))
        assertEquals(options, PurchaseSearch.filter(options, "  "))
        // meta joins the plan, the date as dd.MM.yyyy in the given zone, and # with the last 8
        // characters of the id; a missing plan or date is left out.
        assertEquals("Годовой · 05.03.2024 · #34567890", PurchaseSearch.meta(options[0], ZoneOffset.UTC))
        assertEquals("#A42", PurchaseSearch.meta(options[1], ZoneOffset.UTC))
    }
}
