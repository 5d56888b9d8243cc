/*
 * Holds one interview question for JSON binding: its text, what the interviewer should check, a
 * time limit, an ordering key and two markers. Each field keeps Java's default (null, 0 or false)
 * until set, so a question without questionTime reads as 0 seconds and one without flag reads as
 * not the last.
 */
package io.agora.openvcall.model;

/**
 * An interview question (fastjson bean); flag marks the last question, needStatus "1" asks for a
 * score, questionTime is in seconds.
 */
public class Question {
    private String id;
    private String question;
    private String inspectionPoints;
    private int questionTime;
    private boolean flag;
    /**
     * Ordering key; this class itself never sorts by it.
     */
    private int sort;
    private String needStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getInspectionPoints() {
        return inspectionPoints;
    }

    public void setInspectionPoints(String inspectionPoints) {
        this.inspectionPoints = inspectionPoints;
    }

    public int getQuestionTime() {
        return questionTime;
    }

    public void setQuestionTime(int questionTime) {
        this.questionTime = questionTime;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getNeedStatus() {
        return needStatus;
    }

    public void setNeedStatus(String needStatus) {
        this.needStatus = needStatus;
    }
}
