/*
 * Keeps the signed-in session (token and store as Gson JSON), the login email and the chosen
 * printer in the shared preferences DataStore, and exposes each as a Flow that re-emits after
 * every edit. Each write is a suspend edit transaction. saveLogin writes the token, the remember
 * flag and optionally the store together. refreshStore refetches the store and replaces it. clear
 * drops only the token and store.
 */
package id.ralmelin.admin.data

import android.content.Context
import android.widget.Toast
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// The app's one preferences DataStore, holding the session, the remembered email and the printer.
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "ralmelin_session")

class SessionManager(private val context: Context) {

    companion object {
        private val KEY_TOKEN       = stringPreferencesKey("token")
        private val KEY_STORE       = stringPreferencesKey("store_json")
        private val KEY_USER_EMAIL  = stringPreferencesKey("user_email")
        private val KEY_REMEMBER_EMAIL = booleanPreferencesKey("remember_email")
        private val KEY_PRINTER_MAC  = stringPreferencesKey("printer_mac")
        private val KEY_PRINTER_NAME = stringPreferencesKey("printer_name")
    }

    private val gson = Gson()

    val tokenFlow: Flow<String?> =
        context.dataStore.data.map { it[KEY_TOKEN] }

    val storeFlow: Flow<StoreDto?> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_STORE]?.let {
                // A corrupt or incompatible JSON string yields null instead of an exception that
                // would terminate the flow.
                runCatching { gson.fromJson(it, StoreDto::class.java) }.getOrNull()
            }
        }

    // Empty unless remembering the email is enabled or was never set.
    val savedEmailFlow: Flow<String> =
        context.dataStore.data.map { prefs ->
            if (prefs[KEY_REMEMBER_EMAIL] != false) prefs[KEY_USER_EMAIL] ?: "" else ""
        }

    // Both parts are null until savePrinter has run, which writes them together in one edit.
    val printerFlow: Flow<Pair<String?, String?>> =
        context.dataStore.data.map { prefs -> prefs[KEY_PRINTER_MAC] to prefs[KEY_PRINTER_NAME] }

    // first() takes the current stored snapshot once and stops collecting, so callers get a
    // one-shot read.
    suspend fun getToken(): String? = tokenFlow.first()

    suspend fun saveLogin(token: String, email: String, rememberMe: Boolean, store: StoreDto?) {
        context.dataStore.edit { prefs ->
            prefs[KEY_TOKEN] = token
            prefs[KEY_REMEMBER_EMAIL] = rememberMe
            // Turning remember off deletes the stored email itself, not just hiding it behind the
            // flag.
            if (rememberMe) prefs[KEY_USER_EMAIL] = email else prefs.remove(KEY_USER_EMAIL)
            // A null store leaves any previously saved store JSON in place rather than erasing it.
            store?.let { prefs[KEY_STORE] = gson.toJson(it) }
        }
    }

    // Pre-fills the login form, for example after registration; the email is kept as remembered.
    suspend fun setSavedEmail(email: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_USER_EMAIL] = email
            prefs[KEY_REMEMBER_EMAIL] = true
        }
    }

    suspend fun savePrinter(mac: String, name: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_PRINTER_MAC] = mac
            prefs[KEY_PRINTER_NAME] = name
        }
    }

    suspend fun updateStore(store: StoreDto) {
        context.dataStore.edit { prefs ->
            prefs[KEY_STORE] = gson.toJson(store)
        }
    }

    // Re-reads the store from the subscription endpoint, so a store that was paid for or expired
    // meanwhile opens or closes the subscription gate.
    suspend fun refreshStore(api: RalmelinApi, ctx: Context) {
        try {
            val res = api.subscription()
            val store = res.body()?.store
            // A failed response has no body, so its store is null and it goes to the toast, as
            // does a successful response without a store.
            if (res.isSuccessful && store != null) updateStore(store)
            else Toast.makeText(ctx, extractErrorMessage(res, "Gagal memuat data toko."), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any exception from the call, such as a network failure, only shows a toast, and the
            // saved store stays as it was.
            Toast.makeText(ctx, "Gagal terhubung ke server.", Toast.LENGTH_SHORT).show()
        }
    }

    // The email, remember flag and printer keys survive, so the login form and printer stay set
    // after logout.
    suspend fun clear() {
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_TOKEN)
            prefs.remove(KEY_STORE)
        }
    }
}
