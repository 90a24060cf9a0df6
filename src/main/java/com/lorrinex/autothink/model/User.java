/*
 * Holds a user's profile as Gson parses it from JSON: names, contact details, job details, home
 * and office addresses, an image record and a sign-in flag. Each field is matched to its JSON key
 * through @SerializedName, so the Java names can differ from the wire names, as with id and
 * mobile_number. The class is Serializable, and writing a User out that way also needs Address and
 * Image to be serializable.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class User implements Serializable {
    /**
     * The JSON key here is id, not user_id as in the token response.
     */
    @SerializedName("id")
    private String userId;

    @SerializedName("first_name")
    private String firstName;
    @SerializedName("middle_name")
    private String middleName;
    @SerializedName("last_name")
    private String  lastName;

    /**
     * Filled from the push_notification_identity key; Gson leaves it null if the key is missing.
     */
    @SerializedName("push_notification_identity")
    private String pushNotificationToken;

    @SerializedName("email")
    private String email;

    /**
     * Kept as text, so a leading plus sign or zero in the number is preserved.
     */
    @SerializedName("mobile_number")
    private String phonenumber;

    @SerializedName("designation")
    private String designation;

    @SerializedName("work_location")
    private String workPlace;

    /**
     * The home and office addresses are nested JSON objects parsed into separate Address
     * instances. Either one is null when its key is absent.
     */
    @SerializedName("address")
    private Address address;

    @SerializedName("office_address")
    private Address officeAddress;

    /**
     * Parsed from the nested image object.
     */
    @SerializedName("image")
    private Image  ImageDetails;

    /**
     * A missing sign_in key leaves this false, the primitive default.
     */
    @SerializedName("sign_in")
    private boolean signIn;

    @SerializedName("employee_id")
    private String employeeId;

    public Address getAddress() {
        return address;
    }

    public String getDesignation() {
        return designation;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public String getPushNotificationToken() {
        return pushNotificationToken;
    }

    public Address getOfficeAddress() {
        return officeAddress;
    }

    public Image getImageDetails() {
        return ImageDetails;
    }

    public String getUserId() {
        return userId;
    }

    public String getWorkPlace() {
        return workPlace;
    }

    public boolean isSignIn() {
        return signIn;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setImageDetails(Image imageDetails) {
        ImageDetails = imageDetails;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public void setOfficeAddress(Address officeAddress) {
        this.officeAddress = officeAddress;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public void setPushNotificationToken(String pushNotificationToken) {
        this.pushNotificationToken = pushNotificationToken;
    }

    public void setSignIn(boolean signIn) {
        this.signIn = signIn;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setWorkPlace(String workPlace) {
        this.workPlace = workPlace;
    }
}
