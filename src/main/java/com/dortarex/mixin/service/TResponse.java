/*
 * Holds two message counts read by Gson from the JSON fields emmMsgNum and mixinMsgNum, and is
 * passed between Android components as a Parcelable. The parcel carries the two ints in a fixed
 * order, emmMsgNum then mixinMsgNum. writeToParcel and the Parcel constructor must keep that same
 * order, or the values swap.
 */
package com.dortarex.mixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TResponse  implements Parcelable {
    @SerializedName("emmMsgNum")
    private int emmMsgNum;
    @SerializedName("mixinMsgNum")
    private int mixinMsgNum;

    protected TResponse(Parcel in) {
        emmMsgNum = in.readInt();
        mixinMsgNum = in.readInt();
    }

    public int getMixinMsgNum() {
        return mixinMsgNum;
    }

    @Override
    public String toString() {
        return "Response{" +
                "emmMsgNum=" + emmMsgNum +
                ", mixinMsgNum=" + mixinMsgNum +
                '}';
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances from a parcel;
     * newArray only allocates empty slots.
     */
    public static final Creator<TResponse> CREATOR = new Creator<TResponse>() {
        @Override
        public TResponse createFromParcel(Parcel in) {
            return new TResponse(in);
        }

        @Override
        public TResponse[] newArray(int size) {
            return new TResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(emmMsgNum);
        dest.writeInt(mixinMsgNum);
    }
}
