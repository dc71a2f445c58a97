/*
 * Simplest row view: it inflates the context layout and, on binding, shows only the entity's name,
 * ignoring every display flag.
 */
package im.doit.pro.activity.listview;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.v4.R;

public class TaskContextViewHolder extends ViewHolder {

  public TextView nameTV;

  public TaskContextViewHolder(Context context) {
    super(context);
    View.inflate(context, R.layout.layout_listview_context, this);
    nameTV = (TextView) findViewById(androidx.media.R.id.title);
  }

  @Override
  public void setViewContent(BaseEntityWithPos entity, boolean hideContext, boolean isProjectOnly,
      boolean hideGoal, boolean isTaskGrouper, boolean hideProjectIcon, boolean hideIcon) {
    // Uses the base entity's name directly, so any entity type binds here without a cast.
    nameTV.setText(entity.getName());
  }

}
