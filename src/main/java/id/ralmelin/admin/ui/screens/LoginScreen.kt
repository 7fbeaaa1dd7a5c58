package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ralmelin.admin.ui.theme.RalmelinColors

/** Sign-in form. The root does the request; an empty field is caught here and sends nothing. */
@Composable
fun LoginScreen(
    initialEmail: String,
    isLoading: Boolean,
    errorMsg: String?,
    onLogin: (String, String, Boolean) -> Unit,
    onGoToRegister: () -> Unit,
) {
    var email by remember { mutableStateOf(initialEmail) }
    var password by remember { mutableStateOf("") }
    var rememberMe by remember { mutableStateOf(true) }
    var formError by remember { mutableStateOf<String?>(null) }
    // The remembered email arrives after the first frame; it fills the field only while it is empty.
    LaunchedEffect(initialEmail) { if (email.isBlank()) email = initialEmail }

    Column(
        Modifier.fillMaxSize().background(RalmelinColors.BgLogin).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.widthIn(max = 420.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Ralmelin Admin", color = Color(0xFF111111), fontSize = 26.sp, fontWeight = FontWeight.Black)
            Text("Masuk untuk mengelola toko Anda.", color = RalmelinColors.Slate500, fontSize = 14.sp)
            OutlinedTextField(
                value = email, onValueChange = { email = it; formError = null },
                modifier = Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                shape = RoundedCornerShape(14.dp),
            )
            OutlinedTextField(
                value = password, onValueChange = { password = it; formError = null },
                modifier = Modifier.fillMaxWidth(), label = { Text("Kata sandi") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                shape = RoundedCornerShape(14.dp),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = rememberMe, onCheckedChange = { rememberMe = it })
                Text("Ingat email saya", fontSize = 13.sp, color = RalmelinColors.Slate600)
            }
            (formError ?: errorMsg)?.let { Text(it, color = RalmelinColors.Red600, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            Button(
                onClick = {
                    if (email.isBlank() || password.isBlank()) formError = "Email dan kata sandi wajib diisi."
                    else onLogin(email, password, rememberMe)
                },
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF111111)),
            ) {
                if (isLoading) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("Masuk", fontWeight = FontWeight.ExtraBold)
            }
            TextButton(onClick = onGoToRegister, modifier = Modifier.fillMaxWidth()) {
                Text("Belum punya toko? Daftar", color = Color(0xFFFF6A00), fontWeight = FontWeight.Bold)
            }
        }
    }
}
