/*
 * Writes timestamped, levelled lines, each tagged with the current session label, to incy.log in
 * the data dir. All writes and flushes share the AppLog lock.
 */
package llc.itdev.incy.service

import java.io.File
import java.time.LocalDateTime
import llc.itdev.incy.platform.PlatformPaths

object VpnLog {
    /** Appends log lines to incy.log in the data dir, each with the current session's label. */
    object AppLog {
        /**
         * The file is opened on the first log call, not at class load.
         */
        private val writer by lazy { File(PlatformPaths.getDataDir(), "incy.log").bufferedWriter().let { java.io.PrintWriter(it) } }

        @Volatile
        private var sessionLabel = ""

        fun setSessionLabel(label: String) {
            sessionLabel = label
        }

        fun debug(tag: String, message: String) = write("DEBUG", tag, message)

        fun info(tag: String, message: String) = write("INFO", tag, message)

        fun warn(tag: String, message: String) = write("WARN", tag, message)

        fun error(tag: String, message: String) = write("ERROR", tag, message)

        fun flush() = synchronized(this) { writer.flush() }

        private fun write(level: String, tag: String, message: String) = synchronized(this) {
            writer.println("${LocalDateTime.now()} $level [$sessionLabel] $tag: $message")
            // DEBUG lines stay buffered until a later non-DEBUG line or flush().
            if (level != "DEBUG") writer.flush()
        }
    }
}
