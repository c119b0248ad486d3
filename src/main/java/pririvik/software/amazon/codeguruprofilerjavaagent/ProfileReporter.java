/*
 * Sends one finished profile and reports whether it was accepted.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.software.amazon.codeguruprofilerjavaagent.profile.Profile;

public interface ProfileReporter<T extends Profile> {

    boolean report(T profile);
}
