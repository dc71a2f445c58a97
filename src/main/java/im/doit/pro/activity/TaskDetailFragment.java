/*
 * Shows one task and lets the user edit it, writing each change back to the same in-memory Task
 * that arrives through the fragment arguments. Each click handler or dialog callback changes
 * mTask, then calls updateTask, which saves at once through the DAOs for an existing task. For a
 * task still being created, nothing is written until the host calls saveTask. After a change, only
 * the rows that depend on it are refreshed. The mViewLoading flag stays set from onCreateView
 * until the first onResume has filled the views, so text and switch listeners ignore the values
 * the code sets itself. mIsHideEmptyView hides rows that have no value until "edit more" is
 * pressed.
 */
package im.doit.pro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment;

import im.doit.pro.activity.listener.OnLayoutClickListener;
import im.doit.pro.activity.listview.EvernoteListViewAdapter;
import im.doit.pro.activity.utils.TaskUIHelper;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.controller.CompleteTask;
import im.doit.pro.model.BaseEntity;
import im.doit.pro.model.Contact;
import im.doit.pro.model.Media;
import im.doit.pro.model.Reminder;
import im.doit.pro.model.Repeater;
import im.doit.pro.model.SubTask;
import im.doit.pro.model.Task;
import im.doit.pro.model.TaskComment;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.ui.component.DEditText;
import im.doit.pro.ui.component.DRoundedAvatarView;
import im.doit.pro.ui.component.LabelSwitchButton;
import im.doit.pro.ui.component.LabelTextView;
import im.doit.pro.ui.component.LinearLayoutForListView;
import im.doit.pro.ui.component.MoveToDialog;
import im.doit.pro.ui.component.NoEnterEditText;
import im.doit.pro.ui.component.SelectDateTimeDialog;
import im.doit.pro.ui.component.SelectProjectDialog;
import im.doit.pro.ui.component.SelectRemindersDialog;
import im.doit.pro.ui.component.SelectRepeatDialog;
import im.doit.pro.ui.component.SelectTagsDialog;
import im.doit.pro.ui.component.SelectTaskContextDialog;
import im.doit.pro.ui.component.SubTaskListItem;
import im.doit.pro.ui.component.SubTaskSortDialog;
import im.doit.pro.ui.component.SubTaskTitleView;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.Logger;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * Expected call order is newInstance, then onAttach (which binds the host listener), then
 * onCreateView (which reads the arguments and registers listeners), then onResume (which fills the
 * views). Public methods such as changeStartAt or saveTask assume mTask and the views already
 * exist.
 */
public class TaskDetailFragment extends Fragment {
    // Container Activity must implement this interface
    public interface TaskChangeListener {
        // newTask maybe new create
        void onTaskChange(Task newTask);
        /**
         * Called after the complete button has completed or uncompleted the task, once its changed
         * flag has been cleared.
         */
        void onTaskComplete(Task newTask);
        /**
         * Called with false when "edit more" is pressed, so the host can keep the choice to show
         * empty rows.
         */
        void setHideEmptyView(boolean isHide);
    }
    /**
     * Set in onAttach and used, without a null check, by saveTask, the title and notes watchers,
     * the property change listener, the edit-more button and the complete button.
     */
    private TaskChangeListener mTaskChangeListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement TaskChangeListener fails here at attach time, with a
            // message naming the activity, instead of failing later at the first callback.
            mTaskChangeListener = (TaskChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TaskChangeListener");
        }
    }

    /**
     * Passed when the attach activity is started in OnAddEvernoteClick, and matched again in
     * onActivityResult to pick out that result.
     */
    private static final int REQUEST_ADD_EVERNOTE_CODE = 10001;
    private ImageView mCompleteBtn;
    private NoEnterEditText mTitleET;
    private DEditText mNotesET;
    private View mEvernoteWrap;
    private LinearLayoutForListView mEvernoteListView;
    private EvernoteListViewAdapter mEvernoteAdapter;
    private View mSubtaskWrap;
    private LinearLayoutForListView mSubtaskListView;
    private SubTaskAdapter mSubtaskAdapter;
    private Button mSubtaskSortBtn;
    private View mAddSubtaskWrap;
    private SubTaskTitleView mAddSubtaskET;
    private RelativeLayout mSenderWrap;
    private TextView mSenderNameTV;
    private DRoundedAvatarView mSenderAvatarView;
    private RelativeLayout mTitleNotesWrap;
    private Button mAddEvernoteBtn;
    private RelativeLayout mPriorityWrap;
    private RelativeLayout mTimeBlockView;
    private RelativeLayout mProjectContextWrap;
    private RelativeLayout mRepeatReminderView;
    private LabelSwitchButton mAlldaySwitchBtn;
    private LabelTextView mStartAtView;
    private LabelTextView mDeadlineView;
    private LabelTextView mEstimatedTimeView;
    private LabelTextView mSpentTimeView;
    private LabelTextView mProjectView;
    private LabelTextView mContextView;
    private LabelTextView mTagsView;
    private LabelTextView mRepeatView;
    private LabelTextView mReminderView;
    private LabelTextView nPriorityView;

    private View mCommentsWrap;
    private TextView mCommentsCountTV;
    private LinearLayoutForListView mCommentListView;
    private Button mEditMoreBtn;

    /**
     * The single task this fragment edits; every handler changes this instance in place. It is
     * read from the arguments in initData, and onSaveInstanceState writes it under the same "task"
     * key.
     */
    private Task mTask;

    /*
     * A flag to indicate whether the task is a new create task
     */
    private boolean mIsCreate;
    /**
     * True from the start of onCreateView until the end of the first onResume. While it is set,
     * the text watchers and the all-day switch ignore changes, and updateTask does not save.
     */
    private boolean mViewLoading;

    /*
     * Hides the empty views until edit more is clicked
     */
    private boolean mIsHideEmptyView;

    /**
     * Removes the clicked attachment and passes the same list back through setMedias, so the
     * change goes through the setter. It then saves an existing task through updateTask and
     * rebuilds the attachment rows.
     */
    private EvernoteListViewAdapter.OnRemoveClickListener onRemoveEvernoteClick = new EvernoteListViewAdapter.OnRemoveClickListener() {
        @Override
        public void onRemove(Media media) {
            mTask.getMedias().remove(media);
            mTask.setMedias(mTask.getMedias());
            updateTask();
            setEvernoteViewContent();
        }
    };

    @Override
    public void onActivityResult(final int requestCode, int resResultCode, Intent data) {
        // Only the attach request is handled here; any other request code goes to the base class.
        switch (requestCode) {
            case REQUEST_ADD_EVERNOTE_CODE: {
                if (resResultCode == Activity.RESULT_OK) {
                    // The result carries the note's guid, title and share URL as extras. A guid
                    // that is already attached updates that Media in place; otherwise a new Media
                    // is appended. For example, attaching the same note twice leaves one entry
                    // with the newer title and URL.
                    ArrayList<Media> medias = mTask.getMedias();
                    String uuid = data.getStringExtra("evernote_note_guid");
                    String title = data.getStringExtra("evernote_note_title");
                    String url = data.getStringExtra("evernote_note_share_url");

                    Media media = getExistMedia(uuid, medias);
                    if (media != null) {
                        media.setTitle(title);
                        media.setUrl(url);
                    } else {
                        // An empty or missing list is replaced by a fresh one, so any empty list
                        // the task held is dropped rather than appended to.
                        if (CollectionUtils.isEmpty(medias)) {
                            medias = new ArrayList<Media>();
                        }
                        medias.add(buildMedia(uuid, title, url));
                    }

                    // Set again even when an existing Media was edited in place, so the update
                    // also goes through the setter before saving.
                    mTask.setMedias(medias);

                    updateTask();
                    setEvernoteViewContent();
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resResultCode, data);
        }
    }

    /**
     * Builds a new attachment record of type "evernote" from the three returned values.
     */
    private Media buildMedia(String uuid, String title, String url) {
        Media media = new Media();
        media.setUuid(uuid);
        media.setType("evernote");
        media.setTitle(title);
        media.setUrl(url);
        return media;
    }

    /**
     * Linear scan that returns the first Media whose uuid equals the given one. It returns null
     * for an empty uuid, for a null or empty list, or when nothing matches, which tells the caller
     * to append a new entry.
     */
    private Media getExistMedia(String uuid, ArrayList<Media> medias) {
        if (StringUtils.isEmpty(uuid) || CollectionUtils.isEmpty(medias)) {
            return null;
        }

        for (Media media : medias) {
            if (uuid.equals(media.getUuid())) {
                return media;
            }
        }

        return null;
    }

    /**
     * Entry point for the host to set a new start time; it goes through the same path as the
     * start-time dialog.
     */
    public void changeStartAt(Attribute attr, Calendar newStartAt) {
        setViewContentAfterStartAtChange(attr, newStartAt);
    }

    /**
     * Visibility is recomputed because a row hidden as empty may now have a value to show.
     */
    public void changeEstimatedTime(int estimatedTime) {
        setEstimatedTime(estimatedTime);
        setAllViewVisiable();
    }

    public void changeSpentTime(int spentTime) {
        setSpentTime(spentTime);
        setAllViewVisiable();
    }

    /**
     * The comment is tied to the task's uuid and its repeat number, then saved at once, even when
     * the task itself has not been created yet. It is then appended to the task's list and the
     * comment block is redrawn.
     */
    public void addComment(TaskComment comment) {
        comment.setTask(mTask.getUuid());
        comment.setRepeatNo(mTask.getRepeatNo());
        DoitApp.persist().taskCommentDao.createAndSaveLog(comment);
        mTask.addComments(comment);
        setCommentView();
    }

    /**
     * Does nothing when there are no recipients.
     */
    public void sendTask(boolean attachFiles, ArrayList<Contact> contacts) {
        if (CollectionUtils.isEmpty(contacts)) {
            return;
        }
        TaskUtils.sendTask(getActivity(), mTask, contacts, attachFiles);
    }

    /**
     * Returns true when nothing changed or the save succeeded. It returns false only when the
     * title is empty: it then clears the field, shows the "required" hint and focuses the title,
     * so callers such as the complete button can stop.
     */
    public boolean saveTask() {
        if (!mTask.isChanged()) {
            Logger.d("task is not changed");
            return true;
        } else {
            if (StringUtils.isEmpty(mTask.getTitle())) {
                Logger.d("task title is null");
                // Clearing the field also removes any whitespace-only text, since the stored title
                // is trimmed and was found empty.
                mTitleET.setText(null);
                mTitleET.setHint(R.string.title_required);
                focusOnTitle();
                return false;
            } else {
                Logger.d("save task");
                // The task is created before its subtasks. While creating, subtasks were only
                // added to the in-memory list, so this is where they are first written.
                if (mIsCreate) {
                    DoitApp.persist().taskDao.createAndSaveLog(mTask);
                    createSubTasksWhenIsCreate();
                } else {
                    DoitApp.persist().taskDao.updateAndSaveLog(mTask);
                }
                // After the first successful save the fragment treats the task as existing. From
                // then on updateTask saves each edit directly, and subtask edits go straight to
                // the DAO.
                mTask.setChanged(false);
                mIsCreate = false;

                mTaskChangeListener.onTaskChange(mTask);
            }
        }
        return true;
    }

    /**
     * Writes every in-memory subtask of a newly created task. A subtask ticked during creation
     * only had a completion time set on the object, so it is created first and then completed
     * through the DAO.
     */
    private void createSubTasksWhenIsCreate() {
        if (CollectionUtils.isNotEmpty(mTask.getSubTasks())) {
            for (SubTask subTask : mTask.getSubTasks()) {
                DoitApp.persist().subTaskDao.createAndSaveLog(subTask);
                if (subTask.isCompleted()) {
                    DoitApp.persist().subTaskDao.complete(subTask);
                }
            }
        }
    }

    /**
     * Without the third flag, initData hides empty rows for existing tasks and shows them for new
     * ones.
     */
    public static TaskDetailFragment newInstance(Task task, boolean isCreate) {
        TaskDetailFragment taskDetailFragment = new TaskDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("task", task);
        bundle.putBoolean("is_create", isCreate);
        taskDetailFragment.setArguments(bundle);
        return taskDetailFragment;
    }

    /**
     * isHideEmptyView is stored under "is_show_edit_more", and initData reads it back from that
     * key into mIsHideEmptyView.
     */
    public static TaskDetailFragment newInstance(Task task, boolean isCreate, boolean isHideEmptyView) {
        TaskDetailFragment taskDetailFragment = new TaskDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("task", task);
        bundle.putBoolean("is_create", isCreate);
        bundle.putBoolean("is_show_edit_more", isHideEmptyView);
        taskDetailFragment.setArguments(bundle);
        return taskDetailFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("task", mTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set first, so the text watchers and the all-day switch registered in initListener ignore
        // the values that onResume writes into the views.
        mViewLoading = true;

        View view = inflater.inflate(R.layout.fragment_task_detail, container, false);
        // initData must run before initView and initListener, because later steps read mTask and
        // mIsCreate.
        initData();
        initView(view);
        initViewLengthLimit();
        initListener();
        if (mIsCreate) {
            // A new task opens with the keyboard on the title.
            focusOnTitle();
        }
        return view;
    }

    public void onResume() {
        super.onResume();
        // Only the first resume after the view is created fills the views; on later resumes the
        // current view state is kept.
        if (mViewLoading) {
            initViewContent();
            // Filling the views may have set the changed flag, so it is reset and only real user
            // edits count.
            mTask.setChanged(false);
            // a new task that already has a title still needs saving
            if (mIsCreate && StringUtils.isNotEmpty(mTask.getTitle())) {
                mTask.setChanged(true);
            }
        }
        mViewLoading = false;
    }

    /**
     * Reads the task and create flag from the arguments. When the hide flag is absent, new tasks
     * show every row (false) and existing tasks hide empty rows (true).
     */
    private void initData() {
        Bundle bundle = getArguments();
        mTask = (Task) bundle.get("task");
        mIsCreate = bundle.getBoolean("is_create");
        if (bundle.containsKey("is_show_edit_more")) {
            mIsHideEmptyView = bundle.getBoolean("is_show_edit_more");
        } else {
            if (mIsCreate) {
                mIsHideEmptyView = false;
            } else {
                mIsHideEmptyView = true;
            }
        }
    }

    /**
     * Only looks up the views; their content is set later, in onResume, through initViewContent.
     */
    private void initView(View taskDetailView) {
        mSenderWrap = (RelativeLayout) taskDetailView.findViewById(R.id.sender_wrap);
        mSenderNameTV = (TextView) taskDetailView.findViewById(R.id.sender_name);
        mSenderAvatarView = (DRoundedAvatarView) taskDetailView.findViewById(R.id.sender_avatar);

        mTitleNotesWrap = (RelativeLayout) taskDetailView.findViewById(R.id.title_notes_wrap);
        mCompleteBtn = (ImageView) taskDetailView.findViewById(R.id.complete_btn);
        mTitleET = (NoEnterEditText) taskDetailView.findViewById(R.id.title);
        mNotesET = (DEditText) taskDetailView.findViewById(R.id.notes);

        mEvernoteWrap = taskDetailView.findViewById(R.id.evernote_wrap);
        mEvernoteListView = (LinearLayoutForListView) taskDetailView.findViewById(R.id.evernote_list);
        mAddEvernoteBtn = (Button) taskDetailView.findViewById(R.id.add_evernote_btn);

        mSubtaskWrap = taskDetailView.findViewById(R.id.subtask_wrap);
        mSubtaskListView = (LinearLayoutForListView) taskDetailView.findViewById(R.id.subtask_list);
        mSubtaskSortBtn = (Button) taskDetailView.findViewById(R.id.subtask_sort_btn);

        mAddSubtaskWrap = taskDetailView.findViewById(R.id.subtask_add_wrap);
        mAddSubtaskET = (SubTaskTitleView) taskDetailView.findViewById(R.id.add_subtask);

        mPriorityWrap = (RelativeLayout) taskDetailView.findViewById(R.id.priority_wrap);
        nPriorityView = (LabelTextView) taskDetailView.findViewById(R.id.priority);

        mTimeBlockView = (RelativeLayout) taskDetailView.findViewById(R.id.time_wrap);
        mAlldaySwitchBtn = (LabelSwitchButton) taskDetailView.findViewById(R.id.allday);
        mStartAtView = (LabelTextView) taskDetailView.findViewById(R.id.start_time);
        mDeadlineView = (LabelTextView) taskDetailView.findViewById(R.id.deadline);
        mEstimatedTimeView = (LabelTextView) taskDetailView.findViewById(R.id.estimated_time);
        mSpentTimeView = (LabelTextView) taskDetailView.findViewById(R.id.spent_time);

        mProjectContextWrap = (RelativeLayout) taskDetailView.findViewById(R.id.project_context_wrap);
        mContextView = (LabelTextView) taskDetailView.findViewById(R.id.context);
        mProjectView = (LabelTextView) taskDetailView.findViewById(R.id.project);
        mTagsView = (LabelTextView) taskDetailView.findViewById(R.id.tags);

        mRepeatReminderView = (RelativeLayout) taskDetailView.findViewById(R.id.repeat_reminder_wrap);
        mRepeatView = (LabelTextView) taskDetailView.findViewById(R.id.repeat);
        mReminderView = (LabelTextView) taskDetailView.findViewById(R.id.reminder);

        mCommentsWrap = taskDetailView.findViewById(R.id.comment_wrap);
        mCommentsCountTV = (TextView) taskDetailView.findViewById(R.id.comments_count);
        mCommentListView = (LinearLayoutForListView) taskDetailView.findViewById(R.id.comment_list);

        mEditMoreBtn = (Button) taskDetailView.findViewById(R.id.edit_more);
    }

    private void initViewLengthLimit() {
        setNoteEditViewLengthLimit();
    }

    /**
     * The notes length limit depends on whether the user is a valid pro user. It is applied once,
     * when the view is created.
     */
    private void setNoteEditViewLengthLimit() {
        if (UserUtils.isValidPro()) {
            mNotesET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(ViewUtils
                    .getInteger(R.integer.pro_task_note_max_length)) });
        } else {
            mNotesET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(ViewUtils
                    .getInteger(R.integer.task_note_max_length)) });
        }
    }

    /**
     * Fills every row from mTask. setAllViewVisiable runs last because it decides which rows stay
     * visible from the same values.
     */
    private void initViewContent() {
        setSenderViewContent();
        setCompleteBtnViewContent();
        setTitleNotesViewContent();
        setEvernoteViewContent();
        setSubtaskViewContent();
        setAlldayViewContent();
        setStartTimeViewContent();
        setDeadlineViewContent();
        setEstimatedTimeViewContent();
        setSpentTimeViewContent();
        setProjectViewContent();
        setContextViewContent();
        setTagsViewContent();
        setPriorityViewContent();
        setRepeatViewContent();
        setReminderViewContent();
        setCommentView();
        setAllViewVisiable();
    }

    /**
     * Shown only for tasks that were sent (received from someone) or assigned. A sent task shows
     * its sender; an assigned one shows its first assignee. A saved contact with that user id
     * replaces the email with its name and provides the avatar.
     */
    private void setSenderViewContent() {
        if (!mTask.isAssignment() && !mTask.isSent()) {
            mSenderWrap.setVisibility(View.GONE);
            return;
        }

        mSenderWrap.setVisibility(View.VISIBLE);

        String format;
        String accountName;
        String name;
        if (mTask.isSent()) {
            format = ViewUtils.getText(R.string.from_as_recv_formatter);
            accountName = mTask.getSenderEmail();
            name = mTask.getSender();
        } else {
            format = ViewUtils.getText(R.string.to_as_send_formatter);
            // Only the first assignment item is shown; this line indexes item 0 directly, without
            // a size check.
            accountName = mTask.getAssignment().getItems().get(0).getEmail();
            name = mTask.getAssignment().getItems().get(0).getUserId();
        }

        Bitmap bitmap = null;
        if (StringUtils.isNotEmpty(name)) {
            Contact contact = DoitApp.persist().contactDao.findByUserId(name);
            if (contact != null) {
                if (StringUtils.isNotEmpty(contact.getName())) {
                    accountName = contact.getName();
                }
                if (contact.getAvatar() != null) {
                    bitmap = contact.getAvatar();
                }
            }
        }

        // The formatter string wraps the resolved name, from the "from" or "to" formatter chosen
        // above.
        mSenderNameTV.setText(ViewUtils.format(format, accountName));
        mSenderAvatarView.setAvatar(bitmap, accountName);
    }

    /**
     * The hint is reset to the plain title hint, replacing the "required" hint that a failed
     * saveTask may have set.
     */
    private void setTitleNotesViewContent() {
        mTitleET.setText(mTask.getTitle());
        mTitleET.setHint(R.string.title);
        mNotesET.setText(mTask.getNotes());

        if (isTitleNotesNotEditable()) {
            mTitleNotesWrap.setBackgroundResource(R.drawable.detailpage_diseditable_bg);

            mTitleET.setEditable(false);
            mNotesET.setEditable(false);

            // A read-only task with no notes hides the notes field entirely instead of showing an
            // empty box.
            if (StringUtils.isEmpty(mTask.getNotes())) {
                mNotesET.setVisibility(View.GONE);
            }
        } else {
            mTitleET.setEditable(true);
            mNotesET.setEditable(true);
        }
    }

    /**
     * An existing task that is assigned or sent has read-only title and notes. In every other
     * case, including a new task, the task's own isNotEditable decides.
     */
    private boolean isTitleNotesNotEditable() {
        boolean isReadOnlyAssigmentTitleNotes = !mIsCreate && (mTask.isAssignment() || mTask.isSent());
        if (isReadOnlyAssigmentTitleNotes) {
            return true;
        } else {
            return mTask.isNotEditable();
        }
    }

    private void setCompleteBtnViewContent() {

        // A new task has no complete button, so title and notes get a left padding of
        // task_detail_left_space. An existing task shows the button and uses zero left padding.
        if (mIsCreate) {
            mCompleteBtn.setVisibility(View.GONE);
            mTitleET.setPadding((int) ViewUtils.getDimens(R.dimen.task_detail_left_space), mTitleET.getPaddingTop(),
                    mTitleET.getPaddingRight(), mTitleET.getPaddingBottom());

            mNotesET.setPadding((int) ViewUtils.getDimens(R.dimen.task_detail_left_space), mNotesET.getPaddingTop(),
                    mNotesET.getPaddingRight(), mNotesET.getPaddingBottom());
        } else {
            ViewUtils.setCompleteViewContent(mTask, mCompleteBtn);
            mTitleET.setPadding(0, mTitleET.getPaddingTop(), mTitleET.getPaddingRight(), mTitleET.getPaddingBottom());

            mNotesET.setPadding(0, mNotesET.getPaddingTop(), mNotesET.getPaddingRight(), mNotesET.getPaddingBottom());
        }

        // Enabled follows isEditable in both branches, so a read-only task shows the button but
        // cannot toggle it.
        mCompleteBtn.setEnabled(mTask.isEditable());
    }

    /**
     * An editable task can hold up to 5 attachments: with 4 the add button shows, with 5 or more
     * it is hidden. On a read-only task the add button is always hidden, and the block is hidden
     * only when there are no attachments; this branch never sets it visible.
     */
    private void setAddEvernoteViewContent() {
        if (mTask.isEditable()) {
            mEvernoteWrap.setVisibility(View.VISIBLE);
            int num = 0;
            if (CollectionUtils.isNotEmpty(mTask.getMedias())) {
                num = mTask.getMedias().size();
            }

            if (num >= 5) {
                mAddEvernoteBtn.setVisibility(View.GONE);
            } else {
                mAddEvernoteBtn.setVisibility(View.VISIBLE);
            }
        } else {
            mAddEvernoteBtn.setVisibility(View.GONE);
            if (CollectionUtils.isEmpty(mTask.getMedias())) {
                mEvernoteWrap.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the rows on every call and builds a new adapter only when getEvernoteList returns
     * entries, so an empty list leaves the block with no rows.
     */
    private void setEvernoteViewContent() {
        setAddEvernoteViewContent();

        mEvernoteListView.removeAllViews();
        ArrayList<Media> evernoteList = mTask.getEvernoteList();
        if (CollectionUtils.isNotEmpty(evernoteList)) {
            mEvernoteAdapter = new EvernoteListViewAdapter(getActivity(), evernoteList, mTask.isEditable());
            mEvernoteAdapter.setOnRemoveClickListener(onRemoveEvernoteClick);
            mEvernoteListView.setAdapter(mEvernoteAdapter);
        }
    }

    /**
     * Rebuilds the subtask rows from the task's live list; the adapter is recreated each time and
     * indexes that list by position.
     */
    private void setSubtaskViewContent() {

        mSubtaskListView.removeAllViews();

        ArrayList<SubTask> subtasks = mTask.getSubTasks();
        if (CollectionUtils.isNotEmpty(subtasks)) {
            mSubtaskAdapter = new SubTaskAdapter(subtasks);
            mSubtaskListView.setAdapter(mSubtaskAdapter);
        }

        // An editable task always shows the subtask block and its input field. A read-only task
        // hides the input, and hides the block only when it has no subtasks.
        if (mTask.isEditable()) {
            mSubtaskWrap.setVisibility(View.VISIBLE);
            mAddSubtaskWrap.setVisibility(View.VISIBLE);
        } else {
            mAddSubtaskWrap.setVisibility(View.GONE);
            if (CollectionUtils.isEmpty(subtasks)) {
                mSubtaskWrap.setVisibility(View.GONE);
            }
        }

        setSubTaskSortBtnViewContent();
    }

    /**
     * Sorting needs at least two subtasks and an editable task; with 0 or 1 subtask the button is
     * always hidden.
     */
    private void setSubTaskSortBtnViewContent() {
        if (CollectionUtils.isEmpty(mTask.getSubTasks()) || mTask.getSubTasks().size() <= 1) {
            mSubtaskSortBtn.setVisibility(View.GONE);
        } else {
            if (mTask.isEditable()) {
                mSubtaskSortBtn.setVisibility(View.VISIBLE);
            } else {
                mSubtaskSortBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the keyboard and clears focus before subtask lists change. If the add field had focus,
     * losing it fires OnAddSubTaskFocusListener, which saves any typed text as a new subtask
     * first. The calling thread then pauses for 100 ms.
     */
    private void clearSubTaskFocus() {
        View focusView = getActivity().getCurrentFocus();
        if (focusView != null) {
            if (focusView instanceof EditText) {
                ViewUtils.hideSoftKeyboard((EditText) focusView);
            }
            focusView.clearFocus();
            SystemClock.sleep(100);
        }
    }

    /**
     * Assigned tasks never show the all-day switch. Setting the checked state here fires
     * OnAllDayClick, which returns early while mViewLoading is set.
     */
    private void setAlldayViewContent() {
        if (mTask.isAssignment()) {
            mAlldaySwitchBtn.setVisibility(View.GONE);
        } else {
            mAlldaySwitchBtn.setVisibility(View.VISIBLE);
            mAlldaySwitchBtn.setChecked(mTask.isAllDay());
            mAlldaySwitchBtn.setEnabled(mTask.isEditable());
        }
    }

    /**
     * Start time is always locked for assigned tasks, even while creating one, unlike deadline and
     * priority, which stay editable during creation.
     */
    private void setStartTimeViewContent() {
        boolean enable = mTask.isEditable();
        if (mTask.isAssignment()) {
            enable = false;
        }

        mStartAtView.setText(TaskUIHelper.formatStartAt(mTask));
        mStartAtView.setEnabled(enable);
    }

    private void setDeadlineViewContent() {
        String deadline = TaskUIHelper.formatEndAt(mTask);
        boolean enable = mTask.isEditable();
        if (!mIsCreate && mTask.isAssignment()) {
            enable = false;
        }

        mDeadlineView.setText(deadline);
        mDeadlineView.setEnabled(enable);
    }

    /**
     * Estimated time can be edited only while the task is not completed.
     */
    private void setEstimatedTimeViewContent() {
        String formatTime = TaskUIHelper.formatEstimatedTimeForDetail(mTask);
        boolean enable = mTask.isEditable();
        if (mTask.isCompleted()) {
            enable = false;
        }

        mEstimatedTimeView.setText(formatTime);
        mEstimatedTimeView.setEnabled(enable);
    }

    /**
     * Spent time is the reverse: it can be edited only once the task is completed.
     */
    private void setSpentTimeViewContent() {
        String formatTime = TaskUIHelper.formatSpentTimeForDetail(mTask);
        boolean enable = mTask.isEditable();
        if (!mTask.isCompleted()) {
            enable = false;
        }

        mSpentTimeView.setText(formatTime);
        mSpentTimeView.setEnabled(enable);
    }

    private void setProjectViewContent() {
        String project = mTask.getProjectName();
        mProjectView.setText(project);
        mProjectView.setEnabled(mTask.isEditable());
    }

    private void setContextViewContent() {
        String context = mTask.getContextName();
        mContextView.setText(context);
        mContextView.setEnabled(mTask.isEditable());
    }

    private void setTagsViewContent() {
        String formatTags = TaskUIHelper.formatTagsForDetail(mTask);
        mTagsView.setText(formatTags);
        mTagsView.setEnabled(mTask.isEditable());
    }

    private void setPriorityViewContent() {
        boolean enable = mTask.isEditable();
        if (!mIsCreate && mTask.isAssignment()) {
            enable = false;
        }

        nPriorityView.setText(ViewUtils.getText(TaskUIHelper.formatPriority(mTask.getPriority())));
        nPriorityView.setTextColorResource(TaskUIHelper.getPriorityColor(mTask.getPriority()));
        nPriorityView.setLeftDrawable(ViewUtils.getDrawable(TaskUIHelper.getPriorityIconForSelectDialog(mTask
                .getPriority())));

        nPriorityView.setEnabled(enable);
    }

    /**
     * A task with a repeat number always shows a fixed message in hint colour and is disabled,
     * overriding isRepeaterEditable. Otherwise the formatted repeater is shown in content colour,
     * or the row is cleared when there is none.
     */
    private void setRepeatViewContent() {
        mRepeatView.setEnabled(mTask.isRepeaterEditable());

        if (StringUtils.isNotEmpty(mTask.getRepeatNo())) {
            mRepeatView.setText(R.string.sub_repeater_task_cannot_set_repeater_msg);
            mRepeatView.setTextColorResource(R.color.textview_with_label_hint_color);
            mRepeatView.setEnabled(false);
        } else {
            if (mTask.getRepeater() != null) {
                mRepeatView.setText(TaskUIHelper.formatRepeat(mTask));
                mRepeatView.setTextColorResource(R.color.textview_with_label_content_color);
            } else {
                mRepeatView.setText(null);
            }
        }
    }

    private void setReminderViewContent() {
        // Reminders are locked for completed or read-only tasks.
        mReminderView.setEnabled(mTask.isEditable() && !mTask.isCompleted());

        if (CollectionUtils.isEmpty(mTask.getReminders())) {
            mReminderView.setText(null);
        } else {
            // Shows only the count through the plural formatter, for example 2 reminders, not the
            // reminder times.
            mReminderView.setText(ViewUtils.format(R.string.n_reminders_formatter, mTask.getReminders().size()));
        }
    }

    /**
     * Hidden when there are no comments. Otherwise the header shows the label, a middle dot and
     * the count (for example "Comments · 3"), and the rows are rebuilt from scratch.
     */
    private void setCommentView() {
        if (CollectionUtils.isEmpty(mTask.getComments())) {
            mCommentsWrap.setVisibility(View.GONE);
        } else {
            mCommentsWrap.setVisibility(View.VISIBLE);
            mCommentsCountTV.setText(ViewUtils.getText(R.string.comments) + " \u00b7 " + mTask.getComments().size());
            mCommentListView.removeAllViews();
            CommentAdapter adapter = new CommentAdapter(mTask.getComments());
            mCommentListView.setAdapter(adapter);
        }
    }

    /**
     * Adapter over the task's comment list; it treats a null list as zero rows.
     */
    public class CommentAdapter extends BaseAdapter {

        private List<TaskComment> mTaskComments;

        public CommentAdapter(List<TaskComment> taskComments) {
            mTaskComments = taskComments;
        }

        @Override
        public int getCount() {
            if (CollectionUtils.isEmpty(mTaskComments)) {
                return 0;
            } else {
                return mTaskComments.size();
            }
        }

        @Override
        public TaskComment getItem(int position) {
            return mTaskComments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * The row view is its own holder, so a recycled convertView is cast back to
         * CommentViewHolder and filled again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentViewHolder holder;
            if (convertView == null) {
                holder = new CommentViewHolder(getActivity());
            } else {
                holder = (CommentViewHolder) convertView;
            }

            TaskComment comment = getItem(position);
            holder.setViewContent(comment);

            return holder;
        }

        private class CommentViewHolder extends RelativeLayout {

            private DRoundedAvatarView avatarView;
            private TextView contentTV;
            private TextView authTV;
            private TextView postTV;

            public CommentViewHolder(Context context) {
                super(context);
                inflate(context, R.layout.layout_listview_comment_item, this);
                avatarView = (DRoundedAvatarView) findViewById(R.id.comment_avatar);
                authTV = (TextView) findViewById(R.id.comment_auth);
                postTV = (TextView) findViewById(R.id.comment_post_time);
                contentTV = (TextView) findViewById(R.id.comment_content);
            }

            /**
             * Author resolution: the current user shows the "me" string with the user's avatar. A
             * saved contact shows its name (or its email if the name is empty) and its avatar.
             * Otherwise the comment's author email is shown with a null avatar.
             */
            public void setViewContent(TaskComment comment) {
                String name = null;
                Bitmap avatar = null;
                String auth = comment.getAuthor();
                if (auth.equals(DoitApp.user().getUuid())) {
                    name = ViewUtils.getText(R.string.me);
                    avatar = DoitApp.user().getAvatar();
                } else {
                    Contact contact = DoitApp.persist().contactDao.findByUserId(auth);
                    if (contact != null) {
                        avatar = contact.getAvatar();
                        name = StringUtils.isNotEmpty(contact.getName()) ? contact.getName() : contact.getEmail();
                    } else {
                        name = comment.getAuthorEmail();
                    }
                }

                avatarView.setAvatar(avatar, name);
                authTV.setText(name);
                postTV.setText(comment.formatPostTime());
                contentTV.setText(comment.getContent());
            }
        }
    }

    /**
     * setAllViewVisiable reapplies the group backgrounds (this and the three methods below) after
     * each visibility pass.
     */
    private void setPriorityWrap() {
        ViewUtils.setDetailChildBackground(mPriorityWrap);
    }

    private void setTimeWrap() {
        ViewUtils.setDetailChildBackground(mTimeBlockView);
    }

    private void setProjectContextWrap() {
        ViewUtils.setDetailChildBackground(mProjectContextWrap);
    }

    private void setRepeatReminderWrap() {
        ViewUtils.setDetailChildBackground(mRepeatReminderView);
    }

    /**
     * The underline flag is set on every call. The button shows only while empty rows are hidden
     * and the task is editable.
     */
    private void setEditButton() {
        mEditMoreBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        if (mIsHideEmptyView && mTask.isEditable()) {
            mEditMoreBtn.setVisibility(View.VISIBLE);
        } else {
            mEditMoreBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes the same formatted strings as the content setters and uses empty versus non-empty
     * to decide each row's visibility. It then reapplies the group backgrounds and the edit
     * button. It is called after any change that can turn an empty row into a filled one.
     */
    private void setAllViewVisiable() {
        String deadline = TaskUIHelper.formatEndAt(mTask);
        setDeadlineViewVisible(deadline);

        String estimatedTime = TaskUIHelper.formatEstimatedTimeForDetail(mTask);
        setEstimatedTimeViewVisible(estimatedTime);

        String spentTime = TaskUIHelper.formatSpentTimeForDetail(mTask);
        setSpentTimeViewVisible(spentTime);

        String project = mTask.getProjectName();
        setProjectViewVisible(project);

        String context = mTask.getContextName();
        setTaskContextViewVisible(context);

        String tags = TaskUIHelper.formatTagsForDetail(mTask);
        setTagsViewVisible(tags);

        setPriorityViewVisible();

        setRepeatViewVisible();

        setRemindersViewVisible();

        setPriorityWrap();
        setTimeWrap();
        setProjectContextWrap();
        setRepeatReminderWrap();

        setEditButton();
    }

    /**
     * Assigned tasks always hide context; otherwise it is hidden only when empty rows are hidden
     * and no context is set.
     */
    private void setTaskContextViewVisible(String taskContext) {
        if (mTask.isAssignment()) {
            mContextView.setVisibility(View.GONE);
        } else {
            if (mIsHideEmptyView && StringUtils.isEmpty(taskContext)) {
                mContextView.setVisibility(View.GONE);
            } else {
                mContextView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setProjectViewVisible(String project) {
        if (mIsHideEmptyView && StringUtils.isEmpty(project)) {
            mProjectView.setVisibility(View.GONE);
        } else {
            mProjectView.setVisibility(View.VISIBLE);
        }
    }

    private void setDeadlineViewVisible(String deadline) {
        if (mIsHideEmptyView && StringUtils.isEmpty(deadline)) {
            mDeadlineView.setVisibility(View.GONE);
        } else {
            mDeadlineView.setVisibility(View.VISIBLE);
        }
    }

    private void setEstimatedTimeViewVisible(String estimatedTime) {
        if (mIsHideEmptyView && StringUtils.isEmpty(estimatedTime)) {
            mEstimatedTimeView.setVisibility(View.GONE);
        } else {
            mEstimatedTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Visibility rules: a task that is neither completed nor archived never shows spent time.
     * Spent time above 0 always shows. With 0 spent, an archived but not completed task hides it.
     * A completed task shows it unless empty rows are hidden and the estimate is 0 or less. For
     * example, completed with 0 spent and a 30-minute estimate shows the row.
     */
    private void setSpentTimeViewVisible(String spentTime) {
        boolean visible = false;
        if (mTask.isCompleted() || mTask.isArchived()) {
            if (mTask.getSpentTime() > 0) {
                visible = true;
            } else {
                if (mTask.isCompleted()) {
                    if (mIsHideEmptyView && mTask.getEstimatedTime() <= 0) {
                        visible = false;
                    } else {
                        visible = true;
                    }
                }
            }
        }

        if (visible) {
            mSpentTimeView.setVisibility(View.VISIBLE);
        } else {
            mSpentTimeView.setVisibility(View.GONE);
        }
    }

    private void setTagsViewVisible(String tags) {
        if (mIsHideEmptyView && StringUtils.isEmpty(tags)) {
            mTagsView.setVisibility(View.GONE);
        } else {
            mTagsView.setVisibility(View.VISIBLE);
        }
    }

    private void setPriorityViewVisible() {
        // Priority 0 counts as empty.
        if (mIsHideEmptyView && mTask.getPriority() == 0) {
            nPriorityView.setVisibility(View.GONE);
        } else {
            nPriorityView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Assigned tasks always hide the repeat row.
     */
    private void setRepeatViewVisible() {
        if (mTask.isAssignment()) {
            mRepeatView.setVisibility(View.GONE);
        } else {
            if (mIsHideEmptyView && mTask.getRepeater() == null) {
                mRepeatView.setVisibility(View.GONE);
            } else {
                mRepeatView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setRemindersViewVisible() {
        if (mIsHideEmptyView && CollectionUtils.isEmpty(mTask.getReminders())) {
            mReminderView.setVisibility(View.GONE);
        } else {
            mReminderView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered before initViewContent runs in onResume, which is why the text and switch
     * handlers check mViewLoading.
     */
    private void initListener() {
        mCompleteBtn.setOnClickListener(new OnCompleteClick());
        initTitleListener();
        initNoteListener();
        mAddEvernoteBtn.setOnClickListener(new OnAddEvernoteClick());
        mAlldaySwitchBtn.setOnSwitchCheckedChangeListener(new OnAllDayClick());
        mStartAtView.setOnLayoutClickListener(new OnStartAtClick());
        mDeadlineView.setOnLayoutClickListener(new OnEndAtClick());
        mEstimatedTimeView.setOnLayoutClickListener(new OnEstimatedTimeClick());
        mSpentTimeView.setOnLayoutClickListener(new OnSpentTimeClick());
        mContextView.setOnLayoutClickListener(new OnTaskContextClick());
        mProjectView.setOnLayoutClickListener(new OnProjectClick());
        mTagsView.setOnLayoutClickListener(new OnTagsClick());
        nPriorityView.setOnLayoutClickListener(new OnPriorityClick());
        mRepeatView.setOnLayoutClickListener(new OnRepeaterClick());
        mReminderView.setOnLayoutClickListener(new OnReminderClick());

        mEditMoreBtn.setOnClickListener(onEditMoreClick());
        mSubtaskSortBtn.setOnClickListener(new OnSortSubTaskClickListener());

        initAddSubtaskListener();

        // Hooks the task's own property change callback so the host hears about edits while the
        // task is being created.
        mTask.setOnDataChangeListener(onTaskPropertiesChange());
    }

    /**
     * Only a task being created forwards property changes to the host; an existing task reports
     * through saveTask and the text watchers instead.
     */
    private BaseEntity.OnPropertyChangeListener onTaskPropertiesChange() {
        return new BaseEntity.OnPropertyChangeListener() {

            @Override
            public void onChange(boolean refresh) {
                if (mIsCreate) {
                    mTaskChangeListener.onTaskChange(mTask);
                }
            }
        };
    }

    /**
     * Turns off hiding of empty rows for the rest of this fragment's life, tells the host, and
     * recomputes visibility, which also hides the edit-more button.
     */
    private View.OnClickListener onEditMoreClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsHideEmptyView = false;
                mTaskChangeListener.setHideEmptyView(mIsHideEmptyView);
                setAllViewVisiable();
            }
        };
    }

    private void initTitleListener() {
        // Pressing done on the title moves focus to the notes, with the cursor at the end of the
        // existing text.
        mTitleET.setOnDoneListener(new NoEnterEditText.OnDoneListener() {
            @Override
            public void done(EditText editText) {
                mNotesET.requestFocus();
                Editable text = mNotesET.getText();
                if (text != null) {
                    int length = text.toString().length();
                    Selection.setSelection(mNotesET.getText(), length);
                }
            }
        });

        mTitleET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                // ignore the text set while the view content is loading
                if (!mViewLoading) {
                    // The title is stored trimmed. An existing task notifies the host on every
                    // edit; a new one relies on the task's property change listener. No save
                    // happens here; it waits for saveTask or the next updateTask.
                    mTask.setTitle(text.toString().trim());
                    if (!mIsCreate) {
                        mTaskChangeListener.onTaskChange(mTask);
                    }
                }
            }

        });
    }

    private void initNoteListener() {
        mNotesET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                // Same guard and trimming as the title watcher.
                if (!mViewLoading) {
                    mTask.setNotes(text.toString().trim());
                    if (!mIsCreate) {
                        mTaskChangeListener.onTaskChange(mTask);
                    }
                }
            }

        });
    }

    /**
     * The old start is captured before the new one is set, because updateAfterStartAtChange needs
     * it. The attribute is set before the start time. The task is saved before the dependent rows
     * are redrawn from it.
     */
    private void setViewContentAfterStartAtChange(Attribute attribute, Calendar newStartAt) {
        Calendar oldStartAt = mTask.getStartAt();
        mTask.setAttribute(attribute);
        mTask.setStartAt(newStartAt);

        mTask.updateAfterStartAtChange(oldStartAt);
        updateTask();

        setStartTimeViewContent();
        setDeadlineViewContent();
        setProjectViewContent();
        setContextViewContent();
        setRepeatViewContent();
        setReminderViewContent();
    }

    /**
     * Stores the value in minutes, saves an existing task, then redraws the row.
     */
    private void setEstimatedTime(int minutes) {
        mTask.setEstimatedTime(minutes);
        updateTask();
        setEstimatedTimeViewContent();
    }

    private void setSpentTime(int minutes) {
        mTask.setSpentTime(minutes);
        updateTask();
        setSpentTimeViewContent();
    }

    private void initAddSubtaskListener() {
        // For non-pro users the field cannot take focus, so a tap reaches
        // OnAddSubTaskClickListener, which shows the pro-only dialog.
        if (UserUtils.isNotPro()) {
            mAddSubtaskET.setFocusable(false);
            mAddSubtaskET.setFocusableInTouchMode(false);
        }

        mAddSubtaskET.setOnDoneListener(new OnAddSubTaskDoneListener());
        mAddSubtaskET.setOnFocusChangeListener(new OnAddSubTaskFocusListener());
        mAddSubtaskET.setOnClickListener(new OnAddSubTaskClickListener());
    }

    private class OnAddSubTaskClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (UserUtils.isNotPro()) {
                view.clearFocus();
                AlertDialogUtils.showJustForProDialog(getActivity());
            }
        }
    }

    private class OnAddSubTaskDoneListener implements NoEnterEditText.OnDoneListener {
        @Override
        public void done(EditText editText) {
            onSaveSubTaskClick(editText);
        }
    }

    /**
     * Leaving the add field commits its text as a new subtask; blank text is ignored by
     * onSaveSubTaskClick.
     */
    private class OnAddSubTaskFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean isFoucse) {
            if (!isFoucse) {
                EditText editText = (EditText) view;
                onSaveSubTaskClick(editText);
            }
        }
    }

    /**
     * Wraps the task's live subtask list; positions used by the row callbacks index directly into
     * mTask.getSubTasks().
     */
    private class SubTaskAdapter extends BaseAdapter {
        private List<SubTask> mSubTasks;

        public SubTaskAdapter(List<SubTask> subTasks) {
            mSubTasks = subTasks;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (CollectionUtils.isEmpty(mSubTasks)) {
                return 0;
            } else {
                return mSubTasks.size();
            }
        }

        @Override
        public SubTask getItem(int position) {
            return mSubTasks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is built on every call, with no view reuse. Each row gets this task, its
            // subtask and its position, and the listeners below read the position back from the
            // view tag.
            SubTaskListItem holder = new SubTaskListItem(getActivity(), mTask, getItem(position), position);

            holder.setOnSubTaskCompleteListener(onSubtaskCompleteListener());
            holder.setOnSubTaskDeleteListener(onSubtaskDeleteListener());
            holder.setOnSubTaskSaveListener(onSubtaskSaveListener());

            return holder;
        }

        private SubTaskListItem.onSubTaskCompleteListener onSubtaskCompleteListener() {
            return new SubTaskListItem.onSubTaskCompleteListener() {

                @Override
                public void complete(View view, boolean isCompleted) {
                    // Completion taps on a view without a tag are ignored; the delete and save
                    // paths parse the tag without this check.
                    if (view.getTag() == null) {
                        return;
                    }
                    int position = Integer.parseInt(view.getTag().toString());
                    completeSubTask(position, isCompleted);
                }
            };
        }

        private SubTaskListItem.onSubTaskDeleteListener onSubtaskDeleteListener() {
            return new SubTaskListItem.onSubTaskDeleteListener() {
                @Override
                public void delete(View view) {
                    int position = Integer.parseInt(view.getTag().toString());
                    deleteSubTask(position);
                }
            };
        }

        private SubTaskListItem.onSubTaskSaveListener onSubtaskSaveListener() {
            return new SubTaskListItem.onSubTaskSaveListener() {
                @Override
                public void save(EditText editText) {
                    clearFocusAndUpdate(editText);
                }
            };
        }

        /**
         * Clears focus first, which can add a pending subtask from the add field. Empty text
         * rebuilds the list, so the row shows its stored title again; other text is saved to the
         * subtask at the tagged position.
         */
        private void clearFocusAndUpdate(EditText editText) {

            clearSubTaskFocus();

            String content = null;
            if (editText.getText() != null) {
                content = editText.getText().toString().trim();
            }

            if (StringUtils.isEmpty(content)) {
                setSubtaskViewContent();
            } else {
                int position = Integer.parseInt(editText.getTag().toString());
                updateSubtask(position, content);
            }
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled when the task is read-only.
            if (mTask.isNotEditable()) {
                return false;
            }
            return super.isEnabled(position);
        }

        /**
         * Writes the new title at once through the DAO.
         */
        private void updateSubtask(int position, String content) {
            if (StringUtils.isEmpty(content)) {
                setSubtaskViewContent();
                return;
            }

            SubTask subTask = mTask.getSubTasks().get(position);
            subTask.setUuid(subTask.getUuid());
            subTask.setTitle(content.trim());

            DoitApp.persist().subTaskDao.updateAndSaveLog(subTask);
        }

        /**
         * While creating, only the completion time on the object is set or cleared;
         * createSubTasksWhenIsCreate writes it later. An existing task completes or uncompletes
         * through the DAO. The list is then redrawn.
         */
        private void completeSubTask(int position, boolean isCompleted) {
            clearSubTaskFocus();

            SubTask subTask = mTask.getSubTasks().get(position);

            if (isCompleted) {
                if (mIsCreate) {
                    subTask.setCompleted(Calendar.getInstance());
                } else {
                    DoitApp.persist().subTaskDao.complete(subTask);
                }
            } else {
                if (mIsCreate) {
                    subTask.setCompleted(null);
                } else {
                    DoitApp.persist().subTaskDao.uncomplete(subTask);
                }
            }
            setSubtaskViewContent();
        }

        /**
         * The subtask is marked deleted and removed from the list by position; only an existing
         * task also deletes it through the DAO.
         */
        private void deleteSubTask(int position) {
            clearSubTaskFocus();
            SubTask subTask = mTask.getSubTasks().get(position);
            subTask.setDeleted(Calendar.getInstance());
            mTask.getSubTasks().remove(position);

            if (!mIsCreate) {
                DoitApp.persist().subTaskDao.delete(subTask.getUuid());
            }

            setSubtaskViewContent();
        }
    }

    /**
     * Clears focus first so a pending new subtask is included, then shows the sort dialog. When it
     * finishes, the task's list is replaced with the returned order.
     */
    private class OnSortSubTaskClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            clearSubTaskFocus();

            SubTaskSortDialog dialog = new SubTaskSortDialog(getActivity(), mIsCreate, mTask.getSubTasks());
            dialog.setOnSortSubTaskFinishListner(new SubTaskSortDialog.OnSortSubTaskFinishListner() {

                @Override
                public void finish(ArrayList<SubTask> newSubTasks) {
                    mTask.setSubTasks(newSubTasks);
                    setSubtaskViewContent();
                }

            });
        }
    }

    /**
     * Blank input does nothing. After a subtask is created the field is cleared, and the now-empty
     * text makes a later save call a no-op.
     */
    private void onSaveSubTaskClick(EditText editText) {
        String title = editText.getText().toString().trim();
        if (StringUtils.isEmpty(title)) {
            return;
        }

        createSubtask(title);

        editText.setText(null);
    }

    /**
     * The new subtask gets a random UUID, the task's uuid and repeat number, and an initial
     * position, and is appended to the task's list. Only an existing task saves it at once; a new
     * task's subtasks wait for saveTask.
     */
    private void createSubtask(String title) {
        SubTask subTask = new SubTask(mTask.getUuid(), mTask.getRepeatNo());
        subTask.setUuid(UUID.randomUUID().toString());
        subTask.setTitle(title.trim());
        subTask.initPos();

        mTask.getSubTasks().add(subTask);

        if (!mIsCreate) {
            DoitApp.persist().subTaskDao.createAndSaveLog(subTask);
        }

        setSubtaskViewContent();
    }

    private class OnReminderClick implements OnLayoutClickListener {

        @Override
        public void click(View view) {
            SelectRemindersDialog dialog = new SelectRemindersDialog(getActivity());
            dialog.setOnSelectRemindersFinishListner(new SelectRemindersDialog.OnSelectRemindersFinishListner() {

                @Override
                public void finish(ArrayList<Reminder> reminders) {
                    mTask.setReminders(reminders);
                    updateTask(); // Before setViewContent()

                    setReminderViewContent();
                }
            });
            // The dialog gets the start time, the all-day flag and the repeat state along with the
            // current reminders.
            dialog.showDialog(mTask.getReminders(), mTask.getStartAt(), mTask.isAllDay(), mTask.isRepeat());
        }
    }

    private class OnRepeaterClick implements OnLayoutClickListener {

        @Override
        public void click(View view) {
            SelectRepeatDialog dialog = new SelectRepeatDialog(getActivity());
            dialog.setOnSelectFinishListner(new SelectRepeatDialog.OnSelectFinishListner() {

                @Override
                public void finish(Repeater repeater) {

                    // A repeater needs a start time, so a missing one defaults to the start of
                    // today for all-day tasks, or to the current time passed through
                    // addCurrentDateHour with 1 otherwise. The attribute is set to plan, and null
                    // is passed as the old start.
                    if (mTask.getStartAt() == null) {
                        Calendar startAt = Calendar.getInstance();
                        if (mTask.isAllDay()) {
                            DateUtils.startOfDate(startAt);
                        } else {
                            DateUtils.addCurrentDateHour(startAt, 1, true);
                        }

                        Attribute attribute = Attribute.plan;
                        mTask.setAttribute(attribute);
                        mTask.setStartAt(startAt);
                        mTask.updateAfterStartAtChange(null);
                        updateTask();

                        setStartTimeViewContent();
                        setDeadlineViewContent();
                        setProjectViewContent();
                        setContextViewContent();
                        setRepeatViewContent();
                        setReminderViewContent();
                    }

                    mTask.setRepeater(repeater);

                    // With a repeater set, only relative reminders are kept. For example, three
                    // reminders of which one is relative leave that one.
                    if ((mTask.getRepeater() != null) && CollectionUtils.isNotEmpty(mTask.getReminders())) {
                        ArrayList<Reminder> newReminders = new ArrayList<Reminder>();
                        for (Reminder reminder : mTask.getReminders()) {
                            if (reminder.isRelative()) {
                                newReminders.add(reminder);
                            }
                        }
                        mTask.setReminders(newReminders);
                        setReminderViewContent();
                    }

                    setRepeatViewContent();
                }
            });
            dialog.showDialog(mTask.getRepeater(), mTask.getStartAt());
        }
    }

    private class OnPriorityClick implements OnLayoutClickListener {

        /**
         * Each tap steps the priority 0, 1, 2, 3, then back to 0, saving each step for an existing
         * task.
         */
        @Override
        public void click(View view) {
            // cycles the priority back to 0 after the highest level
            if (mTask.getPriority() >= 3) {
                mTask.setPriority(0);
            } else {
                mTask.setPriority(mTask.getPriority() + 1);
            }
            updateTask();
            setPriorityViewContent();
        }
    }

    private class OnTagsClick implements OnLayoutClickListener {

        @Override
        public void click(View view) {
            SelectTagsDialog dialog = new SelectTagsDialog(getActivity());
            dialog.setOnSelectTagFinishListner(new SelectTagsDialog.OnSelectTagFinishListner() {

                @Override
                public void finish(ArrayList<String> tags) {
                    mTask.setTags(tags);
                    updateTask();
                    setTagsViewContent();
                }
            });
            dialog.showDialog(mTask.getTags());
        }
    }

    private class OnProjectClick implements OnLayoutClickListener {

        @Override
        public void click(View view) {
            SelectProjectDialog dialog = new SelectProjectDialog(getActivity());
            dialog.setOnProjectFinishListner(new SelectProjectDialog.OnProjectFinishListner() {

                @Override
                public void finish(String project) {
                    // The start-time row is redrawn along with the project, because its formatted
                    // text is built from the whole task.
                    mTask.setProject(project);
                    updateTask();
                    setStartTimeViewContent();
                    setProjectViewContent();
                }
            });
            dialog.showDialog(mTask.getProject());
        }
    }

    private class OnTaskContextClick implements OnLayoutClickListener {

        @Override
        public void click(View view) {
            SelectTaskContextDialog dialog = new SelectTaskContextDialog(getActivity());
            dialog.setOnTaskContextFinishListner(new SelectTaskContextDialog.OnTaskContextFinishListner() {
                @Override
                public void finish(String context) {
                    mTask.setContext(context);
                    updateTask();
                    setContextViewContent();
                }
            });
            dialog.showDialog(mTask.getContext());
        }
    }

    private class OnSpentTimeClick implements OnLayoutClickListener {

        @Override
        public void click(View view) {

            // The picker starts at the recorded spent time; when that is 0 it starts at the
            // estimate, or at 60 minutes with no estimate. For example, an estimate of 95 opens at
            // 1 hour 35 minutes.
            int spentTime = mTask.getSpentTime();
            if (spentTime == 0) {
                if (mTask.getEstimatedTime() > 0) {
                    spentTime = mTask.getEstimatedTime();
                } else {
                    spentTime = 60;
                }
            }

            int hoursOfDay = spentTime / 60;
            int minsOfDay = spentTime % 60; // 0-59

            // Any dialog already under the "time_dialog" tag is removed in the same transaction,
            // and the transaction is added to the back stack so back closes the picker.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment prev = fragmentManager.findFragmentByTag("time_dialog");
            if (prev != null) {
                transaction.remove(prev);
            }
            transaction.addToBackStack(null);

            // Create and show the dialog.
            TimePickerDialogFragment tpd = TimePickerDialogFragment.newInstance(-1, R.style.BetterPickersDialogFragment,
                    hoursOfDay, minsOfDay);

            Vector<TimePickerDialogFragment.TimePickerDialogHandler> vector = new Vector<TimePickerDialogFragment.TimePickerDialogHandler>();
            vector.add(new SetSpentTimeCallBack());
            tpd.setTimePickerDialogHandlers(vector);

            tpd.show(transaction, "time_dialog");
        }
    }

    private class SetSpentTimeCallBack implements TimePickerDialogFragment.TimePickerDialogHandler {
        @Override
        public void onDialogTimeSet(int reference, int hoursOfDay, int minutes) {
            // Converts the picked hours and minutes to total minutes, for example 2 h 15 m to 135.
            int spentTimeMins = hoursOfDay * 60 + minutes;
            setSpentTime(spentTimeMins);
        }
    }

    private class OnEstimatedTimeClick implements OnLayoutClickListener {

        @Override
        public void click(View view) {
            // With no estimate the picker opens at 0:00; otherwise the stored minutes are split,
            // for example 125 into 2 hours and 5 minutes.
            int hoursOfDay = 0;
            int minsOfDay = 0; // 0-59

            if (mTask.getEstimatedTime() > 0) {
                hoursOfDay = mTask.getEstimatedTime() / 60;
                minsOfDay = mTask.getEstimatedTime() % 60; // 0-59
            }

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment prev = fragmentManager.findFragmentByTag("time_dialog");
            if (prev != null) {
                transaction.remove(prev);
            }

            transaction.addToBackStack(null);

            // Create and show the dialog.
            TimePickerDialogFragment tpd = TimePickerDialogFragment.newInstance(-1, R.style.BetterPickersDialogFragment,
                    hoursOfDay, minsOfDay);
            Vector<TimePickerDialogFragment.TimePickerDialogHandler> vector = new Vector<TimePickerDialogFragment.TimePickerDialogHandler>();
            vector.add(new SetEstimatedTimeCallBack());
            tpd.setTimePickerDialogHandlers(vector);

            tpd.show(transaction, "time_dialog");
        }
    }

    private class SetEstimatedTimeCallBack implements TimePickerDialogFragment.TimePickerDialogHandler {
        @Override
        public void onDialogTimeSet(int reference, int hoursOfDay, int minutes) {
            int estimatedTimeMins = hoursOfDay * 60 + minutes;
            setEstimatedTime(estimatedTimeMins);
        }
    }

    private class OnEndAtClick implements OnLayoutClickListener {

        @Override
        public void click(View view) {
            SelectDateTimeDialog dialog = new SelectDateTimeDialog(getActivity());

            // Works on a copy so picking in the dialog does not change the task's own calendar.
            // Missing values fall back to TaskUtils.getDefaultEndAt, and an existing start becomes
            // the earliest selectable date.
            Calendar endAt = DateUtils.copyDate(mTask.getEndAt());
            if (endAt == null) {
                endAt = TaskUtils.getDefaultEndAt(mTask);
            }

            if (mTask.getStartAt() != null) {
                dialog.setMinDate(DateUtils.copyDate(mTask.getStartAt()));
            }

            dialog.showDialog(endAt, true, mTask.isAllDay(), true);
            dialog.setOnSelectDateTimeListner(new SelectDateTimeDialog.OnSelectDateTimeListner() {
                @Override
                public void finish(Calendar newEndAt) {
                    // Start, repeat and reminder rows are redrawn too, because updateEndAt can
                    // change values they show.
                    mTask.updateEndAt(newEndAt);
                    updateTask();

                    setStartTimeViewContent();
                    setRepeatViewContent();
                    setReminderViewContent();
                    setDeadlineViewContent();
                }
            });
        }
    }

    private class OnStartAtClick implements OnLayoutClickListener {

        @Override
        public void click(View view) {
            // The move dialog returns both an attribute and a start time, which go through the
            // same path as changeStartAt.
            MoveToDialog dialog = new MoveToDialog(getActivity(), false);
            dialog.setOnMoveFinishListner(new MoveToDialog.OnMoveFinishListner() {
                @Override
                public void finish(Attribute attribute, Calendar newStartAt) {
                    setViewContentAfterStartAtChange(attribute, newStartAt);
                }
            });

            dialog.showDialog(mTask, false);
        }
    }

    private class OnAllDayClick implements LabelSwitchButton.OnSwitchCheckedChangeListener {
        @Override
        public void onChange(CompoundButton buttonView, boolean isChecked) {
            // Returns early while setAlldayViewContent sets the switch state during loading.
            if (mViewLoading) {
                return;
            }

            // The old start is captured before any change, so updateAfterStartAtChange can compare
            // against it.
            Calendar oldStartAt = mTask.getStartAt();
            mTask.setAllDay(isChecked);

            if (mTask.isAllDay()) {
                setTimeAfterAllDayOn();
            } else {
                setTimeAfterAllDayOff();
            }

            mTask.updateAfterStartAtChange(oldStartAt);

            updateTask();

            setStartTimeViewContent();
            setDeadlineViewContent();
            setRepeatViewContent();
            setReminderViewContent();
        }

        /**
         * Turning all-day on truncates start and end to the start of their own dates, each on a
         * new Calendar instead of the task's instance.
         */
        private void setTimeAfterAllDayOn() {
            if (mTask.getStartAt() != null) {
                Calendar startAtThisDate = Calendar.getInstance();
                startAtThisDate.setTimeInMillis(mTask.getStartAt().getTimeInMillis());
                DateUtils.startOfDate(startAtThisDate);
                mTask.setStartAt(startAtThisDate);
            }

            if (mTask.getEndAt() != null) {
                Calendar endAtThisDate = Calendar.getInstance();
                endAtThisDate.setTimeInMillis(mTask.getEndAt().getTimeInMillis());
                DateUtils.startOfDate(endAtThisDate);
                mTask.setEndAt(endAtThisDate);
            }
        }

        /**
         * Turning all-day off keeps each date and sets its hour and minute to the current time,
         * then passes it to addCurrentDateHour with 1 for the start and 2 for the end. For
         * example, at 14:20 a start on some day first becomes that day at 14:20.
         */
        private void setTimeAfterAllDayOff() {
            Calendar currentDateTime = Calendar.getInstance();
            int hourOfDay = currentDateTime.get(Calendar.HOUR_OF_DAY);
            int minute = currentDateTime.get(Calendar.MINUTE);

            if (mTask.getStartAt() != null) {
                Calendar startAtThisDateTime = Calendar.getInstance();
                startAtThisDateTime.setTimeInMillis(mTask.getStartAt().getTimeInMillis());
                startAtThisDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                startAtThisDateTime.set(Calendar.MINUTE, minute);
                DateUtils.addCurrentDateHour(startAtThisDateTime, 1, true);
                mTask.setStartAt(startAtThisDateTime);
            }

            if (mTask.getEndAt() != null) {
                Calendar endAtThisDateTime = Calendar.getInstance();
                endAtThisDateTime.setTimeInMillis(mTask.getEndAt().getTimeInMillis());
                endAtThisDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                endAtThisDateTime.set(Calendar.MINUTE, minute);
                DateUtils.addCurrentDateHour(endAtThisDateTime, 2, true);
                mTask.setEndAt(endAtThisDateTime);
            }
        }

    }

    private class OnAddEvernoteClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Non-pro users get the pro-only dialog instead of the picker.
            if (UserUtils.isNotPro()) {
                AlertDialogUtils.showJustForProDialog(getActivity());
                return;
            }

            showAttachFromEvernoteDailog();
        }

        private void showAttachFromEvernoteDailog() {
            Intent intent = new Intent(getActivity(), AttachFromEvernoteActivity.class);
            // The activity is started on the host activity with REQUEST_ADD_EVERNOTE_CODE.
            getActivity().startActivityForResult(intent, REQUEST_ADD_EVERNOTE_CODE);
        }
    }

    private class OnCompleteClick implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Pending edits are saved first, and the toggle stops if saving fails because the
            // title is empty.
            if (mTask.isChanged()) {
                if (!saveTask()) {
                    return;
                }
            }

            if (mTask.isNotCompleted()) {
                // Completing goes through CompleteTask and refreshes in its finish callback.
                // Uncompleting calls the DAO directly. Both then redraw, clear the changed flag
                // and notify the host.
                CompleteTask complete = new CompleteTask();
                complete.complete(getActivity(), mTask, new CompleteTask.CompleteTaskFinishListener() {

                    @Override
                    public void onFinish() {
                        setViewContentAfterCompletedStatusChange();
                        mTask.setChanged(false);
                        mTaskChangeListener.onTaskComplete(mTask);
                    }
                });
            } else {
                DoitApp.persist().taskDao.uncomplete(mTask);
                setViewContentAfterCompletedStatusChange();
                mTask.setChanged(false);
                mTaskChangeListener.onTaskComplete(mTask);
            }
        }

        /**
         * Redraws every row whose content or enabled state depends on the completed status, then
         * recomputes visibility.
         */
        private void setViewContentAfterCompletedStatusChange() {
            setCompleteBtnViewContent();
            setReminderViewContent();
            setEstimatedTimeViewContent();
            setSpentTimeViewContent();
            setAllViewVisiable();
        }
    }

    private void focusOnTitle() {
        // Showing the keyboard is delayed by 100 ms, giving the view time to attach.
        mTitleET.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewUtils.showSoftKeyboard(mTitleET);
            }
        }, 100);
    }

    /**
     * Saves only an existing task once loading is done, and returns saveTask's result. A task
     * being created, or any call during loading, returns false without saving; creation waits for
     * the host to call saveTask.
     */
    private boolean updateTask() {
        if (!mIsCreate && !mViewLoading) {
            return saveTask();
        }
        return false;
    }
}
