/*
 * Fills one job row of a RecyclerView list from a Job. Each section is shown only when its value
 * is present and hidden otherwise. Every setter sets visibility in both branches, so a recycled
 * row never keeps a section from the job it showed before. The job type code drives lookups
 * through JobEventManager. Those lookups give the displayed job description and the vehicle and
 * address type codes that pick which of the job's vehicles and addresses appear.
 */
package com.lorrinex.autothink.viewholder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.data.JobEventManager;
import com.lorrinex.autothink.model.Address;
import com.lorrinex.autothink.model.Job;
import com.lorrinex.autothink.model.Vehicle;
import com.lorrinex.autothink.util.AppUtils;
import com.lorrinex.autothink.util.DateUtils;

public class JobViewHolder extends RecyclerView.ViewHolder {
    private JobEventManager lookup;
    private Context context;
    private LinearLayout contentLayout;
    private LinearLayout vinLayout;
    private LinearLayout carDetailsLayout;
    private LinearLayout scheduleDateLayout;
    private LinearLayout addressLayout;
    private LinearLayout jobTypeLayout;
    private LinearLayout serviceCenterLayout,loanerDetailsLayout,loanerVinLayout;
    private RelativeLayout phoneLayout;
    private TextView nameText;
    private TextView vinText;
    private TextView carDetailsText;
    private TextView addressText;
    private TextView scheduleDateText;
    private TextView jobTypeText;
    private TextView serviceCenterText;
    private TextView phoneText;
    private TextView loanerDetailsText;
    private TextView loanerVinText;

    public JobViewHolder(Context context, View itemView) {
        super(itemView);

        this.context = context;
        // Each holder builds its own JobEventManager from the context. The type lookups in
        // setJobType, findVehicle and findAddress all go through it.
        lookup = new JobEventManager(context);
        contentLayout = itemView.findViewById(R.id.ll_content);
        vinLayout = itemView.findViewById(R.id.ll_VIN);
        carDetailsLayout = itemView.findViewById(R.id.ll_car_details);
        scheduleDateLayout = itemView.findViewById(R.id.ll_schedule_date);
        addressLayout = itemView.findViewById(R.id.ll_address);
        jobTypeLayout = itemView.findViewById(R.id.ll_job_type);
        serviceCenterLayout = itemView.findViewById(R.id.ll_assigned_Service_center);
        phoneLayout = itemView.findViewById(R.id.ll_cust_phone_num);
        loanerDetailsLayout=itemView.findViewById(R.id.ll_loaner_car_details);
        loanerVinLayout=itemView.findViewById(R.id.ll_loaner_vin);
        nameText = itemView.findViewById(R.id.tv_name);
        vinText = itemView.findViewById(R.id.tv_VIN);
        carDetailsText = itemView.findViewById(R.id.tv_car_details);
        addressText = itemView.findViewById(R.id.tv_address);
        scheduleDateText = itemView.findViewById(R.id.tv_schedule_date_date);
        jobTypeText = itemView.findViewById(R.id.tv_job_type);
        serviceCenterText = itemView.findViewById(R.id.tv_assigned_service_center);
        phoneText = itemView.findViewById(R.id.tv_cust_phone_num);
        loanerDetailsText= itemView.findViewById(R.id.tv_loaner_car_details);
        loanerVinText = itemView.findViewById(R.id.tv_loaner_vin);
    }

    private void setNameText(String name) {
        // Only null hides the name; an empty string still shows an empty view.
        nameText.setVisibility(name != null ? View.VISIBLE : View.GONE);
        if (name != null) {
            nameText.setText(name);
        }
    }

    private void setScheduleDate(String scheduleDate) {
        if (scheduleDate != null) {
            scheduleDateLayout.setVisibility(View.VISIBLE);
            // The stored schedule string is parsed as UTC and shown in local time.
            scheduleDateText.setText(""+ DateUtils.parseUtcToLocal(scheduleDate));
        } else {
            scheduleDateLayout.setVisibility(View.GONE);
        }
    }

    private void setVin(String vin) {
        vinLayout.setVisibility(vin != null ? View.VISIBLE : View.GONE);
        if (vin != null) {
            vinText.setText(vin);
        } else {
            vinLayout.setVisibility(View.GONE);
        }
    }

    public void bind(Job job) {
        // The row is tinted only when the status equals "InProgress" exactly, case included; any
        // other status resets it to white.
        contentLayout.setBackgroundColor(job.getStatus().equals("InProgress") ? context.getResources().getColor(R.color.in_progress_color) : context.getResources().getColor(R.color.white));
        setNameText(job.getCustomerName());
        setDetails(job.getVehicleMake(), job.getVehicleModel(), carDetailsLayout, carDetailsText);
        // Passing nulls hides both loaner sections. This matters because a recycled row may still
        // show a previous job's loaner.
        if (job.getLoanerVehicleDetails()== null){
            setDetails(null, null, loanerDetailsLayout, loanerDetailsText);
            setOptionalText(loanerVinLayout, loanerVinText, null);
        }else{
            setDetails(job.getLoanerVehicleDetails().getMake(), job.getLoanerVehicleDetails().getModel(), loanerDetailsLayout, loanerDetailsText);
            setOptionalText(loanerVinLayout, loanerVinText, job.getLoanerVehicleDetails().getVehicleNumber());
        }
        setScheduleDate(job.getScheduleTime());
        setAddress(findAddress(job.getJobType(), job));
        setJobType(job.getJobType());
        // The VIN shown comes from the vehicle chosen by the job type, not always the customer's
        // vehicle.
        setVin(findVehicle(job.getJobType(), job).getVehicleNumber());

        // A missing service center becomes an empty string, which setOptionalText hides just like
        // an empty name.
        String serviceCenterName = job.getServiceCenterDetails() != null ? job.getServiceCenterDetails().getName() : "";

        setOptionalText(serviceCenterLayout, serviceCenterText, serviceCenterName);
        setOptionalText(phoneLayout, phoneText, job.getCustomerContactNo());
    }

    private Vehicle findVehicle(String jobTypeCode, Job job) {
        if (job == null) {
            return null;
        }

        // The job type's vehicle type code selects which of the job's vehicles lookup.getVehicle
        // returns.
        String vehicleTypeCode = lookup.getJobType(jobTypeCode).getVehicleType();
        return lookup.getVehicle(vehicleTypeCode, job);
    }

    private void setJobType(String jobTypeCode) {
        if (jobTypeCode != null) {
            jobTypeLayout.setVisibility(View.VISIBLE);
            jobTypeText.setText(lookup.getJobDescription(jobTypeCode));
        } else {
            jobTypeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Joins make and model with " - ". For example, "Ford" and "Focus" gives "Ford - Focus",
     * "Ford" alone gives "Ford - ", and "Focus" alone gives "Focus". Both null gives an empty
     * string, which hides the section.
     */
    private void setDetails(String make, String model, LinearLayout makeModelLayout, TextView makeModelText) {
        StringBuilder makeAndModel = new StringBuilder();
        if (make != null) {
            makeAndModel.append(make).append(" - ");
        }
        if (model != null) {
            makeAndModel.append(model);
        }

        String details = makeAndModel.toString();
        if (details.length() > 0) {
            makeModelLayout.setVisibility(View.VISIBLE);
            makeModelText.setText(details);
        } else {
            makeModelLayout.setVisibility(View.GONE);
        }
    }

    private void setAddress(Address address) {
        if (address != null) {
            addressLayout.setVisibility(View.VISIBLE);
            addressText.setText(AppUtils.formatAddress(address));
        } else {
            addressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Two overloads exist because the phone section is a RelativeLayout while the others are
     * LinearLayouts. TextUtils.isEmpty treats null and "" alike, so both hide the section.
     */
    private void setOptionalText(LinearLayout layout, TextView text, String value) {
        if (TextUtils.isEmpty(value)) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
            text.setText(value);
        }
    }

    private void setOptionalText(RelativeLayout layout, TextView text, String value) {
        if (TextUtils.isEmpty(value)) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
            text.setText(value);
        }
    }

    private Address findAddress(String jobTypeCode, Job job) {
        if (job == null) {
            return null;
        }

        // The job type's address type code selects which of the job's addresses is displayed.
        String addressTypeCode = lookup.getJobType(jobTypeCode).getAddressType();
        return lookup.getAddress(addressTypeCode, job);
    }
}
