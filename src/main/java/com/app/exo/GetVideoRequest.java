/*
 * Gson maps the reply's channels array into GetChannelResponse items; @Parcel makes the wrapper
 * parcelable through Parceler.
 */
package com.app.exo;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

import java.util.ArrayList;

/**
 * The ch.php response: {"channels": [{"name": ..., "url": ...}, ...]}.
 */
@Parcel
public class GetVideoRequest {
    @SerializedName("channels")
    ArrayList<GetChannelResponse> getChannelResponseArrayList;

    /**
     * Null when the reply has no channels key, since Gson leaves absent fields unset.
     */
    public ArrayList<GetChannelResponse> getGetChannelResponseArrayList() {
        return getChannelResponseArrayList;
    }
}
