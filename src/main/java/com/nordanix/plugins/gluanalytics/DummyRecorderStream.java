package com.nordanix.plugins.gluanalytics;

/**
 * Drops every record; used when the player profile service is off.
 */
public class DummyRecorderStream implements IRecordStream {
    @Override
    public void saveRecord(String streamName, String data) {
    }

    @Override
    public void flush() {
    }
}
