/*
 * Keeps no state: the constructor accepts a context, a util and a UI, and stores none of them.
 */
package com.nordanix.plugins.ajavatools;

import android.content.Context;

public class AJTBackup {
    public AJTBackup(Context context, AJTUtil util, AJTUI ui) {
    }
}
