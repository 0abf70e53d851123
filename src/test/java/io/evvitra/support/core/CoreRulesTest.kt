package io.evvitra.support.core

import io.evvitra.support.core.models.PurchaseOption
import io.evvitra.support.core.models.PurchaseSearch
import io.evvitra.support.core.models.SendGuard
import io.evvitra.support.core.models.SendLimit
import io.evvitra.support.core.models.SendMessageAck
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
        guard.apply(SendMessageAck.Accepted("m1", null, 1_001, 5, SendLimit.DEFAULT), nowMs = 0)
        assertEquals(2, guard.secondsLeft(0))
        assertNull("a streak of 5 raises nothing", guard.streakWarning)
        guard.apply(SendMessageAck.Accepted("m2", null, 0, 6, SendLimit.DEFAULT), nowMs = 0)
        assertEquals(6, guard.streakWarning)
        guard.apply(SendMessageAck.RateLimited(null, 500, SendLimit.DEFAULT), nowMs = 0)
        assertTrue("a shorter rate limit still marks rejected", guard.rejected)
        assertEquals("but never shortens the cooldown", 1_001L, guard.untilMs)
        guard.expire(1_001)
        assertFalse(guard.coolingDown(1_001))
        assertFalse(guard.rejected)
    }

    @Test fun purchaseSearchFoldsAndNeedsEveryTerm() {
        val options = listOf(
            PurchaseOption("ORDER-1234567890", "Ёлка Pro", "Годовой", "2024-03-05T10:00:00Z"),
            PurchaseOption("A42", "Basic", null, null),
        )
        assertEquals(listOf(options[0]), PurchaseSearch.filter(options, " елка  pro "))
        assertEquals(emptyList<PurchaseOption>(), PurchaseSearch.filter(options, "basic pro"))
        assertEquals(options, PurchaseSearch.filter(options, "  "))
        assertEquals("Годовой · 05.03.2024 · #34567890", PurchaseSearch.meta(options[0], ZoneOffset.UTC))
        assertEquals("#A42", PurchaseSearch.meta(options[1], ZoneOffset.UTC))
    }
}
