/*
 * Declares the model contract for fetching server host addresses as a Result.
 */
package com.dortarex.mixin.app.main.model;

import android.content.Context;

import com.dortarex.mixin.base.bean.Result;

public interface MainModel  {

    Result fetchServerHosts(Context context);

}
