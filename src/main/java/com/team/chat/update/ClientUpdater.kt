/*
 * Checks a signed update manifest, downloads the APK it names into the cache directory, verifies
 * it and hands it to the system installer, with UpdatePrompt as the dialog that drives these
 * steps. All state lives in one process-wide object: Compose state fields the dialog reads, plus a
 * private release and ready file that gate each step. Check must store a release before download
 * acts, and download must set ready before install acts. The busy flag lets only one check or
 * download run at a time, and file and network work runs on the IO dispatcher.
 */
package com.team.chat.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.team.chat.BuildConfig
import java.io.File
import java.io.FileOutputStream
import java.net.Proxy
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Schedules one automatic check and draws the dialog only while ClientUpdater.visible is true; it
 * recomposes whenever a ClientUpdater state field it reads changes.
 */
@Composable
fun UpdatePrompt() {
    val context = LocalContext.current
    // Runs when the user returns from the unknown-sources settings screen; the permission is read
    // again because the user may have left it off, and below API 26 there is no per-app permission
    // to check.
    val installPermission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()) {
            ClientUpdater.install(context)
        }
    }

    // Keyed on Unit, so it runs once per entry into composition, and the check is non-manual, so
    // up-to-date results and failures stay hidden. Leaving composition within the 4,000 ms delay
    // cancels it.
    LaunchedEffect(Unit) {
        delay(4_000)
        ClientUpdater.check(context)
    }
    if (!ClientUpdater.visible) return

    AlertDialog(
        onDismissRequest = { if (!ClientUpdater.busy) ClientUpdater.visible = false },
        title = { Text(if (ClientUpdater.hasUpdate()) "发现新版本" else "检查更新") },
        text = {
            Text(
                buildString {
                    if (ClientUpdater.checking) append("正在检查版本...")
                    ClientUpdater.error?.let { append(it) }
                    // After a failed download or manual check, error and message hold the same
                    // text, so message is skipped while error is set to avoid printing it twice.
                    ClientUpdater.message?.takeIf { ClientUpdater.error == null }?.let { append(it) }
                    if (!ClientUpdater.hasUpdate() && ClientUpdater.message == null) append("当前已是最新版本")
                    if (ClientUpdater.hasUpdate()) {
                        append("新版本：v${ClientUpdater.latest?.versionName}")
                        if (!ClientUpdater.latest?.changelog.isNullOrBlank()) append("\n\n${ClientUpdater.latest?.changelog}")
                        // isReady looks at the file on disk, so if the cached APK is gone the text
                        // and button fall back to downloading.
                        if (ClientUpdater.isReady()) append("\n\n安装包已下载完成，点击立即安装。")
                        if (ClientUpdater.downloading) append("\n\n正在安装包...")
                    }
                },
            )
        },
        confirmButton = {
            if (ClientUpdater.hasUpdate()) {
                TextButton(
                    enabled = !ClientUpdater.busy,
                    onClick = {
                        if (!ClientUpdater.isReady()) {
                            ClientUpdater.download(context)
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            !context.packageManager.canRequestPackageInstalls()
                        ) {
                            // 用户在系统安装权限页返回后会继续完成安装流程
                            runCatching {
                                // runCatching covers a device with no screen for this settings
                                // intent; the user is then asked to allow installs in system
                                // settings.
                                installPermission.launch(
                                    Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:${context.packageName}"),
                                    ),
                                )
                            }.onFailure {
                                ClientUpdater.message = "请在系统设置中允许此应用安装更新"
                            }
                        } else {
                            ClientUpdater.install(context)
                        }
                    },
                ) {
                    Text(
                        when {
                            !ClientUpdater.isReady() ->
                                if (ClientUpdater.downloading) "下载中 ${ClientUpdater.progress}%" else "下载更新"
                            else -> "立即安装"
                        },
                    )
                }
            } else {
                TextButton(onClick = { ClientUpdater.visible = false }) { Text("继续聊天") }
            }
        },
        dismissButton = {
            TextButton(onClick = { if (!ClientUpdater.busy) ClientUpdater.visible = false }) { Text("关闭") }
        },
    )
}

/** 检查签名的更新清单，下载并校验 APK 后交由系统安装 */
object ClientUpdater {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, and Main.immediate runs
     * the state writes before each withContext on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Requests bypass any system proxy and redirects are not followed, so a 3xx reply is not
     * successful and fails the check or download; callTimeout caps a whole call, download
     * included, at 5 minutes.
     */
    private val http = OkHttpClient.Builder().proxy(Proxy.NO_PROXY).callTimeout(5, TimeUnit.MINUTES)
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).followRedirects(false).build()
    /**
     * The verified android section of the manifest; hasUpdate and download read it, and null means
     * nothing is offered.
     */
    private var release: JSONObject? = null
    private var ready: File? = null
    var visible by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var message by mutableStateOf("")
    var checking by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var latest by mutableStateOf<UpdateRelease?>(null)
    var downloading by mutableStateOf(false)
    var progress by mutableStateOf(0)
    /**
     * With manual false, only a newer version opens the dialog; with manual true, an up-to-date
     * result or a failure opens it too.
     */
    fun check(context: Context, manual: Boolean = false) {
        if (busy) return; busy = true; checking = true; error = null; val app = context.applicationContext
        scope.launch { try { val item = withContext(Dispatchers.IO) {
            val base = "https://updates.example".trimEnd('/')
            val req = Request.Builder().url("$base/releases/update.json?t=${System.currentTimeMillis()}").build()
            val body = http.newCall(req).execute().use { if (!it.isSuccessful) throw Exception("暂时无法检查更新"); it.body?.string() ?: throw Exception("更新信息为空") }
            require(body.length < 100_000) { "更新信息过大" }
            // The signature covers the decoded payload bytes, and the payload is parsed only after
            // that check passes, so no manifest field is read before it.
            val envelope = JSONObject(body); val payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT)
            val public = app.assets.open("update-public.pem").bufferedReader().use { it.readText() }
                .replace("", "").replace("-----END PUBLIC KEY-----", "").replace(Regex(""), "")
            val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(public, Base64.DEFAULT)))
            val verifier = Signature.getInstance(""); verifier.initVerify(key); verifier.update(payload)
            require(verifier.verify(Base64.decode(envelope.getString("signature"), Base64.DEFAULT))) { "" }
            val manifest = JSONObject(String(payload, Charsets.UTF_8)); require(manifest.getInt("schema") == 1)
            val android = manifest.getJSONObject("android")
            require(android.getString("packageId") == app.packageName) { "更新包不适用于此客户端" }
            // The path must be a single file name under /releases/ ending in .apk:
            // "/releases/chat-2.apk" passes, while "/releases/a/b.apk" fails because a slash is
            // not in the allowed set.
            val path = android.getString("path"); require(path.matches(Regex("/releases/[A-Za-z0-9_.-]+\\.apk")))
            // The declared size must lie between 1 byte and 150 × 1024 × 1024 = 157,286,400 bytes.
            require(android.getString("sha256").matches(Regex(""))); require(android.getLong("size") in 1..150L * 1024 * 1024)
            // The android section, not the whole manifest, becomes release, so version,
            // versionCode and changelog are read from it.
            android
        }
            // Clearing ready keeps a file verified for an earlier release from being installed
            // after a new check.
            release = item; ready = null
            latest = UpdateRelease(item.getString("version"), item.optString("changelog"))
            // Only a strictly higher versionCode opens the prompt; on a manual check with no newer
            // version, release is cleared.
            if (item.getLong("versionCode") > BuildConfig.VERSION_CODE) {
                message = "${item.getString("version")}，下载后由系统确认安装。"; visible = true
            } else if (manual) { release = null; message = "当前已是最新版本"; visible = true }
        } catch (failure: Exception) { if (manual) { release = null; message = failure.message.orEmpty(); error = message; visible = true } }
        finally { busy = false; checking = false } } }
    fun download(context: Context) {
        val item = release ?: return; if (busy) return; busy = true; downloading = true; progress = 0; val app = context.applicationContext
        scope.launch { try { val file = withContext(Dispatchers.IO) {
            val directory = File(app.cacheDir, "updates").apply { mkdirs() }
            // Bytes go to the .part file, which becomes client-update.apk only after every check
            // below passes.
            val target = File(directory, "client-update.apk"); val temporary = File(directory, "client-update.part")
            val digest = MessageDigest.getInstance("SHA-256")
            val base = "https://updates.example".trimEnd('/')
            val request = Request.Builder().url("$base${item.getString("path")}").build()
            try {
                http.newCall(request).execute().use { response ->
                    require(response.isSuccessful) { "下载失败，请稍后重试" }
                    val stream = response.body?.byteStream() ?: throw Exception("更新文件为空")
                    FileOutputStream(temporary).use { output -> stream.use {
                        val buffer = ByteArray(64 * 1024); val expected = item.getLong("size")
                        var read = 0L; var lastPercent = -1
                        while (true) {
                            val count = it.read(buffer); if (count < 0) break
                            // Checked before each write, so no bytes beyond the declared size are
                            // ever written.
                            read += count; require(read <= expected) { "更新文件大小不符" }
                            digest.update(buffer, 0, count); output.write(buffer, 0, count)
                            // Integer percent, e.g. 3,000,000 of 12,000,000 bytes gives 25; state
                            // changes on the main thread only when the value moves, so at most 101
                            // times.
                            val percent = (read * 100 / expected).toInt()
                            if (percent != lastPercent) { lastPercent = percent; withContext(Dispatchers.Main) { message = "$percent%"; progress = percent } }
                        }
                        require(read == expected) { "" }
                    } }
                }
                require(digest.digest().joinToString("") { "".format(it) } == item.getString("sha256")) { "文件校验失败" }
                val archive = app.packageManager.getPackageArchiveInfo(temporary.absolutePath, PackageManager.GET_SIGNATURES)
                    ?: throw Exception("")
                require(archive.packageName == app.packageName) { "" }
                val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.longVersionCode else archive.versionCode.toLong()
                require(code == item.getLong("versionCode")) { "" }
                val installed = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SIGNATURES)
                // Signers are compared as sets, so order is ignored but an extra, missing or
                // different certificate fails, and an empty installed set fails too.
                val installedLineage = installed.signatures?.map { it.toCharsString() }?.toSet()
                val downloadedLineage = archive.signatures?.map { it.toCharsString() }?.toSet()
                require(!installedLineage.isNullOrEmpty() && installedLineage == downloadedLineage) { "APK 签名与当前应用不一致" }
                if (target.exists()) require(target.delete())
                require(temporary.renameTo(target)) { "" }
            } catch (failure: Throwable) { temporary.delete(); throw failure }
            temporary.delete(); target
        }
            ready = file; message = "下载和校验已完成，请点击安装。首次安装更新需允许本应用安装 APK。"
        } catch (failure: Exception) { message = failure.message ?: "下载失败，请重试"; error = message }
        finally { busy = false; downloading = false } } }
    /**
     * A null release or a missing versionCode counts as 0, so no update is reported.
     */
    fun hasUpdate() = (release?.optLong("versionCode", 0) ?: 0L) > BuildConfig.VERSION_CODE
    fun isReady() = ready?.exists() == true
    /**
     * Does nothing without a ready file; a failure from FileProvider or the installer launch
     * becomes the dialog message.
     */
    fun install(context: Context) {
        try {
            val file = ready ?: return
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
            // NEW_TASK allows starting from a non-activity context, and the read grant lets the
            // installer open the content URI.
            context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (failure: Exception) { message = "无法打开安装器：${failure.message.orEmpty()}" }
    }
}

/** The release that the update manifest offers. */
data class UpdateRelease(val versionName: String, val changelog: String)
