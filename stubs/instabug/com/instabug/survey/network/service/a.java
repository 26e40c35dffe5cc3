// Bug-reporting SDK stand-in: the survey network service (short name as the SDK's callers call it).
// There is no server: a fetch reads the JSON array of surveys from the local file source(context),
// on a worker thread, and hands the JSONArray (or the failure) to the callbacks on that thread.
package com.instabug.survey.network.service;

import android.content.Context;

import com.instabug.library.network.Request;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class a {
    private static final a INSTANCE = new a();
    private final Executor worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "instabug-surveys");
        t.setDaemon(true);
        return t;
    });

    public static a a() {
        return INSTANCE;
    }

    /** Where the surveys are read from: a JSON array in the app's files folder. */
    public static File source(Context context) {
        return new File(context.getFilesDir(), "instabug_surveys.json");
    }

    /** Fetches the surveys; the callbacks get a JSONArray, or the Throwable that stopped it. */
    public void a(Context context, Request.Callbacks callbacks) {
        File file = source(context);
        worker.execute(() -> {
            JSONArray surveys;
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
                surveys = new JSONArray(bytes.toString("UTF-8"));
            } catch (Exception e) {
                callbacks.onFailed(e);
                return;
            }
            callbacks.onSucceeded(surveys);
        });
    }
}
