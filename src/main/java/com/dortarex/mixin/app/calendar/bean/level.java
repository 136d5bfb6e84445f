package com.dortarex.mixin.app.calendar.bean;

import com.bigkoo.pickerview.model.IPickerViewData;

/**
 * Picker entry whose displayed text is name; id is read back through getCode.
 */
public class level implements IPickerViewData {

    private int id;
    private String name;

    public int getCode() {
        return id;
    }

    public String getName() {
        return name;
    }

    public level(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getPickerViewText() {
        return name;
    }
}
