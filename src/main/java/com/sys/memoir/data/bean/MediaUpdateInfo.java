/*
 * Describes one media file by its local path, type and owning ids, and can travel in a Parcel.
 */
package com.sys.memoir.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaUpdateInfo implements Parcelable {
    public String filePath;
    public int fileType;
    public String id;
    public String personId;
    public String eventId;

    public MediaUpdateInfo() {
    }

    /**
     * Reads filePath, fileType, id, personId and eventId in the order writeToParcel writes them;
     * fileType is the only int.
     */
    protected MediaUpdateInfo(Parcel in) {
        filePath = in.readString();
        fileType = in.readInt();
        id = in.readString();
        personId = in.readString();
        eventId = in.readString();
    }

    /**
     * Parcel rebuilds instances through this field, which delegates to the protected constructor.
     */
    public static final Creator<MediaUpdateInfo> CREATOR = new Creator<MediaUpdateInfo>() {
        @Override
        public MediaUpdateInfo createFromParcel(Parcel in) {
            return new MediaUpdateInfo(in);
        }

        @Override
        public MediaUpdateInfo[] newArray(int size) {
            return new MediaUpdateInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keep this in step with the constructor; reordering either side swaps values between fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeInt(fileType);
        dest.writeString(id);
        dest.writeString(personId);
        dest.writeString(eventId);
    }
}
