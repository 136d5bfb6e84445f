// Stand-in for org.simalliance.openmobileapi.Reader (Open Mobile API, a secure element of the device).
// No readers exist on this device, so none is ever handed out; the members are those the code calls.
package org.simalliance.openmobileapi;

import java.io.IOException;

public abstract class Reader {

    public abstract String getName();

    public abstract Session openSession() throws IOException;

    public abstract void closeSessions();
}
