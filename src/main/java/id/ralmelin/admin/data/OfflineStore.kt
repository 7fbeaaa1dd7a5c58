/*
 * Keeps JSON snapshots of four API responses in filesDir/offline_cache and a queue of POS orders
 * taken while offline. Saves serialize with Gson and drop any error. Loads return null when the
 * file is missing or cannot be parsed. Queue changes run through enqueueOrder and syncPending,
 * which share one mutex and run on the IO dispatcher, so two read-modify-write passes over
 * pos_queue.json cannot interleave. Every queue write also updates pendingCountFlow, and the
 * connectivity helpers tell callers whether the network is up.
 */
package id.ralmelin.admin.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Penyimpanan offline: cache GET catalog + antrean order POS untuk sync saat online. */
object OfflineStore {
    private val gson = Gson()
    private val syncMutex = Mutex()

    /**
     * Holds the queue size. It is set by saveQueue and refreshPendingCount and stays 0 until one
     * of them runs.
     */
    private val _pendingCount = MutableStateFlow(0)
    val pendingCountFlow: StateFlow<Int> = _pendingCount.asStateFlow()

    /**
     * Called on every read and write so the folder exists. The mkdirs result is ignored, so a
     * failed creation shows up later as a read or write error that runCatching absorbs.
     */
    private fun dir(ctx: Context): File {
        val d = File(ctx.filesDir, "offline_cache")
        d.mkdirs()
        return d
    }

    /**
     * Serialization and I/O failures are dropped silently, and the caller gets no signal that
     * nothing was saved.
     */
    private fun writeJson(ctx: Context, name: String, value: Any) {
        runCatching { File(dir(ctx), name).writeText(gson.toJson(value)) }
    }

    /**
     * A missing file and a read that throws both give null.
     */
    private fun readJson(ctx: Context, name: String): String? = runCatching {
        val f = File(dir(ctx), name)
        if (f.exists()) f.readText() else null
    }.getOrNull()

    fun savePosInit(ctx: Context, data: PosInitResponse) = writeJson(ctx, "pos_init.json", data)
    fun loadPosInit(ctx: Context): PosInitResponse? =
        readJson(ctx, "pos_init.json")?.let { runCatching { gson.fromJson(it, PosInitResponse::class.java) }.getOrNull() }

    fun saveProducts(ctx: Context, data: ProductsResponse) = writeJson(ctx, "products.json", data)
    fun loadProducts(ctx: Context): ProductsResponse? =
        readJson(ctx, "products.json")?.let { runCatching { gson.fromJson(it, ProductsResponse::class.java) }.getOrNull() }

    fun saveOrders(ctx: Context, data: OrdersResponse) = writeJson(ctx, "orders.json", data)
    fun loadOrders(ctx: Context): OrdersResponse? =
        readJson(ctx, "orders.json")?.let { runCatching { gson.fromJson(it, OrdersResponse::class.java) }.getOrNull() }

    fun saveHome(ctx: Context, data: HomeResponse) = writeJson(ctx, "home.json", data)
    fun loadHome(ctx: Context): HomeResponse? =
        readJson(ctx, "home.json")?.let { runCatching { gson.fromJson(it, HomeResponse::class.java) }.getOrNull() }

    /**
     * A missing file, a read error, malformed JSON or a JSON null all give an empty list. The
     * early return leaves getQueue itself.
     */
    fun getQueue(ctx: Context): List<PendingOfflineOrder> {
        return runCatching {
            val f = File(dir(ctx), "pos_queue.json")
            if (!f.exists()) return emptyList()
            val type = object : TypeToken<List<PendingOfflineOrder>>() {}.type
            gson.fromJson<List<PendingOfflineOrder>>(f.readText(), type) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    /**
     * Overwrites the whole file, so callers pass the complete list.
     */
    private fun saveQueue(ctx: Context, list: List<PendingOfflineOrder>) {
        writeJson(ctx, "pos_queue.json", list)
        _pendingCount.value = list.size
    }

    /**
     * Re-reads the file from disk, so the count stays correct after clearAll and at startup.
     */
    fun refreshPendingCount(ctx: Context) {
        _pendingCount.value = getQueue(ctx).size
    }

    /**
     * Holding syncMutex keeps a concurrent sync from overwriting the queue with a list that lacks
     * this order. New orders go at the end, so sync sends them in the order they were taken.
     */
    suspend fun enqueueOrder(ctx: Context, req: PosOrderRequest, preview: OrderDto) = syncMutex.withLock {
        withContext(Dispatchers.IO) {
            val cur = getQueue(ctx).toMutableList()
            // Without a ref, one is made from the clock, e.g. "OFF-1700000000000", and sent with
            // the order so the server can tell a resend from a new order.
            val ref = req.ref ?: "OFF-${System.currentTimeMillis()}"
            cur.add(PendingOfflineOrder(localId = ref, request = req.copy(ref = ref), preview = preview))
            saveQueue(ctx, cur)
        }
    }

    /**
     * Kirim antrean POS ke server. Item yang gagal karena jaringan, server (non-4xx) atau error lain
     * disimpan ulang; item yang ditolak (kode 4xx, atau 2xx dengan ok false) dibuang dari antrean.
     */
    suspend fun syncPending(ctx: Context, api: RalmelinApi): OfflineSyncResult = syncMutex.withLock {
        withContext(Dispatchers.IO) {
            val queue = getQueue(ctx)
            if (queue.isEmpty()) {
                _pendingCount.value = 0
                return@withContext OfflineSyncResult(0, 0, null)
            }
            // Example: queue A, B, C. A returns 200 with ok true and is counted as synced. B
            // returns 422 and is dropped. C throws IOException and is kept. The result is synced
            // 1, remaining 1, with C's error message.
            val remaining = ArrayList<PendingOfflineOrder>()
            var synced = 0
            var lastErr: String? = null
            var hitNetworkErr = false
            for (item in queue) {
                // After the first IOException, each later item is kept without being sent, and the
                // queue order is preserved.
                if (hitNetworkErr) {
                    remaining.add(item)
                    continue
                }
                try {
                    val res = api.posOrder(item.request)
                    val body = res.body()
                    if (res.isSuccessful && body?.ok == true) {
                        synced++
                    } else if (res.isSuccessful || res.code() in 400..499) {
                        lastErr = body?.message ?: "Error ${res.code()}"
                    } else {
                        remaining.add(item)
                        lastErr = "Server ${res.code()}"
                    }
                } catch (e: IOException) {
                    remaining.add(item)
                    lastErr = e.message
                    hitNetworkErr = true
                } catch (e: Exception) {
                    remaining.add(item)
                    lastErr = e.message
                }
            }
            // Saved even when nothing was sent. lastErr holds only the last failure seen.
            saveQueue(ctx, remaining)
            OfflineSyncResult(synced, remaining.size, lastErr)
        }
    }

    fun clearAll(ctx: Context) {
        // Keeps pos_queue.json, so unsynced orders survive a logout and are sent after the next
        // login.
        runCatching { dir(ctx).listFiles()?.filter { it.name != "pos_queue.json" }?.forEach { it.delete() } }
        refreshPendingCount(ctx)
    }

    fun isCurrentlyOnline(ctx: Context): Boolean {
        // Reports online when no ConnectivityManager is available.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val net = cm.activeNetwork ?: return false
        // The INTERNET capability only says the network claims internet access, not that the
        // access was verified.
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Pantau konektivitas jaringan. Mengembalikan fungsi untuk berhenti memantau.
     */
    fun registerNetworkCallback(ctx: Context, onStatusChanged: (Boolean) -> Unit): () -> Unit {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return {}
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                onStatusChanged(true)
            }

            // Re-queries the active network instead of assuming offline, since another network may
            // still be connected.
            override fun onLost(network: Network) {
                onStatusChanged(isCurrentlyOnline(ctx))
            }
        }
        // If registration throws, for example without the network-state permission, a no-op is
        // returned. The unregister lambda swallows errors, so calling it twice does not throw.
        return runCatching {
            cm.registerDefaultNetworkCallback(cb)
            val unregister: () -> Unit = { runCatching { cm.unregisterNetworkCallback(cb) } }
            unregister
        }.getOrElse { {} }
    }
}
