package com.nordanix.plugins.gluanalytics;

/**
 * Keeps records for a named stream until flush sends them.
 */
public interface IRecordStream {
    void saveRecord(String streamName, String data);

    void flush();
}
