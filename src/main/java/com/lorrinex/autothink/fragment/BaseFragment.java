package com.lorrinex.autothink.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.network.ApiService;
import com.lorrinex.autothink.network.AppUrls;
import com.lorrinex.autothink.network.RetrofitClients;
import com.lorrinex.autothink.util.EventLogger;

/**
 * Base class for the fragments. It sets up the shared API client, session, logger and resources
 * when the fragment is created.
 */
public class BaseFragment extends Fragment
{

    protected EventLogger errorHandler;
    SessionManager userSession;
    ApiService apiService;
    private Resources resources;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle)
    {
        return super.onCreateView(inflater, parent, bundle);
    }

    @Override
    public void c(Bundle bundle)
    {
        super.c(bundle);
        // Resources are cached here, so getResourceString only works after this creation step has
        // run.
        resources = B();
        apiService = RetrofitClients.getInstance(AppUrls.BASE_URL).a(ApiService.class);
        userSession = SessionManager.getInstance(p());
        errorHandler = new EventLogger(p());
    }

    String getResourceString(int resourceID)
    {
        return resources.getString(resourceID);
    }
}
