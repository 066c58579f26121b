package com.nordanix.plugins.ajavatools;

/**
 * The debug tools when debugging is off: every call does nothing.
 */
/* package */class DebugUtilStub implements IDebugUtil {
    @Override
    public void listAllSignatures() {
    }

    @Override
    public void pullInternalData() {
    }

    @Override
    public void pushInternalData() {
    }
}
