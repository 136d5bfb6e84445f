/*
 * Rx mapping function that logs a raw contact-list response and parses it into a ContactList.
 */
package com.dortarex.mixin.app.message.model;

import android.content.Context;

import com.dortarex.mixin.app.message.bean.ContactList;
import com.dortarex.mixin.utils.LogUtil;

import rx.functions.Func1;

class ContactListMapper implements Func1<String, ContactList> {
    /**
     * Package-private field with no constructor to fill it; whatever it holds when call runs is
     * passed to ContactList.parseResponse.
     */
    Context context;

    @Override
    public ContactList call(String s) {
        LogUtil.logDebug("dds_net", "getContactList:\n" + s);
        return ContactList.parseResponse(context, s);
    }
}
