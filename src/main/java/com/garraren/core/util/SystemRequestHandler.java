package com.garraren.core.util;

import android.os.Environment;

import com.garraren.core.CoreApp;
import com.garraren.core.R;
import com.garraren.core.download.DownloadRequest;
import com.garraren.core.model.User;

/**
 * This class handles system level requests, checking for approval based on
 * the user's settings and the state of the device
 * 
 */
public class SystemRequestHandler {

    /**
     * The checks below run in a fixed order and return only the first failing reason, so one value
     * describes the whole outcome. NO_RESPONSE is never returned by either check method.
     */
    public static enum RequestResponse {
        NO_RESPONSE,
        NO_AUTHENTICATION,
        NO_EXTERNAL_MEDIA_MOUNTED,
        CACHE_SIZE_TOO_SMALL,
        NOT_ENOUGH_CACHE,
        NOT_ENOUGH_MEMORY,
        NOT_ENOUGH_POWER,
        NO_CONNECTIVITY,
        NOT_AUTHORIZED_TO_AUTODOWNLOAD,
        NOT_AUTHORIZED_TO_AUTODOWNLOAD_OVER_WIFI,
        NOT_AUTHORIZED_TO_AUTODOWNLOAD_OVER_DATA,
        API_REQUEST_DENIED,
        API_REQUEST_APPROVED,
        DOWNLOAD_REQUEST_APPROVED
    }


    /**
     * Check whether API requests are allowed
     * 
     * @param  forceBackground
     *         force the request to be performed in the background
     *
     * @param  shadowUserAllowed
     *         whether to allow API requests for shadow users
     *
     * @return response
     *         the response describing whether the request is approved
     */
    public static RequestResponse canMakeAPIRequest(boolean forceBackground, boolean shadowUserAllowed) { 
        User user = User.getInstance();
        CoreApp app = CoreApp.getInstance();
        RequestResponse response;
        
        // Ensure that the user is authenticated
        if (!user.isAuthenticated() && !shadowUserAllowed) {
            response = RequestResponse.NO_AUTHENTICATION;

        } else if(!app.isConnected()) {
            response = RequestResponse.NO_CONNECTIVITY;

        // Ensure APIs can be requested in the background, if allowed
        } else if(forceBackground || app.inForeground() || shadowUserAllowed) {
            response = RequestResponse.API_REQUEST_APPROVED;

        // In the background, only allow requests if settings allow the request based on network type
        } else {
            // In the background, API calls follow the same wifi and data permissions as
            // autodownload. The request needs at least one network that is both present and
            // allowed.
            boolean wifiRequested = (user.canAutodownloadOverWifi() && app.hasWifi());
            boolean dataRequested = (user.canAutodownloadOverData() && app.hasDataSignal());

            if(!wifiRequested && !dataRequested) {
                response = RequestResponse.API_REQUEST_DENIED;
            } else {
                response = RequestResponse.API_REQUEST_APPROVED;
            }
        }
        
        return response;
    }

    /**
      * Helper method for if size data is not required
      * @param  requestType
      *         the type of request (autodownload, prefetch, manual, etc)
      *
      * @return response
      */
    public static RequestResponse canDownload(DownloadRequest.RequestType requestType){
      // Zero sizes make the cache and memory tests pass whenever the cache size and free memory
      // are zero or more. Only authentication, connectivity, mounted storage and the autodownload
      // rules then decide.
      return canDownloadRecording(0, 0, 0, 0, requestType);
    }

    /**
     * Check whether a request for a particular video download can be approved 
     * 
     * @param  videoSize
     *         the size of the video request, in bytes
     *
     * @param  cacheUsed
     *         amount of cache currently in use, in bytes
     *
     * @param  removalSize
     *         size of any items requested to be removed, in bytes
     *
     * @param  exemptCacheRemovalSize
     *         additional size that would be freed on external storage, in bytes
     *
     * @param  requestType
     *         the type of request (autodownload, prefetch, manual, etc)
     *
     * @return response
     *         the response describing whether the request is approved
     */
    public static RequestResponse canDownloadRecording(long videoSize, long cacheUsed, long removalSize, long exemptCacheRemovalSize, DownloadRequest.RequestType requestType) {
        User user = User.getInstance();
        CoreApp app = CoreApp.getInstance();
        RequestResponse response;
        
        // Ensure that the user is authenticated
        if (user == null || !user.isAuthenticated()) {
            response = RequestResponse.NO_AUTHENTICATION;
        // Is there a network connection?
        } else if (!app.isConnected()){
            response = RequestResponse.NO_CONNECTIVITY;
        // Is external media mounted?
        } else if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            response = RequestResponse.NO_EXTERNAL_MEDIA_MOUNTED;
        // Can cache contain this file?
        } else if(videoSize > user.getCacheSizeBytes()) {
            response = RequestResponse.CACHE_SIZE_TOO_SMALL;
        // Is there enough free cache for this file?
        } else if(videoSize > (user.getCacheSizeBytes() - (cacheUsed - removalSize))) {
            response = RequestResponse.NOT_ENOUGH_CACHE;
        // Is there enough memory for this file (including the space that would be freed if items are removed)?
        } else if(videoSize > Utils.Memory.getAvailableExternalMemorySize() + removalSize + exemptCacheRemovalSize) {
            response = RequestResponse.NOT_ENOUGH_MEMORY;
        // Does the user allow a download occur based on current network conditions?
        } else if(requestType == DownloadRequest.RequestType.AUTODOWNLOAD) {

            // Is the user authorized to autodownload?
            if(user.canAutodownload() == false) {
                response = RequestResponse.NOT_AUTHORIZED_TO_AUTODOWNLOAD;
            } else {
                // Allow downloads if using an approved network (wifi and/or data)
                boolean wifiRequested = (user.canAutodownloadOverWifi() && app.hasWifi());
                boolean dataRequested = (user.canAutodownloadOverData() && app.hasDataSignal());

                // The wifi-specific refusal is given only when wifi is the sole network present
                // and the user allows neither route.
                if(!wifiRequested && !dataRequested && app.hasWifi() && !app.hasDataSignal()) {
                    response = RequestResponse.NOT_AUTHORIZED_TO_AUTODOWNLOAD_OVER_WIFI;

                } else if(!wifiRequested && !dataRequested && !app.hasWifi() && app.hasDataSignal()) {
                    response = RequestResponse.NOT_AUTHORIZED_TO_AUTODOWNLOAD_OVER_DATA;

                // Allow downloads if power is not a limiting factor
                } else if (app.getCurrentBatteryLevel() >= user.getMinBatteryRequired() || !app.isRunningOnBattery()){
                    response = RequestResponse.DOWNLOAD_REQUEST_APPROVED;

                // Must have enough power to download while on battery
                } else {
                    response = RequestResponse.NOT_ENOUGH_POWER;

                }
            }

        } else {
            response = RequestResponse.DOWNLOAD_REQUEST_APPROVED;
        }
        
        return response;
    }



    /**
     * Convert a system response to a string resource, which can be displayed to the user
     * 
     * @param  response
     *         the response type
     *
     * @return resource
     *         the string resource representing the response
     */
    public static int getResponseString(RequestResponse response) {
        int resource = R.string.request_response_no_reason;
        // A null response throws NullPointerException here. NO_RESPONSE and any unlisted value
        // fall back to the no-reason string.
        switch(response) {
            case NO_AUTHENTICATION:
                resource = R.string.request_response_no_authentication;
                break;
            case NO_EXTERNAL_MEDIA_MOUNTED:
                resource = R.string.request_response_no_external_media;
                break;
            case CACHE_SIZE_TOO_SMALL:
                resource = R.string.request_response_cache_too_small_for_file;
                break;
            case NOT_ENOUGH_CACHE:
                resource = R.string.request_response_cache_limit_exceeded;
                break;            
            case NOT_ENOUGH_MEMORY:
                resource = R.string.request_response_memory_exceeded;
                break;
            case NOT_ENOUGH_POWER:
                resource = R.string.request_response_power_low;
                break;
            case NO_CONNECTIVITY: 
                resource = R.string.request_response_no_connectivity;
                break;
            case NOT_AUTHORIZED_TO_AUTODOWNLOAD:
                resource = R.string.request_response_download_not_authorized;
                break;
            case NOT_AUTHORIZED_TO_AUTODOWNLOAD_OVER_WIFI:
                resource = R.string.request_response_download_not_authorized_over_wifi;
                break;
            case NOT_AUTHORIZED_TO_AUTODOWNLOAD_OVER_DATA:
                resource = R.string.request_response_download_not_authorized_over_data;
                break;
            case API_REQUEST_DENIED:
                resource = R.string.request_response_api_denied;
                break;
            case API_REQUEST_APPROVED: 
                resource = R.string.request_response_api_approved;
                break;
            case DOWNLOAD_REQUEST_APPROVED:
                resource = R.string.request_response_download_approved;
                break;
            default: resource = R.string.request_response_no_reason;
        }
        
        return resource;
    }

 
        
}
