/*
 * Wraps a File together with the job id, job event and customer name it belongs to, plus list
 * display state: an item type, a selection toggle, a checked flag and a last-modified time. equals
 * treats two distinct entries as the same only when job id, job event and file name are all
 * present and match, so blank data never produces a match.
 */
package com.lorrinex.autothink.model;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

public class FileInfo implements Serializable {

    // Item Types
    public static final int ITEM_HEADER = 1;
    /**
     * itemType is meant to hold one of these; nothing enforces that, and a new FileInfo starts at
     * 0.
     */
    public static final int ITEM_CHILD = 2;

    private File file;
    private String jobId;
    private String customerName;
    private String jobEvent;
    private int itemType;

    private boolean isEnableSelection;
    private boolean isChecked;

    /**
     * Stored apart from file, so it holds whatever setLastModified was given rather than a value
     * read from disk.
     */
    private long lastModified;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null) return false;

        // Class types has to be the same to be equal.
        if (FileInfo.class != o.getClass()) return false;

        // Passed null pointers in equals should not blow up.
        FileInfo anotherFileInfo = (FileInfo)o;
        // If either side has a null or empty jobId or jobEvent, the result is false even when the
        // other side's value is also null.
        if (!nonEmptyEquals(jobId, anotherFileInfo.jobId) ||
                !nonEmptyEquals(jobEvent, anotherFileInfo.jobEvent)) {
            return false;
        }

        // Files are compared by name only, not by path, so two files with the same name in
        // different folders count as equal once the job fields match.
        return ((file != null) &&
                (anotherFileInfo.getFile() != null) &&
                (nonEmptyEquals(file.getName(), anotherFileInfo.getFile().getName())));
    }

    // Null or empty strings never count as equal.
    public static boolean nonEmptyEquals(String string1, String string2) {
        return ((!TextUtils.isEmpty(string1)) &&
                (!TextUtils.isEmpty(string2)) &&
                (string1.equals(string2)));
    }

    public String getCustomerName() {
        return customerName;
    }

    public File getFile() {
        return file;
    }

    public int getItemType() {
        return itemType;
    }

    public String getJobEvent() {
        return jobEvent;
    }

    public String getJobId() {
        return jobId;
    }

    public long getLastModified() {
        return lastModified;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public boolean isEnableSelection() {
        return isEnableSelection;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setEnableSelection(boolean enableSelection) {
        isEnableSelection = enableSelection;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setJobEvent(String jobEvent) {
        this.jobEvent = jobEvent;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
