/*
 * Holds one survey question's answer record (title, answer type, option list, answer text and
 * answer time) and converts it to and from a JSON string for the cache. The setters store values
 * as given, except that setAnswer also stamps the answer time. toJson writes every field under
 * fixed keys. fromJson reads back only the keys that are present, so any absent key leaves that
 * field's current value in place.
 */
package com.instabug.survey.answer;

import com.instabug.library.internal.storage.cache.Cacheable;
import com.instabug.library.util.InstabugSDKLogger;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyAnswer implements Cacheable, Serializable {
    private String title;
    /**
     * A new answer starts as NOT_AVAILABLE, which toJson writes as -1.
     */
    private AnswerType type = AnswerType.NOT_AVAILABLE;
    private ArrayList<String> options;
    private String answer;
    private long answeredAt;

    public String getTitle() {
        return title;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public AnswerType getType() {
        return type;
    }


    public void setType(AnswerType type) {
        this.type = type;
    }


    public ArrayList<String> getOptions() {
        return options;
    }


    public void setOptions(ArrayList<String> options) {
        this.options = options;
    }


    public String getAnswer() {
        return answer;
    }


    public void setAnswer(String answer) {
        this.answer = answer;
        // Records the answer time in whole Unix seconds, so 5,500 ms since the epoch becomes 5.
        setAnsweredAt(System.currentTimeMillis() / 1000);
    }


    public long getAnsweredAt() {
        return answeredAt;
    }


    public void setAnsweredAt(long answeredAt) {
        this.answeredAt = answeredAt;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("title", getTitle())
                .put("type", getType().getValue())
                .put("options", new JSONArray(options))
                .put("answer", getAnswer())
                .put("answered_at", getAnsweredAt());

        return jsonObject.toString();
    }

    @Override
    public void fromJson(String jsonString) throws JSONException {
        InstabugSDKLogger.d(this, jsonString);
        JSONObject jsonObject = new JSONObject(jsonString);

        if (jsonObject.has("title")) {
            setTitle(jsonObject.getString("title"));
        }

        if (jsonObject.has("type")) {
            int type = jsonObject.getInt("type");
            // Only codes 0 and 1 change the type. Any other code, including the -1 that toJson
            // writes for NOT_AVAILABLE, leaves the existing type unchanged.
            switch (type) {
                case 0:
                    setType(AnswerType.TEXT);
                    break;
                case 1:
                    setType(AnswerType.MCQ);
                    break;
            }
        }

        if (jsonObject.has("options")) {
            // Builds a fresh list by reading each element with getString, and this list replaces
            // the previous options.
            JSONArray options = jsonObject.getJSONArray("options");
            ArrayList<String> optionsList = new ArrayList<>();
            for (int i = 0; i < options.length(); i++) {
                optionsList.add(options.getString(i));
            }

            setOptions(optionsList);
        }

        if (jsonObject.has("answer")) {
            // setAnswer stamps the current time here, so answered_at must be applied afterwards
            // for the stored time to win.
            setAnswer(jsonObject.getString("answer"));
        }
        // When the key is absent, the time just stamped by setAnswer remains.
        if (jsonObject.has("answered_at")) {
            setAnsweredAt(jsonObject.getLong("answered_at"));
        }
    }

    /**
     * Each constant carries the integer code that toJson writes under the type key.
     */
    public enum AnswerType {
        TEXT(0), MCQ(1), NOT_AVAILABLE(-1);

        // Declaring the int value
        private int value;

        // Enum Constructor
        AnswerType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
