/*
 * Runs a device step sequence by echo: txStep sends an ECHO message carrying the task id combined
 * with the step, and the device's reply arrives as JSON. deviceJSON routes each message to a
 * public json<Type> handler by reflection, and the three echo handlers parse the number so doStep
 * can advance only when its id part matches.
 */
package com.zenvarix.lumokit.core;

import com.zenvarix.devicelibrary.LBDevice;
import com.zenvarix.devicelibrary.LBDeviceProperties;
import com.zenvarix.devicelibrary.LBSequentialTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

@SuppressWarnings("ALL")
public class LKSequentialJsonTask extends LBSequentialTask {

    static final String uncEcho = "ECHO:";
    int step;

    public LKSequentialJsonTask(LBDevice device) {
        super(device);
    }

    /**
     * Converts each argument with toString, so a null argument throws NullPointerException before
     * anything is sent.
     */
    void txJson(LKSensor.LKSensorMessageType type, Object... arguments) {
        List<String> args = new ArrayList<>();
        for(Object argument : arguments) {
            args.add(argument.toString());
        }
        device.txJSON(type.toString(), args);
    }

    @Override
    public void txStep(int step) {
        this.step = step;
        // The step occupies the low byte, so it must stay in 0 to 255; for example uniqueId 0x1200
        // and step 3 send the string 4611.
        txJson(LKSensor.LKSensorMessageType.ECHO, Integer.toString(uniqueId | step));
    }

    void doStep(int value) {
        // Only replies whose upper bits equal uniqueId match, which needs uniqueId's low byte to
        // be zero; 4611 masks to 0x1200 and gives step 3.
        if((value & ~0xff) == uniqueId) {
            startTimer();
            step(value & 0xff);
        }
    }

    @SuppressWarnings("unused")
    public void jsonUNC(JSONObject msg) {
        String text;
        int value;
        try {
            text = msg.getString("str");
            // Only UNC text starting with ECHO: counts as an echo; in every handler a non-numeric
            // value throws NumberFormatException, which these handlers don't catch.
            if(text.startsWith(uncEcho)) {
                text = text.substring(uncEcho.length());
                value = Integer.parseInt(text);
            } else {
                Timber.d("unknown command response");
                return;
            }
        } catch(JSONException e) {
            Timber.e(e, "exception parsing echo(UNK)");
            return;
        }
        doStep(value);
    }

    @SuppressWarnings("unused")
    public void jsonECHO(JSONObject msg) {
        int value;
        String text;
        try {
            text = msg.getString("str");
            value = Integer.parseInt(text);
        } catch(JSONException e) {
            Timber.e(e, "exception parsing echo(ECHO)");
            return;
        }
        doStep(value);
    }

    @SuppressWarnings("unused")
    public void jsonOSECHO(JSONObject msg) {
        int value;
        String text;
        try {
            text = msg.getString("str");
            value = Integer.parseInt(text);
        } catch(JSONException e) {
            Timber.e(e, "exception parsing echo(OSECHO)");
            return;
        }
        doStep(value);
    }

    @Override
    public void deviceJSON(LBDeviceProperties.DeviceJson json) {
        JSONObject msg = json.getLumoMsg();
        String type = LKSensor.getMessageType(msg);
        if(type == null) {
            Timber.e("could not get json message type");
            return;
        }
        // handlers are looked up by name: "json" + message type
        String methodName = "json" + type;
        try {
            // getMethod finds only public methods, so a handler must be public and take one
            // JSONObject; otherwise the message is logged and dropped.
            Method method = getClass().getMethod(methodName, JSONObject.class);
            method.invoke(this, msg);
        } catch(NoSuchMethodException e) {
            Timber.d("no handler for json %s", json.getDebugMsg());
        } catch(Exception e) {
            Timber.e(e, "exception dispatching json %s", type);
        }
    }
}
