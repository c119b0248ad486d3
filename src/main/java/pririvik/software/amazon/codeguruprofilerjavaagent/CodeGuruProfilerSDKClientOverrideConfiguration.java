package pririvik.software.amazon.codeguruprofilerjavaagent;

/**
 * Overrides for the service client; the stand-in service takes none, so only the default exists.
 */
final class CodeGuruProfilerSDKClientOverrideConfiguration {
    public static final CodeGuruProfilerSDKClientOverrideConfiguration DEFAULT =
            new CodeGuruProfilerSDKClientOverrideConfiguration();

    /**
     * Private, so DEFAULT is the only instance.
     */
    private CodeGuruProfilerSDKClientOverrideConfiguration() {
    }
}
