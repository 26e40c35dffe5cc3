/*
 * Checks that a survey answer's title, type, options, answer and answer time all come back
 * unchanged after toJson and then fromJson into a new instance.
 */
package com.instabug.survey.answer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SurveyAnswerTest {
    @Test
    public void roundTripsThroughJson() throws Exception {
        SurveyAnswer answer = new SurveyAnswer();
        answer.setTitle("Pick one");
        answer.setType(SurveyAnswer.AnswerType.MCQ);
        answer.setOptions(new ArrayList<>(Arrays.asList("red", "blue")));
        answer.setAnswer("blue");
        answer.setAnsweredAt(1700000000L);

        SurveyAnswer copy = new SurveyAnswer();
        // The copy is filled in place by fromJson, starting from a newly constructed instance.
        copy.fromJson(answer.toJson());

        assertEquals("Pick one", copy.getTitle());
        assertEquals(SurveyAnswer.AnswerType.MCQ, copy.getType());
        // Options are compared as a list, so their order must survive as well.
        assertEquals(Arrays.asList("red", "blue"), copy.getOptions());
        assertEquals("blue", copy.getAnswer());
        assertEquals(1700000000L, copy.getAnsweredAt());
    }
}
