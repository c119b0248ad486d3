/*
 * Writes a Profile to an OutputStream as binary Ion. serialize builds a new local symbol table
 * holding the "counts" and "children" field names plus one symbol per state encoding, then starts
 * the binary writer from that table. writeProfile emits one top-level struct: schema version,
 * start and end timestamps, the call graph, the heap summary, agent metadata and debug info.
 * CallGraphSerializer walks the call tree with an explicit deque instead of recursion, so tree
 * depth does not grow the call stack. State names in count structs are written through text-less
 * tokens that carry only the ids interned up front.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile

import pririvik.com.amazon.ion.IonSystem
import pririvik.com.amazon.ion.IonType
import pririvik.com.amazon.ion.IonWriter
import pririvik.com.amazon.ion.SymbolTable
import pririvik.com.amazon.ion.SymbolToken
import pririvik.com.amazon.ion.UnknownSymbolException
import pririvik.com.amazon.ion.system.IonBinaryWriterBuilder
import pririvik.com.amazon.ion.system.IonSystemBuilder
import kotlin.jvm.JvmField
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadataIonWriter

import java.io.IOException
import java.io.OutputStream
import java.math.BigDecimal
import java.util.ArrayDeque

open class ProfileIonSerializer {

    /**
     * Built once per serializer instance and reused by every serialize call to create symbol
     * tables.
     */
    private val system: IonSystem = IonSystemBuilder.standard().build()

    /**
     * Serialize `Profile` to ION binary format.
     *
     * @param profile `Profile` object to serialize.
     * @param out     `OutputStream` to write to.
     */
    @Throws(IOException::class)
    open fun serialize(profile: Profile, out: OutputStream) {
        // A new table is made on each call, so symbols interned for one profile are not carried
        // into the next.
        val localSymbolTable = system.newLocalSymbolTable()

        val countsSymbolToken = localSymbolTable.intern("counts")
        val childrenSymbolToken = localSymbolTable.intern("children")
        val encodings = StateEncodings.getEncodings()

        // All interning happens before the writer is built, so every symbol the call graph needs
        // already has an id in the table the writer starts from.
        val stateEncodings = encodeSymbols(encodings, localSymbolTable)

        // use closes the writer when writeProfile returns or throws.
        IonBinaryWriterBuilder.standard()
            .withInitialSymbolTable(localSymbolTable)
            .build(out)
            .use {
                writeProfile(
                    profile,
                    it,
                    countsSymbolToken,
                    childrenSymbolToken,
                    stateEncodings,
                    profile.frameEncodings.encodings
                )
            }
    }

    /**
     * Slot idx of the result holds the token for key idx, so writeCounts can index it by a count's
     * position; keys are looked up as 0 to size-1, e.g. {0:"A",1:"B"} gives A's id at slot 0 and
     * B's at slot 1.
     */
    protected fun encodeSymbols(encodings: Map<Int, String>, symbolTable: SymbolTable): Array<SymbolToken> {
        return Array<SymbolToken>(encodings.size) { idx ->
            val stateSymbol = symbolTable.intern(encodings[idx])
            // Creates a copy of the symbol token but without text;
            // only the symbol identifier is kept.
            SymbolTokenWithoutText(stateSymbol.sid)
        }
    }

    @Throws(IOException::class)
    open fun writeProfile(
        profile: Profile,
        out: IonWriter,
        countsSymbol: SymbolToken,
        childrensToken: SymbolToken,
        stateMapping: Array<SymbolToken>,
        frameMapping: Map<Int, String>
    ) {
        // Every stepIn below is matched by a stepOut in the same order, ending with the one
        // closing this struct.
        out.stepIn(IonType.STRUCT)

        IonUtils.writeDecimal(out, "schemaVersion", CURRENT_SCHEMA_VERSION)
        IonUtils.writeTimestamp(out, "start", profile.start)
        IonUtils.writeTimestamp(out, "end", profile.end)
        out.setFieldName("callgraph")
        CallGraphSerializer.write(out, profile.root, countsSymbol, childrensToken, stateMapping, frameMapping)
        out.setFieldName("heapSummary")
        writeHeapSummary(profile.heapSummary, out)
        out.setFieldName("agentMetadata")
        AgentMetadataIonWriter.write(out, profile.agentMetadata, profile.samplingMetadata)
        // Unlike the fields above, debug info sets its own field name.
        profile.agentDebugInfo.write(out, "debugInfo")

        out.stepOut()
    }

    @Throws(IOException::class)
    protected fun writeHeapSummary(heapSummary: HeapSummary, out: IonWriter) {
        // The "snapshots" list is always written; it stays empty when there is no snapshot or its
        // heapUsedBytes is null.
        val latestSnapshot = heapSummary.latestSnapshot
        out.stepIn(IonType.STRUCT)
        out.setFieldName("snapshots")
        out.stepIn(IonType.LIST)
        if (latestSnapshot != null && latestSnapshot.heapUsedBytes != null) {
            out.stepIn(IonType.STRUCT)
            IonUtils.writeTimestamp(out, "captureTime", latestSnapshot.captureTimestamp)
            IonUtils.writeInt(out, "uptimeMillis", latestSnapshot.uptimeMillis)
            IonUtils.writeInt(out, "heapUsedBytes", latestSnapshot.heapUsedBytes)
            out.setFieldName("settings")
            out.stepIn(IonType.STRUCT)
            IonUtils.writeInt(out, "maxHeapSizeBytes", latestSnapshot.settings.maxHeapSizeBytes)
            out.stepOut()
            out.setFieldName("classSummaries")
            out.stepIn(IonType.STRUCT)
            for (classSummary in latestSnapshot.classSummaries) {
                // Each class summary becomes one field keyed by its object type, holding its size
                // and count.
                out.setFieldName(classSummary.objectType)
                out.stepIn(IonType.STRUCT)
                IonUtils.writeInt(out, "sizeBytes", classSummary.objectSizeBytes)
                IonUtils.writeInt(out, "count", classSummary.objectCount)
                out.stepOut()
            }
            // Closes classSummaries; the next three close the snapshot struct, the list and the
            // outer struct.
            out.stepOut()
            out.stepOut()
        }
        out.stepOut()
        out.stepOut()
    }

    /**
     * Holds only a symbol id, so the writer can emit the id without text; getText returns null and
     * assumeText throws.
     */
    protected class SymbolTokenWithoutText(private val id: Int) : SymbolToken {
        override fun assumeText(): Nothing {
            throw UnknownSymbolException(id)
        }

        override fun getText(): Nothing? {
            return null
        }

        override fun getSid(): Int {
            return id
        }
    }

    protected object CallGraphSerializer {

        @Throws(IOException::class)
        fun write(
            out: IonWriter, root: CallGraph,
            countsSymbol: SymbolToken, childrensToken: SymbolToken,
            stateMapping: Array<SymbolToken>, frameMapping: Map<Int, String>
        ) {
            // The deque is used as a stack: addFirst pushes and removeFirst pops. The root starts
            // with its own CloseNode behind it.
            val opQueue = ArrayDeque<Operation>()
            opQueue.addFirst(Operation.StartNode(root, true))
            opQueue.addLast(Operation.CloseNode)

            while (!opQueue.isEmpty()) {
                when (val operation = opQueue.removeFirst()) {
                    is Operation.StartNode -> {
                        val node = operation.node
                        // The root has no field name here because writeProfile has already set
                        // "callgraph" for it.
                        if (!operation.isRoot) {
                            out.setFieldName(frameMapping[node.frame])
                        }
                        out.stepIn(IonType.STRUCT)
                        writeCounts(out, node.counts, countsSymbol, stateMapping)
                        // Children are pushed in reverse so they come out in order. For children
                        // c0 and c1 the front becomes StartChildren, Start(c0), CloseNode,
                        // Start(c1), CloseNode, CloseChildren. A child without counts is skipped
                        // along with its whole subtree, but the children struct is still written
                        // when every child is skipped.
                        if (node.children.isNotEmpty()) {
                            opQueue.addFirst(Operation.CloseChildren)
                            for (i in node.children.indices.reversed()) {
                                val child = node.children[i]
                                if (child.hasCounts()) {
                                    opQueue.addFirst(Operation.CloseNode)
                                    opQueue.addFirst(Operation.StartNode(child))
                                }
                            }
                            opQueue.addFirst(Operation.StartChildren)
                        }
                    }
                    Operation.StartChildren -> {
                        out.setFieldNameSymbol(childrensToken)
                        out.stepIn(IonType.STRUCT)
                    }
                    Operation.CloseChildren -> {
                        out.stepOut()
                    }
                    // Closes the struct opened by the matching StartNode, after all of that node's
                    // children.
                    Operation.CloseNode -> {
                        out.stepOut()
                    }
                }
            }
        }

        /**
         * Steps of the call-graph walk: each one opens or closes exactly one Ion struct.
         */
        sealed class Operation {
            class StartNode(val node: CallGraph, val isRoot: Boolean = false) : Operation()
            object StartChildren : Operation()
            object CloseChildren : Operation()
            object CloseNode : Operation()
        }

        @Throws(IOException::class)
        private fun writeCounts(
            out: IonWriter,
            counts: LongArray,
            countsSymbol: SymbolToken,
            stateMapping: Array<SymbolToken>
        ) {
            // Empty counts leave out the counts field entirely. Otherwise only positive entries
            // are written, so [0,5,2] writes fields for state slots 1 and 2 only. Each index must
            // exist in stateMapping.
            if (counts.isEmpty()) {
                return
            }
            out.setFieldNameSymbol(countsSymbol)
            out.stepIn(IonType.STRUCT)
            for (i in counts.indices) {
                if (counts[i] > 0) {
                    out.setFieldNameSymbol(stateMapping[i])
                    out.writeInt(counts[i])
                }
            }
            out.stepOut()
        }
    }

    companion object {
        /**
         * JvmField exposes this as a plain static field to Java. valueOf(1.0) yields 1.0 with
         * scale 1.
         */
        @JvmField
        val CURRENT_SCHEMA_VERSION: BigDecimal = BigDecimal.valueOf(1.0)
    }
}
