/*
 * Holds one timeline entry (message, date, event code, status and a pictures flag) and lets it
 * cross Android component boundaries as a Parcel. writeToParcel flattens the fields, and CREATOR
 * rebuilds an instance through the protected Parcel constructor, so the two must keep the same
 * field order and encodings. Outside parceling, the public constructor and the setters fill the
 * fields directly.
 */
package com.lorrinex.autothink.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeLineModel implements Parcelable {

    private String message;
    private String date;
    private EventStatus status;
    private String eventCode;
    private boolean isPicsAvailable;

    /**
     * The read order is message, date, eventCode, one byte for the flag, then the status ordinal
     * (-1 for none). It mirrors writeToParcel, so reordering either side shifts every later field.
     */
    protected TimeLineModel(Parcel in) {
        message = in.readString();
        date = in.readString();
        eventCode = in.readString();
        isPicsAvailable = in.readByte() != 0;
        int statusOrdinal = in.readInt();
        // The stored int indexes EventStatus.values(), so an ordinal of 2 becomes the third
        // declared constant. The mapping holds only while the writer and the reader share the same
        // constant order.
        status = statusOrdinal == -1 ? null : EventStatus.values()[statusOrdinal];
    }

    public static final Creator<TimeLineModel> CREATOR = new Creator<TimeLineModel>() {
        @Override
        public TimeLineModel createFromParcel(Parcel in) {
            return new TimeLineModel(in);
        }

        @Override
        public TimeLineModel[] newArray(int size) {
            return new TimeLineModel[size];
        }
    };

    public String getDate() {
        return date;
    }

    public String getEventCode() {
        return eventCode;
    }

    public String getMessage() {
        return message;
    }

    public EventStatus getStatus() {
        return status;
    }

    public boolean isPicsAvailable() {
        return isPicsAvailable;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPicsAvailable(boolean picsAvailable) {
        isPicsAvailable = picsAvailable;
    }

    public void setStatus(EventStatus status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeString(date);
        dest.writeString(eventCode);
        dest.writeByte((byte) (isPicsAvailable ? 1 : 0));
        dest.writeInt(status == null ? -1 : status.ordinal());
    }

    /**
     * Note the argument order: eventCode comes before status, which differs from the field
     * declaration order.
     */
    public TimeLineModel(String message, String date,String eventCode, EventStatus status,boolean isPicsAvailable) {
        this.message = message;
        this.date = date;
        this.status = status;
        this.eventCode = eventCode;
        this.isPicsAvailable = isPicsAvailable;
    }
}
