/*
 * Carries a name, count and timestamp across Android Parcels. writeToParcel writes name,
 * timestamp, count, and readFromParcel reads back in that same order. The two sequences must stay
 * in step or fields are read as the wrong type.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelData implements Parcelable {

    public String name;
    public int count;
    public long timestamp;

    public static final Parcelable.Creator<ParcelData> CREATOR = new Parcelable.Creator<ParcelData>() {

        public ParcelData createFromParcel(Parcel in) {
            return ParcelData.readFromParcel(in);
        }

        public ParcelData[] newArray(int size) {
            return new ParcelData[size];
        }
    };

    private static ParcelData readFromParcel(Parcel parcel) {
        ParcelData parcelData = new ParcelData();
        parcelData.name = parcel.readString();
        parcelData.timestamp = parcel.readLong();
        parcelData.count = parcel.readInt();
        return parcelData;
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.name);
        parcel.writeLong(this.timestamp);
        parcel.writeInt(this.count);
    }
}
