/*
 * Orders Contact objects by their letter strings with the case-sensitive String.compareTo. The raw
 * compare casts both arguments, so non-Contact objects throw ClassCastException.
 */
package com.dortarex.mixin.app.message.utils;

import com.dortarex.mixin.app.message.bean.Contact;

import java.util.Comparator;

public class PinyinComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareContacts((Contact) lhs, (Contact) rhs);
    }

    public int compareContacts(Contact contact1,Contact contact2) {
        String aString = contact1.getLetter();
        String bString = contact2.getLetter();
        int  arcComparisonResult = aString.compareTo(bString);
        return arcComparisonResult;
    }
}
