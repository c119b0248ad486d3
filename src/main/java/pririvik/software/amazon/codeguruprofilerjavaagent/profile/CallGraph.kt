package pririvik.software.amazon.codeguruprofilerjavaagent.profile

/**
 * A node of the call graph: a frame id (root -1), counts indexed by state encoding and children in
 * the order they were first seen.
 */
class CallGraph(val frame: Int) {

    // Stays empty until a count is captured at this node.
    var counts: LongArray = LongArray(0)
        private set

    // Set when this node or a descendant got a positive count.
    internal var counted = false

    /**
     * The map finds a child by frame quickly; the list keeps the order children were first seen.
     */
    private val childList = ArrayList<CallGraph>()
    private val childByFrame = HashMap<Int, CallGraph>()

    val children: List<CallGraph>
        get() = childList

    fun hasCounts(): Boolean = counted

    /**
     * Returns the existing child for a frame or adds one, so no frame appears twice among the
     * children.
     */
    internal fun child(frame: Int): CallGraph =
        childByFrame.getOrPut(frame) { CallGraph(frame).also { childList.add(it) } }

    internal fun add(stateEncoding: Int, count: Int) {
        // Sized for every state encoding on the first count, so stateEncoding must be below that
        // size.
        if (counts.isEmpty()) {
            counts = LongArray(StateEncodings.getEncodings().size)
        }
        // Zero and negative counts are added too; only CallGraphBuilder sets counted.
        counts[stateEncoding] += count.toLong()
    }
}
