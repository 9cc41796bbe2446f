package com.google.android.gms.auth.api.signin;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In's client (com.google.android.gms:play-services-auth), which is not
 * served here. It cannot reach Google's sign-in service, so every sign-in answers that sign-in is
 * unavailable: with Google Play services' own status when they are missing on the device, else
 * with API_NOT_CONNECTED.
 */
public class GoogleSignInClient {

    private final Activity mActivity;

    GoogleSignInClient(@NonNull Activity activity, @NonNull GoogleSignInOptions options) {
        mActivity = activity;
    }

    @NonNull
    public Task<GoogleSignInAccount> silentSignIn() {
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity);
        int statusCode = (availability != ConnectionResult.SUCCESS) ? availability : CommonStatusCodes.API_NOT_CONNECTED;
        return Tasks.forException(new ApiException(new Status(statusCode, "Google sign-in is unavailable")));
    }
}
