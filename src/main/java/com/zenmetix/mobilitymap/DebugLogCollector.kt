package com.zenmetix.mobilitymap

import android.content.Context
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The report the service menu shares: app, device, stored settings and the caller's diagnostics. */
object DebugLogCollector {

    fun buildReport(context: Context, extra: String): String = buildString {
        appendLine("Mobility Map debug report")
        appendLine("time=${SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date())}")
        appendLine("appVersion=${AppVersion.name} (${AppVersion.code})")
        appendLine("device=${Build.MANUFACTURER} ${Build.MODEL}")
        appendLine("android=${Build.VERSION.RELEASE} (sdk ${Build.VERSION.SDK_INT})")
        appendLine("language=${LocaleManager.getLanguage(context)}")
        appendLine("themeMode=${ThemeManager.getMode(context)}")
        appendLine("betaProgram=${BetaSettingsManager.isEnabled(context)}")
        appendLine("mapboxSdkIncluded=${MapboxIntegration.isSdkIncluded()}")
        appendLine("autoTranslate=${TranslateSettingsManager.isEnabled(context)}")
        appendLine("pushEnabled=${PushSettingsManager.isEnabled(context)}")
        appendLine("systemNotifications=${PushNotificationManager.areSystemNotificationsEnabled(context)}")
        appendLine("loggedIn=${NetworkManager.isLoggedIn} guest=${NetworkManager.isGuest}")
        appendLine("moderator=${AppSettings.isModerator}")
        appendLine()
        append(extra)
    }

    /** Writes the report into the cache directory, which the FileProvider shares. */
    fun writeToCacheFile(context: Context, report: String): File {
        val file = File(context.cacheDir, "debug_report.txt")
        file.writeText(report)
        return file
    }
}
