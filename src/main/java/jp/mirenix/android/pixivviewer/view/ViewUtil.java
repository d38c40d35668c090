/*
 * Wraps a root view so child widgets can be looked up by id, with the result typed to the caller's
 * widget class; the static helpers do the same for any view and read a child's text.
 */
package jp.mirenix.android.pixivviewer.view;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewUtil {
	private View root;
	
	public ViewUtil(View root) {
		this.root = root;
	}
	
	public TextView findTextView(int id) {
		return find(root, id);
	}

	public EditText findEditText(int id) {
		return find(root, id);
	}

	public Button findButton(int id) {
		return find(root, id);
	}

	public CheckBox findCheckBox(int id) {
		return find(root, id);
	}

	public ImageView findImageView(int id) {
		return find(root, id);
	}
	
	
	
	/**
	 * The cast is unchecked, so a wrong target type fails with ClassCastException at the caller's
	 * assignment rather than here, and an id not found under source yields null.
	 */
	public static <V extends View> V find(View source, int id) {
		return (V)source.findViewById(id);
	}
	
	public static String getText(View source, int id) {
		View view = find(source, id);
		if(view == null) {
			throw new IllegalArgumentException("resource not found: " + id);
		} else if(view instanceof TextView) {
			return String.valueOf(((TextView)view).getText());
		} else {
			throw new IllegalArgumentException("resource seems to have no text");
		}
	}
}
