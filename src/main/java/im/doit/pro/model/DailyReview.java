package im.doit.pro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import im.doit.pro.utils.JsonKey;
import im.doit.pro.utils.StringUtils;

import java.util.ArrayList;

/**
 * A day's review, keyed by its date (yyyyMMdd), with the review infos of that day's tasks.
 */
public class DailyReview extends BaseEntity {
    /**
     * Changing this breaks reading objects serialized before the change.
     */
    private static final long serialVersionUID = -3140962475383190761L;
    @Expose private String date;
    @Expose private String notes;
    /**
     * 0 means not rated; see isSystem.
     */
    @Expose private int rate;
    @Expose @SerializedName(JsonKey.TASK_REVIEW_INFO) private ArrayList<TaskReviewInfo> taskReviewInfos;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public ArrayList<TaskReviewInfo> getTaskReviewInfos() {
        return taskReviewInfos;
    }

    public void setTaskReviewInfos(ArrayList<TaskReviewInfo> taskReviewInfos) {
        this.taskReviewInfos = taskReviewInfos;
    }

    /**
     * A review the user never rated nor wrote notes for was made by the system.
     */
    public boolean isSystem() {
        // Rate 0 with empty notes counts as system-made. Rate 0 with any notes, or any non-zero
        // rate, belongs to the user.
        return rate == 0 && StringUtils.isEmpty(notes);
    }
}
