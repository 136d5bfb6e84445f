/*
 * Application-wide entry point for the long connection. It owns at most one ConnManager at a time
 * and forwards status updates and read receipts only while that manager reports connected.
 */
package com.dortarex.mixin.longconn;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.longconn.bean.GroupMsgRead;
import com.dortarex.mixin.longconn.bean.PersonMsgRead;
import com.dortarex.mixin.longconn.bean.PersonMsgStatus;

public class LongConnManager {
    private ConnManager connManager;

    /**
     * The instance is created when getInstance first loads this holder class.
     */
    private final static class Holder {
        private static LongConnManager instance = new LongConnManager();
    }

    public static LongConnManager getInstance() {
        return Holder.instance;
    }

    /**
     * A manager that is still connected is kept and the call does nothing; otherwise a new
     * ConnManager is created and told to connect.
     */
    public void connect(AppContext ctx, String host, int port){
        if (connManager == null || !connManager.isConnected()) {
            connManager = new ConnManager();
            connManager.connect(ctx, host, port);
        }
    }

    public void disconnect(){
        if (connManager != null) {
            connManager.stop();
            connManager = null;
        }
    }

    public void sendPersonStatus(PersonMsgStatus status) {
        if (connManager != null && connManager.isConnected()) {
            connManager.send(status);
        }
    }

    /**
     * Returns false when no manager is connected. True means the receipt was handed to the
     * session, not that it arrived.
     */
    public boolean sendPersonRead(PersonMsgRead read) {
        if (connManager != null && connManager.isConnected()) {
            connManager.send(read);
            return true;
        } else {
            return false;
        }
    }

    public boolean sendGroupRead(GroupMsgRead read) {
        if (connManager != null && connManager.isConnected()) {
            connManager.send(read);
            return true;
        } else {
            return false;
        }
    }

}
