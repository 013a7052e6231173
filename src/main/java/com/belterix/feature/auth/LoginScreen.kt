/*
 * Draws the sign-in form and the password-reset dialog, keeping every field, flag and message in
 * remembered Compose state. The login button's handler is built by LoginSubmitAction from the
 * form's states and the onLogin callback. The button stays disabled while the loading flag is set.
 * The reset dialog is composed only while its flag is on; on completion, onResetCompleted writes
 * the new email and password into the form, clears the error, shows a status line and closes the
 * dialog.
 */
package com.belterix.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.belterix.ui.i18n.LocalBelteRixI18n
import com.belterix.ui.theme.BelteRixThemeExtras

/**
 * Sign-in screen shown while no session is active. The fields start from the remembered email and
 * password; the reset dialog requests a code by email and sets a new password with it, and on
 * success its email and new password are put into the form.
 */
@Composable
fun LoginScreen(
    onLogin: suspend (email: String, password: String) -> Unit,
    onPasswordResetRequest: suspend (email: String) -> String,
    onPasswordResetComplete: suspend (email: String, code: String, newPassword: String) -> Unit,
    initialEmail: String,
    initialPassword: String,
) {
    val i18n = LocalBelteRixI18n.current
    val scheme = MaterialTheme.colorScheme
    val extras = BelteRixThemeExtras.colors
    // Coroutines launched in this scope are cancelled when LoginScreen leaves composition.
    val scope = rememberCoroutineScope()

    // remember has no key here, so initialEmail and initialPassword are read only on first
    // composition; later changes to either parameter never reach the fields.
    val emailState = remember { mutableStateOf(initialEmail) }
    val passwordState = remember { mutableStateOf(initialPassword) }
    val passwordVisibleState = remember { mutableStateOf(false) }
    // This flag is passed to the submit handler and to LoginButtonLabel. The button is enabled
    // only while it is false.
    val isLoadingState = remember { mutableStateOf(false) }
    // Error and status are separate states shown on separate lines, so both can appear at once
    // unless a handler clears one.
    val errorState = remember { mutableStateOf<String?>(null) }
    val statusMessageState = remember { mutableStateOf<String?>(null) }
    val showResetDialogState = remember { mutableStateOf(false) }

    // These helpers are built on every recomposition from the current theme colors and states;
    // they are not remembered.
    val emailIcon = EmailIcon(extras)
    val lockIcon = LockIcon(extras)
    val passwordToggle = PasswordVisibilityToggle(i18n, extras, passwordVisibleState)
    val loginButtonLabel = LoginButtonLabel(i18n, isLoadingState)
    val forgotPasswordLabel = ForgotPasswordLabel(i18n, scheme)

    // padding comes after verticalScroll, so it belongs to the scrolled content and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(scheme.background)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = i18n.t("login.brand"),
            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.ExtraBold),
            color = scheme.primary
        )
        Text(
            text = i18n.t("login.subtitleBrand"),
            style = MaterialTheme.typography.labelMedium,
            color = extras.textMuted
        )
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp)
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = i18n.t("login.welcome"),
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                )
                Text(text = i18n.t("login.continue"), color = extras.textMuted)
                OutlinedTextField(
                    value = emailState.value,
                    onValueChange = EmailChangeListener(emailState),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(i18n.t("login.email")) },
                    leadingIcon = { emailIcon() },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                )
                OutlinedTextField(
                    value = passwordState.value,
                    onValueChange = PasswordChangeListener(passwordState),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(i18n.t("login.password")) },
                    leadingIcon = { lockIcon() },
                    trailingIcon = { passwordToggle() },
                    singleLine = true,
                    visualTransformation = if (passwordVisibleState.value) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                )
                // The error line is shown only while the error is non-null; setting it to null
                // removes the line.
                errorState.value?.let { Text(text = it, color = scheme.error) }
                statusMessageState.value?.let { Text(text = it, color = extras.success) }
                // The handler receives the state holders rather than their values, so it reads the
                // email and password as they are at tap time and can write the loading, error and
                // status states.
                Button(
                    onClick = LoginSubmitAction(
                        scope,
                        isLoadingState,
                        errorState,
                        statusMessageState,
                        onLogin,
                        emailState,
                        passwordState,
                        i18n,
                    ),
                    enabled = !isLoadingState.value,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    // with brings the label into scope as a receiver, so its invoke runs inside
                    // the button's content.
                    with(loginButtonLabel) { invoke() }
                }
                // Opening the dialog goes through ShowResetDialogAction, which receives the status
                // state as well as the dialog flag.
                TextButton(
                    onClick = ShowResetDialogAction(statusMessageState, showResetDialogState),
                    modifier = Modifier.align(Alignment.End)
                ) {
                    with(forgotPasswordLabel) { invoke() }
                }
            }
        }
    }

    // While the flag is false the dialog is out of composition and its remembered fields are
    // dropped. Each opening therefore starts with an empty code and password, and with the email
    // the form holds at that moment.
    if (showResetDialogState.value) {
        // Dismissing only lowers the flag; the form's fields and messages stay as they were.
        PasswordResetDialog(
            initialEmail = emailState.value,
            onRequestCode = onPasswordResetRequest,
            onResetPassword = onPasswordResetComplete,
            onResetCompleted = { email, password ->
                // The form takes the new credentials, so signing in needs only one tap.
                emailState.value = email
                passwordState.value = password
                errorState.value = null
                statusMessageState.value = i18n.t("login.resetComplete")
                showResetDialogState.value = false
            },
            onDismiss = { showResetDialogState.value = false }
        )
    }
}

/**
 * Two steps in one dialog: send a code to the email, then submit the code with the new password.
 * Both buttons are disabled while either request runs.
 */
@Composable
private fun PasswordResetDialog(
    initialEmail: String,
    onRequestCode: suspend (String) -> String,
    onResetPassword: suspend (email: String, code: String, newPassword: String) -> Unit,
    onResetCompleted: (email: String, password: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val i18n = LocalBelteRixI18n.current
    val scheme = MaterialTheme.colorScheme
    val extras = BelteRixThemeExtras.colors
    // This scope belongs to the dialog. When the dialog leaves composition, by dismiss or by
    // completion, Compose cancels the scope along with any request still running in it.
    val scope = rememberCoroutineScope()
    // Keyless remember, so the email is copied from initialEmail once per opening. Edits made here
    // stay in the dialog unless onResetCompleted carries them back.
    val email = remember { mutableStateOf(initialEmail) }
    val otpCode = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    // One flag covers both requests; both buttons and both labels read it.
    val isWorking = remember { mutableStateOf(false) }
    // The error and info lines are shared by the send-code step and the submit step.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val infoMessage = remember { mutableStateOf<String?>(null) }
    val sendCodeLabel = PasswordResetSendCodeLabel(isWorking)
    val submitLabel = PasswordResetSubmitLabel(isWorking)

    // onDismissRequest is the same onDismiss as Cancel, so a back press or a tap outside also
    // closes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(i18n.t("login.resetTitle")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = email.value,
                    onValueChange = PasswordResetEmailChanged(email),
                    label = { Text(i18n.t("login.email")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                )
                // Sending a code uses only the email state; the code and new-password fields play
                // no part in it.
                OutlinedButton(
                    onClick = PasswordResetSendCodeClick(scope, isWorking, errorMessage, infoMessage, onRequestCode, email),
                    enabled = !isWorking.value
                ) {
                    with(sendCodeLabel) { invoke() }
                }
                // KeyboardType.Number only chooses the on-screen keyboard; it does not keep
                // non-digits out of the field.
                OutlinedTextField(
                    value = otpCode.value,
                    onValueChange = PasswordResetOtpChanged(otpCode),
                    label = { Text(i18n.t("login.resetCode")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                // This field is always masked; unlike the login form's password field, it has no
                // visibility toggle.
                OutlinedTextField(
                    value = newPassword.value,
                    onValueChange = PasswordResetNewPasswordChanged(newPassword),
                    label = { Text(i18n.t("login.newPassword")) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                )
                errorMessage.value?.let { Text(text = it, color = scheme.error) }
                infoMessage.value?.let { Text(text = it, color = extras.success) }
            }
        },
        confirmButton = {
            Button(
                onClick = PasswordResetSubmitClick(
                    scope,
                    isWorking,
                    errorMessage,
                    infoMessage,
                    onResetPassword,
                    email,
                    otpCode,
                    newPassword,
                    onResetCompleted
                ),
                enabled = !isWorking.value
            ) {
                // The label was built from isWorking at the top of the dialog, so it follows the
                // same flag that disables this button.
                with(submitLabel) { invoke() }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(i18n.t("common.cancel")) }
        }
    )
}
