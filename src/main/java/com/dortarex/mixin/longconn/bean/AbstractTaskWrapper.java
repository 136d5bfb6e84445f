/*
 * Base for outbound tasks, combining MinaResponse with the ITask byte-serialization contract.
 */
package com.dortarex.mixin.longconn.bean;

import com.dortarex.mixin.longconn.response.MinaResponse;

public abstract class AbstractTaskWrapper extends MinaResponse implements ITask{

    public AbstractTaskWrapper() {
        super();
    }
}
