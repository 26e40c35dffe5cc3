// Bug-reporting SDK stand-in: a survey (short name as the SDK's callers import it): an id, a title
// and its questions, parsed from {"id": 1, "title": "...", "questions": [<SurveyAnswer JSON>, ...]}.
package com.instabug.survey.a;

import com.instabug.survey.answer.SurveyAnswer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class c {
    private long id;
    private String title;
    private final List<SurveyAnswer> questions = new ArrayList<>();

    /** Parses a JSON array of surveys. */
    public static List<c> a(JSONArray surveys) throws JSONException {
        List<c> list = new ArrayList<>();
        for (int i = 0; i < surveys.length(); i++) {
            JSONObject json = surveys.getJSONObject(i);
            c survey = new c();
            survey.id = json.getLong("id");
            survey.title = json.optString("title", null);
            JSONArray questions = json.optJSONArray("questions");
            for (int q = 0; questions != null && q < questions.length(); q++) {
                SurveyAnswer question = new SurveyAnswer();
                question.fromJson(questions.getJSONObject(q).toString());
                survey.questions.add(question);
            }
            list.add(survey);
        }
        return list;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<SurveyAnswer> getQuestions() {
        return questions;
    }
}
