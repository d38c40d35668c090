/*
 * Shows a user's profile in a dialog-themed table built from the profile text for the user id in
 * the Intent. Each profile line starts with a one-digit code and a separator, and its body starts
 * at the third character. Code 0 adds a plain text row, code 1 adds a label/value row, and any
 * other code adds a line to the latest value cell; these lines are buffered and written as HTML
 * when a new row starts or the text ends.
 */
package jp.mirenix.android.pixivviewer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils.SimpleStringSplitter;
import android.text.util.Linkify;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import jp.mirenix.android.di.activity.ResourceInjectionActivity;
import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager;
import jp.mirenix.android.pixivviewer.util.ThemeUtil;

public class UserProfileActivity extends ResourceInjectionActivity {
	
	
	@ResourceView(R.id.tl_profile) private TableLayout tbl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtil.setDialogTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile);
		
		// パラメータチェック
		Intent intent = getIntent();
		// The user id arrives under the illust_id extra key; a negative or absent id closes the
		// dialog.
		long userId = intent.getLongExtra("jp.mirenix.android.pixivviewer.illust_id", -1);
		if (userId < 0) {
			AppLog.w("something wrong");
			finish();
			return;
		}
		
		PixivInfoManager infoMgr = new PixivInfoManager(this);
		PixivUserInfo user = infoMgr.getUserInfo(userId);
		
		LayoutParams tlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		TextView v = null, h = null;
		StringBuilder sb = new StringBuilder();
		
		// A null profile becomes empty, so the splitter yields no lines and the table stays empty.
		if (user.profile == null) {
			user.profile = "";
		}
		
		SimpleStringSplitter splitter = new SimpleStringSplitter('\n');
		splitter.setString(user.profile);
		
		for (String item : splitter) {
			int prefix = Integer.parseInt(item.substring(0, 1));
			String body = item.substring(2);
			AppLog.i("*** " + body);
			// Before a new row starts, the buffered value lines go into the previous row's value
			// cell.
			if ((prefix == 0 || prefix == 1) && sb.length() > 0) {
				v.setText(Html.fromHtml(sb.toString()));
				sb = new StringBuilder();
			}
			if (prefix == 0) {
				TextView tv = new TextView(this);
				tv.setText(body);
				tbl.addView(tv);
			} else if (prefix == 1) {
				TableRow tr = new TableRow(this);
				tr.setLayoutParams(tlp);
				v = new TextView(this);
				v.setAutoLinkMask(Linkify.WEB_URLS);
				v.setRawInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				h = new TextView(this);
				h.setText(body);
				h.setRawInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				tr.addView(h);
				tr.addView(v);
				tbl.addView(tr);
			} else {
				// Under a label reading Twitter, the body is treated as an account name and
				// prefixed with the Twitter base address. The value cell's web-link mask can then
				// show it as a link.
				if (h != null && h.getText().toString().equals("Twitter")) {
					body = "http://twitter.com/" + body;
				}
				if (sb.length() > 0) {
					// Several value lines in one row are joined with HTML line breaks, so bodies a
					// and b become a<br />b.
					sb.append("<br />");
				}
				sb.append(body);
			}
		}
		
		if (sb.length() > 0) {
			v.setText(Html.fromHtml(sb.toString()));
		}
		
	}
	
	
}
