/*
 * Writes each profile to a new file named from the configured prefix, an underscore and the
 * current time, using the Ion serializer. report builds the name, creates any missing parent
 * directories, streams the serialized profile into the file and closes it. Any IO failure is
 * logged at INFO and returned as false rather than thrown.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.software.amazon.codeguruprofilerjavaagent.profile.Profile;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ProfileIonSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes out the given profile to a timestamped file on disk using the Ion serializer.
 */
public class FileSystemProfileReporter implements ProfileReporter<Profile> {

    private static final Logger LOG = Logger.getLogger(FileSystemProfileReporter.class.getName());

    /**
     * The time part uses hyphens rather than colons and stops at milliseconds, so two reports
     * within the same millisecond get the same name and the second overwrites the first.
     */
    private static final String DEFAULT_SUFFIX_DATE_FORMAT = "yyyy-MM-dd'T'HH-mm-ss-SSS";

    private final ProfileIonSerializer serializer;

    private final String filenamePrefix;
    private final DateTimeFormatter formatter;

    /**
     * Create a new instance.
     *
     * @param serializer serializer
     * @param fileName   base file name
     */
    public FileSystemProfileReporter(ProfileIonSerializer serializer, String fileName) {
        // The default formatter uses the JVM's default time zone.
        this(serializer,
                fileName,
                DateTimeFormatter.ofPattern(DEFAULT_SUFFIX_DATE_FORMAT).withZone(ZoneId.systemDefault()));
    }

    /**
     * Create a new instance.
     *
     * @param serializer        serializer
     * @param fileName          base file name
     * @param dateTimeFormatter datetime formatter
     */
    public FileSystemProfileReporter(ProfileIonSerializer serializer, String fileName, DateTimeFormatter dateTimeFormatter) {
        this.serializer = serializer;
        filenamePrefix = fileName;
        formatter = dateTimeFormatter;
    }

    /**
     * A prefix such as out/profile yields out/profile_ followed by the formatted time.
     */
    private String makeFileName() {
        return filenamePrefix + "_" + formatter.format(Instant.now());
    }

    /**
     * A name without a directory part has a null parent and lands in the working directory. A
     * failed mkdirs becomes an IOException that report catches.
     */
    private File makeFile() throws IOException {
        File file = new File(makeFileName());
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) {
                throw new IOException("Failed to Create directories: " + parent.getPath());
            }
        }
        return file;
    }

    @Override
    public boolean report(Profile profile) {
        // try-with-resources closes the stream whether serialization succeeds or fails.
        try(OutputStream output = new FileOutputStream(makeFile())) {
            serializer.serialize(profile, output);
            output.flush();

            return true;
        } catch (IOException ioe) {
            LOG.log(Level.INFO, "Failed to render call graph to disk", ioe);
            return false;
        }
    }
}
