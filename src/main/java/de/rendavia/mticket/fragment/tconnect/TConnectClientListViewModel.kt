/*
 * Loads the client list as soon as it is constructed and publishes it, a loading flag and the last
 * error as StateFlows. `revokeAccess` sends the submitted field values and replaces the list with
 * the list from the response. Each response goes through the same conversion: it is serialized
 * with kotlinx and parsed back with Gson into `TConnectListResponseBody`, whose `layoutBlocks`
 * become the new list.
 */
package de.rendavia.mticket.fragment.tconnect

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import de.rendavia.mobileservice.core.model.LayoutBlockDto
import de.rendavia.mobileservice.tconnect.TConnectRequestHandler
import de.rendavia.mobileservice.tconnect.dto.TConnectListResponseDto
import de.rendavia.mobility.core.utils.Event
import de.rendavia.mticket.common.DefaultJsonUtils
import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.model.product.BaseLayoutBlock
import de.rendavia.mticket.model.tconnect.TConnectListResponseBody
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import javax.inject.Inject

class TConnectClientListViewModel @Inject constructor(
    private val requestHandler: TConnectRequestHandler,
) : ViewModel() {
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _tConnectList = MutableStateFlow<List<BaseLayoutBlock>>(emptyList())
    val tConnectList: StateFlow<List<BaseLayoutBlock>> = _tConnectList

    /**
     * Starts as an already handled event so that nothing is reported before a failure; each caught
     * exception is wrapped in a fresh `Event`.
     */
    private val _error = MutableStateFlow<Event<Throwable>>(Event.handled())
    val error: StateFlow<Event<Throwable>> = _error

    init {
        loadTConnectServer()
    }

    private fun loadTConnectServer() {
        viewModelScope.launch {
            _loading.value = true

            try {
                val result = requestHandler.getTConnectList().result
                // Bridges the kotlinx DTO and the Gson model through JSON text, so field names
                // must match in both.
                val converted = DefaultJsonUtils.json.encodeToString<TConnectListResponseDto>(result)
                    .let { GsonUtils.getGson().fromJson(it, TConnectListResponseBody::class.java) }

                _tConnectList.value = converted.layoutBlocks
            } catch (exception: Throwable) {
                // On failure the list keeps its previous value.
                _error.value = Event(exception)
            }

            // Reached after both success and a caught failure, so the spinner is hidden either
            // way.
            _loading.value = false
        }
    }

    fun revokeAccess(jsonObject: JsonObject) {
        viewModelScope.launch {
            _loading.value = true

            try {
                // Re-parses the Gson object's text with the default kotlinx `Json`. Content that
                // does not match `LayoutBlockDto` throws, and the exception ends up in `error`.
                val layoutBlockDto = Json.decodeFromString<LayoutBlockDto>(jsonObject.toString())
                val result = requestHandler.revokeAccess(layoutBlockDto).result

                val converted = DefaultJsonUtils.json.encodeToString<TConnectListResponseDto>(result)
                    .let { GsonUtils.getGson().fromJson(it, TConnectListResponseBody::class.java) }
                // The server's response replaces the whole list, and the fragment then rebuilds
                // all its blocks.
                _tConnectList.value = converted.layoutBlocks
            } catch (exception: Throwable) {
                _error.value = Event(exception)
            }

            _loading.value = false
        }
    }
}
