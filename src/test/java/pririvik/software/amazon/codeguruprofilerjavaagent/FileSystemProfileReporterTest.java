/*
 * Builds a one-frame profile and checks that FileSystemProfileReporter writes it to a file that
 * starts with a fixed header and holds the frame's text. It then checks that report returns false
 * when its target directory cannot be made. The profile has one second of active time and one
 * sample, and the same ErrorsMetadata feeds both the agent metadata and the debug info.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.Profile;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ProfileBuilder;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ProfileIonSerializer;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadata;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileSystemProfileReporterTest {
    @TempDir
    Path dir;

    @Test
    void writesIonFileAndReportsFailure() throws Exception {
        ErrorsMetadata errors = new ErrorsMetadata();
        ProfileBuilder builder = new ProfileBuilder(Instant.now(), new AgentMetadata(errors, ""));
        // Uses state encoding 0 with count 1 on a single frame; CallGraphBuilder joins class and
        // method into "Main.main", the text looked for below.
        builder.getCallGraphBuilder().capture(0, 1, new StackTraceElement("Main", "main", null, 1));
        Profile profile = builder.build(Instant.now(), Duration.ofSeconds(1), 1, Duration.ZERO,
                new AgentDebugInfo(errors, Instant.now(), Map.of()));

        // The path prefix lies under "out", which must exist afterwards for the listing below;
        // true means the report succeeded.
        assertTrue(new FileSystemProfileReporter(new ProfileIonSerializer(), dir + "/out/p").report(profile));
        // Reads the first file listed in "out".
        File[] written = dir.resolve("out").toFile().listFiles();
        byte[] bytes = Files.readAllBytes(written[0].toPath());
        // The first four bytes must match this fixed header exactly.
        assertArrayEquals(new byte[]{(byte) 0xE0, 1, 0, (byte) 0xEA}, Arrays.copyOf(bytes, 4));
        // ISO-8859-1 maps each byte to one char, so the frame text can be found in the raw bytes
        // without a decoding failure.
        assertTrue(new String(bytes, StandardCharsets.ISO_8859_1).contains("Main.main"));

        // A regular file named "file" stands where a directory is needed, so writing under
        // "file/p" cannot succeed, and report must return false rather than throw.
        Files.createFile(dir.resolve("file"));
        assertFalse(new FileSystemProfileReporter(new ProfileIonSerializer(), dir + "/file/p").report(profile));
    }
}
