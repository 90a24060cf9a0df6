/*
 * Material date picker validator that accepts only dates before the moment the validator was
 * created. It keeps one Calendar holding that cutoff and a second, reused Calendar for each date
 * being tested.
 */
package com.lorrinex.autothink.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.material.datepicker.CalendarConstraints;

import java.util.Calendar;
import java.util.TimeZone;

public class DateRangeValidator implements CalendarConstraints.DateValidator, Parcelable {
    public static final Creator<DateRangeValidator> CREATOR = new Creator<DateRangeValidator>() {
        @Override
        public DateRangeValidator createFromParcel(Parcel in) {
            return new DateRangeValidator(in);
        }

        @Override
        public DateRangeValidator[] newArray(int size) {
            return new DateRangeValidator[size];
        }
    };
    private Calendar maxCalendar;
    private Calendar testCalendar;

    /**
     * Both calendars start at the current time in the default time zone, so maxCalendar fixes the
     * cutoff at construction.
     */
    public DateRangeValidator() {
        this.testCalendar = Calendar.getInstance(TimeZone.getDefault());
        this.maxCalendar = Calendar.getInstance(TimeZone.getDefault());
    }

    @Override
    public boolean isValid(long date) {
        // Reuses testCalendar instead of allocating one per call; because before() is strict, a
        // date equal to the cutoff instant is rejected.
        this.testCalendar.setTimeInMillis(date);
        return this.testCalendar.before(this.maxCalendar);
    }

    /**
     * Reads nothing from the Parcel and delegates to the default constructor, so a restored
     * validator takes its cutoff from the time it is restored.
     */
    protected DateRangeValidator(Parcel in) {
        this();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
