package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import pririvik.com.amazon.ion.IonWriter;

import java.io.IOException;

/**
 * Where the profiled process runs. write() writes a struct value; the caller sets its field name.
 */
public interface FleetInfo {
    /**
     * Must be called inside a struct after the field name is set; AgentMetadataIonWriter does
     * both.
     */
    void write(IonWriter out) throws IOException;

    String getFleetInstanceId();

    FleetInstanceType getFleetInstanceType();
}
