/*
 * Declares one empty top-level function, with spell-check inspection suppressed.
 */
package pririvik.kotlin.time

@Suppress("SpellCheckingInspection")
fun `ValueTimeMarkReading$annotations`() { }
