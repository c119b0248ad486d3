package pririvik.software.amazon.codeguruprofilerjavaagent.flightrecorder

/**
 * Translates JVM internal array class names into regular Java type names.
 */
@Suppress("SpellCheckingInspection")
object EventProcessorHelper {

    val TYPE_CODES = mapOf(
        'B' to "byte",
        'C' to "char",
        'D' to "double",
        'F' to "float",
        'I' to "int",
        'J' to "long",
        // Sample Array of Objects Name: [Ljava.lang.Object; or java.lang.Object[]
        'L' to "",
        'S' to "short",
        'Z' to "boolean",
    )

    fun translate(originalName: String): String {
        // Counts the leading '[' characters. Example: "[[I" gives depth 2 and type code 'I'.
        val arrayDepth = originalName.lastIndexOf('[') + 1
        if (arrayDepth == 0) {
            return originalName
        }
        // An unknown type code returns the name unchanged.
        val type = TYPE_CODES[originalName[arrayDepth]] ?: return originalName
        // Example: "[Ljava.lang.String;" becomes "java.lang.String" and then "java.lang.String[]",
        // while "[[I" becomes "int[][]".
        val className = originalName.trimStart('[').trimEnd(';').substring(1)
        val suffix = "[]".repeat(arrayDepth)
        return type + className + suffix
    }
}
