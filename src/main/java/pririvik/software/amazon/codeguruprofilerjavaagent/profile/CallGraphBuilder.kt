package pririvik.software.amazon.codeguruprofilerjavaagent.profile

/**
 * Adds stacks to a call graph. Stacks come in Java order (index 0 innermost): the path runs from the
 * root through the outermost frame, and the innermost frame's node gets the count.
 */
class CallGraphBuilder {
    val root = CallGraph(-1)
    val frameEncodings = FrameEncodings()

    fun capture(counter: MemoryCounter, count: Int, vararg stack: StackTraceElement) =
        capture(StateEncodings.getStateEncoding(counter), count, *stack)

    fun capture(stateEncoding: Int, count: Int, vararg stack: StackTraceElement) {
        var node = root
        // Walks from the last element to index 0, e.g. stack [c, b, a] makes the path root, a, b,
        // c, and c gets the count.
        for (i in stack.indices.reversed()) {
            node = node.child(frameEncodings.encode(frameText(stack[i])))
            // A count of zero or less still builds the path but leaves it unmarked.
            if (count > 0) {
                node.counted = true
            }
        }
        // An empty stack adds the count to the root itself.
        node.add(stateEncoding, count)
    }

    private fun frameText(element: StackTraceElement): String =
        if (element.methodName.isEmpty()) element.className else element.className + "." + element.methodName
}
