/*
 * A function of three arguments returning one result, usable as a lambda target.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

@FunctionalInterface
public interface TriFunction<A, B, C, R> {
    R apply(A a, B b, C c);
}
