/*
 * One-argument callback with no result, for lambdas and method references.
 */
package csdk.gluads.util;

public interface IAction1<T> {
    void apply(T t);
}
