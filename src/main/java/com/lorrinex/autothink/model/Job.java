/*
 * Holds one job as returned in JSON: customer and contact details, status, pickup and drop
 * addresses, appointment, schedule and advisor, driver notes, the serviced vehicle's details, the
 * service center, the list of job events, a loaner vehicle, the job type and pickup details. Gson
 * fills the fields by their @SerializedName keys, and every getter and setter passes values
 * straight through with no parsing or checks. Nested types hold their own parts, so a Job forms a
 * tree that serializes as a whole.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Job implements Serializable {
    @SerializedName("id")
    private String id;
    /**
     * The JSON key is customer_phone_number; on the Java side the field is customerContactNo and
     * the setter parameter is customerNo.
     */
    @SerializedName("customer_phone_number")
    private String customerContactNo;
    /**
     * Status arrives as a free String and is not converted to the EventStatus enum.
     */
    @SerializedName("status")
    private String status;
    /**
     * A single Address object, null when drop_address is absent.
     */
    @SerializedName("drop_address")
    private Address dropAddresses;
    @SerializedName("pickup_address")
    private Address pickUpAddresses;
    @SerializedName("appointment_id")
    private String appointmentId;
    /**
     * Kept as the raw String from JSON; no date parsing happens here.
     */
    @SerializedName("schedule_time")
    private String scheduleTime;
    @SerializedName("service_advisor")
    private String serviceAdviser;
    @SerializedName("driver_notes")
    private String driverNotes;
    @SerializedName("vehicle_color")
    private String vehicleColor;
    @SerializedName("vehicle_make")
    private String vehicleMake;
    @SerializedName("vehicle_model")
    private String vehicleModel;
    /**
     * Mileage and year stay Strings, so a numeric comparison needs the caller to parse them.
     */
    @SerializedName("vehicle_mileage")
    private String vehicleMileage;
    @SerializedName("vehicle_year")
    private String vehicleYear;
    @SerializedName("vehicle_oil_type")
    private String vehicleOilType;
    @SerializedName("vehicle_registration_number")
    private String vehicleNumber;
    @SerializedName("customer_name")
    private String customerName;
    /**
     * Nested object read from service_center; getServiceCenterDetails returns it as is.
     */
    @SerializedName("service_center")
    private ServiceCenterDetails serviceCenterDetails;
    /**
     * Timeline entries for this job in JSON order; getEvents returns the same list object, so
     * changes made through it show in this Job.
     */
    @SerializedName("job_events")
    private List<JobEvents> events;
    /**
     * Details of a loaner vehicle; null when the key is absent.
     */
    @SerializedName("loaner_vehicle_details")
    private Vehicle loanerVehicleDetails;
    /**
     * A String key that is not resolved against the JobType entries, which carry the same job_type
     * key.
     */
    @SerializedName("job_type")
    private String jobType;
    /**
     * Per-event pickup records with signature and pictures, stored as the list Gson built.
     */
    @SerializedName("pickup_details")
    private List<PickUpDetails> pickupDetails;

    public String getAppointmentId() {
        return appointmentId;
    }

    public String getCustomerContactNo() {
        return customerContactNo;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getDriverNotes() {
        return driverNotes;
    }

    public Address getDropAddresses() {
        return dropAddresses;
    }

    public List<JobEvents> getEvents() {
        return events;
    }

    public String getId() {
        return id;
    }

    public String getJobType() {
        return jobType;
    }

    public Vehicle getLoanerVehicleDetails() {
        return loanerVehicleDetails;
    }

    public Address getPickUpAddresses() {
        return pickUpAddresses;
    }

    public List<PickUpDetails> getPickupDetails() {
        return pickupDetails;
    }

    public String getScheduleTime() {
        return scheduleTime;
    }

    public String getServiceAdviser() {
        return serviceAdviser;
    }

    public ServiceCenterDetails getServiceCenterDetails() {
        return serviceCenterDetails;
    }

    public String getStatus() {
        return status;
    }

    public String getVehicleColor() {
        return vehicleColor;
    }

    public String getVehicleMake() {
        return vehicleMake;
    }

    public String getVehicleMileage() {
        return vehicleMileage;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public String getVehicleOilType() {
        return vehicleOilType;
    }

    public String getVehicleYear() {
        return vehicleYear;
    }

    public void setAppointmentId(String appointmentId) {
        this.appointmentId = appointmentId;
    }

    /**
     * Writes customerContactNo, the field behind the customer_phone_number key.
     */
    public void setCustomerContactNo(String customerNo) {
        this.customerContactNo = customerNo;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setDriverNotes(String driverNotes) {
        this.driverNotes = driverNotes;
    }

    public void setDropAddresses(Address dropAddresses) {
        this.dropAddresses = dropAddresses;
    }

    public void setEvents(List<JobEvents> events) {
        this.events = events;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public void setLoanerVehicleDetails(Vehicle loanerVehicleDetails) {
        this.loanerVehicleDetails = loanerVehicleDetails;
    }

    public void setPickUpAddresses(Address pickUpAddresses) {
        this.pickUpAddresses = pickUpAddresses;
    }

    public void setPickupDetails(List<PickUpDetails> pickupDetails) {
        this.pickupDetails = pickupDetails;
    }

    public void setScheduleTime(String scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public void setServiceAdviser(String serviceAdviser) {
        this.serviceAdviser = serviceAdviser;
    }

    public void setServiceCenterDetails(ServiceCenterDetails serviceCenterDetails) {
        this.serviceCenterDetails = serviceCenterDetails;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setVehicleColor(String vehicleColor) {
        this.vehicleColor = vehicleColor;
    }

    public void setVehicleMake(String vehicleMake) {
        this.vehicleMake = vehicleMake;
    }

    public void setVehicleMileage(String vehicleMileage) {
        this.vehicleMileage = vehicleMileage;
    }

    public void setVehicleModel(String vehicleModel) {
        this.vehicleModel = vehicleModel;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public void setVehicleOilType(String vehicleOilType) {
        this.vehicleOilType = vehicleOilType;
    }

    public void setVehicleYear(String vehicleYear) {
        this.vehicleYear = vehicleYear;
    }

}
