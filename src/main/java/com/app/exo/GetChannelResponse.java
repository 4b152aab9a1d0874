/*
 * Gson fills the two fields from a channel's JSON name and url keys; @Parcel lets Parceler turn
 * instances into Parcelables.
 */
package com.app.exo;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

/**
 * One channel of the ch.php list.
 */
@Parcel
public class GetChannelResponse {
    @SerializedName("name")
    String channelName;
    @SerializedName("url")
    String channelUrl;

    public String getChannelName() {
        return channelName;
    }

    public String getChannelUrl() {
        return channelUrl;
    }
}
