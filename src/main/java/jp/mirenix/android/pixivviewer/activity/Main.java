/*
 * Login screen that keeps a bound PixivService and listens for login result broadcasts. startLogin
 * reuses a stored session id with no password, or asks for one. It then shows a progress dialog
 * while the service logs in. The receiver closes that dialog, and on success records the login and
 * opens Dashboard. On failure it clears the session, optionally retrying. Auto-login starts when
 * the service connects if the preference is on and no login has succeeded yet.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.mirenix.android.di.activity.ResourceInjectionActivity;
import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.pixiv.Util;
import jp.mirenix.android.pixivviewer.preference.PixivPreference;
import jp.mirenix.android.pixivviewer.service.PixivService;
import jp.mirenix.android.pixivviewer.service.PixivServiceBinder;
import jp.mirenix.android.pixivviewer.service.VersionCheckService;
import jp.mirenix.android.pixivviewer.util.ThemeUtil;

public class Main extends ResourceInjectionActivity {

	@ResourceView(R.id.edt_pixiv_id)
	private EditText edtPixivId;

	@ResourceView(R.id.btn_login)
	private Button btnLogin;

	@ResourceView(R.id.btn_about)
	private Button btnAbout;

	@ResourceView(R.id.chk_save_pixivid)
	private CheckBox chkSavePixivId;

	@ResourceView(R.id.chk_autologin)
	private CheckBox chkAutoLogin;

	@ResourceView(R.id.txt_error)
	private TextView txtError;

	/**
	 * Created in onCreate. The service callback and receiver read it, so they rely on onCreate
	 * having run first.
	 */
	private PixivPreference prefs;

	/**
	 * Null until onServiceConnected sets it, and reset to null on disconnect.
	 */
	private PixivService service;
	private ProgressDialog progress;

	/**
	 * Set after a success broadcast and restored from saved state. It stops auto-login from firing
	 * again when the service reconnects.
	 */
	private boolean login;
	/**
	 * The id of the last successful login. startLogin compares the entered id against it.
	 */
	private String pixivId;

	private ServiceConnection serviceConn = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			AppLog.d("main: service disconnected:" + name);
			service = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			AppLog.d("main: service connected:" + name);
			Main.this.service = ((PixivServiceBinder) service).getService();
			// Auto-login waits for the connection because startLogin calls into the service field
			// set just above.
			if (prefs.getAutoLogin() && !login) {
				startLogin();
			}
		}
	};

	private BroadcastReceiver loginResultReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			// Any action other than success is handled as a failure.
			if ("jp.mirenix.android.pixivviewer.LOGIN_SUCCESSFULLY".equals(intent.getAction())) {
				txtError.setText("");
				Toast.makeText(Main.this,
						getString(R.string.login_successfully),
						Toast.LENGTH_SHORT).show();
				stopLogin();
				Intent next = new Intent(Main.this, Dashboard.class);
				next
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				login = true;
				// Records the id actually used so a later login with a different id drops the
				// session.
				pixivId = edtPixivId.getText().toString();
				startActivity(next);
			} else {
				txtError.setText("");
				stopLogin();
				// Clearing the session first sends startLogin down the password prompt path.
				if (intent.getBooleanExtra("jp.mirenix.android.pixivviewer.retry", false)) {
					prefs.setPhpSessionID(null);
					startLogin();
				} else {
					String errorText = intent.getStringExtra("jp.mirenix.android.pixivviewer.tag");
					if (errorText != null) {
						txtError.setText(errorText);
					}
				}
				Toast.makeText(Main.this,
						getString(R.string.login_failed),
						Toast.LENGTH_LONG).show();
				// The stored session is cleared after every failure, including after a retry
				// prompt is shown.
				prefs.setPhpSessionID(null);
			}
		}

	};

	public void onCreate(Bundle savedInstanceState) {
		ThemeUtil.setTheme(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		prefs = new PixivPreference(this);

		if (prefs.getVersionCheckOnStartup()) {
			startService(new Intent(this, VersionCheckService.class));
		}

		edtPixivId.setText(prefs.getPixivId());
		chkSavePixivId.setChecked(prefs.getSavePixivId());
		chkAutoLogin.setChecked(prefs.getAutoLogin());
		// Auto-login only makes sense with a saved id, so it is disabled and unchecked when saving
		// is off.
		if (!chkSavePixivId.isChecked()) {
			chkAutoLogin.setEnabled(false);
			chkAutoLogin.setChecked(false);
		}

		chkSavePixivId
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							chkAutoLogin.setEnabled(true);
						} else {
							// Unchecking fires the auto-login listener too, so the auto-login
							// preference is also written false.
							chkAutoLogin.setChecked(false);
							chkAutoLogin.setEnabled(false);
						}
						prefs.setSavePixivId(isChecked);
					}
				});

		chkAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				prefs.setAutoLogin(isChecked);
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startLogin();
			}
		});

		btnAbout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				about();
			}
		});

		Util.setCacheDir(this);

		// Both result actions share one receiver, registered here and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.mirenix.android.pixivviewer.LOGIN_SUCCESSFULLY");
		filter.addAction("jp.mirenix.android.pixivviewer.LOGIN_FAILED");
		registerReceiver(loginResultReceiver, filter);

		// BIND_AUTO_CREATE starts the service if needed. onServiceConnected may then trigger
		// auto-login.
		bindService(new Intent(this, PixivService.class), serviceConn,
				BIND_AUTO_CREATE);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (serviceConn != null) {
			unbindService(serviceConn);
		}
		unregisterReceiver(loginResultReceiver);
	}

	@Override
	protected void onResume() {
		AppLog.d("Main.onResume: ");
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.mainmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_preference:
			Intent i = new Intent(this, PixivPreferenceActivity.class);
			startActivity(i);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onBackPressed() {
		// A fresh preference object is read on each back press so changes made in settings take
		// effect.
		PixivPreference pref = new PixivPreference(this);
		if (pref.getQuitConfirm()) {
			new AlertDialog.Builder(this)
				.setMessage(R.string.quit_confirm)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Calls the superclass directly to skip this override's confirmation when
						// finishing.
						Main.super.onBackPressed();
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.create().show();

		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("LOGIN", login);
		outState.putString("PIXIVID", pixivId);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Saved login state is kept only while a session id is still stored. Otherwise the next
		// login is treated as fresh.
		if (prefs.getPhpSessionID() != null) {
			login = savedInstanceState.getBoolean("LOGIN");
			pixivId = savedInstanceState.getString("PIXIVID");
		} else {
			login = false;
			pixivId = null;
		}
	}

	private void startLogin() {
		AppLog.i("start login!");

		// Shadows the field and is final so the password dialog listener can capture it.
		final String pixivId = edtPixivId.getText().toString();

		// a different id invalidates the stored session
		if (this.pixivId != null && !pixivId.equals(this.pixivId)) {
			prefs.setPhpSessionID(null);
		}

		if (prefs.getSavePixivId()) {
			prefs.setPixivId(pixivId);
		}

		// With a stored session, the service is asked to log in with a null password. The progress
		// dialog appears immediately.
		if (prefs.getPhpSessionID() != null) {
			progress = ProgressDialog.show(
					this,
					getString(R.string.login_progress_title), getString(R.string.login_progress_message),
					true);
			service.login(pixivId, null);
		} else {
			// Without a session, a password field is shown. Progress and login start only when OK
			// is pressed, and cancel does nothing.
			final EditText edtPassword = new EditText(this);
			edtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

			new AlertDialog.Builder(this)
				.setTitle(R.string.enter_password)
				.setView(edtPassword)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						progress = ProgressDialog.show(
								Main.this,
								getString(R.string.login_progress_title), getString(R.string.login_progress_message),
								true);
						service.login(pixivId, edtPassword.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create().show();
		}

	}

	private void stopLogin() {
		AppLog.i("stop login!");
		// Safe to call repeatedly. Progress is nulled so a later call does not cancel a dismissed
		// dialog.
		if (progress != null) {
			progress.cancel();
			progress = null;
		}
	}

	private void about() {
		View aboutView = getLayoutInflater().inflate(R.layout.about, null, false);
		String version = "";
		try {
			// If the lookup fails, the error is logged and the version text uses an empty string.
			PackageInfo pkgInfo = getPackageManager().getPackageInfo(getApplicationInfo().packageName, PackageManager.GET_META_DATA);
			version = pkgInfo.versionName;
		} catch (Exception e) {
			AppLog.e("??", e);
		}

		TextView txtVersion = (TextView)aboutView.findViewById(R.id.txt_app_version);
		txtVersion.setText(getString(R.string.about_app_version, getString(R.string.app_name), version));

		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.about_title, getString(R.string.app_name)))
		.setView(aboutView)
		.setPositiveButton(android.R.string.ok, null)
		.create().show();

	}
}
