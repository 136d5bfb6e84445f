// Stand-in for org.simalliance.openmobileapi.Channel (Open Mobile API, a secure element of the device).
package org.simalliance.openmobileapi;

import java.io.IOException;

public abstract class Channel {

    public abstract boolean isClosed();

    public abstract void close();

    public abstract byte[] transmit(byte[] command) throws IOException;
}
