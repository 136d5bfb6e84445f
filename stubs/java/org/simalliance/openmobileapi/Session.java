// Stand-in for org.simalliance.openmobileapi.Session (Open Mobile API, a secure element of the device).
package org.simalliance.openmobileapi;

import java.io.IOException;

public abstract class Session {

    public abstract byte[] getATR();

    public abstract Channel openLogicalChannel(byte[] aid) throws IOException;
}
