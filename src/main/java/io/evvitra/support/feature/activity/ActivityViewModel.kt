/*
 * Fetches the user's archived tickets, drops any hidden on this device, and exposes the list, a
 * first-load flag and an error text as read-only state flows. Hidden IDs are read from preferences
 * once at creation and saved back on each local delete, so every later load filters them out. A
 * failed load keeps the previous list and only sets the error.
 */
package io.evvitra.support.feature.activity

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import io.evvitra.support.core.models.ClosedTicketItem
import io.evvitra.support.core.network.ApiClient
import io.evvitra.support.core.network.ApiException
import io.evvitra.support.core.storage.AppPreferences
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class ActivityViewModel @Inject constructor(
    private val api: ApiClient,
    private val prefs: AppPreferences,
) : ViewModel() {

    private val _tickets = MutableStateFlow<List<ClosedTicketItem>>(emptyList())
    val tickets = _tickets.asStateFlow()

    private val _isInitialLoading = MutableStateFlow(false)
    val isInitialLoading = _isInitialLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage = _errorMessage.asStateFlow()

    private var hasLoaded = false

    private val hiddenIds: MutableSet<String> =
        (prefs.string(AppPreferences.Key.ACTIVITY_HIDDEN) ?: "")
            .split(",")
            .filter { it.isNotEmpty() }
            .toMutableSet()

    suspend fun load() {
        try {
            // Raised only until a load succeeds, since hasLoaded is set after decoding.
            if (!hasLoaded) _isInitialLoading.value = true
            val text = api.send("/api/tickets/my/archive", "GET", null)
            val list = api.json.decodeFromString<List<ClosedTicketItem>>(text)
            _tickets.value = list.filterNot { hiddenIds.contains(it._id) }
            hasLoaded = true
            _errorMessage.value = null
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of surfacing as an error
            // message.
            throw e
        } catch (e: ApiException) {
            _errorMessage.value = e.message
        } catch (e: Exception) {
            // toString gives text for exceptions without a message.
            _errorMessage.value = e.message ?: e.toString()
        } finally {
            _isInitialLoading.value = false
        }
    }

    // Local-only delete: kept hidden from history across reloads via prefs.
    fun deleteLocally(id: String) {
        hiddenIds += id
        // Stored as a sorted comma-joined list, the same format the hiddenIds initializer splits.
        prefs.set(hiddenIds.sorted().joinToString(","), AppPreferences.Key.ACTIVITY_HIDDEN)
        _tickets.value = _tickets.value.filterNot { it._id == id }
    }
}
