package pririvik.software.amazon.codeguruprofilerjavaagent.profile

/**
 * Gives each frame text a dense int id; the serializer reads the ids back through encodings.
 */
class FrameEncodings {
    private val ids = HashMap<String, Int>()
    private val frames = HashMap<Int, String>()

    val encodings: Map<Int, String>
        get() = frames

    /**
     * Ids run 0, 1, 2 in first-seen order, and the same text always gets the same id.
     */
    fun encode(frame: String): Int = ids.getOrPut(frame) { ids.size.also { frames[it] = frame } }
}
