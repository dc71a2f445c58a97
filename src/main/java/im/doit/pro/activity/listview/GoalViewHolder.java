/*
 * Row view for a goal in a list: it inflates its layout into itself, and setViewContent casts the
 * entity to Goal and shows its name, its complete state and a notes marker. The goal icon is
 * hidden when requested. A tap on the complete button goes to the inherited uncomplete or complete
 * callback, chosen by the button's selected state.
 */
package im.doit.pro.activity.listview;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Goal;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

public class GoalViewHolder extends ViewHolder {

    public ImageView completeBtn;
    public ImageView goalIcon;
    public TextView nameTV;
    public ImageView notesIV;

    public GoalViewHolder(Activity context) {
        super(context);
        View.inflate(context, R.layout.layout_listview_goal, this);

        completeBtn = (ImageView) findViewById(R.id.complete_btn);
        goalIcon = (ImageView) findViewById(R.id.goal_icon);
        nameTV = (TextView) findViewById(androidx.media.R.id.title);
        notesIV = (ImageView) findViewById(R.id.notes);

        completeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected state, set by setCompleteViewContent during binding, picks which
                // callback runs; if that callback is not set, the tap does nothing.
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
    public void setViewContent(BaseEntityWithPos entity, boolean hideContext, boolean isProjectOnly, boolean hideGoal, boolean isTaskGrouper, boolean hideProjectIcon, boolean hideIcon) {
        // Throws ClassCastException for any entity other than a Goal; of the flags, only hideIcon
        // is used.
        Goal goal = (Goal) entity;

        goalIcon.setVisibility(hideIcon ? View.GONE : View.VISIBLE);

        nameTV.setText(goal.getName());
        ViewUtils.setCompleteViewContent(entity, completeBtn);

        setNoteViewContent(goal);
    }

    private void setNoteViewContent(Goal goal) {
        // The notes marker shows only when the notes text is non-empty.
        if (StringUtils.isEmpty(goal.getNotes())) {
            notesIV.setVisibility(View.GONE);
        } else {
            notesIV.setVisibility(View.VISIBLE);
        }
    }
}
