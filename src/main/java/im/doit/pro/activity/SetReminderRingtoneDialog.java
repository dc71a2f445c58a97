/*
 * Shows a dialog where the user picks a reminder ringtone or mute and toggles vibration, previews
 * the sound on each pick, and saves both choices to shared preferences only when OK is pressed.
 * onCreateView loads the saved values into isVibrate and urlRingtone, then builds the list. The
 * adapter reads those two fields to mark rows, while the row click handler and the vibrate switch
 * write them back. Row 0 is the vibrate switch, row 1 is mute, and the remaining rows are
 * ringtones. One Ringtone field holds the current preview, which is stopped on pause, dismiss and
 * cancel.
 */
package im.doit.pro.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.ui.component.DSwitch;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.utils.RingtoneUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SetReminderRingtoneDialog extends DialogFragment {
    private View mLayoutView;
    private Button cancelBtn;
    private Button okBtn;
    private ListView listView;

    private ViewAdapter listAdapter;

    /**
     * Working copy of the vibrate flag, loaded from LocalSettings and changed by the row switch;
     * it reaches preferences only through the OK handler.
     */
    private boolean isVibrate;
    /**
     * Selected ringtone URI as a string. Null or empty means mute. getView compares each row's URL
     * against it to decide which row is checked.
     */
    private String urlRingtone = null;

    /**
     * The sound currently being previewed. setRingtone replaces it and stopPlay clears it.
     */
    private Ringtone ringtone;

    private OnSetReminderRingtoneFinishListener mOnFinishListener;

    public void setOnSetReminderRingtoneFinishListener(OnSetReminderRingtoneFinishListener mOnFinishListener) {
        this.mOnFinishListener = mOnFinishListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Doit_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // initView must run before setViewContent and initListener, because those use listView and
        // the buttons it looks up. initData fills the fields the adapter reads when rows are
        // drawn.
        mLayoutView = inflater.inflate(R.layout.dialog_for_setting_reminder_ringtone, container, false);

        initData();
        initView();
        setViewContent();
        initListener();

        return mLayoutView;
    }

    @Override
    public void onPause() {
        // Stops the preview so it does not keep sounding after the dialog leaves the foreground.
        stopPlay();
        super.onPause();
    }

    private void initView() {
        ((TextView) mLayoutView.findViewById(androidx.media.R.id.title)).setText(R.string.reminder_ringtone);

        listView = (ListView) mLayoutView.findViewById(R.id.list_view);
        cancelBtn = (Button) mLayoutView.findViewById(R.id.cancel_btn);
        okBtn = (Button) mLayoutView.findViewById(R.id.ok_btn);
    }

    private void initData() {
        isVibrate = LocalSettings.isVibrate();
    	urlRingtone = LocalSettings.getUrlRingtone();
    }

    private void setViewContent() {
        listAdapter = new ViewAdapter(getActivity());
        listView.setAdapter(listAdapter);
    }

    private void initListener() {
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Each row's tag holds its URL: "" for mute and the ringtone URI for the others.
            	// Row 0 has a null tag but is disabled by isEnabled, so it never reaches this
            	// handler. notifyDataSetChanged then redraws the rows so the check marks follow
            	// the new urlRingtone.
            	setRingtone(view.getTag().toString());
            	listAdapter.notifyDataSetChanged();
            }
        });

        cancelBtn.setOnClickListener(onCancalClick);
        okBtn.setOnClickListener(onOKClick);
    }

    private View.OnClickListener onCancalClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissAllowingStateLoss();
        }
    };

    private View.OnClickListener onOKClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	saveVibrate(isVibrate);
        	// The mute row stores "" in urlRingtone, so it is turned into null here. Android's
        	// putString with null removes the key, and the listener also receives null for mute.
        	if (StringUtils.isEmpty(urlRingtone)) {
        		urlRingtone = null;
        	}
        	SharedPreferences.Editor editor = DoitApp.pref().edit();
			editor.putString("reminder_ringtone_uri", urlRingtone);
			editor.apply();

			if(mOnFinishListener != null) {
            	mOnFinishListener.finish(isVibrate, urlRingtone);
            }
			
			dismissAllowingStateLoss();
        }
    };
    
    private void saveVibrate(boolean isVibrate) {
        // Written through its own editor and applied asynchronously, separately from the ringtone
        // URI.
        SharedPreferences.Editor editor = DoitApp.pref().edit();
        editor.putBoolean("reminder_vibrate", isVibrate);
        editor.apply();
    }

    /**
     * Maps list positions to rows: 0 is vibrate, 1 is mute, and 2 onward are ringtones. For
     * example, with three ringtones getCount is 5, and position 4 reads ringtoneNames index 2.
     */
    private class ViewAdapter extends BaseAdapter {

        private static final int TYPE_VIBRATE = 0;
        private static final int TYPE_RINGTONE_URL = 1;

        /**
         * Maps display name to URI. The constructor replaces it with the map from RingtoneUtils.
         * Its key order fixes the display order.
         */
        private LinkedHashMap<String, String> ringtones = new LinkedHashMap<String, String>();

        private List<String> ringtoneNames;

        public ViewAdapter(Context context) {
            super();

            ringtones = RingtoneUtils.getRingtonesName(context);
            // Keys are copied into a list so getView can look a name up by position.
            ringtoneNames = new ArrayList<String>(ringtones.keySet());
        }

        // the vibrate and mute rows come before the ringtones
        @Override
        public int getCount() {
            return ringtones.size() + 2;
        }

        @Override
        public Object getItem(int position) {
            // Rows are built from the position in getView, so no item object is needed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types keep the list from recycling a VibrateViewHolder into a ringtone row
            // or the reverse, which the cast in getView depends on.
            if (position != 0) {
                return TYPE_RINGTONE_URL;
            }
            return TYPE_VIBRATE;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            int type = getItemViewType(position);
            if (convertView == null) {
                if (type == TYPE_VIBRATE) {
                    holder = new VibrateViewHolder(getActivity());
                } else {
                    holder = new RingtoneViewHolder(getActivity());
                }
            } else {
                // The recycled row view is itself the holder, because ViewHolder extends
                // RelativeLayout.
                holder = (ViewHolder) convertView;
            }
            String name = "";
            String url = null;
            boolean isCheck = false;
            if (position == 0) {
                name = ViewUtils.getText(R.string.vibrate);
                isCheck = isVibrate;
            } else if (position == 1) {
                name = ViewUtils.getText(R.string.mute);
                // Mute counts as checked whenever no ringtone is chosen. Its "" tag makes
                // setRingtone stop the preview without playing anything.
                isCheck = StringUtils.isEmpty(urlRingtone);
                url = "";
            } else {
                name = ringtoneNames.get(position - 2);
                url = ringtones.get(name);

                // A ringtone row is checked only on an exact string match between its URI and
                // urlRingtone.
                if (urlRingtone != null && urlRingtone.equals(url)) {
                    isCheck = true;
                } else {
                    isCheck = false;
                }
            }
            if (type == TYPE_RINGTONE_URL) {
            	// Only list rows use the ListView checked state. The vibrate row shows its state
            	// through its switch instead.
            	listView.setItemChecked(position, isCheck);
            }

            holder.setViewContent(name, isCheck, url);

            return holder;
        }

        @Override
        public boolean isEnabled(int position) {
            // Row 0 is disabled as a list item, so its value changes only through the switch
            // inside it.
            if (position == 0) {
                return false;
            }
            return super.isEnabled(position);
        }

        private abstract class ViewHolder extends RelativeLayout {

            public ViewHolder(Context context) {
                super(context);
            }

            public abstract void setViewContent(String name, boolean isCheck, String url);
        }

        private class VibrateViewHolder extends ViewHolder {

            public TextView nameTV;

            public DSwitch swithBtn;

            public VibrateViewHolder(Context context) {
                super(context);
                inflate(context, R.layout.dialog_with_listview_item_with_switch, this);

                nameTV = (TextView) findViewById(R.id.name);
                swithBtn = (DSwitch) findViewById(R.id.switch_btn);

                swithBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isCheck) {
                        // The switch writes the flag straight into the dialog's field. The value
                        // is persisted only if OK is pressed later.
                        isVibrate = isCheck;
                    }
                });
            }

            @Override
            public void setViewContent(String name, boolean isCheck, String url) {
                nameTV.setText(name);
                swithBtn.setChecked(isCheck);
                // The vibrate row gets a null tag, since getView passes no URL for position 0.
                setTag(url);
            }
        }

        private class RingtoneViewHolder extends ViewHolder {

            public TextView nameTV;

            public RingtoneViewHolder(Context context) {
                super(context);
                inflate(context, R.layout.dialog_with_listview_item, this);

                nameTV = (TextView) findViewById(R.id.name);
            }

            @Override
            public void setViewContent(String name, boolean isCheck, String url) {
                nameTV.setText(name);
                // isCheck is not used here, because getView sets the checked state through
                // listView.setItemChecked.
                setTag(url);
            }
        }
    }

    /**
     * Records the pick, stops any running preview, and plays the new URI only if it is not empty.
     * If RingtoneManager returns no Ringtone for the URI, nothing plays.
     */
    private void setRingtone(String urlString) {
    	urlRingtone = urlString;
    	stopPlay();

    	if (!TextUtils.isEmpty(urlRingtone)) {
    		if(urlRingtone != null) {
    			ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(urlRingtone));
    		}
    		
    		if(ringtone != null) {
    			ringtone.play();
    		}
    	}
    }

    @Override
    public void dismiss() {
    	// Stops the preview before dismissing through this method.
    	stopPlay();
    	super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    	// Runs when the dialog is cancelled, for example by the back key, and silences the
    	// preview.
    	stopPlay();
    	super.onCancel(dialog);
    }

    private void stopPlay() {
    	// The reference is cleared only when the sound is still playing. A preview that has
    	// already finished stays in the field until setRingtone replaces it.
    	if (ringtone != null && ringtone.isPlaying()) {
    		ringtone.stop();
    		ringtone = null;
        }
    }

    public interface OnSetReminderRingtoneFinishListener {
    	/**
    	 * Receives the vibrate flag and the ringtone URI, which is null for mute.
    	 */
    	void finish(boolean isVibrate, String urlRingtone);
    }
}
