/*
 * A screen for creating or editing one project. init runs on first creation and again on every new
 * intent. It loads a Project from the "project" extra, or builds a new active one, then binds its
 * fields to the views and hooks up listeners that write edits straight back into that Project. The
 * Project's changed flag decides whether the save button shows. saveProject validates the name and
 * persists the project through projectDao. Evernote attachments come back through onActivityResult
 * and are saved to the project at once.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import im.doit.pro.activity.listener.OnLayoutClickListener;
import im.doit.pro.activity.listview.EvernoteListViewAdapter;
import im.doit.pro.activity.utils.ProjectUIHelper;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.controller.CompleteProject;
import im.doit.pro.model.BaseEntity;
import im.doit.pro.model.Media;
import im.doit.pro.model.Project;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.ui.component.DEditText;
import im.doit.pro.ui.component.LabelTextView;
import im.doit.pro.ui.component.LinearLayoutForListView;
import im.doit.pro.ui.component.MoveToDialog;
import im.doit.pro.ui.component.NoEnterEditText;
import im.doit.pro.ui.component.SelectDateTimeDialog;
import im.doit.pro.ui.component.SelectTaskContextDialog;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.Logger;
import im.doit.pro.utils.ProjectUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.ToastUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * Swipe-back detail activity. mProject is the single model that every listener and dialog callback
 * reads and writes, so a replacement project from onNewIntent is seen by callbacks registered
 * earlier.
 */
public class ProjectDetailActivity extends DSwipeBackBaseActivity{

    /**
     * Working copy being edited. Views write into it as the user types; it is persisted only by
     * saveProject.
     */
    private Project mProject;
    /**
     * True until the project has been persisted once. saveProject then clears it so later saves
     * become updates instead of new creates.
     */
    private boolean isCreate;

    private Button cancelBtn;
    private Button saveBtn;
    private ImageView completeBtn;         //完成 or 不做完成 按钮
    private NoEnterEditText titleET;
    private DEditText notesET;

    private Button mAddEvernoteBtn;
    private View mEvernoteWrap;
    private LinearLayoutForListView mEvernoteListView;
    private EvernoteListViewAdapter mEvernoteAdapter;
    private RelativeLayout timeWrap;        //开始 结束时间整体
    private LabelTextView startTimeTV;          //开始时间
    private LabelTextView deadlineTV;           //结束时间

    private RelativeLayout projectContextWrap;  //分类 整体
    private LabelTextView contextTV;     //分类

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_detail);
        init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        init();
    }

    /**
     * The order matters: views must be found before content and listeners are set. Listeners are
     * attached after the initial setText calls, so on first creation loading the fields does not
     * go through the text watchers.
     */
    private void init(){
        initData();
        initView();
        initViewLengthLimit();
        initViewContent();
        initListener();
        if(isCreate){
            focusOnTitle();
        }
        // The changed flag is cleared after setup so an untouched existing project starts with the
        // save button hidden.
        mProject.setChanged(false);
        // Called directly rather than left to the change listener, so the button state is right
        // even if clearing the flag raises no event.
        setSaveBtnStatus();
    }

    private void initData(){
        // A null extra means create mode. isCreate is reset first, so an intent carrying a
        // project after a create-mode intent puts the screen in edit mode.
        isCreate = false;
        mProject = (Project) getIntent().getSerializableExtra("project");
        if(mProject == null){
            //create project
            isCreate = true;
            mProject = new Project();
            mProject.setStatus("active");
        }
    }

    private void initView(){
        initActionBar();
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        saveBtn = (Button) findViewById(R.id.save_btn);
        completeBtn = (ImageView) findViewById(R.id.complete_btn);
        titleET = (NoEnterEditText) findViewById(R.id.title);
        notesET = (DEditText) findViewById(R.id.notes);

        mEvernoteWrap = findViewById(R.id.evernote_wrap);
        mEvernoteListView = (LinearLayoutForListView) findViewById(R.id.evernote_list);
        mAddEvernoteBtn = (Button) findViewById(R.id.add_evernote_btn);

        timeWrap = (RelativeLayout) findViewById(R.id.time_wrap);
        startTimeTV = (LabelTextView) findViewById(R.id.start_time);
        deadlineTV = (LabelTextView) findViewById(R.id.deadline);

        projectContextWrap = (RelativeLayout) findViewById(R.id.project_context_wrap);
        contextTV = (LabelTextView) findViewById(R.id.context);
    }

    private void initActionBar(){
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayHomeAsUpEnabled(false);
        actionbar.setHomeButtonEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayUseLogoEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.layout_normal_detail_topbar);
    }

    private void initViewContent(){
        setCompleteBtn();
        setTitleNotes();
        setEvernoteViewContent();
        setStartTime();
        setDeadline();
        setContext();
        setTimeWrap();
        setProjectContextWrap();
    }

    private void initViewLengthLimit(){
        setNoteEditViewLengthLimit();
    }

    private void setNoteEditViewLengthLimit(){
        // Pro users get the pro_project_note_max_length limit and everyone else gets
        // project_note_max_length. The filter is replaced on every init, so the limit follows the
        // current pro status.
        if(UserUtils.isValidPro()){
            notesET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(ViewUtils.getInteger(R.integer.pro_project_note_max_length))});
        }else{
            notesET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(ViewUtils.getInteger(R.integer.project_note_max_length))});
        }
    }

    private void initListener(){
        cancelBtn.setOnClickListener(new OnCancelClick());
        saveBtn.setOnClickListener(new OnSaveBtnClick());
        completeBtn.setOnClickListener(new OnCompleteClick());
        listenTitleChange();
        listenNoteChange();
        mAddEvernoteBtn.setOnClickListener(new OnAddEvernoteClick());
        startTimeTV.setOnLayoutClickListener(new OnStartAtClick());
        deadlineTV.setOnLayoutClickListener(new OnEndAtClick());
        contextTV.setOnLayoutClickListener(new OnTaskContextClick());

        // Every change-flag event re-evaluates the save button, which is how typing into the title
        // makes it appear.
        mProject.setOnDataChangeListener(new BaseEntity.OnPropertyChangeListener() {
            @Override
            public void onChange(boolean isChange) {
                setSaveBtnStatus();
            }
        });
    }

    /**
     * In create mode there is nothing to complete, so the button is hidden and the title and notes
     * get a left indent from task_detail_left_space. Otherwise their left padding is set to 0.
     */
    private void setCompleteBtn(){
        if(isCreate){
            completeBtn.setVisibility(View.GONE);
            titleET.setPadding((int) ViewUtils.getDimens(R.dimen.task_detail_left_space), titleET.getPaddingTop(), titleET.getPaddingRight(), titleET.getPaddingBottom());
            notesET.setPadding((int) ViewUtils.getDimens(R.dimen.task_detail_left_space), notesET.getPaddingTop(), notesET.getPaddingRight(), notesET.getPaddingBottom());
        }else{
            ViewUtils.setCompleteViewContent(mProject, completeBtn);
            titleET.setPadding(0, titleET.getPaddingTop(), titleET.getPaddingRight(), titleET.getPaddingBottom());
            notesET.setPadding(0, notesET.getPaddingTop(), notesET.getPaddingRight(), notesET.getPaddingBottom());
        }
        // Set for both modes, so a read-only project shows the button in a disabled state.
        completeBtn.setEnabled(mProject.isEditable());
    }

    private void setTitleNotes(){
        titleET.setText(mProject.getName());
        titleET.setHint(R.string.title);
        notesET.setText(mProject.getNotes());

        // A read-only project locks both fields. Its notes box is hidden only when there are no
        // notes to show.
        if(mProject.isNotEditable()){
            titleET.setEditable(false);
            notesET.setEditable(false);
            if(StringUtils.isEmpty(mProject.getNotes())){
                notesET.setVisibility(View.GONE);
            }
        }else{
            titleET.setEditable(true);
            notesET.setEditable(true);
        }
    }

    /**
     * The list is cleared and rebuilt on each call. An adapter is attached only when evernote
     * items exist, so an empty list just leaves the cleared container.
     */
    private void setEvernoteViewContent(){
        setAddEvernoteViewContent();

        mEvernoteListView.removeAllViews();
        ArrayList<Media> mediaList = mProject.getEvernoteList();
        if(CollectionUtils.isNotEmpty(mediaList)) {
            mEvernoteAdapter = new EvernoteListViewAdapter(this, mediaList, mProject.isEditable());
            mEvernoteAdapter.setOnRemoveClickListener(onRemoveEvernoteClick);
            mEvernoteListView.setAdapter(mEvernoteAdapter);
        }
    }

    /**
     * Visibility here is worked out from getMedias, while the list itself is filled from
     * getEvernoteList.
     */
    private void setAddEvernoteViewContent(){
        if(mProject.isEditable()){
            mEvernoteWrap.setVisibility(View.VISIBLE);
            // Stays 0 when getMedias is null or empty, so the add button shows.
            int evernoteListSize = 0;
            if(CollectionUtils.isNotEmpty(mProject.getMedias())){
                evernoteListSize = mProject.getMedias().size();
            }
            //最多 5 个附件
            int visibility = evernoteListSize < 5 ? View.VISIBLE : View.GONE;
            mAddEvernoteBtn.setVisibility(visibility);
        }else{
            mAddEvernoteBtn.setVisibility(View.GONE);
            // In read-only mode the whole section is kept only if there is something to display.
            if(CollectionUtils.isEmpty(mProject.getMedias())){
                mEvernoteWrap.setVisibility(View.GONE);
            }
        }
    }

    private void setStartTime() {
        boolean editable = mProject.isEditable();
        String startText = ProjectUIHelper.formatStartAtForEditView(mProject);
        startTimeTV.setText(startText);
        startTimeTV.setEnabled(editable);
    }

    private void setDeadline() {
        boolean editable = mProject.isEditable();
        String deadlineText = ProjectUIHelper.formatEndAt(mProject);
        deadlineTV.setText(deadlineText);
        deadlineTV.setEnabled(editable);
    }

    private void setContext() {
        contextTV.setVisibility(View.VISIBLE);
        contextTV.setText(mProject.getContextName());
        contextTV.setEnabled(mProject.isEditable());
    }

    private void setTimeWrap() {
        ViewUtils.setDetailChildBackground(timeWrap);
    }

    private void setProjectContextWrap() {
        ViewUtils.setDetailChildBackground(projectContextWrap);
    }

    private class OnEndAtClick implements OnLayoutClickListener {
        @Override
        public void click(View v) {
            // Picker for the deadline. When the user confirms, it may also pull the start date
            // back.
            SelectDateTimeDialog selectDateTimeDialog = new SelectDateTimeDialog(ProjectDetailActivity.this);

            // The dialog gets a fresh Calendar holding the same instant, so it never holds the
            // project's own end object. A null value is passed when there is no deadline yet.
            Calendar calendar = null;
            if(mProject.getEndAt() != null){
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mProject.getEndAt().getTimeInMillis());
            }
            selectDateTimeDialog.showDialog(calendar, true, true, true);
            selectDateTimeDialog.setOnSelectDateTimeListner(new SelectDateTimeDialog.OnSelectDateTimeListner() {
                @Override
                public void finish(Calendar calendar) {
                    mProject.setEndAt(calendar);

                    // Because of precedence, this reads as: end is set AND ((no start AND end
                    // before startOfTomorrow) OR end before start). Example: no start and an end
                    // of today 18:00 gives a start of today's startOfDate.
                    if(mProject.getEndAt() != null
                            && (mProject.getStartAt() == null && DateUtils.before(calendar, DateUtils.startOfTomorrow(), true)
                            || DateUtils.before(calendar, mProject.getStartAt(), true))){
                        //没有开始时间且结束时间早于明天，或结束时间早于开始时间，将开始时间设为结束当天

                        Calendar calendarEnd = Calendar.getInstance();
                        // The end is copied first so startOfDate changes the copy and not the
                        // project's end Calendar.
                        calendarEnd.setTimeInMillis(mProject.getEndAt().getTimeInMillis());

                        // The previous start is captured before it is replaced, because
                        // updateAfterStartAtChange needs it.
                        Calendar calendarOldStart = mProject.getStartAt();
                        DateUtils.startOfDate(calendarEnd);
                        mProject.setStartAt(calendarEnd);

                        // Runs only when a start existed before; a project that had no start skips
                        // this adjustment.
                        if(calendarOldStart != null){
                            mProject.updateAfterStartAtChange(calendarOldStart);
                        }
                        setStartTime();

                    }
                    // Runs on every confirmation, whether or not the start was moved.
                    setDeadline();
                }
            });
        }
    }

    private class OnStartAtClick implements OnLayoutClickListener {
        @Override
        public void click(View v) {
            // Start date is chosen through MoveToDialog, and ProjectUtils.updateProjectStartAt
            // applies the result.
            MoveToDialog moveToDialog = new MoveToDialog(ProjectDetailActivity.this, true, false);
            moveToDialog.setOnMoveFinishListner(new MoveToDialog.OnMoveFinishListner() {
                @Override
                public void finish(Attribute attribute, Calendar calendar) {
                    ProjectUtils.updateProjectStartAt(mProject, attribute, calendar);
                    setStartTime();
                    // Both rows are redrawn after the start update.
                    setDeadline();
                }
            });
            // The finish listener is registered before the dialog is shown.
            moveToDialog.showDialog(mProject, true);
        }
    }

    private class OnTaskContextClick implements OnLayoutClickListener {
        @Override
        public void click(View v) {
            SelectTaskContextDialog selectTaskContextDialog = new SelectTaskContextDialog(ProjectDetailActivity.this);
            selectTaskContextDialog.setOnTaskContextFinishListner(new SelectTaskContextDialog.OnTaskContextFinishListner() {
                @Override
                public void finish(String context) {
                    mProject.setContext(context);
                    setContext();
                }
            });
            // The dialog opens with the current context preselected. On finish the new value is
            // written to the project and the row is redrawn.
            selectTaskContextDialog.showDialog(mProject.getContext());
        }
    }

    private class OnAddEvernoteClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Users who are not pro get the pro-only dialog instead of the Evernote picker.
            if(UserUtils.isNotPro()){
                AlertDialogUtils.showJustForProDialog(ProjectDetailActivity.this);
            }else{
                showAttachFromEvernoteDailog();
            }
        }

        private void showAttachFromEvernoteDailog() {
            Intent intent=new Intent(ProjectDetailActivity.this,AttachFromEvernoteActivity.class);
            // The picked note returns through onActivityResult under REQUEST_ADD_EVERNOTE_CODE.
            startActivityForResult(intent, REQUEST_ADD_EVERNOTE_CODE);
        }
    }

    private void listenTitleChange() {
        // Pressing done on the single-line title moves focus to the notes and puts the cursor
        // after the last character.
        titleET.setOnDoneListener(new NoEnterEditText.OnDoneListener() {
            @Override
            public void done(EditText view) {
                notesET.requestFocus();
                Editable notesEditable = notesET.getText();
                if(notesEditable != null){
                    String notes = notesEditable.toString();
                    int textLength = notes.length();
                    Selection.setSelection(notesET.getText(), textLength);
                }
            }
        });
        titleET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The name is stored trimmed, so a title of only spaces counts as empty for the
                // save button and for saveProject.
                mProject.setName(s.toString().trim());
            }
        });
    }

    private void listenNoteChange(){
        notesET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Notes are trimmed as well, so leading or trailing spaces alone never change the
                // stored notes.
                mProject.setNotes(s.toString().trim());
            }
        });
    }

    /**
     * Read-only projects never show save. In create mode the button shows even before any edit,
     * but stays disabled until the trimmed name is non-empty. In edit mode it shows only once
     * something has changed.
     */
    private void setSaveBtnStatus(){
        if(mProject.isNotEditable()){
            saveBtn.setEnabled(false);
            saveBtn.setVisibility(View.GONE);
        }else{
            if(isCreate || mProject.isChanged()){
                saveBtn.setEnabled(!StringUtils.isEmpty(mProject.getName()));
                saveBtn.setVisibility(View.VISIBLE);
            }else{
                saveBtn.setEnabled(false);
                saveBtn.setVisibility(View.GONE);
            }
        }

        // Asks the framework to rebuild the options menu after the button state changes.
        invalidateOptionsMenu();
    }

    private void saveAndFinish(){
        if(saveProject()){
            finish();
        }
    }

    /**
     * Returns true when there is nothing to save or the save succeeds. It returns false when
     * validation stops it, and saveAndFinish and OnCompleteClick then keep the screen open.
     */
    private boolean saveProject(){

        if (!mProject.isChanged()) {
            Logger.d("project is not changed");
            return true;
        }

        if(StringUtils.isEmpty(mProject.getName())){
            Logger.d("project title is null");
            // Clearing the field makes the title_required hint visible, telling the user why the
            // save was refused.
            titleET.setText(null);
            titleET.setHint(R.string.title_required);
            focusOnTitle();
            return false;
        }

        // A true result stops the save, so the project is neither created nor updated.
        if (ToastUtils.ProjectExist(ProjectDetailActivity.this, mProject.getUuid(), mProject.getName())) {
            return false;
        }

        Logger.d("save project");
        if(isCreate){
            // A UUID is assigned only at the moment of first persistence, so an abandoned new
            // project never gets one.
            mProject.setUuid(UUID.randomUUID().toString());
            DoitApp.persist().projectDao.createAndSaveLog(mProject);
        }else{
            DoitApp.persist().projectDao.updateAndSaveLog(mProject);
        }
        mProject.setChanged(false);
        // Later saves on this screen, such as attachment changes, now go through updateAndSaveLog.
        isCreate = false;
        return true;
    }

    private class OnSaveBtnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            saveAndFinish();
        }
    }

    private class OnCompleteClick implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Pending edits are saved first. If that save is refused (empty or duplicate name),
            // completion is abandoned and the screen stays open.
            if(mProject.isChanged() && !saveProject()){
                return;
            }

            // The button toggles: an incomplete project gets completed and a completed one gets
            // uncompleted.
            boolean doComplete = !mProject.isCompleted();
            if(doComplete){
                CompleteProject completeProject = new CompleteProject();
                // Completion is finished through a callback; the activity closes only when
                // CompleteProject calls onFinish.
                completeProject.complete(ProjectDetailActivity.this, mProject, new CompleteProject.CompleteProjectFinishListener() {
                    @Override
                    public void onFinish() {
                        setCompleteBtn();
                        mProject.setChanged(false);
                        finish();
                    }
                });
            }else{
                // Uncompleting goes straight through projectDao, with no callback.
                DoitApp.persist().projectDao.uncomplete(mProject);
                setCompleteBtn();
                mProject.setChanged(false);
                finish();
            }
        }
    }

    private class OnCancelClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Edits already written into mProject are dropped, not persisted, because no save
            // happens here.
            mProject.setChanged(false);
            finish();
        }
    }

    private void focusOnTitle(){
        // The keyboard request is posted to run 100 ms later instead of running at once.
        titleET.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewUtils.showSoftKeyboard(titleET);
            }
        }, 100);
    }

    /**
     * Request code that onActivityResult checks for the Evernote picker.
     */
    private static final int REQUEST_ADD_EVERNOTE_CODE = 10001;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other request code is left to the base class.
        if(requestCode == REQUEST_ADD_EVERNOTE_CODE){
            if(resultCode == RESULT_OK){
                ArrayList<Media> medias = mProject.getMedias();

                String noteGuid = data.getStringExtra("evernote_note_guid");
                String noteTitle = data.getStringExtra("evernote_note_title");
                String noteShareUrl = data.getStringExtra("evernote_note_share_url");

                // A note already attached (its guid matches a media uuid) has its title and URL
                // refreshed instead of being added twice.
                Media existEvernote = getExistMedia(noteGuid, medias);
                if(existEvernote != null){
                    existEvernote.setTitle(noteTitle);
                    existEvernote.setUrl(noteShareUrl);
                }else{
                    // The list may be null or empty; a new list is created so the first attachment
                    // has somewhere to go.
                    if(CollectionUtils.isEmpty(medias)){
                        medias = new ArrayList<>();
                    }
                    Media media = buildMedia(noteGuid, noteTitle, noteShareUrl);
                    medias.add(media);
                }

                mProject.setMedias(medias);
                // Attachment changes are persisted right away and do not wait for the save button.
                saveProject();
                setEvernoteViewContent();
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private EvernoteListViewAdapter.OnRemoveClickListener onRemoveEvernoteClick = new EvernoteListViewAdapter.OnRemoveClickListener() {
        @Override
        public void onRemove(Media evernote) {
            // Removes the item from the project's list, sets the same list back through setMedias,
            // then saves and redraws at once.
            mProject.getMedias().remove(evernote);
            mProject.setMedias(mProject.getMedias());
            saveProject();

            setEvernoteViewContent();
        }
    };

    /**
     * Linear search returning the first media whose uuid equals noteGuid. It returns null when the
     * guid or the list is empty, or when nothing matches.
     */
    private Media getExistMedia(String noteGuid, ArrayList<Media> medias){
        Media existMedia = null;
        if(StringUtils.isNotEmpty(noteGuid) && CollectionUtils.isNotEmpty(medias)){
            for(Media media : medias){
                if(noteGuid.equals(media.getUuid())){
                    existMedia = media;
                    break;
                }
            }
        }
        return existMedia;
    }

    /**
     * The Evernote guid becomes the media uuid, which is the key getExistMedia matches on. The
     * type is fixed to "evernote".
     */
    private Media buildMedia(String noteUuid, String noteTitle, String noteShareUrl){
        Media media = new Media();
        media.setUuid(noteUuid);
        media.setType("evernote");
        media.setTitle(noteTitle);
        media.setUrl(noteShareUrl);
        return media;
    }

}
