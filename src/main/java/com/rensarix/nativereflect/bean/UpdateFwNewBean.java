/*
 * Carries the firmware answer between activities as a Parcel. The outer bean writes its code and
 * then its list of Data, and each Data writes its three strings. The reading constructors take the
 * values back in exactly that order, so any change to one side must be made the same way on the
 * other.
 */
package com.rensarix.nativereflect.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The update server's firmware answer: {"code":1,"data":[{"versionName":..,"updatemsg":..,"path":..}]},
 * newest first. It travels to DfuNotificationActivity as an intent extra.
 */
public class UpdateFwNewBean implements Parcelable {

    public static final Creator<UpdateFwNewBean> CREATOR = new Creator<UpdateFwNewBean>() {
        @Override
        public UpdateFwNewBean createFromParcel(Parcel in) {
            return new UpdateFwNewBean(in);
        }

        @Override
        public UpdateFwNewBean[] newArray(int size) {
            return new UpdateFwNewBean[size];
        }
    };

    public int code;
    public List<Data> data;

    /**
     * The reads mirror writeToParcel field for field. If they were swapped, the list's length
     * would be read as the code.
     */
    protected UpdateFwNewBean(Parcel in) {
        code = in.readInt();
        data = in.createTypedArrayList(Data.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        // A null list is written as length -1 and comes back from createTypedArrayList as null, so
        // data stays null after a round trip.
        dest.writeTypedList(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static class Data implements Parcelable {
        public static final Creator<Data> CREATOR = new Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel in) {
                return new Data(in);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };

        private String versionName;
        private String updatemsg;
        private String path;

        /**
         * Reads versionName, updatemsg and path in the same order that writeToParcel writes them.
         */
        protected Data(Parcel in) {
            versionName = in.readString();
            updatemsg = in.readString();
            path = in.readString();
        }

        public String getVersionName() {
            return versionName;
        }

        public String getUpdatemsg() {
            return updatemsg;
        }

        public String getPath() {
            return path;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(versionName);
            dest.writeString(updatemsg);
            dest.writeString(path);
        }
    }
}
