package pririvik.software.amazon.codeguruprofilerjavaagent.profile;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The class provides all state encodings including:
 * - the mapping from Thread.State to encoding
 * - the mapping from memory counter to encoding
 * - the mapping from async profiler state to encoding
 *
 * Each state is mapped to a unique integer and its name is used as a node in call tree:
 *   RUNNABLE,                 0
 *   BLOCKED,                  1
 *   NATIVE,                   2
 *   WAITING,                  3
 *   TIMED_WAITING,            4
 *   ALLOCATED_BYTES:          5
 *   ALLOCATION_COUNT:         6
 *   EXPERIMENTAL_ALLOCATED_BYTES: 7
 *   EXPERIMENTAL_ALLOCATION_COUNT: 8
 */
public class StateEncodings {

  /**
   * Maps each encoding to the node name used in the call tree. Encodings are dense, running from 0
   * to 15.
   */
  private static final Map<Integer, String> STATE_ENCODING;
  /**
   * Indexed by Thread.State ordinal.
   */
  private static final int[] STATE_MAPPING = new int[Thread.State.values().length];
  private static final String NATIVE_STATE_NAME = "NATIVE";

  private static final int NATIVE_ENCODING;
  private static final int MEMORY_COUNTER_START;
  private static final int CUSTOM_COUNTER_START;

  static {
    // States that are never assigned below, such as NEW and TERMINATED, keep -1. getStateEncoding
    // returns -1 for them, never a valid encoding.
    Arrays.fill(STATE_MAPPING, -1);
    int encoding = 0;
    Map<Integer, String> stateEncoding = new HashMap<>();
    // RUNNABLE     0
    stateEncoding.put(encoding, Thread.State.RUNNABLE.name());
    STATE_MAPPING[Thread.State.RUNNABLE.ordinal()] = encoding;
    encoding++;
    // BLOCKED      1
    stateEncoding.put(encoding, Thread.State.BLOCKED.name());
    STATE_MAPPING[Thread.State.BLOCKED.ordinal()] = encoding;
    encoding++;
    // NATIVE   2
    // NATIVE is not a Thread.State, so it gets its own encoding without a STATE_MAPPING entry.
    stateEncoding.put(encoding, NATIVE_STATE_NAME);
    NATIVE_ENCODING = encoding;
    encoding++;
    // WAITING       3
    stateEncoding.put(encoding, Thread.State.WAITING.name());
    STATE_MAPPING[Thread.State.WAITING.ordinal()] = encoding;
    encoding++;
    // TIMED_WAITING     4
    stateEncoding.put(encoding, Thread.State.TIMED_WAITING.name());
    STATE_MAPPING[Thread.State.TIMED_WAITING.ordinal()] = encoding;
    encoding++;

    // Counters
    MEMORY_COUNTER_START = encoding;
    // ALLOCATED_BYTES: 5
    stateEncoding.put(encoding, MemoryCounter.ALLOCATED_BYTES.serializedName);
    encoding++;
    // ALLOCATION_COUNT: 6
    stateEncoding.put(encoding, MemoryCounter.ALLOCATION_COUNT.serializedName);
    encoding++;

    // getStateEncoding(CustomCounter) computes ordinal + 7. Every CustomCounter entry from here on
    // must be inserted in enum declaration order, e.g. ASYNC_PROFILER_SLEEPING at ordinal 2 gives
    // 9.
    CUSTOM_COUNTER_START = encoding;
    // EXPERIMENTAL_ALLOCATED_BYTES: 7
    stateEncoding.put(encoding, CustomCounter.EXPERIMENTAL_ALLOCATED_BYTES.name());
    encoding++;
    // EXPERIMENTAL_ALLOCATION_COUNT: 8
    stateEncoding.put(encoding, CustomCounter.EXPERIMENTAL_ALLOCATION_COUNT.name());
    encoding++;

    // Async-profiler states
    // ASYNC_PROFILER_SLEEPING 9
    stateEncoding.put(encoding, CustomCounter.ASYNC_PROFILER_SLEEPING.name());
    encoding++;
    // ASYNC_PROFILER_RUNNING 10
    stateEncoding.put(encoding, CustomCounter.ASYNC_PROFILER_RUNNING.name());
    encoding++;
    // DEADLOCKED 11
    stateEncoding.put(encoding, CustomCounter.DEADLOCKED.name());
    encoding++;
    // ASYNC_PROFILER_DEFAULT 12
    stateEncoding.put(encoding, CustomCounter.ASYNC_PROFILER_DEFAULT.name());
    encoding++;
    // ASYNC_PROFILER_BLOCKED 13
    stateEncoding.put(encoding, CustomCounter.ASYNC_PROFILER_BLOCKED.name());
    encoding++;

    // ASYNC_PROFILER_NATIVE_MEM_COUNT 14
    stateEncoding.put(encoding, CustomCounter.ASYNC_PROFILER_NATIVE_MEM_COUNT.name());
    encoding++;

    // ASYNC_PROFILER_NATIVE_MEM_BYTES 15
    stateEncoding.put(encoding, CustomCounter.ASYNC_PROFILER_NATIVE_MEM_BYTES.name());

    STATE_ENCODING = Collections.unmodifiableMap(stateEncoding);
  }

  private StateEncodings() {
  }

  public static Map<Integer, String> getEncodings() {
    return STATE_ENCODING;
  }

  public static int getStateEncoding(Thread.State threadState) {
    return STATE_MAPPING[threadState.ordinal()];
  }

  public static int getStateEncoding(MemoryCounter memoryCounter) {
    return memoryCounter.ordinal() + MEMORY_COUNTER_START;
  }

  public static int getNativeStateEncoding() {
    return NATIVE_ENCODING;
  }

  public static int getStateEncoding(CustomCounter customCounter) {
    return customCounter.ordinal() + CUSTOM_COUNTER_START;
  }

}
