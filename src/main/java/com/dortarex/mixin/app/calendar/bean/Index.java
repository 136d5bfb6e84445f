package com.dortarex.mixin.app.calendar.bean;

/**
 * An item that can be indexed by a key.
 */
public interface Index {
    /**
     * @return the key used to index this item
     */
    String getIndexKey();
}
