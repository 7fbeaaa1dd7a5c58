/*
 * Admin screen that loads the announcement list from RalmelinApi and lets the user create or edit
 * entries in a bottom-sheet form. load() fills the shared items and maxItems state, which drives
 * the list and whether the header shows an add button. The list rows, the empty-state item and the
 * form all share the editing and showForm holders, and the form also shares items and notice. The
 * form sends an AnnouncementSaveRequest, replaces the whole list with the server's returned items
 * and posts a notice that the list shows as a banner.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ralmelin.admin.data.AnnouncementDto
import id.ralmelin.admin.data.AnnouncementSaveRequest
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.extractErrorMessage
import kotlinx.coroutines.launch

@Composable
fun AnnouncementsScreen(api: RalmelinApi, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts true so the first frame shows the loading box before the LaunchedEffect below has
    // called load().
    val loading = remember { mutableStateOf(true) }
    // Not read on this screen; it is handed to every AnnouncementItem with the other shared
    // holders.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Message for the banner at the top of the list; a successful save sets it, and dismissing the
    // banner clears it.
    val notice = remember { mutableStateOf<String?>(null) }
    val noticeIsError = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf<List<AnnouncementDto>>(emptyList()) }
    // Fallback cap of 5 until a successful load replaces it with the server's max; saving does not
    // update it.
    val maxItems = remember { mutableStateOf(5) }

    // Form state (editing null = buat baru)
    val editing = remember { mutableStateOf<AnnouncementDto?>(null) }
    // editing chooses between create mode (null) and edit mode, and showForm decides whether the
    // sheet below is composed.
    val showForm = remember { mutableStateOf(false) }

    // A load counts as a success only if the HTTP status is successful, the body is non-null and
    // its ok flag is set; anything else stores an error built with the status code as fallback.
    // Because error is set, the list is replaced by the retry box until a later load succeeds. The
    // finally block clears loading on every path.
    fun load() {
        scope.launch {
            loading.value = true; error.value = null
            try {
                val res = api.announcements()
                val b = res.body()
                if (res.isSuccessful && b != null && b.ok) {
                    items.value = b.items; maxItems.value = b.max
                } else error.value = extractErrorMessage(res, "Gagal memuat pengumuman (${res.code()})")
            } catch (e: Exception) { error.value = "Koneksi bermasalah: ${e.message}" }
            finally { loading.value = false }
        }
    }

    // The Unit key runs this once when the screen enters composition; later reloads come from the
    // refresh and retry callbacks.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(Color(0xFFF6F5F2))) {
        AdminSubpageHeader("Pengumuman", "Banner info, promo, & jadwal libur", onBack = onBack, onRefresh = { load() }) {
            // With a max of 5, four items show the add button and five hide it.
            if (items.value.size < maxItems.value) {
                // Clearing editing before opening the sheet makes it start in create mode with
                // empty fields.
                Surface(modifier = Modifier.clickable { editing.value = null; showForm.value = true },
                    shape = RoundedCornerShape(999.dp), color = Color(0xFF111111)) { AnnouncementAddLabel() }
            }
        }

        when {
            // Loading is checked first, so a reload hides any old error. An error hides the whole
            // list, the notice banner included.
            loading.value -> AdminLoadingBox()
            error.value != null -> AdminErrorBox(error.value!!, onRetry = { load() })
            else -> LazyColumn(Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                if (!notice.value.isNullOrBlank()) item { AdminNoticeBanner(notice.value, noticeIsError.value) { notice.value = null } }
                if (items.value.isEmpty()) {
                    item { with(EmptyAnnouncementsItem(editing, showForm)) { invoke() } }
                } else {
                    // Keying rows by id keeps each row's identity when items is replaced by a load
                    // or a save.
                    items(items.value, key = { it.id }) { ann ->
                        AnnouncementItem(ann, scope, api, busy, items, editing, showForm, notice, noticeIsError)
                    }
                }
            }
        }
    }

    // === Bottom sheet FORM (create / edit) ===
    if (showForm.value) {
        // A snapshot taken for this composition. Null means create, and it also picks the heading,
        // the request id and the success message.
        val init = editing.value
        // Keying on init resets every field when a different announcement is opened. A new entry
        // defaults to type "info" and blank fields.
        val type = remember(init) { mutableStateOf(init?.type ?: "info") }
        val title = remember(init) { mutableStateOf(init?.title ?: "") }
        val body = remember(init) { mutableStateOf(init?.body ?: "") }
        val code = remember(init) { mutableStateOf(init?.code ?: "") }
        val starts = remember(init) { mutableStateOf(init?.starts ?: "") }
        val ends = remember(init) { mutableStateOf(init?.ends ?: "") }
        val noticeFrom = remember(init) { mutableStateOf(init?.noticeFrom ?: "") }
        // These are not keyed, but the whole block leaves composition when showForm is false, so
        // reopening the sheet starts with no error and not saving.
        val saving = remember { mutableStateOf(false) }
        val formErr = remember { mutableStateOf<String?>(null) }
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

        // Dismissing only hides the sheet and leaves editing as it was; unsaved field values are
        // dropped with the block.
        ModalBottomSheet(onDismissRequest = { showForm.value = false }, sheetState = sheetState, containerColor = Color.White) {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp).padding(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(if (init == null) "Buat Pengumuman" else "Edit Pengumuman",
                    fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                AdminNoticeBanner(formErr.value, true) { formErr.value = null }

                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Pairs of the stored type key and its chip label. The selected key also
                    // decides which extra fields appear below.
                    listOf("info" to "Info", "promo" to "Promo", "libur" to "Libur").forEach { (k, lbl) ->
                        FilterChip(selected = type.value == k, onClick = { type.value = k },
                            label = { Text(lbl) })
                    }
                }
                // An edit that would exceed 80 characters is rejected whole rather than cut. For
                // example, a paste that makes 85 characters leaves the old text in place.
                OutlinedTextField(value = title.value,
                    onValueChange = { if (it.length <= 80) title.value = it },
                    modifier = Modifier.fillMaxWidth(), label = { AnnouncementTitleLabel() },
                    singleLine = true)
                // The body uses the same reject-whole rule with a 220-character cap.
                OutlinedTextField(value = body.value,
                    onValueChange = { if (it.length <= 220) body.value = it },
                    modifier = Modifier.fillMaxWidth(), label = { AnnouncementBodyLabel() },
                    maxLines = 4, minLines = 2)
                // The code field is shown only for promo, but code.value is kept and sent whatever
                // the type.
                if (type.value == "promo") {
                    // The input is uppercased, every non-letter or non-digit is dropped, and the
                    // result is cut to 40. For example, "ab-12 x" becomes "AB12X".
                    OutlinedTextField(value = code.value, onValueChange = { code.value = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(40) },
                        modifier = Modifier.fillMaxWidth(), label = { AnnouncementCodeLabel() },
                        singleLine = true)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The start and end dates are free text with no local checks. Their labels
                    // change with the selected type.
                    OutlinedTextField(value = starts.value, onValueChange = { starts.value = it },
                        modifier = Modifier.weight(1f), label = { AnnouncementStartsLabel(type.value) },
                        placeholder = { AnnouncementDatePlaceholder() }, singleLine = true)
                    OutlinedTextField(value = ends.value, onValueChange = { ends.value = it },
                        modifier = Modifier.weight(1f), label = { AnnouncementEndsLabel(type.value) },
                        placeholder = { AnnouncementDatePlaceholder() }, singleLine = true)
                }
                // Shown only for "libur", though its value is sent with every save.
                if (type.value == "libur") {
                    OutlinedTextField(value = noticeFrom.value, onValueChange = { noticeFrom.value = it },
                        modifier = Modifier.fillMaxWidth(), label = { AnnouncementNoticeFromLabel() },
                        singleLine = true)
                }
                // A blank title sets the form error and returns before any coroutine is launched,
                // so no request goes out.
                Button(
                    onClick = {
                        if (title.value.isBlank()) { formErr.value = "Judul pengumuman wajib diisi."; return@Button }
                        scope.launch {
                            // Clearing formErr here removes a message left from an earlier failed
                            // attempt before the new request runs.
                            saving.value = true; formErr.value = null
                            try {
                                // All text values are trimmed first; blank optional fields go as
                                // empty strings.
                                // init == null means create (no id sent); otherwise the selected
                                // announcement is updated by its id.
                                val req = AnnouncementSaveRequest(
                                    id = init?.id,
                                    type = type.value, title = title.value.trim(), body = body.value.trim(),
                                    code = code.value.trim(),
                                    starts = starts.value.trim(),
                                    ends = ends.value.trim(),
                                    noticeFrom = noticeFrom.value.trim(),
                                )
                                // The button is disabled while saving is true, which blocks a
                                // second tap from sending a duplicate request.
                                val res = api.announcementSave(req)
                                val b = res.body()
                                if (res.isSuccessful && b != null && b.ok) {
                                    // The server's returned list replaces the local one, so new or
                                    // changed entries appear without calling load().
                                    items.value = b.items; showForm.value = false
                                    notice.value = if (init == null) "Pengumuman dibuat." else "Pengumuman diperbarui."
                                    noticeIsError.value = false
                                } else formErr.value = extractErrorMessage(res, "Gagal menyimpan (${res.code()})")
                            } catch (e: Exception) { formErr.value = "Koneksi bermasalah: ${e.message}" }
                            finally { saving.value = false }
                        }
                    },
                    enabled = !saving.value,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF111111), contentColor = Color.White)
                ) { AnnouncementSaveLabel(saving.value) }
            }
        }
    }
}
