/*
 * Holds an update-check response (a status code, a message and a list of release entries) and lets
 * it travel between Android components as a Parcel. The outer object writes its two scalars and
 * hands the list to Data's own parceling. Each constructor reads the fields back in exactly the
 * order writeToParcel wrote them.
 */
package com.rensarix.nativereflect.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class UpdateAppBean implements Parcelable {

    /**
     * Parcelable requires this static CREATOR; the system calls it to rebuild instances and typed
     * arrays from a Parcel.
     */
    public static final Creator<UpdateAppBean> CREATOR = new Creator<UpdateAppBean>() {
        @Override
        public UpdateAppBean createFromParcel(Parcel in) {
            return new UpdateAppBean(in);
        }

        @Override
        public UpdateAppBean[] newArray(int size) {
            return new UpdateAppBean[size];
        }
    };

    public int code;
    public String msg;
    public List<Data> data;

    /**
     * The read order must mirror writeToParcel (int, String, then the typed list). Adding or
     * reordering a field on one side only shifts every later read.
     */
    protected UpdateAppBean(Parcel in) {
        code = in.readInt();
        msg = in.readString();
        // Pairs with writeTypedList below. A list written as null comes back as null rather than
        // empty, so callers must null-check data.
        data = in.createTypedArrayList(Data.CREATOR);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(msg);
        dest.writeTypedList(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * One release entry. Apart from the int id, every field is carried as a String, including
     * versionCode and isForce, so any numeric or boolean meaning is left to the code that reads
     * them.
     */
    public static class Data implements Parcelable {
        /**
         * Reads the int id and then eleven strings, in the same sequence writeToParcel uses. Keep
         * both lists aligned when changing fields.
         */
        protected Data(Parcel in) {
            id = in.readInt();
            type = in.readString();
            versionCode = in.readString();
            versionName = in.readString();
            isForce = in.readString();
            updatemsg = in.readString();
            updatemsgEN = in.readString();
            fullName = in.readString();
            result = in.readString();
            path = in.readString();
            classify = in.readString();
            add_time = in.readString();
        }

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

        public int id;
        public String type;
        public String versionCode;
        public String versionName;
        public String isForce;
        public String updatemsg;
        public String updatemsgEN;
        public String fullName;
        public String result;
        public String path;
        public String classify;
        public String add_time;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(type);
            dest.writeString(versionCode);
            dest.writeString(versionName);
            dest.writeString(isForce);
            dest.writeString(updatemsg);
            dest.writeString(updatemsgEN);
            dest.writeString(fullName);
            dest.writeString(result);
            dest.writeString(path);
            dest.writeString(classify);
            dest.writeString(add_time);
        }
    }
}
