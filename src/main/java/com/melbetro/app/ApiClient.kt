/*
 * Wraps the server's JSON-over-HTTP API in blocking calls and keeps the login session in the
 * "session" shared preferences. Every call goes through request, which opens a connection to
 * baseUrl plus a path, adds the stored token as a bearer header when given a Context, and returns
 * the raw body or throws. json parses that body, and the public methods map its fields to response
 * types. Calls block on the network, so they belong off the main thread. The token from an
 * AuthResponse must be saved with setToken before calls that pass a Context can authenticate.
 */
package com.melbetro.app

import android.content.Context
import android.os.Environment
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

data class AuthResponse(val token: String, val email: String, val isAdmin: Boolean, val adminEmail: String?)

data class InviteResponse(val url: String)

/** A 401 throws UnauthorizedException, another error an Exception with the server's text. */
object ApiClient {
    /** Setting: the server, this machine by default. */
    var baseUrl = "http://localhost:8080/"

    /**
     * A body is sent only when present, and doOutput must be set before the request body can be
     * written. Reading responseCode performs the exchange. Codes below 400 return the whole body.
     * For other codes the message comes from a JSON "error" field, and falls back to "HTTP " plus
     * the code when the error body is missing or not that shape; a 404 with an HTML page, for
     * example, gives "HTTP 404".
     */
    private fun request(method: String, path: String, context: Context?, body: ByteArray? = null): ByteArray {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (context != null) connection.setRequestProperty("Authorization", "Bearer " + getToken(context))
        if (body != null) connection.apply { doOutput = true }.outputStream.use { it.write(body) }
        val code = connection.responseCode
        if (code < 400) return connection.inputStream.use { it.readBytes() }
        val message = runCatching { JSONObject(connection.errorStream.reader().readText()).getString("error") }.getOrDefault("HTTP $code")
        throw if (code == 401) UnauthorizedException(message) else Exception(message)
    }

    /**
     * A ByteArray body, such as a photo, goes out unchanged, while anything else, like a
     * JSONObject, is sent as the UTF-8 bytes of its toString. The response must be a JSON object
     * or the parse throws.
     */
    private fun json(method: String, path: String, context: Context?, body: Any? = null) =
        JSONObject(String(request(method, path, context, body as? ByteArray ?: body?.toString()?.toByteArray())))

    /**
     * Maps a JSON null or a missing key to Kotlin null, where getString would give the text
     * "null".
     */
    private fun JSONObject.stringOrNull(name: String) = if (isNull(name)) null else getString(name)

    private fun auth(path: String, body: JSONObject) = json("POST", path, null, body).run {
        AuthResponse(getString("token"), getString("email"), getBoolean("isAdmin"), stringOrNull("adminEmail"))
    }

    /**
     * Both bounds give "?start=S&end=E" and only an end gives "?end=E". Neither gives a lone "?",
     * which the path then simply ends with.
     */
    private fun range(start: String?, end: String?) = listOfNotNull(start?.let { "start=$it" }, end?.let { "end=$it" }).joinToString("&", "?")

    fun login(email: String, password: String) = auth("auth/login", JSONObject().put("email", email).put("password", password))

    fun register(email: String, password: String, inviteCode: String): AuthResponse? =
        auth("auth/register", JSONObject().put("email", email).put("password", password).put("inviteCode", inviteCode))

    fun forgotPassword(email: String) = json("POST", "auth/forgot-password", null, JSONObject().put("email", email))

    fun getMe(context: Context) = json("GET", "me", context).run {
        MeResponse(getString("email"), getBoolean("isAdmin"), stringOrNull("adminEmail"), stringOrNull("supportEmail"))
    }

    fun changePassword(context: Context, currentPassword: String, newPassword: String) =
        json("POST", "me/password", context, JSONObject().put("currentPassword", currentPassword).put("newPassword", newPassword))

    fun createInvite(context: Context) = InviteResponse(json("POST", "invites", context).getString("url"))

    /**
     * jobs is copied index by index into a list of strings.
     */
    fun fetchReport(context: Context, start: String?, end: String?) = json("GET", "report" + range(start, end), context).run {
        val jobs = getJSONArray("jobs")
        ReportResponse(getInt("count"), getDouble("total"), getDouble("totalSum"), getDouble("tipSum"),
            getDouble("withoutTipSum"), List(jobs.length(), jobs::getString))
    }

    fun fetchReportExcel(context: Context, start: String?, end: String?) = request("GET", "report.xlsx" + range(start, end), context)

    /**
     * Posts the raw image bytes and returns the job numbers in the reply; an empty list means none
     * were found.
     */
    fun uploadPhoto(context: Context, photo: ByteArray): List<String> =
        json("POST", "uploads", context, photo).getJSONArray("jobNumbers").let { List(it.length(), it::getString) }
}

/**
 * All session values share one private preferences file, so the clear in handleUnauthorized drops
 * the token, email, admin flag and admin email together.
 */
private fun session(context: Context) = context.getSharedPreferences("session", Context.MODE_PRIVATE)

/**
 * Returns null before the first login and after a clear. apply updates the in-memory copy at once,
 * so a read right after a set sees the new value.
 */
fun getToken(context: Context): String? = session(context).getString("token", null)

fun setToken(context: Context, token: String) = session(context).edit().putString("token", token).apply()

fun setUserEmail(context: Context, email: String) = session(context).edit().putString("email", email).apply()

fun setIsAdmin(context: Context, isAdmin: Boolean) = session(context).edit().putBoolean("isAdmin", isAdmin).apply()

fun setAdminEmail(context: Context, adminEmail: String?) = session(context).edit().putString("adminEmail", adminEmail).apply()

/** Clears the session, then lets the caller go back to login. */
fun handleUnauthorized(context: Context, callback: () -> Unit) {
    session(context).edit().clear().apply()
    callback()
}

/**
 * Reads the instant at UTC rather than the device zone, so a picker value at midnight UTC stays on
 * its own day; 86_400_000, for example, gives the day after the epoch day.
 */
fun millisToUtcLocalDate(millis: Long?): LocalDate? = millis?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }

/** ISO yyyy-MM-dd; null is left out of the request. */
fun formatReportDate(date: LocalDate?): String? = date?.toString()

/**
 * Fetches the workbook and writes it into the app's own external Downloads folder. A missing bound
 * becomes the literal word, so start S with no end gives "report_S_end.xlsx", and a later download
 * with the same bounds replaces that file. Only the name is returned, not the full path.
 */
fun saveReportExcelToDownloads(context: Context, start: String?, end: String?): String {
    val name = "report_${start ?: "start"}_${end ?: "end"}.xlsx"
    File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name).writeBytes(ApiClient.fetchReportExcel(context, start, end))
    return name
}
