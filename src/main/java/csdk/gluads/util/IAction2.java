/*
 * Two-argument callback with no result, for lambdas and method references.
 */
package csdk.gluads.util;

public interface IAction2<A, B> {
    void apply(A a, B b);
}
