/*
 * Row view for a tag filter: it shows the filter's text and a delete button that calls a settable
 * OnDeleteClickListener. On binding, the text comes from the filter itself: either the untagged
 * label or its tags joined by commas.
 */
package im.doit.pro.activity.listview;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.ui.model.TagFilter;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

public class TagFilterViewHolder extends ViewHolder {

    public TextView nameTV;

    public ImageView deleteBtn;

    /**
     * Null until setOnDeleteClickListener is called; until then a delete tap does nothing.
     */
    private OnDeleteClickListener onDeleteClickListener;

    public abstract static class OnDeleteClickListener {
        public abstract void deleteTagFitler();
    }

    public void setOnDeleteClickListener(OnDeleteClickListener onDeleteClickListener) {
        this.onDeleteClickListener = onDeleteClickListener;
    }

    public TagFilterViewHolder(Context context) {
        super(context);
        View.inflate(context, R.layout.layout_listview_tag_filter, this);
        nameTV = (TextView) findViewById(androidx.media.R.id.title);
        deleteBtn = (ImageView) findViewById(R.id.delete_tag_filter_btn);
        deleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != onDeleteClickListener) {
                    onDeleteClickListener.deleteTagFitler();
                }
            }
        });
    }

    @Override
    public void setViewContent(BaseEntityWithPos entity, boolean hideContext, boolean isProjectOnly, boolean hideGoal, boolean isTaskGrouper, boolean hideProjectIcon, boolean hideIcon) {
        TagFilter tagFilter = (TagFilter) entity;
        // setContextViewContent replaces this name right away, so the text on screen is never the
        // filter's own name.
        nameTV.setText(tagFilter.getName());

        setContextViewContent(tagFilter, hideContext);
    }

    /**
     * Empty override, so background changes requested through the base class have no effect on
     * this row.
     */
    @Override
    public void setItemBackgroud(int drawable) {
    }


    private void setContextViewContent(TagFilter tagFilter, boolean hideContext) {
        if (tagFilter.isUntagged()) {
            nameTV.setText(R.string.untagged);
        } else {
            // Tags are joined with a plain comma and no space, so work and home give "work,home".
            nameTV.setText(StringUtils.join(tagFilter.getTags(), ","));
        }
    }
}
