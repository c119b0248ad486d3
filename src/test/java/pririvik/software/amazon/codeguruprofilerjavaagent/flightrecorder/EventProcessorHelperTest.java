/*
 * Checks that translate turns JVM descriptor array names into source-style names, writing one "[]"
 * per leading "[", "I" as int and "L…;" as the class name, and that it leaves a plain class name
 * unchanged.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.flightrecorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EventProcessorHelperTest {
    @Test
    void translatesJvmArrayNamesAndKeepsPlainNames() {
        assertEquals("int[]", EventProcessorHelper.INSTANCE.translate("[I"));
        assertEquals("java.lang.String[][]", EventProcessorHelper.INSTANCE.translate("[[Ljava.lang.String;"));
        assertEquals("java.lang.String", EventProcessorHelper.INSTANCE.translate("java.lang.String"));
    }
}
