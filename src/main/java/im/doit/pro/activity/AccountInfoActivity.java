/*
 * Shows and edits the signed-in user's profile: avatar, nickname, gender, birthday, account,
 * email, server region and paid-plan expiry. Edits made on other screens come back through
 * onActivityResult, keyed by the REQUEST_ constants, and each result refreshes only the view it
 * affects. Avatar photos, taken with the camera or picked from the gallery, are downsampled,
 * stored as PNG bytes and handed to DoitService for upload. Logout either happens at once or waits
 * for a sync, finishing in afterSync once the sync reports back.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import im.doit.pro.activity.listener.OnLayoutClickListener;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.User;
import im.doit.pro.service.DoitService;
import im.doit.pro.ui.component.DRoundedAvatarView;
import im.doit.pro.ui.component.LabelArrowButton;
import im.doit.pro.ui.component.LabelTextView;
import im.doit.pro.ui.component.SelectDateTimeDialog;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.BroadcastUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;

public class AccountInfoActivity extends BaseActivityRegisterSyncFinish {

	private RelativeLayout avatarWrap;
	private DRoundedAvatarView avatarView;

	private LabelTextView nickNameView;
	private LabelTextView genderView;
	private LabelTextView birthdayView;

	private LabelTextView userNameView;
	private LabelTextView emailView;

	private LabelTextView serverView;

	private LabelTextView proExpiresOnView;
	private LabelArrowButton renewBtn;

	/**
	 * Profile shown and edited on this screen, fetched once in initData.
	 */
	private User user;
	/**
	 * Shown while the pre-logout sync runs and dismissed in afterSync.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Holds whichever menu dialog was shown last, the avatar menu or the logout menu, so the
	 * logout handlers can dismiss it.
	 */
	private AlertDialog logoutDialog;


	/**
	 * These request codes tell onActivityResult which child screen is returning, so each must be
	 * distinct.
	 */
	private final int REQUEST_NICKNAME_EDIT = 0;
	private final int REQUEST_GENDER_EDIT = 1;
	private final int REQUEST_TAKE_PHOTO = 2;
	private final int REQUEST_CHOOSE_PHOTO = 3;
	private final int REQUEST_RENEW = 4;

	/**
	 * Absolute path of the file the camera is asked to write its photo to.
	 */
	private String photoPath;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_info);

		if (savedInstanceState != null) {
			photoPath = savedInstanceState.getString("photoPath");
		}

		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoPath", photoPath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is read only on RESULT_OK, since a cancelled result may arrive without an intent.
		switch (requestCode) {
			case REQUEST_NICKNAME_EDIT:
				if (resultCode == Activity.RESULT_OK) {
					// Saves the nickname returned by the edit screen before refreshing the label,
					// so the label shows the stored value.
					user.setNickname(data.getStringExtra("nickname"));
					DoitApp.persist().userDao.updateAndSaveLog(user);
					setNicknameViewContent();
				}
				break;

			case REQUEST_GENDER_EDIT:
				if (resultCode == Activity.RESULT_OK) {
					// This path refreshes the label only and saves nothing.
					setGenderViewContent();
				}
				break;

			case REQUEST_TAKE_PHOTO:
				if (resultCode == Activity.RESULT_OK) {
					// photoPath is set in takePhoto just before the camera starts. It is kept in the
					// saved instance state, so a recreated activity restores it in onCreate.
					saveAvatar(photoPath);
				}
				break;

			case REQUEST_CHOOSE_PHOTO:
				if (resultCode == Activity.RESULT_OK) {
					Uri originalUri = data.getData();
					if (originalUri == null) {
						return;
					}

					// The data column of the picked row is read as the file path, if present.
					String imgPath = null;
					// file: URIs carry the path directly. Any other URI is queried through the
					// content resolver.
					if ("file".equals(originalUri.getScheme())) {
						imgPath = originalUri.getPath();
					}
					Cursor cursor = imgPath != null ? null : getContentResolver().query(originalUri, null, null, null, null);
					if (cursor != null) {
						int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						// A missing column (index -1) or an empty cursor leaves imgPath null.
						if (index >= 0 && cursor.moveToFirst()) {
							imgPath = cursor.getString(index);
						}
						cursor.close();
					}

					saveAvatar(imgPath);
				}
				break;

			case REQUEST_RENEW:
				if (resultCode == Activity.RESULT_OK) {
					setProExpiresOnViewContent();
				}
				break;

			default:
				// do nothing
				break;
		}

		// Results are passed to the base class after local handling, except when a picked photo
		// has no URI, which returns early above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * user must be loaded before the views are filled, and the listeners are attached last.
	 */
	private void init() {
		initData();
		initView();
		initViewContent();

		initListener();
	}

	private void initData() {
		user = DoitApp.user();
	}

	private void initView() {
		initActionBar();

		avatarWrap = (RelativeLayout) findViewById(R.id.avatar_wrap);
		avatarView = (DRoundedAvatarView) avatarWrap.findViewById(R.id.my_avatar);

		nickNameView = (LabelTextView) findViewById(R.id.nickname);
		genderView = (LabelTextView) findViewById(R.id.gender);
		birthdayView = (LabelTextView) findViewById(R.id.birthday);
		birthdayView.setBackgroundResource(android.R.color.white);

		userNameView = (LabelTextView) findViewById(R.id.username);
		emailView = (LabelTextView) findViewById(R.id.email);

		serverView = (LabelTextView) findViewById(R.id.server);
		serverView.setBackgroundResource(android.R.color.white);

		proExpiresOnView = (LabelTextView) findViewById(R.id.pro_expires_on);
		renewBtn = (LabelArrowButton) findViewById(R.id.renew_btn);
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.account_info);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
	}

	private void initViewContent() {
		// Reads the avatar and email from DoitApp.user() rather than the user field.
		avatarView.setAvatar(DoitApp.user().getAvatar(), DoitApp.user().getEmail());

		setNicknameViewContent();
		setGenderViewContent();
		setBirthdayViewContent();

		setUsernameViewContent();
		setEmailViewContent();

		setServerViewContent();

		setProExpiresOnViewContent();
		setRenewBtnViewContent();

		ViewUtils.setChildBackground((RelativeLayout) findViewById(R.id.block_1));
		ViewUtils.setChildBackground((RelativeLayout) findViewById(R.id.block_2));
		ViewUtils.setChildBackground((RelativeLayout) findViewById(R.id.block_3));
	}

	private void setNicknameViewContent() {
		nickNameView.setText(user.getNickname());
	}

	/**
	 * Any other gender value, including null, shows the unset label.
	 */
	private void setGenderViewContent() {
		int gen = R.string.unset;
		if ("female".equals(user.getGender())) {
			gen = R.string.female;
		} else if ("male".equals(user.getGender())) {
			gen = R.string.male;
		}

		genderView.setText(ViewUtils.getText(gen));
	}

	private void setBirthdayViewContent() {
		birthdayView.setText(DateUtils.formatDate(user.getBirthday()));
	}

	private void setUsernameViewContent() {
		userNameView.setText(user.getAccount());
	}

	private void setEmailViewContent() {
		emailView.setText(user.getEmail());
	}

	/**
	 * Only the two known server values set a label. Any other value leaves the view's text
	 * unchanged.
	 */
	private void setServerViewContent() {
		String server = PrefUtils.getServer();
		if ("japan".equals(server)) {
			serverView.setText(ViewUtils.getText(R.string.international));
		} else if ("china".equals(server)) {
			serverView.setText(ViewUtils.getText(R.string.mainland_china));
		}
	}

	/**
	 * The expiry date and the renew button are shown only when the user has a paid end date.
	 */
	private void setProExpiresOnViewContent() {
		Calendar calendar = DoitApp.user().getPayEndAt();
		if (calendar != null) {
			proExpiresOnView.setVisibility(View.VISIBLE);
			proExpiresOnView.setText(DateUtils.formatDate(calendar));
		} else {
			proExpiresOnView.setVisibility(View.GONE);
		}
	}

	private void setRenewBtnViewContent() {
		if (DoitApp.user().getPayEndAt() != null) {
			renewBtn.setVisibility(View.VISIBLE);
		} else {
			renewBtn.setVisibility(View.GONE);
		}
	}

	private void initListener() {
		avatarWrap.setOnClickListener(onAvatarClick);

		nickNameView.setOnLayoutClickListener(onNicknameClick);
		genderView.setOnLayoutClickListener(onGenderClick);
		birthdayView.setOnLayoutClickListener(onBirthdayClick);

		renewBtn.setOnLayoutClickListener(onRenewClick);
	}

	private View.OnClickListener onAvatarClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			AlertDialog.Builder builder = new AlertDialog.Builder(AccountInfoActivity.this);
			// Item indexes 0, 1 and 2 in the switch below follow the order of this array.
			builder.setItems(new CharSequence[]{ViewUtils.getText(R.string.take_photo),
					ViewUtils.getText(R.string.choose_photo), ViewUtils.getText(R.string.cancel)}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0:
							takePhoto();
							break;

						case 1:
							choosePhoto();
							break;

						case 2:
							dialog.dismiss();
							break;

						default:
							// do nothing
							break;
					}
				}

				private void takePhoto() {
					//在指定路径拍照
					String filename = String.valueOf(System.currentTimeMillis()) + ".jpg";
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					//实例化照片路径,此路径为sd卡路径
					File dir = new File(Environment.getExternalStorageDirectory() + "/doit");
					// Creates the folder first if it is missing, so the camera has a place to
					// write the file.
					dir.mkdirs();
					photoPath = Environment.getExternalStorageDirectory() + "/doit/" + filename;
					File file = new File(photoPath);
					Uri uri = Uri.fromFile(file);
					//为拍摄的图片指定一个存储的路径
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					// The result returns as REQUEST_TAKE_PHOTO, and the image is read from
					// photoPath.
					startActivityForResult(intent, REQUEST_TAKE_PHOTO);
				}

				private void choosePhoto() {
					// Falls back to a generic image chooser using GET_CONTENT if no app handles
					// ACTION_PICK on the media store.
					try {
						// Launch picker to choose photo
						Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
					} catch (ActivityNotFoundException ex) {
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
					}

				}
			});

			logoutDialog = AlertDialogUtils.showDialog(builder);
		}
	};

	private OnLayoutClickListener onNicknameClick = new OnLayoutClickListener() {
		@Override
		public void click(View view) {
			Intent intent = new Intent(AccountInfoActivity.this, UserNicknameEditActivity.class);
			intent.putExtra("nickname", user.getNickname());
			startActivityForResult(intent, REQUEST_NICKNAME_EDIT);
		}
	};

	private OnLayoutClickListener onGenderClick = new OnLayoutClickListener() {
		@Override
		public void click(View view) {
			Intent intent = new Intent(AccountInfoActivity.this, UserGenderEditActivity.class);
			startActivityForResult(intent, REQUEST_GENDER_EDIT);
		}
	};

	private OnLayoutClickListener onBirthdayClick = new OnLayoutClickListener() {
		@Override
		public void click(View view) {
			SelectDateTimeDialog dialog = new SelectDateTimeDialog(AccountInfoActivity.this);
			dialog.setOnSelectDateTimeListner(new SelectDateTimeDialog.OnSelectDateTimeListner() {
				@Override
				public void finish(Calendar date) {
					user.setBirthday(date);
					DoitApp.persist().userDao.updateAndSaveLog(user);

					setBirthdayViewContent();
				}
			});
			dialog.showDialog(user.getBirthday(), true, true);
		}
	};

	private OnLayoutClickListener onRenewClick = new OnLayoutClickListener() {
		@Override
		public void click(View view) {
			Intent intent = new Intent(AccountInfoActivity.this, UpgradeToProActivity.class);
			startActivityForResult(intent, REQUEST_RENEW);
		}
	};

	/**
	 * True only between choosing logout-with-sync and the next afterSync call, so unrelated syncs
	 * do not log the user out.
	 */
	private boolean isLogouting = false;

	public void onLogoutClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(new CharSequence[]{ViewUtils.getText(R.string.logout_with_sync),
				ViewUtils.getText(R.string.logout_without_sync), ViewUtils.getText(R.string.cancel)}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						onLogoutAfterSyncClick();
						break;

					case 1:
						onLogoutNowClick();
						break;

					case 2:
						onLogoutCancelClick();
						break;

					default:
						// do nothing
						break;
				}
			}
		});

		logoutDialog = AlertDialogUtils.showDialog(builder);
	}

	private void onLogoutAfterSyncClick() {
		isLogouting = true;
		// A non-cancelable, indeterminate progress dialog blocks the screen until afterSync
		// dismisses it.
		progressDialog = ProgressDialog.show(this, "", ViewUtils.getText(R.string.logout), true, false);
		// Logout continues in afterSync once the sync result arrives.
		BroadcastUtils.sendSyncManyBroadcast(this);
	}

	private void onLogoutNowClick() {
		logoutAndClearData();
		logoutDialog.dismiss();
	}

	private void onLogoutCancelClick() {
		logoutDialog.dismiss();
	}

	@Override
	protected void afterSync(boolean synced) {
		// A failed sync dismisses the progress dialog and clears the flag without logging out, so
		// the user stays signed in.
		if (this.progressDialog != null) {
			progressDialog.dismiss();
		}

		if (this.isLogouting) {
			if (synced) {
				logoutAndClearData();
			}
		}

		this.isLogouting = false;
	}


	// Avatar start
	private void saveAvatar(String path) {
		// An empty path, such as from an unreadable picker row, leaves the avatar unchanged.
		if (StringUtils.isEmpty(path)) {
			return;
		}

		Bitmap bitmap = getSmallBitmap(path);
		// decodeFile returns null for a file it cannot decode, and then nothing is saved or
		// uploaded.
		if (bitmap != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 50 does not change the bytes.
			bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
			byte[] bytes = out.toByteArray();
			DoitApp.persist().userDao.updataAvatarAndSaveLog(DoitApp.user().getUuid(), bytes);
			avatarView.setAvatar(bitmap, DoitApp.user().getEmail());

			// The upload is requested only after the bytes are stored locally and the view is
			// updated.
			sendUploadAvatar();
		}
	}

	private void sendUploadAvatar() {
		Intent intent = new Intent(AccountInfoActivity.this, DoitService.class);
		// The sync_type extra tells DoitService which job to run.
		intent.putExtra("sync_type", DoitService.TYPE_UPLOAD_AVATARS);
		startService(intent);
	}


	private Bitmap getSmallBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the image dimensions into options, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		// The target is 200px per side. The sample size taken from the bounds makes the second
		// decode return a reduced bitmap.
		int size = 200;
		options.inSampleSize = calculateInSampleSize(options, size, size);
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Takes the smaller of the two integer quotients, so neither side drops below the target. For
	 * example, a 3000x2000 photo gives min(2000/200, 3000/200) = min(10, 15) = 10. Images smaller
	 * than 200px give 0, which BitmapFactory treats as 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqHeight, int reqWidth) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int heightRatio = height / reqHeight;
		int widthRatio = width / reqWidth;
		return Math.min(heightRatio, widthRatio);
	}
	// Avatar end


	private void logoutAndClearData() {
		mApp.logout(this);
	}

}
