package com.zenvarix.lumolift.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.zenvarix.lumokit.cloud.LKCloudMgr;
import com.zenvarix.lumokit.cloud.LKUploadOwnerMetadataRequest;
import com.zenvarix.lumokit.cloud.LKUploadOwnerMetadataResponse;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumolift.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * App-wide helpers: the app's preferences, the owner profile upload, network reachability and
 * small UI helpers (toast, snackbar, picker divider).
 */
public final class Common {

    /**
     * Onboarding progress as stored locally and sent to the cloud in json_data; the lower-case
     * names are the values (toString) that are stored and compared.
     */
    public enum OnboardingStatus {
        /**
         * Stored and compared by name, so renaming a constant breaks values already saved.
         */
        started,
        completed
    }

    /**
     * Gender as stored under "GENDER" and sent to the cloud; the SDK reads a value starting with
     * "m" as male.
     */
    public enum UserGender {
        /**
         * Renaming these changes the stored "GENDER" values and how the SDK reads them.
         */
        female,
        male
    }

    /**
     * Set by the screens before an owner profile upload; cleared once an upload succeeds. While
     * it is set, the network receivers upload again on the next connectivity change.
     */
    public static volatile boolean pendingMetadataUpload = false;

    /** The one preferences file the app's own keys live in. */
    private static final String PREFS_NAME = "LumoLiftPrefs";

    /** Addresses of this domain belong to staff (console entry, version code in the drawer). */
    private static final String INTERNAL_EMAIL_DOMAIN = "@zenvarix.com";

    /** The snackbar currently shown by displaySnackBar, so dismissSnackbar can close it. */
    private static Snackbar snackbar;

    private Common() {
    }

    /***************************************************************/
    /*                        Preferences                          */
    /***************************************************************/

    private static SharedPreferences getPreferences(Context context) {
        // Always the application context's file, so every caller sees the same preferences
        // whatever context it passes.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key has never been saved.
     */
    public static String getStringFromPreference(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static void saveStringToSharedPreferences(Context context, String key, String value) {
        // apply writes to disk in the background; a read right after already sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Returns false when the key has never been saved.
     */
    public static boolean getBooleanFromPreference(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void saveBoolToSharedPreferences(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Returns 0 when the key has never been saved; callers treat 0 as unset.
     */
    public static int getIntegerFromPreference(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    public static void saveIntToSharedPreferences(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Doubles are kept as the long holding their bits, as SharedPreferences has no double type.
     * Returns 0 when the key has never been saved.
     */
    public static double getDoubleFromPreference(Context context, String key) {
        SharedPreferences preferences = getPreferences(context);
        if (!preferences.contains(key)) {
            return 0;
        }
        return Double.longBitsToDouble(preferences.getLong(key, 0));
    }

    public static void saveDoubleToSharedPreferences(Context context, String key, double value) {
        // Raw bits keep the exact value, including -0.0 and NaN: 1.5 is stored as
        // 0x3FF8000000000000.
        getPreferences(context).edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    /***************************************************************/
    /*                        Owner profile                        */
    /***************************************************************/

    /**
     * Uploads the owner's profile through LKCloudMgr.uploadOwnerMetadata. Height is in
     * centimetres and weight in kilograms, as the SDK reads them back; the birth date is
     * "yyyy-MM-dd". The onboarding status goes in json_data under "onboardingStatus". On success
     * pendingMetadataUpload is cleared; otherwise it is left as the caller set it, so the next
     * connectivity change retries. Nothing is sent without an email and a password.
     */
    public static void uploadOwnerMetadata(String email, String password, String firstName, String lastName,
                                           String gender, String bdate, double heightCms, double weightKgs,
                                           String onboardingStatus) {
        // Only email and password are required; the other String fields may be null.
        if (email == null || password == null) {
            Timber.d("uploadOwnerMetadata: no logged in user, nothing to upload");
            return;
        }

        LKCloudMgr cloudMgr = LKLumoKitMgr.getInstance().getCloudMgr();
        // A missing cloud manager ends the upload; pendingMetadataUpload stays as it was.
        if (cloudMgr == null) {
            UILog.error("UI", "uploadOwnerMetadata: LumoKit is not initialised");
            return;
        }

        LKUploadOwnerMetadataRequest.Record record = new LKUploadOwnerMetadataRequest.Record()
                .setOwner(email)
                .setPasswd(password)
                .setFname(firstName)
                .setLname(lastName)
                .setGender(gender)
                .setHeight(BigDecimal.valueOf(heightCms))
                .setWeight(BigDecimal.valueOf(weightKgs));

        // Record.setBirthdate formats in UTC, so the stored date is parsed in UTC to keep the day.
        if (bdate != null) {
            // A new formatter per call, as SimpleDateFormat is not thread-safe. It is lenient, so
            // a month 13 rolls over into the next year instead of failing.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                record.setBirthdate(formatter.parse(bdate));
            } catch (ParseException e) {
                // An unreadable date is left out; the rest of the profile is still sent.
                UILog.error("UI", "uploadOwnerMetadata: bad birth date " + bdate);
            }
        }

        JsonObject jsonData = new JsonObject();
        jsonData.addProperty("onboardingStatus", onboardingStatus);
        record.setJson_data(jsonData);

        Timber.d("Uploading owner metadata for " + email);
        cloudMgr.uploadOwnerMetadata(new LKUploadOwnerMetadataRequest(record),
                new LKCloudMgr.LKUploadOwnerMetadataResponseHandler() {
                    @Override
                    public void handle(LKUploadOwnerMetadataResponse response) {
                        // A null response counts as a failure, leaving the flag set for the next
                        // retry.
                        if (response != null && response.getStatus() == LKUploadOwnerMetadataResponse.Status.OK) {
                            Timber.d("Owner metadata uploaded");
                            // Written from the response handler's thread; the field is volatile so
                            // the receivers see it.
                            pendingMetadataUpload = false;
                        } else {
                            UILog.error("UI", "Owner metadata upload failed: " + response);
                        }
                    }
                });
    }

    /**
     * Age in whole years from the stored birth date ("BDATE", "yyyy-MM-dd"), or null when none
     * is stored or it cannot be read.
     */
    public static Integer getAgeFromCurrentUser(Context context) {
        String bdate = getStringFromPreference(context, "BDATE");
        if (bdate == null) {
            return null;
        }

        Date birthDate;
        try {
            // Parsed in the default time zone, unlike the UTC parse in uploadOwnerMetadata. The
            // Calendars below use the same zone, so the stored day is kept.
            birthDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(bdate);
        } catch (ParseException e) {
            UILog.error("UI", "getAgeFromCurrentUser: bad birth date " + bdate);
            return null;
        }

        Calendar birth = Calendar.getInstance();
        birth.setTime(birthDate);
        Calendar today = Calendar.getInstance();

        // Example: born in June and asked in May 30 years later gives 30 - 1 = 29.
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // One year less until this year's birthday has come.
        if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            // A birthday on 29 February counts in other years only from 1 March, as the 28th is
            // less than the 29th.
            age--;
        }
        return age;
    }

    /**
     * True once the stored user has finished onboarding ("<email>_OB_COMPLETE").
     */
    public static boolean isOnboardingDone(Context context) {
        String email = getStringFromPreference(context, "EMAIL");
        if (email == null) {
            return false;
        }
        // The flag is kept per email, so another account on this device starts as not done.
        return getBooleanFromPreference(context, email + "_OB_COMPLETE");
    }

    /**
     * True for staff addresses; null and anything else is false.
     */
    public static boolean isItAnInternalEmailAddress(String email) {
        // Trimmed and lower-cased with Locale.US, so surrounding spaces and upper case still
        // match. Locale case rules such as the Turkish dotless i don't interfere.
        return email != null && email.trim().toLowerCase(Locale.US).endsWith(INTERNAL_EMAIL_DOMAIN);
    }

    /***************************************************************/
    /*                       System state                          */
    /***************************************************************/

    /**
     * True when the active network is connected.
     */
    public static boolean isInternetReachable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service is treated as offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only reports that a network is connected; whether the internet answers is not tested.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * True only when the Play Store installed this package, as the package manager reports it.
     */
    public static boolean isAppDownloadedFromPlayStore(Context context) {
        String installer = null;
        try {
            // Throws IllegalArgumentException for an unknown package, and a sideloaded app gives
            // null; both end as false.
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            UILog.error("UI", e.getMessage());
        }
        return "com.android.vending".equals(installer);
    }

    /**
     * The app's log as logcat holds it for this process (an app may read only its own lines).
     */
    public static String getLog() {
        StringBuilder log = new StringBuilder();
        try {
            // -d dumps the buffer and exits, so the read loop ends; threadtime adds date, time,
            // pid and tid to each line.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "threadtime"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            UILog.error("UI", "couldn't read the log", e);
            log.append("couldn't read the log: ").append(e.getMessage());
        }
        return log.toString();
    }

    /***************************************************************/
    /*                           UI                                */
    /***************************************************************/

    /**
     * Long toast; may be called from any thread.
     */
    public static void showLongToastOnScreen(final String message, final Context context) {
        // Toasts must be made on a thread with a looper, hence the main thread.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows an indefinite snackbar on parent with the given "#RRGGBB" background, replacing any
     * snackbar shown before. The action "Settings" opens the Bluetooth settings; any other action
     * just dismisses it.
     */
    public static void displaySnackBar(final Context context, final View parent, final String colorHex,
                                       final String actionLabel, final String message) {
        // A null parent leaves any current snackbar in place.
        if (parent == null) {
            return;
        }

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // snackbar is read and written only on the main thread, through runOnMainThread,
                // so it needs no lock.
                if (snackbar != null) {
                    snackbar.dismiss();
                }

                final Snackbar newSnackbar = Snackbar.make(parent, message, Snackbar.LENGTH_INDEFINITE);
                try {
                    // A malformed colour keeps the default background instead of crashing.
                    newSnackbar.getView().setBackgroundColor(Color.parseColor(colorHex));
                } catch (IllegalArgumentException e) {
                    UILog.error("UI", "bad snackbar colour " + colorHex);
                }

                // Compared with the localised label, so this matches in every app language.
                final boolean opensSettings = actionLabel != null
                        && actionLabel.equals(context.getString(R.string.str_Settings));
                newSnackbar.setActionTextColor(Color.WHITE);
                newSnackbar.setAction(actionLabel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (opensSettings) {
                            // The context passed is the application context, hence a new task.
                            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                        newSnackbar.dismiss();
                    }
                });

                // Kept so that a later displaySnackBar or dismissSnackbar closes this one.
                snackbar = newSnackbar;
                snackbar.show();
            }
        });
    }

    /**
     * Dismisses the snackbar shown by displaySnackBar, if any.
     */
    public static void dismissSnackbar() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (snackbar != null) {
                    snackbar.dismiss();
                    // Cleared so a second dismissSnackbar does nothing.
                    snackbar = null;
                }
            }
        });
    }

    /**
     * Colours the picker's selection divider. NumberPicker has no public setter, so the private
     * mSelectionDivider field is set; where the platform refuses, the divider keeps its colour.
     */
    public static void setDividerColor(NumberPicker picker, int color) {
        try {
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            field.setAccessible(true);
            field.set(picker, new ColorDrawable(color));
            picker.invalidate();
        } catch (NoSuchFieldException | IllegalAccessException | RuntimeException e) {
            UILog.error("UI", "couldn't set the picker divider colour", e);
        }
    }

    private static void runOnMainThread(Runnable runnable) {
        // Runs inline on the main thread, unlike LBUtil.post, so a caller there sees the effect
        // before returning.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
