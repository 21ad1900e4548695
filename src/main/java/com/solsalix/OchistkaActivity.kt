package com.solsalix

import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.solsalix.call.CallForegroundService
import com.solsalix.kommerciya.Pasport
import com.solsalix.kommerciya.Yakor
import com.solsalix.notifications.SolsalixMessageService

import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.util.Collections
import java.util.Locale

import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.androidCleanupTexts

class OchistkaActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The texts are indexed 0 to 3: title, full-wipe box, logo box, button.
        val s = androidCleanupTexts(Locale.getDefault().language)
        fun dp(v: Int) = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics,
        ).toInt()
        val cbPolnuyu = CheckBox(this).apply {
            text = s[1]
            tag = "cleanup_all_data"
        }
        val cbLogo = CheckBox(this).apply {
            text = s[2]
            tag = "cleanup_logo"
        }
        val btn = Button(this).apply {
            text = s[3]
            tag = "cleanup_ok"
            setOnClickListener { vypolnit(cbPolnuyu.isChecked, cbLogo.isChecked) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
            addView(TextView(context).apply {
                text = s[0]
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                setPadding(0, 0, 0, dp(16))
            })
            addView(cbPolnuyu)
            addView(cbLogo)
            addView(btn, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(16); gravity = Gravity.END })
        })
    }

    private fun vypolnit(vse: Boolean, logo: Boolean) {
        // Перед любой очисткой сначала гасим другие процессы приложения.
        if (logo) {
            ostanovitDrugieProcessy()
            // An anchor still at its old place inside brand/ is moved out before brand/ goes.
            Yakor.perenesti(filesDir)
            // Сохраняем срок покупки до удаления логотипа; не вышло — сообщаем и ничего не чистим.
            runCatching {
                BrandStore.preservePurchaseDeadline(filesDir)
            }.onFailure {
                // Other processes are already stopped here even though nothing gets deleted, and
                // the screen stays open.
                Toast.makeText(this, SolsalixBridge().apply {
                    i18nSetLocale(Locale.getDefault().language)
                }.i18nT("brand.err_save"), Toast.LENGTH_LONG).show()
                return
            }
        }
        // Without a full wipe, only files/brand is removed. With neither box checked, the screen
        // just closes.
        if (vse) {
            // When logo is set, the processes were already stopped above.
            if (!logo) ostanovitDrugieProcessy()
            steretVse(ostavitLogotip = !logo)
            // A second pass kills app processes that appeared while wiping.
            ostanovitDrugieProcessy()
        } else if (logo) udalit(File(filesDir, "brand"))
        else { finish(); return }
        // Убираем задачу целиком и завершаем свой процесс.
        finishAndRemoveTask()
        // Ending our own process last means no in-memory state outlives the wiped storage.
        Process.killProcess(Process.myPid())
    }

    // Останавливает службы приложения (фоновый издатель и активный звонок) и принудительно
    // завершает все процессы приложения, кроме своего.
    private fun ostanovitDrugieProcessy() {
        runCatching { stopService(Intent(this, SolsalixMessageService::class.java)) }
        runCatching { stopService(Intent(this, CallForegroundService::class.java)) }
        // Without an ActivityManager, the services are stopped but no process is killed.
        val am = getSystemService(ActivityManager::class.java) ?: return
        val svoy = Process.myPid()
        // Only processes of our own uid are killed, and never this one, so the wipe can finish.
        am.runningAppProcesses.orEmpty()
            .filter { it.uid == Process.myUid() && it.pid != svoy }
            .forEach { Process.killProcess(it.pid) }
    }

    // Удаляет всё, что создало приложение: внутреннее и внешнее хранилища,
    // кэши, файлы устройственно-защищённого хранилища, ключи в AndroidKeyStore,
    // отложенные работы с намерениями и состояние уведомлений.
    private fun steretVse(ostavitLogotip: Boolean) {
        val sohranyaem = sohranyaemye(ostavitLogotip)
        // Внутреннее хранилище приложения. Пропускаем каталог библиотек (lib); в files/
        // удаляем поштучно всё, кроме сохраняемых файлов.
        vychistit(dataDir, ostavit = setOf("lib")) { imya, papka ->
            if (imya != "files") return@vychistit false
            papka.listFiles().orEmpty()
                .filter { it.name !in sohranyaem }
                .forEach(::udalit)
            true
        }
        // Device-protected storage gets no file exceptions, only lib is kept.
        vychistit(
            createDeviceProtectedStorageContext().dataDir,
            ostavit = setOf("lib"),
        )
        // Внешние files/ и cache/: очищаем их общие родительские каталоги без повторов.
        (getExternalFilesDirs(null).toList() + getExternalCacheDirs().toList())
            .filterNotNull()
            .mapNotNull { it.parentFile }
            .distinct()
            .forEach { root ->
                root.listFiles().orEmpty().forEach(::udalit)
            }
        // Ключи AndroidKeyStore, кроме сохраняемых и начинающихся с Pasport.PLANKA.
        runCatching {
            KeyStore.getInstance("AndroidKeyStore").apply {
                // The keystore must be loaded before aliases can be listed. A failure on one alias
                // skips the rest.
                load(null)
                Collections.list(aliases())
                    .filterNot { it in sohranyaemyeKlyuchi || it.startsWith(Pasport.PLANKA) }
                    .forEach(::deleteEntry)
            }
        }
        runCatching { getSystemService(JobScheduler::class.java)?.cancelAll() }
        // Будильник дедлайна соединения: отменяем его и сам PendingIntent, если он существует.
        runCatching {
            // FLAG_NO_CREATE returns null instead of creating an intent just to cancel it. Request
            // code and action must match the scheduled one.
            val pi = PendingIntent.getBroadcast(
                this, 0,
                Intent(this, SolsalixWakeDeadlineReceiver::class.java)
                    .setAction("com.solsalix.CONNECTION_DEADLINE"),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )
            if (pi != null) {
                getSystemService(AlarmManager::class.java)?.cancel(pi)
                pi.cancel()
            }
        }
        runCatching {
            (getSystemService(NotificationManager::class.java))?.apply {
                cancelAll()
                notificationChannels?.forEach { deleteNotificationChannel(it.id) }
            }
        }
    }

    // Удаляет содержимое папки, кроме имён из ostavit и того, что обработала osoboe.
    private fun vychistit(papka: File, ostavit: Set<String>, osoboe: (String, File) -> Boolean = { _, _ -> false }) {
        // listFiles is null for a missing or unreadable folder, which then deletes nothing.
        papka.listFiles().orEmpty().forEach {
            if (it.name !in ostavit && !osoboe(it.name, it)) udalit(it)
        }
    }

    // Рекурсивное удаление, не проходящее по символическим ссылкам: цели
    // (например, нативные библиотеки) не трогаются.
    private fun udalit(f: File) {
        // Children go first so the directory is empty. A link is removed itself, not followed.
        // Failed deletes are ignored.
        if (!Files.isSymbolicLink(f.toPath()) && f.isDirectory)
            f.listFiles().orEmpty().forEach(::udalit)
        f.delete()
    }

    /**
     * For example, sohranyaemye(true) gives the four brand files plus "brand".
     */
    companion object {
        // Ключи KeyStore, которые очистка сохраняет.
        val sohranyaemyeKlyuchi = setOf(
            "solsalix-brand-lichnost",
            "solsalix-brand-pasport",
            "solsalix-brand-purchase-door",
        )

        // Файлы files/, которые очистка не трогает; при сохранении логотипа ещё и каталог brand.
        fun sohranyaemye(ostavitLogotip: Boolean): Set<String> =
            if (ostavitLogotip) sohranyaemye(false) + "brand"
            else setOf(
                "brand-aktivaciya", "brand-pasport", "brand-pokupka-posle",
                "brand-purchase-door",
            )
    }
}
