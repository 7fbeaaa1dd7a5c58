/*
 * Registers a new store in two steps on one screen. The form fields go to api.register, and once
 * that returns a regToken the screen swaps to a code field that posts to api.registerVerify. All
 * state lives in remembered vars; whether regToken is null decides which step is shown and what
 * the main button does. The resend button calls api.registerResend with the same token, and a
 * per-second cooldown that the server's resendCooldown resets holds it off. busy, error and info
 * are shared by all three requests.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.RegisterRequest
import id.ralmelin.admin.data.RegisterResendRequest
import id.ralmelin.admin.data.RegisterVerifyRequest
import id.ralmelin.admin.data.StoreDto
import id.ralmelin.admin.data.extractErrorMessage
import id.ralmelin.admin.ui.theme.RalmelinColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Store registration: the form goes to register, which e-mails a code; the code goes to
 * registerVerify. onRegistered gets the email, the token and the new store.
 */
@Composable
fun RegisterScreen(api: RalmelinApi, onRegistered: (String, String, StoreDto) -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var slug by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var wa by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Set once the code has been sent; the form then asks for the code.
    var regToken by remember { mutableStateOf<String?>(null) }
    // cooldown counts seconds. A server value of 60 drops by one each second through the effect
    // below, which restarts on every change, and the resend button unlocks when it reaches 0.
    var cooldown by remember { mutableStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }

    // Counts the resend cooldown down, one second a step.
    LaunchedEffect(cooldown) { if (cooldown > 0) { delay(1000); cooldown -= 1 } }

    // Checks run before any request: all six fields must be non-blank and the two passwords must
    // match. A failed check sets error and returns without touching busy.
    fun submit() {
        if (listOf(name, slug, email, wa, password, confirm).any { it.isBlank() }) { error = "Semua kolom wajib diisi."; return }
        if (password != confirm) { error = "Konfirmasi kata sandi tidak sama."; return }
        scope.launch {
            busy = true; error = null
            try {
                // Text fields are trimmed, but both passwords are sent exactly as typed.
                val res = api.register(RegisterRequest(name.trim(), slug.trim(), email.trim(), wa.trim(), password, confirm))
                val body = res.body()
                // The step advances only for a 2xx reply with ok true and a non-blank regToken; a
                // success without a token is handled as a failure.
                if (res.isSuccessful && body?.ok == true && !body.regToken.isNullOrBlank()) {
                    // Setting regToken switches the UI to the code step, and the server's cooldown
                    // starts the resend countdown right away.
                    regToken = body.regToken; cooldown = body.resendCooldown
                    // Uses the address the server echoes back, falling back to the trimmed input.
                    info = "Kode verifikasi dikirim ke ${body.email ?: email.trim()}."
                } else error = extractErrorMessage(res, "Pendaftaran gagal (${res.code()}).")
            } catch (e: Exception) { error = "Gagal terhubung ke server." } finally { busy = false }
        }
    }

    // verify takes the token as a parameter, captured from the non-null regToken at composition,
    // so it does not read the nullable state itself.
    fun verify(token: String) {
        if (code.isBlank()) { error = "Masukkan kode verifikasi."; return }
        scope.launch {
            busy = true; error = null
            try {
                val res = api.registerVerify(RegisterVerifyRequest(token, code.trim()))
                val body = res.body()
                val store = body?.store
                // onRegistered fires only when the body carries a store. A missing token is passed
                // as an empty string, and the email passed is the field's untrimmed value.
                if (res.isSuccessful && body?.ok == true && store != null) onRegistered(email, body.token.orEmpty(), store)
                else error = extractErrorMessage(res, "Verifikasi gagal (${res.code()}).")
            } catch (e: Exception) { error = "Gagal terhubung ke server." } finally { busy = false }
        }
    }

    // On success, resend leaves regToken unchanged and only refreshes the cooldown and the info
    // text.
    fun resend(token: String) {
        scope.launch {
            busy = true; error = null
            try {
                val res = api.registerResend(RegisterResendRequest(token))
                val body = res.body()
                if (res.isSuccessful && body?.ok == true) { cooldown = body.resendCooldown; info = "Kode baru sudah dikirim." }
                else error = extractErrorMessage(res, "Gagal mengirim ulang kode (${res.code()}).")
            } catch (e: Exception) { error = "Gagal terhubung ke server." } finally { busy = false }
        }
    }

    Column(
        Modifier.fillMaxSize().background(RalmelinColors.BgLogin).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(Modifier.widthIn(max = 420.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Daftar Toko", color = Color(0xFF111111), fontSize = 24.sp, fontWeight = FontWeight.Black)
            // Copied into a local val so the smart cast to non-null holds in the branches and
            // lambdas below.
            val token = regToken
            if (token == null) {
                RegisterField("Nama toko", name) { name = it }
                // The slug is lower-cased as it is typed, so "Toko-A" becomes "toko-a".
                RegisterField("Link toko (huruf kecil, angka, -)", slug) { slug = it.lowercase() }
                RegisterField("Email", email, KeyboardType.Email) { email = it }
                RegisterField("Nomor WhatsApp", wa, KeyboardType.Phone) { wa = it }
                RegisterField("Kata sandi", password, KeyboardType.Password, secret = true) { password = it }
                RegisterField("Ulangi kata sandi", confirm, KeyboardType.Password, secret = true) { confirm = it }
            } else {
                info?.let { Text(it, color = RalmelinColors.Green700, fontSize = 13.sp) }
                // Input keeps only digits, at most six of them: pasting "12-34 567" leaves
                // "123456".
                RegisterField("Kode verifikasi (6 angka)", code, KeyboardType.Number) { code = it.filter(Char::isDigit).take(6) }
            }
            error?.let { Text(it, color = RalmelinColors.Red600, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            Button(
                onClick = { if (token == null) submit() else verify(token) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF111111)),
            ) {
                // The spinner replaces the label while any of the three requests is running.
                if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                else Text(if (token == null) "Daftar" else "Verifikasi", fontWeight = FontWeight.ExtraBold)
            }
            if (token != null) {
                // Enabled only when no request is running and the countdown is at 0; until then
                // the label shows the seconds left.
                TextButton(onClick = { resend(token) }, enabled = !busy && cooldown == 0, modifier = Modifier.fillMaxWidth()) {
                    Text(if (cooldown > 0) "Kirim ulang kode (${cooldown}s)" else "Kirim ulang kode")
                }
            }
            TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Sudah punya akun? Masuk", color = Color(0xFFFF6A00)) }
        }
    }
}

/**
 * A single-line field used for every input; keyboardType picks the keyboard, and secret masks the
 * typed text.
 */
@Composable
private fun RegisterField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = true, shape = RoundedCornerShape(14.dp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
}
