/*
 * Adds a name and a sort position to the base entity and gives list code one type to query for any
 * shown item. Type tests use instanceof against the model and UI classes. Status queries return
 * false or null unless a subclass overrides them. The getBase* accessors dispatch to Task or
 * Project and return null, or 0 for priority, for other types. Setting name or pos marks the
 * entity changed.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;

import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.ui.model.TagFilter;
import im.doit.pro.utils.Constants;
import im.doit.pro.utils.PrefUtils;

import java.util.Calendar;

public class BaseEntityWithPos extends BaseEntity {

    private static final long serialVersionUID = -1754303201388596233L;

    @Expose
    protected String name;

    @Expose
    private long pos;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        this.setChanged(true);
    }

    public long getPos() {
        return pos;
    }

    public void setPos(long pos) {
        this.pos = pos;
        this.setChanged(true);
    }

    public boolean isTask() {
        return (this instanceof Task);
    }

    public boolean isProject() {
        return (this instanceof Project);
    }

    public boolean isGoal() {
        return (this instanceof Goal);
    }
    
    public boolean isTaskContext() {
    	return (this instanceof TaskContext); 
    }

    public boolean isGrouper() {
        return (this instanceof GrouperForListView);
    }
    
    public boolean isTagFilter() {
    	return (this instanceof TagFilter);
    }

    /**
     * Default for every status query. Each isNot* form negates its partner, so a subclass needs to
     * override only the positive one.
     */
    public boolean isDeleted() {
        return false;
    }

    public boolean isNotDeleted() {
    	return !isDeleted();
    }

    public boolean isHidden() {
        return false;
    }

    public boolean isNotHidden() {
        return !isHidden();
    }

    public boolean isArchived() {
        return false;
    }

    public boolean isNotArchived() {
        return !isArchived();
    }

    public boolean isTrashed() {
        return false;
    }

    public boolean isNotTrashed() {
        return !isTrashed();
    }

    public boolean isCompleted() {
        return false;
    }

    public boolean isNotCompleted() {
        return !isCompleted();
    }

    public Calendar getCompleted() {
        return null;
    }

    public Calendar getTrashed() {
        return null;
    }

    public String getBaseContext() {
        if (isTask()) {
            return ((Task) this).getContext();
        }
        if (isProject()) {
            return ((Project) this).getContext();
        }
        return null;
    }
    
    /**
     * Only a Task yields a project here; a Project or any other type returns null.
     */
    public String getBaseProject() {
    	if (isTask()) {
    		return ((Task) this).getProject();
    	}
    	return null;
    }

    public String getGoal() {
        if (isTask()) {
            return ((Task) this).getGoal();
        }
        if (isProject()) {
            return ((Project) this).getGoal();
        }
        return null;
    }

    public Calendar getBaseStartAt() {
        if (isTask()) {
            return ((Task) this).getStartAt();
        }
        if (isProject()) {
            return ((Project) this).getStartAt();
        }
        return null;
    }

    public int getBasePriority() {
        if (isTask()) {
            return ((Task) this).getPriority();
        }
        return 0;
    }

    public Calendar getBaseEndAt() {
        if (isTask()) {
            return ((Task) this).getEndAt();
        }
        if (isProject()) {
            return ((Project) this).getEndAt();
        }
        return null;
    }

    /**
     * Items of any type other than Task, Project or Goal are reported as not editable.
     */
    public boolean isEditable() {
        if (isTask()) {
            return ((Task) this).isEditable();
        }
        if (isProject()) {
            return ((Project) this).isEditable();
        }
        if (isGoal()) {
            return ((Goal) this).isEditable();
        }
        return false;
    }


    /**
     * Only a zero pos is replaced, so an existing position is kept. The new pos is the stored
     * maximum plus Constants.GAP, capped at Long.MAX_VALUE - 1; for example, a stored maximum of
     * 5000 gives 5000 + GAP. setPos then marks the entity changed.
     */
    public void initPos() {
        if (this.pos == 0) {
            long maxPosition = PrefUtils.getMaxPosition() + Constants.GAP;
            if (maxPosition > (Long.MAX_VALUE - 1)) {
                maxPosition = Long.MAX_VALUE - 1;
            }
            this.setPos(maxPosition);
        }
    }
}
