/*
 * Lets the user set the widget text size, background color and background opacity, each stored
 * through LocalSettings. Text size and color are picked from dialogs whose item index maps into
 * parallel name and value arrays; the seek bar saves its progress as it moves. After each dialog
 * pick, the label is read back from LocalSettings. onPause calls DoitApp.refreshWidget so the
 * widgets take on the new style when the screen is left.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import im.doit.pro.activity.listener.OnLayoutClickListener;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.ui.component.LabelTextView;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.v4.R;

public class WidgetStyleSettingsActivity extends BaseActivity {

    private final String[] textSizeMenuNames = {ViewUtils.getText(R.string.widget_large),
            ViewUtils.getText(R.string.widget_medium),
            ViewUtils.getText(R.string.widget_small)};

    /**
     * Parallel to textSizeMenuNames: index 0 is large at 1.125f, 1 is medium at 1f and 2 is small
     * at 0.875f, so picking dialog item 2 saves 0.875f.
     */
    private final float[] textSizeValues = {1.125f, 1f, 0.875f};

    private final String[] backgroundColorMenuNames = {ViewUtils.getText(R.string.white),
            ViewUtils.getText(R.string.black)};

    /**
     * Parallel to backgroundColorMenuNames, so dialog item 0, white, saves "#ffffff".
     */
    private final String[] backgroundColorValues = {"#ffffff", "#000000"};

    private LabelTextView mTextSizeView;
    private LabelTextView mBackgroundColorView;

    private SeekBar mBackgroundAlphaView;

    private OnLayoutClickListener onTextSizeClick = new OnLayoutClickListener() {
        @Override
        public void click(View view) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(WidgetStyleSettingsActivity.this);
            builder.setItems(textSizeMenuNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    LocalSettings.saveWidgetFontScale(textSizeValues[i]);

                    setTextSizeViewContent();
                }
            });

            AlertDialogUtils.showDialog(builder);
        }
    };

    private OnLayoutClickListener onBackgroundColorClick = new OnLayoutClickListener() {
        @Override
        public void click(View view) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(WidgetStyleSettingsActivity.this);
            builder.setItems(backgroundColorMenuNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    LocalSettings.saveWidgetBGColor(backgroundColorValues[i]);

                    setBackgroundColorViewContent();
                }
            });

            AlertDialogUtils.showDialog(builder);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_widget_style_settings);

        init();
    }

    @Override
    protected void onPause() {
        // Runs on every pause, whether or not a setting changed, so edits made here reach the
        // widgets once the screen is left or covered.
        DoitApp.refreshWidget();

        super.onPause();
    }

    /**
     * Views are found first because the content and listener steps use them; listeners are
     * attached last, so setting the seek bar's initial progress does not call saveWidgetBGAlpha.
     */
    private void init() {
        initView();
        initViewContent();
        initListener();
    }

    private void initView() {
        initActionBar();

        mTextSizeView = findViewById(R.id.text_size);
        mBackgroundColorView = findViewById(R.id.background_color);

        mBackgroundColorView.setBackgroundResource(android.R.color.transparent);

        mBackgroundAlphaView = findViewById(R.id.background_alpha);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.widget_style);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
    }

    private void initViewContent() {
        setTextSizeViewContent();
        setBackgroundColorViewContent();
        setBackgroundAlphaViewContent();
    }

    private void setBackgroundAlphaViewContent() {
        int alpha = LocalSettings.getWidgetBGAlpha();
        mBackgroundAlphaView.setProgress(alpha);
    }

    private void setBackgroundColorViewContent() {
        String bgColor = LocalSettings.getWidgetBGColor();

        // pos stays -1 when the stored color is none of the listed strings; the match is an exact
        // String.equals, so "#FFFFFF" would not match "#ffffff".
        int pos = -1;
        for (int i = 0; i < backgroundColorValues.length; i++) {
            if (backgroundColorValues[i].equals(bgColor)) {
                pos = i;
                break;
            }
        }

        // Unknown color: leave the label as it is
        if (pos == -1) {
            return;
        }

        mBackgroundColorView.setText(backgroundColorMenuNames[pos]);
    }

    private void setTextSizeViewContent() {
        float textSize = LocalSettings.getWidgetFontScale();

        int pos = -1;
        for (int i = 0; i < textSizeValues.length; i++) {
            // Exact float comparison works because saved scales come from this same array; a
            // stored 1f matches index 1 and shows the medium label.
            if (textSizeValues[i] == textSize) {
                pos = i;
                break;
            }
        }

        // Unknown scale: leave the label as it is
        if (pos == -1) {
            return;
        }

        mTextSizeView.setText(textSizeMenuNames[pos]);
    }

    private void initListener() {
        mTextSizeView.setOnLayoutClickListener(onTextSizeClick);
        mBackgroundColorView.setOnLayoutClickListener(onBackgroundColorClick);
        mBackgroundAlphaView
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // Saves on every progress change, including each step of a drag, not only
                        // when the thumb is released.
                        LocalSettings.saveWidgetBGAlpha(i);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
    }
}
