/*
 * Holds per-site extractor settings, a host name, a cookie map and an int of flags, and moves them
 * through a Parcel as host, cookie count, key/value pairs and finally flags.
 */
package com.lornelio.moviebox.videourlextractor.database;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class ClaSitePatternData implements Parcelable {
    private final String host;
    private Map<String, String> cookies;
    private int flags;

    public static final Parcelable.Creator<com.lornelio.moviebox.videourlextractor.database.ClaSitePatternData>
            CREATOR = new Parcelable.Creator<ClaSitePatternData>() {

        @Override
        public ClaSitePatternData createFromParcel(Parcel source) {
            String host = source.readString();
            int size;
            int i;
            Map<String, String> cookies;

            i = 0;
            cookies = new HashMap<>();
            // The count says how many pairs follow; arguments are evaluated left to right, so the
            // first readString is the key and the second its value.
            for (size = source.readInt(); i < size; i++) {
                cookies.put(source.readString(), source.readString());
            }
            // Flags are read only after the whole cookie block, matching the write order.
            return new ClaSitePatternData(host, cookies, source.readInt());
        }

        @Override
        public ClaSitePatternData[] newArray(int size) {
            return new ClaSitePatternData[size];
        }
    };


   public ClaSitePatternData(String host, Map<String, String> cookies, int flags) {
        this.host = host;
        this.cookies = cookies;
        this.flags = flags;
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    public void setCookies(Map<String, String> cookies) {
        this.cookies = cookies;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.host);
        // Cookies must be non-null here or size() throws; a Map keeps each key once, so no
        // duplicate keys are written.
        dest.writeInt(this.cookies.size());
        for (Map.Entry<String, String> entry : this.cookies.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
        dest.writeInt(this.flags);
    }

}
