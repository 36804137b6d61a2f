/*
 * Drives MainActivity end to end under Robolectric against a local server. Before each test a
 * Python script is started with the admin credentials and polled on port 8080, which ApiClient's
 * default baseUrl points at, and after each test it is stopped. Tests find nodes by their visible
 * English text, type into fields by label and wait up to 20 seconds for server results. Native
 * graphics mode lets them draw photos containing text and render the screen to pixels.
 */
package com.melbetro.app

import android.app.Activity
import android.content.Intent
import android.graphics.*
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.Socket
import java.time.*
import java.time.format.DateTimeFormatter
import java.util.zip.ZipFile

private const val ADMIN = "admin@example.com"
private const val PASSWORD = "admin-pass1"

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: Process

    @Before
    fun startServer() {
        // inheritIO sends the server's output to the test log.
        server = ProcessBuilder("python3", "stubs/server.py", ADMIN, PASSWORD).inheritIO().start()
        // Polls up to 100 times at 100 ms, about 10 s in all, and returns at the first successful
        // connection. If the port never opens, the test still proceeds and fails on its first
        // request.
        repeat(100) { if (runCatching { Socket("127.0.0.1", 8080).close() }.isSuccess) return else Thread.sleep(100) }
    }

    @After
    fun stopServer() {
        // waitFor makes sure the port is released before the next test starts a new server.
        server.destroy()
        server.waitFor()
    }

    /**
     * Matches substrings, so text inside a longer label such as "Email: ..." counts.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Finds the field by its label text and replaces its whole content.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)

    /**
     * Profile is a tab label, so it appears only after a successful login. A failing login passes
     * the expected error text instead.
     */
    private fun logIn(password: String = PASSWORD, expected: String = "Profile") {
        type("Email", ADMIN)
        type("Password", password)
        click("Log in")
        waitFor(expected)
    }

    private fun choosePhoto(vararg lines: String) {
        // The 1000 by 300 bitmap fits three lines of 56 px text, with baselines at y 100, 190 and
        // 280.
        val photo = Bitmap.createBitmap(1000, 300, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(photo).apply { drawColor(Color.WHITE) }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 50f, 100f + 90 * i, Paint().apply { textSize = 56f }) }
        // Named by line count, so each photo chosen in one test gets its own file.
        val file = File(rule.activity.cacheDir, "${lines.size}.png")
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("Choose photo")
        val activity = shadowOf(rule.activity)
        // Answers the GetContent request that the chooser started with the file's Uri, as a picker
        // would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun logInShowsTheServerErrorThenTheMainScreen() {
        // The same form stays on screen, so the second call just overwrites the fields.
        logIn("wrong-pass", "Invalid email or password")
        logIn()
    }

    @Test
    fun anInviteRegistersANewUserWhoSeesTheirEmails() {
        logIn()
        click("Profile")
        waitFor("Create invite")
        click("Create invite")
        waitFor("invite=")
        // Reads the full invite text, whose code is the part after "invite=".
        val url = rule.onNodeWithText("invite=", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text][0].text
        click("Log out")
        click("Register")
        type("Email", "new@example.com")
        type("Password", "user-pass1")
        // An unknown code must fail before the real one is tried.
        type("Invite code", "unknown")
        click("Register")
        waitFor("Invalid or used invite code")
        type("Invite code", url.substringAfter("invite="))
        click("Register")
        waitFor("Profile")
        click("Profile")
        waitFor("Email: new@example.com")
        // The new user sees the inviting admin as both admin and support contact and, not being an
        // admin, gets no invite button.
        rule.onNodeWithText("Admin: $ADMIN").assertExists()
        rule.onNodeWithText("Support: $ADMIN").assertExists()
        rule.onNodeWithText("Create invite").assertDoesNotExist()
    }

    @Test
    fun forgotPasswordNeedsAKnownEmail() {
        click("Forgot password")
        type("Email", "nobody@example.com")
        click("Send reset link")
        waitFor("No account with this email")
        type("Email", ADMIN)
        click("Send reset link")
        waitFor("Reset link sent to your email")
    }

    @Test
    fun uploadedJobsShowInTheReportAndItsWorkbook() {
        logIn()
        choosePhoto("482913 45.50 5.00", "482914 30.00 2.50")
        click("Process")
        // Found job numbers are shown one per line.
        waitFor("482913\n482914")
        choosePhoto("Thank you")
        click("Process")
        waitFor("No job numbers found")
        click("Report")
        // Today in UTC, typed as MMddyyyy digits into the input-mode picker, matches the UTC day
        // conversion in millisToUtcLocalDate.
        val today = LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("MMddyyyy"))
        type("Start date", today)
        type("End date", today)
        click("Load")
        // Each photo line holds a job number, an amount and a tip. This gives 45.50 + 30.00 =
        // 75.50 total, 75.50 / 2 = 37.75 average, 5.00 + 2.50 = 7.50 tips and 75.50 - 7.50 = 68.00
        // without tips.
        waitFor("Jobs: 2\nAverage: 37.75\nTotal: 75.50\nTips: 7.50\nWithout tips: 68.00")
        click("Download")
        // waitForIdle inside the wait lets the download coroutine finish and post its toast.
        rule.waitUntil(20_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        // The toast text after "Saved " is the file name in the app's Downloads folder.
        val name = ShadowToast.getTextOfLatestToast().removePrefix("Saved ")
        // The workbook is a zip, and its sheet entry must contain both job numbers.
        ZipFile(File(rule.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)).use {
            val sheet = it.getInputStream(it.getEntry("xl/sheet.xml")).reader().readText()
            assertTrue(sheet.contains("482913") && sheet.contains("482914"))
        }
        // A range with no uploads must report zero jobs.
        type("Start date", "01012020")
        type("End date", "01022020")
        click("Load")
        waitFor("Jobs: 0")
    }

    @Test
    fun changePasswordNeedsTheCurrentOne() {
        logIn()
        click("Profile")
        click("Change password")
        type("Current password", "wrong-pass")
        type("New password", "next-pass1")
        type("Confirm password", "other-pass")
        // A mismatched confirmation keeps the button disabled.
        rule.onNodeWithText("Change password").assertIsNotEnabled()
        type("Confirm password", "next-pass1")
        click("Change password")
        waitFor("Wrong current password")
        type("Current password", PASSWORD)
        click("Change password")
        // Log out shows again once a successful change returns to the profile.
        waitFor("Log out")
        // Throws, and so fails the test, unless the new password now works.
        ApiClient.login(ADMIN, "next-pass1")
    }

    @Test
    fun darkThemeIsStoredAndShown() {
        logIn()
        click("Profile")
        click("Dark")
        // Waits until the stored preference reads DARK, then for recomposition, before drawing the
        // window into a bitmap.
        rule.waitUntil(20_000) { runBlocking { ThemePreferences(rule.activity).themeMode.first() } == ThemeMode.DARK }
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // A pixel near the right edge at mid-height must have a low red channel, which is taken to
        // mean a dark background.
        assertTrue(Color.red(screen.getPixel(view.width - 4, view.height / 2)) < 64)
    }

    @Test
    fun anExpiredSessionReturnsToLogin() {
        logIn()
        // Replaces the stored token with one the server rejects. Opening Profile then hits the 401
        // path, which must clear the session and return to login.
        setToken(rule.activity, "expired")
        click("Profile")
        waitFor("Log in")
        assertNull(getToken(rule.activity))
    }
}
