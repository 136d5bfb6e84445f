// Stand-in for com.bigkoo.pickerview.model.IPickerViewData (Android-PickerView library, not served).
package com.bigkoo.pickerview.model;

/** An option that gives the text the picker shows for it. */
public interface IPickerViewData {
    String getPickerViewText();
}
