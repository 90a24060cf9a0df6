/*
 * Loads the job workflow configuration from event_properties.json in the app's internal files and
 * answers questions about jobs from it. The constructor parses the file with Gson and builds two
 * lookup maps: event code to Event, and job type name to JobType. Every lookup method reads those
 * maps, so they all depend on that load succeeding. A job's progress is its last recorded event,
 * and its job type's event sequence gives the next step and whether the current step is the last.
 * The location, party, address and vehicle helpers pick data out of a Job by a type string such as
 * "pickup", "drop" or "serviceCenter".
 */
package com.lorrinex.autothink.data;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.model.Address;
import com.lorrinex.autothink.model.Event;
import com.lorrinex.autothink.model.Job;
import com.lorrinex.autothink.model.JobEventProperties;
import com.lorrinex.autothink.model.JobType;
import com.lorrinex.autothink.model.ServiceCenterDetails;
import com.lorrinex.autothink.model.Vehicle;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JobEventManager {
    /**
     * Keyed by Event code and filled once in loadEventConfig.
     */
    private Map<String, Event> eventsByCode;
    /**
     * Keyed by the name returned from JobType.getJobType().
     */
    private Map<String, JobType> jobTypesByName;
    private JobEventProperties eventProperties;

    public JobEventManager(Context context) {
        loadEventConfig(context);
    }

    /**
     * Any failure in reading or parsing is only printed, leaving eventProperties and both maps
     * null.
     */
    private void loadEventConfig(Context context) {
        try {
            FileInputStream inputStream = context.openFileInput("event_properties.json");
            InputStreamReader reader = new InputStreamReader(inputStream);
            char[] inputBuffer = new char[1024];

            String json = "";

            int charRead;
            // read returns -1 at end of stream, which ends the loop; each pass appends only the
            // chars actually read, up to 1024.
            while ((charRead = reader.read(inputBuffer)) > 0) {
                json += String.copyValueOf(inputBuffer, 0, charRead);
            }
            reader.close();

            // Both maps are built from eventProperties, so they must be built after parsing.
            eventProperties = new Gson().fromJson(json, JobEventProperties.class);
            eventsByCode = buildEventMap();
            jobTypesByName = buildJobTypeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the flags for the job's current step: the event code itself, whether it needs a
     * geofence, whether it needs proof (photos or signature mandatory), and whether it is the last
     * step of its job type's sequence.
     */
    public Map<String, Object> getEventParams(Job job) {
        String eventCode = getLastEventStatus(job);
        Event event = getEvent(eventCode);
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("is_required_geo_fence", event.isEnableGeoFence());
        attributes.put("event_code", eventCode);
        attributes.put("is_required_pod", event.isPhotosMandatory() || event.isSignatureMandatory());

        String[] sequence = getEventSequence(job.getJobType());
        // Compares against the last code of the sequence ignoring case; with sequence [A, B, C],
        // current code "c" gives true and "B" gives false; a null sequence gives false.
        attributes.put("is_last_event", sequence != null && sequence[sequence.length - 1].equalsIgnoreCase(eventCode));
        return attributes;
    }

    public JobType getJobType(String jobType) {
        return jobTypesByName.get(jobType);
    }

    /**
     * Only "serviceCenter" gets the service-center icon; "pickup", "drop" and any other type fall
     * through to the customer icon.
     */
    public BitmapDescriptor getMarkerIcon(String locationType) {
        switch (locationType) {
            case "serviceCenter":
                return BitmapDescriptorFactory.fromResource(R.drawable.ic_location_service_center);
            case "pickup":
            case "drop":
            default:
                return BitmapDescriptorFactory.fromResource(R.drawable.ic_location_customer);            }
    }

    /**
     * The current status is the status of the last event in the job's event list, so the list
     * needs at least one event; a null job gives null.
     */
    public String getLastEventStatus(Job job) {
        if (job != null)
            return job.getEvents().get(job.getEvents().size() - 1).getEventStatus();
        return null;
    }

    /**
     * Expects a known job type, since the map lookup returns null for names it does not hold.
     */
    public String[] getEventSequence(String jobType) {
        return jobTypesByName.get(jobType).getSequenceOfEvents();
    }

    /**
     * Unknown codes need no proof; known ones need it when a signature or photos are mandatory.
     */
    public boolean requiresProof(String eventCode) {
        Event event = eventsByCode.get(eventCode);
        if (event == null)
            return false;
        return event.isSignatureMandatory() || event.isPhotosMandatory();
    }

    /**
     * An empty or null type, a null job, an unknown type or a service center without details all
     * give null.
     */
    public Location getLocation(String locationType, Job job) {
        if (TextUtils.isEmpty(locationType) || job == null)
            return null;

        switch (locationType) {
            case "serviceCenter":
                ServiceCenterDetails serviceCenterDetails = job.getServiceCenterDetails();
                if (serviceCenterDetails != null)
                    return toLocation(serviceCenterDetails.getAddress());
                return null;
            case "drop":
                return toLocation(job.getDropAddresses());
            case "pickup":
                return toLocation(job.getPickUpAddresses());
        }
        return null;
    }

    /**
     * "customer" builds a new Vehicle from the job's own vehicle fields; "loaner" returns the
     * job's stored loaner details object; any other type gives null.
     */
    public Vehicle getVehicle(String vehicleType, Job job) {
        if (TextUtils.isEmpty(vehicleType) || job == null)
            return null;
        switch (vehicleType) {
            case "customer":
                Vehicle vehicle = new Vehicle();
                vehicle.setMake(job.getVehicleMake());
                vehicle.setModel(job.getVehicleModel());
                vehicle.setColor(job.getVehicleColor());
                vehicle.setMileage(job.getVehicleMileage());
                vehicle.setVehicleNumber(job.getVehicleNumber());
                vehicle.setOilType(job.getVehicleOilType());
                return vehicle;
            case "loaner":
                return job.getLoanerVehicleDetails();
        }
        return null;
    }

    /**
     * The customer is the party for both pickup and drop, while the service center supplies its
     * own name.
     */
    public String getPartyName(String locationType, Job job) {
        if (TextUtils.isEmpty(locationType) || job == null)
            return null;
        switch (locationType) {
            case "serviceCenter":
                ServiceCenterDetails serviceCenterDetails = job.getServiceCenterDetails();
                if (serviceCenterDetails != null)
                    return serviceCenterDetails.getName();
                return null;
            case "drop":
            case "pickup":
                return job.getCustomerName();
        }
        return null;
    }

    public Address getAddress(String locationType, Job job) {
        if (TextUtils.isEmpty(locationType) || job == null)
            return null;
        switch (locationType) {
            case "serviceCenter":
                ServiceCenterDetails serviceCenterDetails = job.getServiceCenterDetails();
                if (serviceCenterDetails != null)
                    return serviceCenterDetails.getAddress();
                return null;
            case "drop":
                return job.getDropAddresses();
            case "pickup":
                return job.getPickUpAddresses();
        }
        return null;
    }

    public Event getEvent(String eventCode) {
        return eventsByCode.get(eventCode);
    }

    /**
     * Finds the last code in the job type's sequence and returns the event after it. With sequence
     * [A, B, C], last code B gives index 2 and event C; C gives index 3, past the end, so null; a
     * code not in the sequence makes indexOf -1 and index 0, so the first event A is returned.
     */
    public Event getNextEvent(String jobType, String lastEventCode) {
        if (jobType == null || lastEventCode == null)
            return null;
        String[] sequenceOfEvents = getJobType(jobType).getSequenceOfEvents();
        if (sequenceOfEvents != null) {
            int index = Arrays.asList(sequenceOfEvents).indexOf(lastEventCode) + 1;
            if (index < sequenceOfEvents.length)
                return eventsByCode.get(sequenceOfEvents[index]);
        }
        return null;
    }

    /**
     * Needs at least two coordinate strings, each of which parses as a double.
     */
    private Location toLocation(Address address) {
        if (address == null || address.getCoordinates() == null)
            return null;
        List<String> coordinates = address.getCoordinates();
        Location location = new Location("");
        // coordinates are stored as [longitude, latitude]
        location.setLatitude(Double.parseDouble(coordinates.get(1)));
        location.setLongitude(Double.parseDouble(coordinates.get(0)));
        return location;
    }

    /**
     * If two events share a code, the later one in the list replaces the earlier one.
     */
    private Map<String, Event> buildEventMap() {
        List<Event> events = eventProperties.getEvents();
        Map<String, Event> map = new HashMap<>();
        for (Event event : events) {
            map.put(event.getCode(), event);
        }
        return map;
    }

    /**
     * Same rule as buildEventMap: a repeated job type name keeps the last entry.
     */
    private Map<String, JobType> buildJobTypeMap() {
        List<JobType> jobTypes = eventProperties.getJobTypes();
        Map<String, JobType> map = new HashMap<>();
        for (JobType jobType : jobTypes) {
            map.put(jobType.getJobType(), jobType);
        }
        return map;
    }

    /**
     * Returns the description of the given job type.
     *
     * @return job type description.
     */
    public String getJobDescription(String jobType) {
        // Needs a known job type, since getJobType returns null for names that are not in the map.
        return getJobType(jobType).getJobDescription();
    }

}
