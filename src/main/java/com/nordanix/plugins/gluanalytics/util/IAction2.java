/*
 * A callback taking two arguments and returning nothing.
 */
package com.nordanix.plugins.gluanalytics.util;

public interface IAction2<A, B> {
    void apply(A a, B b);
}
