/*
 * A single process-wide entry point for the version 2 cloud calls. Each method forwards its
 * arguments unchanged to one of five shared helper objects: session, profile, password reset,
 * firmware or activity. The helpers start their own background tasks, so every method here returns
 * before the network call completes, and results arrive only through the handler passed in.
 */
package com.zenvarix.lumokit.cloud.v2;

import com.zenvarix.lumokit.cloud.v2.request.LKActivityUploadRequest;
import com.zenvarix.lumokit.cloud.v2.request.LKProfileRequest;
import com.zenvarix.lumokit.cloud.v2.response.LKResponse;

public class LKCloudMgrV2 {

    /**
     * None of the helper classes declares fields, so one static instance of each can serve every
     * caller without calls sharing state.
     */
    private static LKCloudSession cloudSession = new LKCloudSession();
    private static LKCloudProfile cloudProfile = new LKCloudProfile();
    private static LKCloudResetPassword cloudResetPassword = new LKCloudResetPassword();
    private static LKCloudFirmware cloudFirmware = new LKCloudFirmware();
    private static LKCloudActivity cloudActivity = new LKCloudActivity();

    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static LKCloudMgrV2 s_instance = new LKCloudMgrV2();

    public static LKCloudMgrV2 getInstance() {
        return s_instance;
    }


    public void loginSession(String email, String password, LKCloudSession.LKSessionResponseHandler handler) {
        cloudSession.loginSession(email, password, handler);
    }

    public void createAccount(String email, String password, LKCloudSession.LKSessionResponseHandler handler) {
        cloudSession.createAccount(email, password, handler);
    }

    public void getProfile(String uuid, String token, LKCloudProfile.LKProfileResponseHandler handler) {
        cloudProfile.getProfile(uuid, token, handler);
    }

    public void uploadProfile(String uuid, String token, LKProfileRequest profile, LKResponse.LKResponseHandler handler) {
        cloudProfile.uploadProfile(uuid, token, profile, handler);
    }

    public void resetPassword(String email, LKResponse.LKResponseHandler handler) {
        cloudResetPassword.resetPassword(email, handler);
    }

    public void checkAndDownloadBaseFirmware(String uuid, String token, String baseFirmwareRevisionNumber, LKCloudFirmware.LKFirmwareResponseHandler handler) {
        cloudFirmware.checkAndDownloadBaseFirmware(uuid, token, baseFirmwareRevisionNumber, handler);
    }

    public void checkAndDownloadPluginFirmware(String uuid, String token, String pluginFirmwareRevisionNumber, LKCloudFirmware.LKFirmwareResponseHandler handler) {
        cloudFirmware.checkAndDownloadPluginFirmware(uuid, token, pluginFirmwareRevisionNumber, handler);
    }

    /**
     * The int parameters are autoboxed to Integer on the way to LKCloudActivity, so this path can
     * never pass it a null time, limit or start.
     */
    public void dataRecovery(
            final String uuid,
            final String token,
            final String email,
            final int start_time_local,
            final int end_time_local,
            final int limit,
            final int start,
            final LKCloudActivity.LKActivityResponseHandler handler) {
        cloudActivity.dataRecovery(uuid, token, email, start_time_local, end_time_local, limit, start, handler);
    }

    /**
     * The upload request is passed through as is; its serialization happens later on the
     * background thread.
     */
    public void dataUpload(
            final String uuid,
            final String token,
            final LKActivityUploadRequest activityUploadRequest,
            final LKResponse.LKResponseHandler handler) {
        cloudActivity.dataUpload(uuid, token, activityUploadRequest, handler);
    }

}
