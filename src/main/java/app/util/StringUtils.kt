package app.util

object StringUtils {
    @JvmStatic
    fun concat(first: String, second: String): String = first + second

    /** Appends [value] and [suffix] to [builder] and returns the text built. */
    @JvmStatic
    fun appendAndBuild(builder: StringBuilder, value: Int, suffix: String): String =
        builder.append(value).append(suffix).toString()
}
