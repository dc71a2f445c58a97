/*
 * Header row for a group in a list: it shows the group name with a folded or unfolded drawable
 * and, in some cases, the group's total count. A folded group always shows its count. An unfolded
 * group shows it only if setShowOne(true) was called before binding.
 */
package im.doit.pro.activity.listview;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.v4.R;

public class GrouperViewHolder extends ViewHolder {

    public TextView groupNameTV;
    public TextView groupCountTV;

    private boolean mShowOne;

    public GrouperViewHolder(Context context) {
        super(context);
        View.inflate(context, R.layout.layout_listview_grouper, this);

        // setItemBackgroud is overridden below with an empty body, so this call changes nothing on
        // this view.
        setItemBackgroud(android.R.color.transparent);

        // init views
        groupNameTV = (TextView) findViewById(R.id.group_name);
        groupCountTV = (TextView) findViewById(R.id.group_count);
    }

    public void setShowOne(boolean showOne) {
        mShowOne = showOne;
    }

    @Override
    public void setViewContent(BaseEntityWithPos entity, boolean hideContext, boolean isProjectOnly, boolean hideGoal, boolean isTaskGrouper, boolean hideProjectIcon, boolean hideIcon) {
        GrouperForListView grouper = (GrouperForListView) entity;

        groupNameTV.setText(grouper.getName());

        if (grouper.isFold()) {
            // folded icon
            showGrouperCount(grouper);
            groupNameTV.setCompoundDrawablesWithIntrinsicBounds(null, null, ViewUtils.getDrawable(R.drawable.icon_group_folded), null);
        } else {
            // unfold icon
            groupCountTV.setVisibility(GONE);
            groupNameTV.setCompoundDrawablesWithIntrinsicBounds(null, null, ViewUtils.getDrawable(R.drawable.icon_group_unfolded), null);

            // mShowOne defaults to false, so an unfolded header hides its count unless the caller
            // opts in.
            if (mShowOne) {
                showGrouperCount(grouper);
            }
        }
    }

    private void showGrouperCount(GrouperForListView groupHeader) {
        groupCountTV.setVisibility(VISIBLE);
        // Concatenating an empty string turns the int into text, so 12 becomes "12"; passing the
        // int alone would be read as a string resource id.
        groupCountTV.setText(groupHeader.getTotalCount() + "");
    }

    @Override
    public void setItemBackgroud(int drawable) {
    }
}
