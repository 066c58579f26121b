/*
 * Three debug actions; DebugUtilStub implements each of them as a no-op.
 */
package com.nordanix.plugins.ajavatools;

public interface IDebugUtil {
    void listAllSignatures();

    void pullInternalData();

    void pushInternalData();
}
