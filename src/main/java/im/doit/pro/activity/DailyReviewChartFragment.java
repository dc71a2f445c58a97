/*
 * Summarizes a daily review's tasks into counts and time figures, draws them as a ring pie chart
 * and a bar chart, and shares a screenshot of them. newInstance computes every statistic once and
 * stores it in the fragment arguments. onCreateView reads them back (times divided by 60 and
 * scaled), then either fills both charts or, when no task was counted, shows an empty message
 * instead. The share button stacks an inflated top bar, the live chart area and an inflated logo
 * into one bitmap. It writes that bitmap as a PNG into a directory on external storage, first
 * clearing the files already there, and offers it through an ACTION_SEND chooser.
 */
package im.doit.pro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.DailyReview;
import im.doit.pro.model.TaskReviewInfo;
import im.doit.pro.ui.component.ListViewEmptyView;
import im.doit.pro.ui.component.chart.BarChart;
import im.doit.pro.ui.component.chart.BarChartDescItem;
import im.doit.pro.ui.component.chart.BarChartItem;
import im.doit.pro.ui.component.chart.BarItem;
import im.doit.pro.ui.component.chart.RingPieChart;
import im.doit.pro.ui.component.chart.RingPieChartItem;
import im.doit.pro.utils.Logger;
import im.doit.pro.utils.NumberUtils;
import im.doit.pro.v4.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DailyReviewChartFragment extends Fragment {

    /**
     * Folder under the external storage root that holds share images; every plain file in it is
     * deleted before each new image is saved.
     */
    private final String DIR_NAME = "doit";

    private int mCompletedCount, mUncompletedCount, mDeferredCount;
    /**
     * Float so that count / total in getRingChartPercentage yields a fraction instead of an
     * integer quotient; it only includes tasks matching one of the three states.
     */
    private float mTotalCount;
    /**
     * Time fields hold the stored seconds-style values divided by 60 and passed through
     * setTimeScale.
     */
    private float mMaxEstimatedTime, mTotalEstimatedTime;
    private float mMaxSpentTime, mTotalSpentTime;
    private float mAverageEstimatedTime, mAverageSpentTime;
    private BarChart barChartView;
    private RingPieChart ringPieChartView;
    private Button mShareBtn;
    private ListViewEmptyView mEmptyMsgView;
    private LinearLayout mChartWrap;

    /**
     * Statistics go into the arguments Bundle rather than fields, so a fragment recreated by the
     * framework still has them.
     */
    public static DailyReviewChartFragment newInstance(DailyReview review) {
        DailyReviewChartFragment f = new DailyReviewChartFragment();
        Bundle args = buildArgs(review);
        f.setArguments(args);
        return f;
    }

    /**
     * Each task is counted at most once, with completed checked before deferred and deferred
     * before uncompleted. Example: completed tasks estimated at 600, 1200 and 0 plus one deferred
     * task give completed 3, deferred 1, total 1800, max 1200 and average 600.
     */
    private static Bundle buildArgs(DailyReview review) {
        Bundle args = new Bundle();

        int completed_count = 0;
        int uncompleted_count = 0;
        int deferred_count = 0;

        float total_estimated_time = 0.0f;
        float total_spent_time = 0.0f;
        float max_estimated_time = 0.0f;
        float max_spent_time = 0.0f;
        float average_estimated_time = 0.0f;
        float average_spent_time = 0.0f;

        // A null list leaves every value at zero, which later selects the empty view.
        if (review.getTaskReviewInfos() != null) {
            for (TaskReviewInfo i: review.getTaskReviewInfos()) {
                if (i.isCompleted()) {
                    completed_count ++;
                } else if (i.isDeferred()) {
                    deferred_count ++;
                } else if (i.isUncompleted()) {
                    uncompleted_count ++;
                }

                float estimatedTime = i.getEstimatedTime();
                float spentTime = i.getSpentTime();
                // Placed after the counting so unfinished tasks still count toward the pie chart
                // but add nothing to the time figures.
                if (!i.isCompleted())
                    continue;
                max_estimated_time = Math.max(max_estimated_time, estimatedTime);
                total_estimated_time += estimatedTime;
                max_spent_time = Math.max(max_spent_time, spentTime);
                total_spent_time += spentTime;
            }

            // Averages stay 0 when nothing was completed, which avoids dividing by zero.
            if (completed_count > 0) {
                average_estimated_time = total_estimated_time / completed_count;
                average_spent_time = total_spent_time / completed_count;
            }
        }

        // These keys must match the ones read in initData.
        args.putInt("completed_count", completed_count);
        args.putInt("uncompleted_count", uncompleted_count);
        args.putInt("deferred_count", deferred_count);
        args.putFloat("total_estimated_time", total_estimated_time);
        args.putFloat("max_estimated_time", max_estimated_time);
        args.putFloat("average_estimated_time", average_estimated_time);
        args.putFloat("total_spent_time", total_spent_time);
        args.putFloat("max_spent_time", max_spent_time);
        args.putFloat("average_spent_time", average_spent_time);

        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_daily_review_statistics, container, false);
        init(rootView);
        return rootView;
    }

    /**
     * initData must run before initViewContent because the drawing reads its fields; initView must
     * run before initViewContent and initListener because both touch the found views.
     */
    private void init(View rootView) {
        initData();
        initView(rootView);
        initViewContent();
        initListener();
    }

    /**
     * Expects arguments built by newInstance. Example: a stored total of 5430 becomes 90.5 after
     * dividing by 60, then goes through setScale with scale 1.
     */
    private void initData() {
        Bundle args = getArguments();

        mCompletedCount = args.getInt("completed_count", 0);
        mUncompletedCount = args.getInt("uncompleted_count", 0);
        mDeferredCount = args.getInt("deferred_count", 0);

        mTotalCount = mCompletedCount + mUncompletedCount + mDeferredCount;

        mMaxEstimatedTime = args.getFloat("max_estimated_time", 0) / 60;
        mMaxEstimatedTime = setTimeScale(mMaxEstimatedTime);

        mTotalEstimatedTime = args.getFloat("total_estimated_time", 0.0f) / 60;
        mTotalEstimatedTime = setTimeScale(mTotalEstimatedTime);

        mMaxSpentTime = args.getFloat("max_spent_time", 0.0f) / 60;
        mMaxSpentTime = setTimeScale(mMaxSpentTime);

        mTotalSpentTime = args.getFloat("total_spent_time", 0.0f) / 60;
        mTotalSpentTime = setTimeScale(mTotalSpentTime);

        mAverageEstimatedTime = args.getFloat("average_estimated_time", 0.0f) / 60;
        mAverageEstimatedTime = setTimeScale(mAverageEstimatedTime);
        mAverageSpentTime = args.getFloat("average_spent_time", 0.0f) / 60;
        mAverageSpentTime = setTimeScale(mAverageSpentTime);
    }

    private void initView(View rootView) {
        mChartWrap = (LinearLayout) rootView.findViewById(R.id.chart_wrap);
        barChartView = (BarChart) rootView.findViewById(R.id.barchart);
        ringPieChartView = (RingPieChart) rootView.findViewById(R.id.ring_pie_chart);
        mShareBtn = (Button) rootView.findViewById(R.id.share_btn);
        mEmptyMsgView = (ListViewEmptyView) rootView.findViewById(R.id.empty_wrap);
    }

    private void initViewContent(){
        // Zero only when no task was completed, uncompleted or deferred.
        if (mTotalCount != 0) {
            // 如果不是全部无进展任务，加载分享按钮和图表
            mShareBtn.setVisibility(View.VISIBLE);
            mChartWrap.setVisibility(View.VISIBLE);
            drawRingPieChart();
            drawBarChart();
        } else {
            // 如果全部任务均无进展，加载空白提示
            mShareBtn.setVisibility(View.GONE);
            mChartWrap.setVisibility(View.GONE);
            // showEmptyView hides the share button and chart area again and makes the empty
            // message visible.
            mEmptyMsgView.setBody(ViewUtils.getText(R.string.empty_daily_review_result));
            showEmptyView();
        }
    }

    private void showEmptyView() {
        mShareBtn.setVisibility(View.GONE);
        mChartWrap.setVisibility(View.GONE);
        mEmptyMsgView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds three groups labelled total, max and average. Each group has an estimated bar with
     * fill, text colour and a stroke, and a spent bar in a single colour. The two legend entries
     * reuse those same styles so they match the bars.
     */
    private void drawBarChart() {
        float strokeWidth = ViewUtils.getDimens(R.dimen.bar_chart_stroke_width);
        ArrayList<BarChartItem> chartItems = new ArrayList<BarChartItem>();
        BarChartItem totalChartItem = new BarChartItem(R.string.total);
        ArrayList<BarItem> totalBarItems = new ArrayList<BarItem>();
        totalBarItems.add(new BarItem(mTotalEstimatedTime,
                R.color.bar_chart_estimated_bar_fill_color,
                R.color.bar_chart_estimated_bar_text_color,
                strokeWidth,
                R.color.bar_chart_estimated_stroke_color));
        totalBarItems.add(new BarItem(mTotalSpentTime, R.color.bar_chart_spent_color, R.color.bar_chart_spent_color));
        totalChartItem.setItems(totalBarItems);
        chartItems.add(totalChartItem);

        BarChartItem maxChartItem = new BarChartItem(R.string.max);
        ArrayList<BarItem> maxBarItems = new ArrayList<BarItem>();
        maxBarItems.add(new BarItem(mMaxEstimatedTime,
                R.color.bar_chart_estimated_bar_fill_color,
                R.color.bar_chart_estimated_bar_text_color,
                strokeWidth,
                R.color.bar_chart_estimated_stroke_color));
        maxBarItems.add(new BarItem(mMaxSpentTime, R.color.bar_chart_spent_color, R.color.bar_chart_spent_color));
        maxChartItem.setItems(maxBarItems);
        chartItems.add(maxChartItem);

        BarChartItem averageChartItem = new BarChartItem(R.string.average);
        ArrayList<BarItem> averageBarItems = new ArrayList<BarItem>();
        averageBarItems.add(new BarItem(mAverageEstimatedTime,
                R.color.bar_chart_estimated_bar_fill_color,
                R.color.bar_chart_estimated_bar_text_color,
                strokeWidth,
                R.color.bar_chart_estimated_stroke_color));
        averageBarItems.add(new BarItem(mAverageSpentTime, R.color.bar_chart_spent_color, R.color.bar_chart_spent_color));
        averageChartItem.setItems(averageBarItems);

        chartItems.add(averageChartItem);

        ArrayList<BarChartDescItem> barChartDescItems = new ArrayList<BarChartDescItem>();

        barChartDescItems.add(new BarChartDescItem(R.string.estimated,
                R.color.bar_chart_estimated_bar_fill_color,
                R.color.bar_chart_estimated_stroke_color,
                strokeWidth));
        barChartDescItems.add(new BarChartDescItem(R.string.spent, R.color.bar_chart_spent_color));

        barChartView.setBars(chartItems);
        barChartView.setBarDescs(barChartDescItems);
    }

    /**
     * Completed and uncompleted slices are fractions of the total; the deferred slice is the
     * remainder 1 - sum, so the three always add up to 1 after rounding. Example: counts 1, 1, 1
     * give 0.333 and 0.333 if setScale returns that, and deferred gets 0.334.
     */
    private void drawRingPieChart() {
        ArrayList<RingPieChartItem> items = new ArrayList<RingPieChartItem>();
        float sum = 0;

        // completed
        float completedValue = getRingChartPercentage(mCompletedCount, mTotalCount);
        RingPieChartItem item1 = new RingPieChartItem(R.string.completed,
                completedValue,
                R.color.ring_chart_completed_color);
        items.add(item1);

        sum += completedValue;

        // uncompleted
        float uncompletedvalue = getRingChartPercentage(mUncompletedCount, mTotalCount);
        RingPieChartItem item2 = new RingPieChartItem(R.string.uncompleted,
                uncompletedvalue,
                R.color.ring_chart_uncompleted_color);
        items.add(item2);

        sum += uncompletedvalue;

        // deferred
        float deferredValue = 1 - sum;
        RingPieChartItem item3 = new RingPieChartItem(R.string.deferred,
                deferredValue,
                R.color.ring_chart_deferred_color);
        items.add(item3);

        ringPieChartView.setDatas(items);
    }

    /**
     * Returns 0 without dividing when either argument is zero; otherwise passes value / totalCount
     * to NumberUtils.setScale with scale 3.
     */
    private float getRingChartPercentage(float value, float totalCount) {
        float result = 0;
        if (value != 0 && totalCount != 0) {
            result = NumberUtils.setScale(3, value / totalCount);
        }
        return result;
    }

    /**
     * Passes scale 1 to NumberUtils.setScale for every displayed time value.
     */
    private float setTimeScale(float v) {
        return NumberUtils.setScale(1, v);
    }

    private void initListener() {
        mShareBtn.setOnClickListener(onShareClick);
    }

    /**
     * Builds the share image from three bitmaps stacked top to bottom. If saving fails it logs and
     * returns before any chooser is shown. The image goes out as a file Uri in EXTRA_STREAM.
     */
    private View.OnClickListener onShareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bitmap bitmapTopbar = createShareTopbar();
            Bitmap bitmapMiddle = getBitmapFromView(mChartWrap);
            Bitmap bitmapBottom = createShareLogoBitmap();
            Bitmap fullBitmap = joinBitmaps(bitmapTopbar, bitmapMiddle, bitmapBottom);
            File file = saveBitmapToFile(fullBitmap);
            if (file == null) {
                Logger.e("convert image to file failed.");
                return;
            }

            Uri imageUri = Uri.fromFile(file);
            Intent share_intent = new Intent();
            share_intent.setAction(Intent.ACTION_SEND);
            share_intent.setType("image/*");
            share_intent.putExtra(Intent.EXTRA_STREAM, imageUri);//传输图片或者文件 采用流的方式
            startActivity(Intent.createChooser(share_intent, ""));
        }
    };

    /**
     * Names the file after the current time in milliseconds plus ".png". Any exception in
     * creating, writing or closing returns null, which onClick treats as failure.
     */
    private File saveBitmapToFile(Bitmap bitmap) {
        File imageDir;
        File imageFile;
        OutputStream os;

        try {
            String timeStampStr = String.valueOf(System.currentTimeMillis());
            String imageFileStr = timeStampStr + ".png";
            imageDir = createDirIfNotExists(DIR_NAME);
            // Removes earlier share images so only the newest one stays in the folder.
            deleteHistoryFiles(imageDir);
            imageFile = new File(imageDir, imageFileStr);
            imageFile.createNewFile();
            os = null;
            try {
                os = new FileOutputStream(imageFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // PNG is lossless, so Android ignores the quality argument of 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return imageFile;
    }

    /**
     * Deletes only plain files directly inside the folder; subdirectories and their contents are
     * left alone. A missing folder returns at once.
     */
    private void deleteHistoryFiles(File path) {
        if (!path.exists()) return;
        File[] files = path.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                continue;
            } else {
                files[i].delete();
            }
        }
    }

    /**
     * Returns null when the folder is missing and mkdirs fails; an existing folder is returned as
     * is.
     */
    private File createDirIfNotExists(String dirName) {
        File file = new File(Environment.getExternalStorageDirectory(), dirName);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                file = null;
            }
        }
        return file;
    }

    /**
     * view转换为bitmap
     * @param view
     */
    private Bitmap getBitmapFromView(View view) {
        return ViewUtils.getBitmapFromView(view);
    }

    /**
     * Top bar height is fixed to the action bar dimension; its width comes from createBitmap.
     */
    private Bitmap createShareTopbar() {
        return createBitmap(R.layout.layout_share_topbar,
                View.MeasureSpec.makeMeasureSpec((int)ViewUtils.getDimens(R.dimen.actionbar_height), View.MeasureSpec.EXACTLY));
    }

    /**
     * UNSPECIFIED height lets the logo layout take its own natural height.
     */
    private Bitmap createShareLogoBitmap() {
        return createBitmap(R.layout.layout_share_logo,
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    /**
     * Inflates without a parent and measures at exactly mChartWrap's current width, so the top bar
     * and logo line up with the chart image. The chart area therefore has to be laid out already.
     * The view is laid out at the origin and drawn into an ARGB_8888 bitmap.
     */
    private Bitmap createBitmap(int res, int heightSpec) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(res, null);
        view.measure(View.MeasureSpec.makeMeasureSpec(mChartWrap.getWidth(), View.MeasureSpec.EXACTLY), heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        view.draw(c);
        return bitmap;
    }

    /**
     * The canvas is as wide as the widest part and as tall as all three combined; the white fill
     * shows wherever a part is narrower. Example: heights 56, 800 and 120 give 976, with the
     * middle drawn at y 56 and the bottom at y 856.
     */
    private Bitmap joinBitmaps(Bitmap bitmapTop, Bitmap bitmapMiddle, Bitmap bitmapBottom) {
        int topWidth = bitmapTop.getWidth();
        int topHeight = bitmapTop.getHeight();
        int middleWidth = bitmapMiddle.getWidth();
        int middleHeight = bitmapMiddle.getHeight();
        int bottomWidth = bitmapBottom.getWidth();
        int bottomHeight = bitmapBottom.getHeight();
        int width = Math.max(Math.max(topWidth, middleWidth), bottomWidth);
        int height = topHeight + middleHeight + bottomHeight;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmapTop, 0, 0, null);
        canvas.drawBitmap(bitmapMiddle, 0, topHeight, null);
        canvas.drawBitmap(bitmapBottom, 0, topHeight + middleHeight, null);
        canvas.save();
        canvas.restore();
        return bitmap;
    }
}
