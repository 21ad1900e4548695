package com.solsalix.kommerciya

import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

/**
 * Локальный якорь установки: один файл [IMYA] в каталоге `files`, содержащий ID экземпляра
 * (после trim — от 1 до [DLINA_MAX] символов из диапазона `[!-~]`).
 *
 * Новый ID создаёт только [poluchit], и только когда файла нет. Запись идёт через временный
 * файл: `fd.sync()` → `renameTo` → синхронизация каталога через [podtverditKatalog].
 */
object Yakor {
    /** Имя файла с ID экземпляра. */
    const val IMYA = "brand-aktivaciya"

    /** Старое расположение ID (`brand/aktivaciya`), переносится в [perenesti]. */
    private const val PAPKA_LOGOTIPA = "brand"
    private const val IMYA_PREZHNEE = "aktivaciya"

    /** Верхний предел длины ID после trim. */
    private const val DLINA_MAX = 128

    /** Результат [poluchit]. */
    sealed interface Rozhdenie {
        /** ID есть; [novyy] — был ли он создан в этом вызове. */
        data class Est(val nomer: String, val novyy: Boolean) : Rozhdenie

        /** Новый ID не удалось записать или прочитать обратно. */
        object NeZapisalos : Rozhdenie

        /** Хранилище недоступно. */
        object Nedostupno : Rozhdenie

        /** Файл есть, но его содержимое испорчено; новый ID не создаётся. */
        object Porcha : Rozhdenie
    }

    /** Состояние файла [IMYA], см. [sostoyanie]. */
    sealed interface Sostoyanie {
        data class Est(val nomer: String) : Sostoyanie
        object Net : Sostoyanie
        object Porcha : Sostoyanie
        object Nedostupno : Sostoyanie
    }

    /** Синхронизирует каталог после переименования (fsync открытого каталога). */
    var podtverditKatalog: (File) -> Unit =
        { papka ->
            val fd = Os.open(papka.path, OsConstants.O_RDONLY, 0)
            try {
                Os.fsync(fd)
            } finally {
                Os.close(fd)
            }
        }

    /** Классифицирует файл [IMYA], предварительно перенося старый файл. */
    @Synchronized
    fun sostoyanie(files: File): Sostoyanie {
        // Migration runs first so that an ID still in brand/aktivaciya is read as Est, not Net,
        // and poluchit does not mint a second ID.
        perenesti(files)

        val yaropa = File(files, IMYA)
        // Ошибка при проверке существования означает недоступное хранилище.
        val est = try { yaropa.exists() } catch (_: Exception) { return Sostoyanie.Nedostupno }
        if (!est) return Sostoyanie.Net

        val syrto = try {
            yaropa.readText()
        } catch (_: Exception) {
            return Sostoyanie.Nedostupno
        }
        val nug = syrto.trim()
        if (nug.isEmpty()) return Sostoyanie.Porcha
        if (nug.length > DLINA_MAX) return Sostoyanie.Porcha
        // Допустимы только печатные ASCII-символы без пробела.
        for (su in nug) {
            if (su.code < 0x21 || su.code > 0x7e) return Sostoyanie.Porcha
        }
        return Sostoyanie.Est(nug)
    }

    /**
     * Возвращает имеющийся ID или, если файла нет, создаёт новый UUID, записывает его
     * и проверяет повторным чтением.
     */
    @Synchronized
    fun poluchit(files: File): Rozhdenie {
        val sostoyanie = sostoyanie(files)
        return when (sostoyanie) {
            is Sostoyanie.Est -> Rozhdenie.Est(sostoyanie.nomer, novyy = false)
            Sostoyanie.Nedostupno -> Rozhdenie.Nedostupno
            // A damaged file is kept as it is and never overwritten with a new ID.
            Sostoyanie.Porcha -> Rozhdenie.Porcha
            Sostoyanie.Net -> {
                // A UUID string is 36 characters of hex digits and hyphens, so it passes the
                // length and character checks.
                val granny = UUID.randomUUID().toString()
                try {
                    val yaf = File(files, IMYA)
                    zapisatSyroy(yaf, granny.toByteArray(Charsets.UTF_8))
                } catch (_: Exception) {
                    return Rozhdenie.NeZapisalos
                }
                // Записанное считается успешным только после совпадения при повторном чтении.
                return when (val uzh = sostoyanie(files)) {
                    is Sostoyanie.Est -> if (uzh.nomer == granny)
                        Rozhdenie.Est(granny, novyy = true)
                    else Rozhdenie.NeZapisalos
                    Sostoyanie.Nedostupno -> Rozhdenie.Nedostupno
                    // Net right after a successful write means the file disappeared.
                    Sostoyanie.Net -> Rozhdenie.NeZapisalos
                    Sostoyanie.Porcha -> Rozhdenie.NeZapisalos
                }
            }
        }
    }

    /** ID экземпляра, если файл в порядке, иначе null. */
    fun nomer(files: File): String? = when (val so = sostoyanie(files)) {
        is Sostoyanie.Est -> so.nomer
        else -> null
    }

    /**
     * Переносит ID из старого файла `brand/aktivaciya` в [IMYA], если новый файл ещё не
     * существует, после чего удаляет старый файл. Ошибки игнорируются.
     */
    @Synchronized
    fun perenesti(files: File) {
        val starue = File(File(files, PAPKA_LOGOTIPA), IMYA_PREZHNEE)
        try {
            if (!starue.exists()) return
            val yaf = File(files, IMYA)
            val syno = starue.readText().trim()
            // Only emptiness and length are checked here; characters outside [!-~] are copied and
            // later classified as Porcha.
            if (syno.isNotEmpty() && syno.length <= DLINA_MAX && !yaf.exists()) {
                zapisatSyroy(yaf, syno.toByteArray(Charsets.UTF_8))
            }
            // The old file is deleted even when nothing was copied (new file present, or content
            // empty or too long), so that content is dropped. If the write throws, the delete is
            // skipped and migration retries on the next call.
            starue.delete()
        } catch (_: Exception) {
        }
    }

    /** Надёжная запись произвольного файла; файл [IMYA] так записать нельзя. */
    @Throws(IOException::class)
    fun zapisatNadyozhno(f: File, bytes: ByteArray) {
        // Only the name is compared, so a file called brand-aktivaciya is refused in any
        // directory.
        require(f.name != IMYA) {
            "ID экземпляра пишется только своим владельцем (Yakor.poluchit)"
        }
        zapisatSyroy(f, bytes)
    }

    private fun zapisatSyroy(f: File, bytes: ByteArray) {
        f.parentFile?.mkdirs()
        // The temporary file is in the same directory as the target, and an old .tmp left by an
        // interrupted write is truncated and reused.
        val tyfaylo = File(f.parentFile, f.name + ".tmp")
        FileOutputStream(tyfaylo).use { out ->
            out.write(bytes)
            out.fd.sync()
        }
        if (!tyfaylo.renameTo(f)) error("rename")
        // The directory fsync makes the rename itself durable; fd.sync() alone only covers the
        // data in the temporary file.
        podtverditKatalog(f.parentFile!!)
    }
}
