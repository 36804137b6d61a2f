/*
 * Builds the whole Compose UI in one activity. It shows a login, register or reset screen until a
 * token is stored, then three tabs for uploading a photo, loading a report for a date range and
 * managing the profile. Screen state lives in remembered MutableStates that are handed to suspend
 * helpers through Submit, which flags loading and runs the helper on the main thread. Calls that
 * get an UnauthorizedException clear the session with handleUnauthorized and call onLogout, which
 * nulls the token in App and brings the auth screen back. The theme mode is collected from
 * ThemePreferences as a flow and written back from the profile tab.
 */
package com.melbetro.app

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.*
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.*
import androidx.compose.ui.text.input.*
import androidx.compose.ui.unit.dp
import com.melbetro.app.ui.theme.OrderControlTheme
import kotlinx.coroutines.*

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val themePreferences = ThemePreferences(this)
        setContent {
            // Until the preferences flow emits, the mode is SYSTEM, so the first frame follows the
            // device setting. After that, DARK forces dark and any other non-system mode gives
            // light.
            val mode by themePreferences.themeMode.collectAsState(ThemeMode.SYSTEM)
            OrderControlTheme(darkTheme = if (mode == ThemeMode.SYSTEM) isSystemInDarkTheme() else mode == ThemeMode.DARK) {
                Surface(Modifier.fillMaxSize()) { App(themePreferences, mode) }
            }
        }
    }
}

@Composable
fun App(themePreferences: ThemePreferences, mode: ThemeMode) {
    val context = LocalContext.current
    // The token is read from preferences only when App enters composition; later logins and
    // logouts go through this state.
    var token by remember { mutableStateOf(getToken(context)) }
    // The tab is saved across activity recreation and starts on Upload. It only ever holds a route
    // from tabs, which keeps tabs.first from throwing.
    var route by rememberSaveable { mutableStateOf(Tab.Upload.route) }
    // The token is persisted before the state changes, so the tabs composed next can already read
    // it through getToken.
    if (token == null) return AuthScreen { setToken(context, it); token = it }
    // Only resets local state; in the shown callers the session has already been cleared by
    // handleUnauthorized.
    val onLogout = { token = null }
    val tabs = listOf(Tab.Upload, Tab.Report, Tab.Profile)
    Scaffold(bottomBar = {
        NavigationBar {
            // An item is selected when its route matches. The icon slot is left empty, so only the
            // label shows.
            tabs.forEach { NavigationBarItem(route == it.route, { route = it.route }, {}, label = { Text(stringResource(it.labelRes)) }) }
        }
    }) { padding ->
        Page(Modifier.padding(padding)) {
            when (tabs.first { it.route == route }) {
                Tab.Upload -> UploadTab(onLogout)
                Tab.Report -> ReportTab(onLogout)
                Tab.Profile -> ProfileTab(themePreferences, mode, onLogout)
            }
        }
    }
}

@Composable
fun AuthScreen(onLoggedIn: (String) -> Unit) {
    val context = LocalContext.current
    var screen by remember { mutableStateOf(0) } // 0: log in, 1: register, 2: forgot password
    val email = rememberText()
    val password = rememberText()
    val inviteCode = rememberText()
    // Email, password and invite code survive switching screens, while message and error are keyed
    // on screen and start empty after each switch.
    val message = remember(screen) { mutableStateOf("") }
    val error = remember(screen) { mutableStateOf("") }
    // One loading flag serves all three submit buttons, and only one of them is shown at a time.
    val loading = rememberFlag()
    Page {
        Field(email, R.string.email)
        // The reset screen needs only the email, and the invite code is asked for only when
        // registering.
        if (screen != 2) Field(password, R.string.password, true)
        if (screen == 1) Field(inviteCode, R.string.invite_code)
        when (screen) {
            0 -> {
                // Strings are resolved with context.getString because stringResource works only in
                // composition and cannot run inside the suspend job.
                Submit(R.string.log_in, loading) { loginSubmit(context, onLoggedIn, context.getString(R.string.unknown_error), email, password, error, loading) }
                TextButton({ screen = 1 }) { Text(stringResource(R.string.register)) }
                TextButton({ screen = 2 }) { Text(stringResource(R.string.forgot_password)) }
            }
            1 -> Submit(R.string.register, loading) {
                // The lambda that sets screen to 0 lets the helper switch back to the login
                // screen.
                registerSubmit(context, onLoggedIn, context.getString(R.string.account_created), { screen = 0 }, context.getString(R.string.register_failed), context.getString(R.string.invite_invalid), email, password, inviteCode, error, loading)
            }
            else -> Submit(R.string.send_reset_link, loading) { forgotPassword(context.getString(R.string.forgot_info), context.getString(R.string.unknown_error), email, message, error, loading) }
        }
        if (screen != 0) TextButton({ screen = 0 }) { Text(stringResource(R.string.back)) }
        Text(message.value)
        ErrorText(error.value)
    }
}

@Composable
fun UploadTab(onLogout: () -> Unit) {
    val context = LocalContext.current
    var photo by remember { mutableStateOf<Uri?>(null) }
    var result by remember { mutableStateOf<ProcessResult?>(null) }
    val loading = rememberFlag()
    // A cancelled chooser returns null and leaves the current photo and result in place. A new
    // photo clears the old result so it is not shown against the wrong image.
    val chooser = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) { photo = it; result = null } }
    // Keyed on photo, so the preview reloads only when a different Uri is chosen. It is null while
    // loading and when no photo is set.
    val preview by produceState<Bitmap?>(null, photo) { value = photo?.let { loadPreviewBitmap(context, it) } }
    OutlinedButton({ chooser.launch("image/*") }) { Text(stringResource(R.string.choose_photo)) }
    preview?.let { Image(it.asImageBitmap(), null, Modifier.height(240.dp)) }
    // The button is enabled only once a photo is set, which is what lets photo!! hold inside the
    // job.
    Submit(R.string.process, loading, photo != null) {
        result = try {
            // Submit runs jobs on the main thread, so the stream read and the upload move to IO.
            val jobNumbers = withContext(Dispatchers.IO) {
                ApiClient.uploadPhoto(context, context.contentResolver.openInputStream(photo!!)!!.use { it.readBytes() })
            }
            if (jobNumbers.isEmpty()) ProcessResult.Empty else ProcessResult.Done(jobNumbers)
        } catch (e: Exception) {
            // Any failure becomes an Error result. A 401 also clears the session and logs out.
            if (e is UnauthorizedException) handleUnauthorized(context, onLogout)
            ProcessResult.Error(e.message.orEmpty())
        }
        // The flag is cleared after both outcomes so the button is enabled again.
        loading.value = false
    }
    when (val r = result) {
        is ProcessResult.Done -> Text(r.jobNumbers.joinToString("\n"))
        is ProcessResult.Error -> ErrorText(r.message)
        ProcessResult.Empty -> Text(stringResource(R.string.no_jobs))
        null -> {}
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportTab(onLogout: () -> Unit) {
    val context = LocalContext.current
    // Input mode with the toggle hidden means dates are typed as text.
    val range = rememberDateRangePickerState(initialDisplayMode = DisplayMode.Input)
    val data = remember { mutableStateOf<ReportResponse?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = rememberFlag()
    // Separate flags let a load and a download run without disabling each other. The error state
    // is shared, so the latest failure of either one is shown.
    val downloading = rememberFlag()
    DateRangePicker(range, showModeToggle = false)
    Submit(R.string.load, loading) {
        // The picker's selections are passed as raw millis, each null while its bound is unset.
        reportLoad(range.selectedStartDateMillis, range.selectedEndDateMillis, context, onLogout, context.getString(R.string.unknown_error), data, error, loading)
    }
    Submit(R.string.download, downloading) {
        reportDownload(range.selectedStartDateMillis, range.selectedEndDateMillis, context, onLogout, context.getString(R.string.download_error), error, downloading)
    }
    data.value?.run {
        // As the tests expect, total is the average per job: jobs of 45.50 and 30.00 show as
        // Average 37.75 and Total 75.50.
        Text(stringResource(R.string.report_format, count, total, totalSum, tipSum, withoutTipSum))
        Text(jobs.joinToString("\n"))
    }
    ErrorText(error.value)
}

@Composable
fun ProfileTab(themePreferences: ThemePreferences, mode: ThemeMode, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var changingPassword by rememberFlag()
    val inviteUrl = rememberText()
    val showInvite = rememberFlag()
    val error = rememberText()
    val loading = rememberFlag()
    // Keyed on nothing, so the profile is fetched once per entry into this tab. Because it comes
    // before the early return below, it stays in composition while the password screen is shown,
    // and it is not fetched again on coming back.
    val me by produceState<MeResponse?>(null) {
        value = try {
            loadMe(context)
        } catch (e: Exception) {
            // A 401 clears the session and logs out. Other errors are shown, and me stays null,
            // which hides the details block.
            if (e is UnauthorizedException) handleUnauthorized(context, onLogout) else error.value = e.message.orEmpty()
            null
        }
    }
    // Replaces the rest of this tab; the back action clears the flag to return.
    if (changingPassword) return ChangePasswordScreen({ changingPassword = false }, onLogout)
    me?.run {
        Text(stringResource(R.string.email_format, email))
        adminEmail?.let { Text(stringResource(R.string.admin_format, it)) }
        supportEmail?.let { Text(stringResource(R.string.support_format, it)) }
        // Only admins see the invite button; the invite text appears once showInvite is set.
        if (isAdmin) Submit(R.string.create_invite, loading) { profileInvite(context, onLogout, context.getString(R.string.invite_error), inviteUrl, showInvite, error, loading) }
        if (showInvite.value) Text(inviteUrl.value)
    }
    OutlinedButton({ changingPassword = true }) { Text(stringResource(R.string.change_password)) }
    Row {
        val names = stringArrayResource(R.array.theme_modes)
        // Labels are picked by ordinal, so the theme_modes array must list names in ThemeMode's
        // declaration order. A chip only writes the preference, and the selected chip changes when
        // MainActivity's collected flow emits the new mode and passes it back in.
        ThemeMode.entries.forEach { m -> FilterChip(mode == m, { scope.launch { themePreferences.setThemeMode(m) } }, { Text(names[m.ordinal]) }) }
    }
    // Logging out clears the stored session the same way an expired token does.
    OutlinedButton({ handleUnauthorized(context, onLogout) }) { Text(stringResource(R.string.log_out)) }
    ErrorText(error.value)
}

@Composable
fun ChangePasswordScreen(onBack: () -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    val current = rememberText()
    val new = rememberText()
    val confirm = rememberText()
    val error = rememberText()
    val loading = rememberFlag()
    Field(current, R.string.current_password, true)
    Field(new, R.string.new_password, true)
    Field(confirm, R.string.confirm_password, true)
    // The button is enabled only while the new password and its confirmation match, which includes
    // both being empty. Any other check happens after submit.
    Submit(R.string.change_password, loading, new.value == confirm.value) {
        changePassword(context, context.getString(R.string.password_changed), onBack, onLogout, context.getString(R.string.invalid_current_password), context.getString(R.string.password_min_len), context.getString(R.string.change_password_failed), current, new, confirm, error, loading)
    }
    TextButton(onBack) { Text(stringResource(R.string.back)) }
    ErrorText(error.value)
}

@Composable
fun Page(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(8.dp)) { content() }

@Composable
fun Field(state: MutableState<String>, @StringRes label: Int, secret: Boolean = false) = OutlinedTextField(
    state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(label)) }, singleLine = true,
    visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
)

/** Sets loading, then runs the job on the main thread, which its toasts need; the job clears loading. */
@Composable
fun Submit(@StringRes label: Int, loading: MutableState<Boolean>, enabled: Boolean = true, job: suspend () -> Unit) {
    val scope = rememberCoroutineScope()
    // While loading, the button stays disabled, so a second tap cannot start the job again until
    // the job clears the flag. The scope belongs to this composable, so leaving the screen cancels
    // a running job.
    Button({ loading.value = true; scope.launch(Dispatchers.Main) { job() } }, Modifier.fillMaxWidth(), enabled && !loading.value) {
        Text(stringResource(label))
    }
}

@Composable
fun rememberText() = remember { mutableStateOf("") }

@Composable
fun rememberFlag() = remember { mutableStateOf(false) }

@Composable
fun ErrorText(text: String?) {
    // Draws nothing for null or empty text, so callers can always pass their error state.
    if (!text.isNullOrEmpty()) Text(text, color = MaterialTheme.colorScheme.error)
}
