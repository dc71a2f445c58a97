/*
 * Sets a project's status together with its start and end dates, based on what the user chose.
 * updateProjectStartAt picks active or inactive from the chosen attribute and date, then tells the
 * project about the change. activeProject and inactiveProject also clear dates that fall before
 * tomorrow and save through projectDao with a log entry.
 */
package im.doit.pro.utils;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.Project;
import im.doit.pro.model.enums.Attribute;

import java.util.Calendar;

public class ProjectUtils {

    /**
     * The old start date is captured first, because updateAfterStartAtChange needs the value from
     * before setStartAt. A noplan choice makes the project inactive. A plan before the start of
     * tomorrow makes it active, while a plan for tomorrow or later makes it inactive. Any other
     * attribute, including null, makes it active.
     */
    public static void updateProjectStartAt(Project project, Attribute changeAttri, Calendar calendar) {
    	// 当前值
        Calendar startAt = project.getStartAt();
        
        // 确定状态
        if (Attribute.noplan.equals(changeAttri)) {
        	// 没有的时候：状态为inactive
            project.setStatus("inactive");
        } else if (Attribute.plan.equals(changeAttri)) {
        	// 以后某天Plan之后，不是“明天或者现在”时，状态为inactive
            if (DateUtils.before(calendar, DateUtils.startOfTomorrow(), true)) {
            	// 在明天零点之前的Plan，都修改为状态为active
                project.setStatus("active");
            } else {
            	// 以后的Plan都是inactive
                project.setStatus("inactive");
            }
        } else {
        	// 其他的都设置为active
            project.setStatus("active");
        }

        project.setStartAt(calendar);
        project.updateAfterStartAtChange(startAt);
    }

	/**
	 * Always clears the start date, but clears the end date only when it falls before tomorrow. A
	 * future deadline survives activation.
	 */
	public static void activeProject(Project project) {
		project.setStatus("active");
		if (project.getStartAt() != null) {
			project.setStartAt(null);
		}
		if (project.getEndAt() != null
				&& DateUtils.before(project.getEndAt(),
						DateUtils.startOfTomorrow(), true)) {
			project.setEndAt(null);
		}
		DoitApp.persist().projectDao.updateAndSaveLog(project);
	}

	public static void inactiveProject(Project project) {
		project.setStatus("inactive");
		// Only a start date before tomorrow is cleared; a future start date is kept.
		if (project.getStartAt() != null
				&& DateUtils.before(project.getStartAt(),
						DateUtils.startOfTomorrow(), true)) {
			project.setStartAt(null);
		}
		if (project.getEndAt() != null
				&& DateUtils.before(project.getEndAt(),
						DateUtils.startOfTomorrow(), true)) {
			project.setEndAt(null);
		}
		DoitApp.persist().projectDao.updateAndSaveLog(project);
	}

}
