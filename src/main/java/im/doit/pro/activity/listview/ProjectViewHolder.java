/*
 * Row view for a project: setViewContent casts the entity to Project and fills the complete
 * button, icon, name, task count and notes marker. It also fills the start, goal, context and end
 * attributes. Each attribute helper hides its view when there is nothing to show. The visibility
 * of the wrapping attribute row is decided last, from its children. The task count is queried from
 * the task DAO on every bind, and taps on the complete button go to the inherited complete or
 * uncomplete callback according to its selected state.
 */
package im.doit.pro.activity.listview;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.utils.ProjectUIHelper;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Project;
import im.doit.pro.ui.component.AutoEllipsizeViewGroup;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

public class ProjectViewHolder extends ViewHolder {

  public ImageView completeBtn;
  public ImageView projectIcon;
  public TextView nameTV;
  public ImageView notesIV;
  public TextView countTV;
  public AutoEllipsizeViewGroup attributeWrap;
  public TextView startAtTV;
  public TextView goalTV;
  public TextView contextTV;
  public TextView endAtTV;

  public ProjectViewHolder(Context context) {
    super(context);
    View.inflate(context, R.layout.layout_listview_project, this);
    completeBtn = (ImageView) findViewById(R.id.complete_btn);
    projectIcon = (ImageView) findViewById(R.id.project_icon);
    nameTV = (TextView) findViewById(androidx.media.R.id.title);
    notesIV = (ImageView) findViewById(R.id.notes);
    countTV = (TextView) findViewById(R.id.count);
    attributeWrap = (AutoEllipsizeViewGroup) findViewById(R.id.attributes_wrap);
    startAtTV = (TextView) findViewById(R.id.start_at);
    goalTV = (TextView) findViewById(R.id.goal);
    contextTV = (TextView) findViewById(R.id.context);
    endAtTV = (TextView) findViewById(R.id.end_at);

    completeBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        if (completeBtn.isSelected()) {
          if (mOnUncompleteClickListener != null) {
            mOnUncompleteClickListener.uncomplete(view);
          }
        } else {
          if (mOnCompleteClickListener != null) {
            mOnCompleteClickListener.complete(view);
          }
        }
      }
    });
  }

  @Override
  public void setViewContent(BaseEntityWithPos entity, boolean hideContext, boolean isProjectOnly,
      boolean hideGoal, boolean isTaskGrouper, boolean hideProjectIcon, boolean hideIcon) {
    Project project = (Project) entity;

    ViewUtils.setCompleteViewContent(entity, completeBtn);

    projectIcon.setVisibility(hideProjectIcon ? GONE : View.VISIBLE);
    nameTV.setText(project.getName());
    setCountViewContent(project);
    setNoteViewContent(project);
    setStartAtViewContent(project);
    setGoalViewContent(project, hideGoal);
    setContextViewContent(project, hideContext);
    setEndAtViewContent(project);

    // Must stay after the attribute setters so that it reads the visibilities they just set for
    // this project.
    attributeWrap.setVisibility(attributeWrap.isChildrenVisibility() ? View.VISIBLE : View.GONE);

  }

  private void setCountViewContent(Project project) {
    // The query follows the project's state in this order: completed first, then trashed,
    // otherwise open tasks. A project that is both completed and trashed therefore shows its
    // completed count.
    int count =
        project.isCompleted() ? DoitApp.persist().taskDao.countCompletedByProject(project.getUuid())
            : project.isTrashed() ? DoitApp.persist().taskDao.countTrashedByProject(project.getUuid())
                : DoitApp.persist().taskDao.countNotCompletedByProject(project.getUuid());

    // The empty-string prefix passes text rather than an int, which setText would treat as a
    // resource id.
    countTV.setText("" + count);
  }

  private void setNoteViewContent(Project project) {
    // Non-empty notes, or a media JSON string longer than two characters, counts as a note; a
    // two-character value such as "[]" does not.
    boolean hasNote =
        !StringUtils.isEmpty(project.getNotes())
            || (!StringUtils.isEmpty(project.getJsonMedias()) && project.getJsonMedias().length() > 2);

    if (hasNote) {
      notesIV.setVisibility(View.VISIBLE);
    } else {
      notesIV.setVisibility(View.GONE);
    }
  }

  private void setStartAtViewContent(Project project) {
    String startAt = ProjectUIHelper.formatStartAtForList(project.getStartAt(), true);
    if (StringUtils.isEmpty(startAt)) {
      startAtTV.setVisibility(GONE);
    } else {
      startAtTV.setVisibility(VISIBLE);
      startAtTV.setText(startAt);
      startAtTV.setTextColor(ProjectUIHelper.getStartAtColorForList(project));
    }
  }

  private void setGoalViewContent(Project project, boolean hideGoal) {
    // Presence is checked on the goal reference, but the text shown is the goal's name.
    if (StringUtils.isEmpty(project.getGoal()) || hideGoal) {
      goalTV.setVisibility(GONE);
    } else {
      goalTV.setVisibility(VISIBLE);
      goalTV.setText(project.getGoalName());
    }
  }

  private void setContextViewContent(Project project, boolean hideContext) {
    // Dead projects never show their context, whatever hideContext says.
    if (StringUtils.isEmpty(project.getContextName()) || project.isDead() || hideContext) {
      contextTV.setVisibility(GONE);
    } else {
      contextTV.setVisibility(VISIBLE);
      contextTV.setText("@" + project.getContextName());
    }
  }

  private void setEndAtViewContent(Project project) {
    String endAt = ProjectUIHelper.formatEndAtForList(project);
    if (StringUtils.isEmpty(endAt)) {
      endAtTV.setVisibility(GONE);
    } else {
      endAtTV.setVisibility(VISIBLE);
      endAtTV.setText(endAt);
      endAtTV.setTextColor(ProjectUIHelper.getEndAtColorForList(project));
    }
  }
}
