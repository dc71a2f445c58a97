/*
 * Edits a daily review's star rating and notes and reports every change to the hosting activity.
 * The activity must implement TopBarChangeListener. newInstance packs the uuid, rate and notes
 * into arguments, and onCreateView loads them, finds five star buttons and the note field, fills
 * them and then attaches listeners. Star clicks and text edits update the shared mRate and mNotes
 * fields. Each update sends the full uuid, rate and notes triple.
 */
package im.doit.pro.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.DailyReview;
import im.doit.pro.v4.R;

import java.util.ArrayList;

public class DailyReviewDoneFragment extends Fragment {

    private static final String KEY_UUID = "uuid";
    private static final String KEY_RATE = "rate";
    private static final String KEY_NOTES = "notes";

    private ArrayList<ImageButton> mStarBtns = new ArrayList<>();
    private EditText mReviewComment;
    private String mDailyReviewUUID;
    private int mRate;
    private String mNotes;
    private TopBarChangeListener mTopBarChangeListener;

    /**
     * Receives the whole current state on each call, not only the field that changed.
     */
    public interface TopBarChangeListener {
        public void updateDailyReview(String uuid, int rate, String notes);
    }

    /**
     * Fails at attach time with a descriptive message when the activity does not implement the
     * callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mTopBarChangeListener = (TopBarChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement TopBarChangeListener");
        }
    }

    public static DailyReviewDoneFragment newInstance(DailyReview review) {
        DailyReviewDoneFragment f = new DailyReviewDoneFragment();
        Bundle args = new Bundle();
        args.putString(KEY_UUID, review.getUuid());
        args.putInt(KEY_RATE, review.getRate());
        args.putString(KEY_NOTES, review.getNotes());
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_daily_review_done, container, false);
        initData();
        initView(rootView);
        initViewContent();
        initListener();
        return rootView;
    }

    private void initData() {
        Bundle args = getArguments();
        mDailyReviewUUID = args.getString(KEY_UUID);
        mRate = args.getInt(KEY_RATE);
        mNotes = args.getString(KEY_NOTES);
    }

    /**
     * Finds stars by resource names "star_1" to "star_5"; each tag stores its 1-based position,
     * which onStarClick parses back.
     */
    private void initView(View rootView) {
        ImageButton starBtn = null;
        mStarBtns.clear();
        for (int i = 1; i <= 5; i ++) {
            starBtn = (ImageButton) rootView.findViewById(ViewUtils.getId("star_" +i, "id"));
            starBtn.setTag(i);
            mStarBtns.add(starBtn);
        }
        mReviewComment = (EditText) rootView.findViewById(R.id.review_comment);
    }

    private void initViewContent() {
        setStarViewContent();
        setReviewCommentViewContent();
    }

    /**
     * Selects the first mRate stars and deselects the rest, then notifies the listener, so the
     * initial display also reports the loaded values.
     */
    private void setStarViewContent() {
        int count = 0;
        for (int i = 0; i < mRate; i ++) {
            mStarBtns.get(i).setSelected(true);
            count ++;
        }
        for(; count < mStarBtns.size(); count++){
            mStarBtns.get(count).setSelected(false);
        }
        if (mTopBarChangeListener != null) {
            mTopBarChangeListener.updateDailyReview(mDailyReviewUUID, mRate, mNotes);
        }
    }

    private void setReviewCommentViewContent() {
        mReviewComment.setText(mNotes);
    }

    private void initListener() {
        for(ImageButton b : mStarBtns){
            b.setOnClickListener(onStarClick);
        }

        // Attached after initViewContent has set the text, so the initial setText does not fire
        // this watcher.
        mReviewComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mNotes = editable.toString();
                if (mTopBarChangeListener != null) {
                    mTopBarChangeListener.updateDailyReview(mDailyReviewUUID, mRate, mNotes);
                }
            }
        });
    }

    /**
     * Tapping the highest selected star lowers the rating by one; any other star sets the rating
     * to its position. Example: with rate 3, tapping star 3 gives 2 and tapping star 5 gives 5;
     * with rate 1, tapping star 1 gives 0.
     */
    private View.OnClickListener onStarClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = Integer.parseInt(v.getTag().toString());
            if(v.isSelected() && mRate == pos){
                pos = pos - 1;
            }
            mRate = pos;
            setStarViewContent();
            if (mTopBarChangeListener != null) {
                mTopBarChangeListener.updateDailyReview(mDailyReviewUUID, mRate, mNotes);
            }
        }
    };
}
