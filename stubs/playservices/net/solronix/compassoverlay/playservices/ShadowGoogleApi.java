/*
 * Stand-in for the Google Play services host under Robolectric: no host is here, so the API clients
 * connect to none and the other shadows in this folder answer their calls.
 */
package net.solronix.compassoverlay.playservices;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApi.class)
public class ShadowGoogleApi {
   @Implementation
   protected void __constructor__(Context context, Api<?> api, Api.ApiOptions options,
         GoogleApi.Settings settings) {
   }
}
