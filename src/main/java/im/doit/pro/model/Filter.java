/*
 * Holds filter criteria. Gson serializes the scalar fields, while the list and object criteria are
 * held as JSON strings in the json* fields and parsed on first read. Each lazy getter parses only
 * while its cached value is null (or empty, for orderBy) and its JSON text is non-empty, then
 * keeps the result. Later setJson* calls do not refresh a cached value unless the matching setter
 * first resets it to null. Parse failures are printed and leave the value null, or partly filled
 * for orderBy.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.enums.GroupByType;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;

public class Filter extends BaseEntity {

    private static final long serialVersionUID = -5623554302431418141L;

    @Expose
    private String name;

    /**
     * Serialized as end_at; the capitalized field name is used only inside this class.
     */
    @SerializedName(value = "end_at")
    @Expose
    private String EndAt;

    @Expose
    private long pos;

    @Expose
    @SerializedName(value = "group_by")
    private GroupByType groupBy;

    /**
     * Not exposed; it is filled from jsonOrderBy by getOrderBy or set directly, and each inner
     * list is one ordering entry.
     */
    private ArrayList<ArrayList<String>> orderBy;

    @Expose
    private Calendar deleted;

    @Expose
    private Calendar hidden;

    @Expose
    private String status;

    private ArrayList<Integer> priorities;

    private ArrayList<String> contexts;

    private ArrayList<String> projects;

    private ArrayList<String> tags;

    @SerializedName(value = "start_at")
    @Expose
    private String startAt;

    private FilterAssignTo assignTo;

    private FilterSender senders;
    
    /**
     * Raw JSON text for the criteria above; the setJson* methods store it and the lazy getters
     * read it.
     */
    private String jsonOrderBy;
    
    private String jsonAssignTo;

    private String jsonSenders;
    
    private String jsonPriorityes;
    
    private String jsonContexts;
    
    private String jsonProjects;
    
    private String jsonTags;

    public Filter() {
        super();
    }

    public String getName() {
        return name;
    }

    /**
     * Unlike BaseEntity's setters, Filter's setters never call setChanged.
     */
    public void setName(String name) {
        this.name = name;
    }

    public Calendar getDeleted() {
        return deleted;
    }

    public void setDeleted(Calendar deleted) {
        this.deleted = deleted;
    }

    public long getPos() {
        return pos;
    }

    public void setPos(long pos) {
        this.pos = pos;
    }

    public GroupByType getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(GroupByType groupBy) {
        this.groupBy = groupBy;
    }

    /**
     * Parses when the list is null or empty and the text is not; for example, [["pos","asc"],null]
     * gives [[pos, asc], []]. New rows are added to the existing list. A parse that yields
     * nothing, such as "[]", leaves the list empty, so the text is parsed again on the next call.
     */
    public ArrayList<ArrayList<String>> getOrderBy() {
        if (CollectionUtils.isEmpty(orderBy) && StringUtils.isNotEmpty(jsonOrderBy)) {
            if (orderBy == null) {
                orderBy = new ArrayList<ArrayList<String>>();
            }
            try {
                JSONArray array = new JSONArray(jsonOrderBy);
                for (int i = 0; i < array.length(); i++) {
                    ArrayList<String> subList = new ArrayList<String>();
                    // a null entry still yields an empty sub list
                    if (!array.isNull(i)) {
                        // getJSONArray throws for a non-null entry that is not an array. That ends
                        // the parse and keeps the rows already added.
                        JSONArray subArray = array.getJSONArray(i);
                        for (int j = 0; j < subArray.length(); j++) {
                            subList.add(subArray.getString(j));
                        }
                    }
                    orderBy.add(subList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return orderBy;
    }

    public void setOrderBy(ArrayList<ArrayList<String>> orderBy) {
        this.orderBy = orderBy;
    }

    public Calendar getHidden() {
        return hidden;
    }

    public void setHidden(Calendar hidden) {
        this.hidden = hidden;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public FilterSender getSenders() {
        // Parsed through the app's JSON helper. Any exception is printed and senders stays null,
        // so the next call tries again.
        if (senders == null && StringUtils.isNotEmpty(jsonSenders)) {
            try {
                senders = DoitApp.json().deserialize(jsonSenders, FilterSender.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return senders;
    }

    public void setSenders(FilterSender senders) {
        this.senders = senders;
    }

    public FilterAssignTo getAssignTo() {
        // Same lazy pattern as getSenders, applied to the assign-to criterion.
        if (assignTo == null && StringUtils.isNotEmpty(jsonAssignTo)) {
            try {
                assignTo = DoitApp.json().deserialize(jsonAssignTo, FilterAssignTo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return assignTo;
    }

    public void setAssignTo(FilterAssignTo assignTo) {
        this.assignTo = assignTo;
    }

    public String getStartAt() {
        return startAt;
    }

    public void setStartAt(String startAt) {
        this.startAt = startAt;
    }

    public String getEndAt() {
        return EndAt;
    }

    public void setEndAt(String endAt) {
        EndAt = endAt;
    }

    public ArrayList<Integer> getPriorities() {
        if (priorities == null && StringUtils.isNotEmpty(jsonPriorityes)) {
            try {
                // The array is copied into a new ArrayList so callers can add or remove items; for
                // example, "[1,3]" gives [1, 3].
                priorities = new ArrayList<Integer>(Arrays.asList(DoitApp.json().deserialize(jsonPriorityes, Integer[].class)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return priorities;
    }

    public void setPriorities(ArrayList<Integer> priorities) {
        this.priorities = priorities;
    }

    public ArrayList<String> getContexts() {
        // Same lazy parse as getPriorities, but into Strings.
        if (contexts == null && StringUtils.isNotEmpty(jsonContexts)) {
            try {
                contexts = new ArrayList<String>(Arrays.asList(DoitApp.json().deserialize(jsonContexts, String[].class)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return contexts;
    }

    public void setContexts(ArrayList<String> contexts) {
        this.contexts = contexts;
    }

    public ArrayList<String> getProjects() {
        // Same lazy parse as getPriorities, but into Strings.
        if (projects == null && StringUtils.isNotEmpty(jsonProjects)) {
            try {
                projects = new ArrayList<String>(Arrays.asList(DoitApp.json().deserialize(jsonProjects, String[].class)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return projects;
    }

    public void setProjects(ArrayList<String> projects) {
        this.projects = projects;
    }

    public ArrayList<String> getTags() {
        // Same lazy parse as getPriorities, but into Strings.
        if (tags == null && StringUtils.isNotEmpty(jsonTags)) {
            try {
                tags = new ArrayList<String>(Arrays.asList(DoitApp.json().deserialize(jsonTags, String[].class)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    /**
     * Storing new text does not clear orderBy, so a list that is already filled keeps being
     * returned.
     */
    public void setJsonOrderBy(String orderBy) {
        this.jsonOrderBy = orderBy;
    }
    
    public String getJsonOrderBy() {
        return jsonOrderBy;
    }

    /**
     * Does not reset assignTo, so a value already parsed stays in effect.
     */
    public void setJsonAssignTo(String assignTo) {
        this.jsonAssignTo = assignTo;
    }
    
    public String getJsonAssignTo() {
        return jsonAssignTo;
    }

    public void setJsonSenders(String senders) {
        this.jsonSenders = senders;
    }
    
    public String getJsonSenders() {
        return jsonSenders;
    }

    public void setJsonPriorityes(String priorityes) {
        this.jsonPriorityes = priorityes;
    }
    
    public String getJsonPriorityes() {
        return jsonPriorityes;
    }

    public void setJsonContexts(String contexts) {
        this.jsonContexts = contexts;
    }
    
    public String getJsonContexts() {
        return jsonContexts;
    }
    
    public void setJsonProjects(String projects) {
        this.jsonProjects = projects;
    }

    public String getJsonProjects() {
        return jsonProjects;
    }

    public void setJsonTags(String tags) {
        this.jsonTags = tags;
    }
    
    public String getJsonTags() {
        return jsonTags;
    }

}
