/*
 * Holds a project entity that Gson reads and writes through the exposed fields, while contextName,
 * goalName, jsonMedias and medias stay local. Most setters flag the entity with setChanged;
 * setFromTask and setRepeatNo do not. Context and goal names are fetched lazily through the DAOs
 * and cached, and setting the context or goal uuid clears that cache. Media are kept both as a
 * JSON string and as a list parsed from it on demand, and each setter resets the other form. A
 * constructor turns a Task into a new project, and the predicates sort projects into views from
 * status and startAt.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.enums.GroupByType;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

/**
 * 项目.
 *
 */
public class Project extends BaseEntityWithTimestamps {
    private static final long serialVersionUID = 3001085553179795153L;

    @Expose
    private String status;
    @Expose
    @SerializedName("start_at")
    private Calendar startAt;
    @Expose
    @SerializedName("end_at")
    private Calendar endAt;
    @Expose
    private String context;
    @Expose
    private String goal;
    @Expose
    @SerializedName("group_by")
    private GroupByType groupBy;
    @Expose
    @SerializedName("active_notice")
    private boolean activeNotice;
    @Expose
    @SerializedName("from_task")
    private String fromTask;
    @Expose
    @SerializedName("repeat_no")
    private String repeatNo;

    /**
     * Cached display names, filled on demand by getContextName and getGoalName and cleared
     * whenever the uuid they belong to changes.
     */
    private String contextName;
    private String goalName;

    /**
     * Media as a JSON string, the source from which the medias list is rebuilt.
     */
    private String jsonMedias;
    /**
     * Written out by Gson but never filled on read, so after deserialization the list comes from
     * jsonMedias through getMedias.
     */
    @Expose(deserialize = false)
    private ArrayList<Media> medias;

    /**
     * Initialize default values.
     */
    public Project() {
        // activeNotice is the only field given a value here; other fields keep Java defaults.
        activeNotice = true;
    }

    /**
     * Create a project from given task.
     *
     * @param task The task from.
     */
    public Project(Task task) {
        // A fresh uuid makes the project a new entity rather than a copy of the task; the task
        // link is kept in fromTask below.
        setUuid(UUID.randomUUID().toString());

        setActiveNotice(true);
        setName(task.getName());

        // Copy task notes & comments to project notes.
        setNotes(task.getNotes());
        // Appends each comment to the notes as its text plus a line with author and time, with a
        // newline between entries. For notes "abc" and comments x and y the result is "abc\n" +
        // "x\n<author>  <time>" + "\n" + "y\n<author>  <time>".
        ArrayList<TaskComment> comments = task.getComments();
        if (CollectionUtils.isNotEmpty(comments)) {
            // Without this, concatenating onto null notes would insert the text "null".
            if (getNotes() == null) {
                setNotes("");
            }

            // The separator is added only when there is existing text, so empty notes do not start
            // with a blank line.
            if (StringUtils.isNotEmpty(getNotes())) {
                setNotes(getNotes() + "\n");
            }

            // The author name is resolved relative to the current user's uuid.
            User user = DoitApp.user();
            int index = 0;
            for (TaskComment comment : comments) {
                if (index != 0) {
                    setNotes(getNotes() + "\n");
                }
                setNotes(getNotes() + comment.getContent());
                
                // Copies the comment's updated time into a new Calendar, so the comment's own
                // instance is never passed to the formatter.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(comment.getUpdated().getTimeInMillis());
                setNotes(getNotes()
                        + "\n"
                        + comment.getAuthorName(user.getUuid())
                        + "  "
                        + DateUtils.formatDateHourMinute(calendar));

                index++;
            }
        }

        setStartAt(task.getStartAt());
        setEndAt(task.getEndAt());
        setFromTask(task.getUuid());
        setRepeatNo(task.getRepeatNo());

        setContext(task.getContext());
        setGoal(task.getGoal());
        // A someday task, or one whose start falls after the end of today, becomes inactive. A
        // task starting tomorrow is inactive; one with no start that is not someday, or with a
        // start today or earlier, is active.
        if (task.isSomeday()
                || (getStartAt() != null && DateUtils.after(getStartAt(), DateUtils.endOfToday(), true))) {
            setStatus("inactive");
        } else {
            setStatus("active");
        }

        // Copies the raw media JSON; the list is parsed later, on the first getMedias call.
        setJsonMedias(task.getJsonMedias());
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
        setChanged(true);
    }

    public Calendar getStartAt() {
        return startAt;
    }

    public void setStartAt(Calendar startAt) {
        this.startAt = startAt;
        setChanged(true);
    }

    public Calendar getEndAt() {
        return endAt;
    }

    public void setEndAt(Calendar endAt) {
        this.endAt = endAt;
        setChanged(true);
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        // Clearing the cached name makes the next getContextName call look it up for the new uuid.
        this.context = context;
        this.contextName = null;

        setChanged(true);
    }

    @Override
    public String getGoal() {
        return goal;
    }

    public void setGoal(String goal) {
        this.goal = goal;
        this.goalName = null;

        setChanged(true);
    }

    public GroupByType getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(GroupByType groupBy) {
        this.groupBy = groupBy;
        setChanged(true);
    }

    public String getFromTask() {
        return fromTask;
    }

    /**
     * Unlike most setters here, this one does not call setChanged.
     */
    public void setFromTask(String fromTask) {
        this.fromTask = fromTask;
    }

    public String getRepeatNo() {
        return repeatNo;
    }

    public void setRepeatNo(String repeatNo) {
        this.repeatNo = repeatNo;
    }

    public boolean isActiveNotice() {
        return activeNotice;
    }

    public void setActiveNotice(boolean activeNotice) {
        this.activeNotice = activeNotice;
        setChanged(true);
    }

    public String getContextName() {
        // The lookup runs only while no name is cached and a context uuid is set. If the DAO finds
        // no context, the name stays null and the lookup is tried again on the next call.
        if (StringUtils.isEmpty(contextName)
                && StringUtils.isNotEmpty(this.context)) {
            TaskContext context = DoitApp.persist().taskContextDao.findByUUID(this.context);
            if (context != null) {
                contextName = context.getName();
            }
        }

        return contextName;
    }

    public String getGoalName() {
        if (StringUtils.isEmpty(goalName)
                && StringUtils.isNotEmpty(this.goal)) {
            Goal goal = DoitApp.persist().goalDao.findByUUID(this.goal);
            if (goal != null) {
                goalName = goal.getName();
            }
        }

        return goalName;
    }

    /**
     * Returns null when there are no media at all, but an empty list when media exist and none has
     * the type "evernote".
     */
    public ArrayList<Media> getEvernoteList() {
        if (CollectionUtils.isEmpty(getMedias())) {
            return null;
        }

        ArrayList<Media> medias = new ArrayList<Media>();
        for (Media media : getMedias()) {
            if ("evernote".equals(media.getType())) {
                medias.add(media);
            }
        }
        return medias;
    }

    public ArrayList<Media> getMedias() {
        // Parses jsonMedias at most once per cached value; with null or empty JSON the result is
        // null.
        if (medias == null && StringUtils.isNotEmpty(jsonMedias)) {
            medias = new ArrayList<Media>(Arrays.asList(DoitApp.json().deserialize(jsonMedias, Media[].class)));
        }

        return medias;
    }

    /**
     * Keeps jsonMedias in step with the list. setJsonMedias then clears the cached list, so
     * getMedias parses it again from jsonMedias.
     */
    public void setMedias(ArrayList<Media> medias) {
        this.medias = medias;
        if (medias == null) {
            setJsonMedias(null);
        } else {
            setJsonMedias(DoitApp.json().serialize(medias));
        }

        setChanged(true);
    }

    public String getJsonMedias() {
        return this.jsonMedias;
    }

    public void setJsonMedias(String jsonMedias) {
        // Dropping the cached list forces getMedias to parse this string again.
        this.jsonMedias = jsonMedias;
        this.medias = null;

        setChanged(true);
    }

    @Override
    public String toString() {
        return "Project [status="
                + status
                + ", startAt="
                + startAt
                + ", endAt="
                + endAt
                + ", context="
                + context
                + ", goal="
                + goal
                + ", groupBy="
                + groupBy
                + ", fromTask="
                + fromTask
                + ", repeatNo="
                + repeatNo
                + ", activeNotice="
                + activeNotice
                + ", pos="
                + getPos()
                + ", name="
                + name
                + ", note="
                + notes
                + ", completed="
                + completed
                + ", trashed="
                + trashed
                + ", archived="
                + archived
                + ", deleted="
                + deleted
                + ", uuid="
                + uuid
                + ", created="
                + created
                + ", updated="
                + updated
                + ", usn="
                + usn
                + "]";
    }

    /*
     * Predicates
     */

    public boolean isDead() {
        return !isNotDead();
    }

    public boolean isNotDead() {
        // A project is "not dead" only while all four of deleted, archived, trashed and completed
        // are null.
        return deleted == null && archived == null && trashed == null && completed == null;
    }

    public boolean isInactive() {
        return "inactive".equals(status);
    }

    public boolean isActive() {
        return "active".equals(status);
    }

    public boolean isToday() {
        // Includes active projects whose start lies in the past as well as those starting today,
        // because it only checks that the start is before the start of tomorrow.
        return isActive()
                && startAt != null
                && DateUtils.before(startAt, DateUtils.startOfTomorrow(), false);
    }

    public boolean isTomorrow() {
        // Both bounds are inclusive millisecond times, and status is not checked.
        return startAt != null
                && startAt.getTimeInMillis() >= DateUtils.startOfTomorrowMills()
                && startAt.getTimeInMillis() <= DateUtils.endOfTomorrowMills();
    }

    public boolean isNext() {
        return isActive() && startAt == null;
    }

    public boolean isSchedule() {
        // Matches an inactive project that has a start date, or any project whose start is after
        // the end of today.
        return (isInactive() && startAt != null)
                || (DateUtils.after(startAt, DateUtils.endOfToday(), false));
    }

    public boolean isSomeday() {
        return isInactive() && startAt == null;
    }

    @Override
    public boolean isEditable() {
        // Completion does not block editing; only deletion, archiving or trashing do.
        return !isDeleted() && !isArchived() && !isTrashed();
    }

    public boolean isNotEditable() {
        return !isEditable();
    }

    /**
     * Update endAt time after startAt changes.
     * Clears endAt if there is no startAt and endAt is before the end of today,
     * moves endAt to startAt if endAt is before startAt, keeps it otherwise.
     *
     * @param startAt Not used; the project's current startAt is read instead.
     */
    public void updateAfterStartAtChange(Calendar startAt) {
        if (getEndAt() != null) {
            Calendar newEndAt = getEndAt();
            // Example: with a start two days after the current end, the end is moved onto the
            // start; with no start and an end before the end of today, the end is cleared.
            if (getStartAt() == null
                    && DateUtils.before(getEndAt(), DateUtils.endOfToday(), true)) {
                newEndAt = null;
            } else if (getStartAt() != null
                    && DateUtils.before(getEndAt(), getStartAt(), true)) {
                // A new Calendar is used so endAt does not share startAt's instance, and changing
                // one later cannot move the other.
                newEndAt = Calendar.getInstance();
                newEndAt.setTimeInMillis(getStartAt().getTimeInMillis());
            }
            setEndAt(newEndAt);
        }
    }
}
