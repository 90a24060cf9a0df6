/*
 * A base fragment that, in onCreate, gives subclasses an API service built from the app's base
 * URL, the session store, an event logger and a lookup of string resources.
 */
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
    public void onCreate(Bundle bundle)
    {
        // These fields are filled only here, so subclasses can rely on them from onCreate onward.
        // Before that point, the API fields, the logger and the stored Resources are null.
        super.onCreate(bundle);
        resources = getResources();
        apiService = RetrofitClients.getInstance(AppUrls.apiBaseUrl).create(ApiService.class);
        userSession = SessionManager.getInstance(getContext());
        errorHandler = new EventLogger(getContext());
    }

    /**
     * Reads through the Resources captured in onCreate, so calling it earlier throws a
     * NullPointerException.
     */
    String getResourceString(int resourceID)
    {
        return resources.getString(resourceID);
    }
}
