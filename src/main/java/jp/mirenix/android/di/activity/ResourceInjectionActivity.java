/*
 * Base Activity that wires itself up from runtime annotations by reflection. After each
 * setContentView overload, fields marked ResourceView in the concrete class and its superclasses
 * are filled with the matching views, so those fields stay null until a layout is set. A
 * WithOptionMenu annotation on the class supplies the options menu resource. A StateRestorable
 * annotation makes Restorable fields declared directly on the concrete class get written to a
 * nested Bundle on save and read back on restore. Per-class field lists are cached in a static map
 * that all instances share, and access to it is synchronized on the map.
 */
package jp.mirenix.android.di.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jp.mirenix.android.di.annotation.ResourceView;
import jp.mirenix.android.di.annotation.Restorable;
import jp.mirenix.android.di.annotation.StateRestorable;
import jp.mirenix.android.di.annotation.WithOptionMenu;

public class ResourceInjectionActivity extends Activity {
	private static final String TAG = "ResourceInjectionActivity";
	/**
	 * Maps a class to the ResourceView fields it declares itself, not inherited ones, as
	 * unmodifiable lists; being static, the cache outlives activity instances and recreations.
	 */
	private static Map<Class<?>,List<Field>> resourceViewAnnotatedFields = new HashMap<Class<?>,List<Field>>();
	/**
	 * Saved under "logEnabled" on save and reread on restore, so the setting survives recreation;
	 * it defaults to false.
	 */
	private boolean logEnabled;

	static {
		// Seeding this base class with an empty list means its own fields are never scanned, and
		// gatherFields' superclass walk ends here with nothing added.
		resourceViewAnnotatedFields.put(ResourceInjectionActivity.class, Collections.<Field> emptyList());
	}

	/**
	 * ログ出力の有効・無効
	 * @param logEnabled
	 */
	protected void setLogEnabled(boolean logEnabled) {
		this.logEnabled = logEnabled;
	}
	
	/** {@inheritDoc} */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Injection must follow super.setContentView, because findViewById only finds views once
		// the hierarchy exists; the other two overloads keep the same order.
		injectResourceView();
	}

	/** {@inheritDoc} */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		injectResourceView();
	}
	
	/** {@inheritDoc} */
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		injectResourceView();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Read only from the concrete class: WithOptionMenu is not marked @Inherited, so an
		// annotation on a superclass is not seen here.
		WithOptionMenu withOptionMenu = getClass().getAnnotation(WithOptionMenu.class);
		if (withOptionMenu != null) {
			MenuInflater menuInflater = new MenuInflater(this);
			menuInflater.inflate(withOptionMenu.value(), menu);
			// Returning true shows the inflated menu; without the annotation the default Activity
			// behaviour decides.
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Class<? extends ResourceInjectionActivity> targetClass = getClass();
		StateRestorable stateRestorable = targetClass.getAnnotation(StateRestorable.class);
		// Read before the field loop so restore logging follows the saved setting; a missing key
		// gives false.
		logEnabled = savedInstanceState.getBoolean("logEnabled", false);
		if (stateRestorable != null) {
			Log.i(TAG, "RestoreInstanceState");
			Bundle b = savedInstanceState.getBundle(targetClass.getName());
			// getDeclaredFields covers only the concrete class, so Restorable fields declared in a
			// superclass are neither saved nor restored.
			Field[] fields = targetClass.getDeclaredFields();
			for (Field field : fields) {
				Restorable r = field.getAnnotation(Restorable.class);
				if (r != null) {
					if (logEnabled) Log.i(TAG, "restoring " + field.getName());
					if (!field.isAccessible()) field.setAccessible(true);
					try {
						// A missing key yields null, and setting null on a primitive field throws
						// IllegalArgumentException, which is logged here while the field keeps its
						// current value.
						field.set(this, b.get(field.getName()));
					} catch (Exception e) {
						Log.e(TAG, "failed to restore", e);
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Class<? extends ResourceInjectionActivity> targetClass = getClass();
		StateRestorable stateRestorable = targetClass.getAnnotation(StateRestorable.class);
		if (stateRestorable != null) {
			Log.i(TAG, "RestoreInstanceState");
			Bundle b = new Bundle();
			// getMethods lists public methods in no fixed order, so when several put methods
			// accept a type (a String field also fits putCharSequence and putSerializable), the
			// first one listed is used.
			Method[] methods = Bundle.class.getMethods();
			for (Field field : targetClass.getDeclaredFields()) {
				Restorable r = field.getAnnotation(Restorable.class);
				if (r != null) {
					if (logEnabled) Log.i(TAG, "saving " + field.getName());
					if (!field.isAccessible()) field.setAccessible(true);
					try {
						Class<?> c = field.getType();
						// フィールドの型を受け取れる最初のBundle#put*(String, ?)で保存する
						for (Method m : methods) {
							if (m.getName().startsWith("put")) {
								Class<?>[] p = m.getParameterTypes();
								// Matches on the declared field type: an int field has type
								// int.class, which putInt(String, int) accepts. A field with no
								// matching put method is skipped without any log.
								if ((p.length == 2) && (p[0].equals(String.class)) && p[1].isAssignableFrom(c)) {
									m.invoke(b, field.getName(), field.get(this));
									break;
								}
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "failed to save", e);
						e.printStackTrace();
					}
				}
			}
			// Stored under the fully qualified class name, which is the key onRestoreInstanceState
			// looks up.
			outState.putBundle(targetClass.getName(), b);
		}
		outState.putBoolean("logEnabled", logEnabled);
	}

	/**
	 * {@link ResourceView}を指定されたフィールドにViewを注入します。
	 */
	private void injectResourceView() {
		final Class<? extends ResourceInjectionActivity> clazz = getClass();
		if (logEnabled) Log.d(TAG, "processing class: " + clazz);

		// Contains the concrete class's fields first, then each superclass's in turn.
		final List<Field> fields = gatherFields(clazz);
		if (logEnabled) Log.d(TAG, "processing fields: " + fields.size());

		for (final Field field : fields) {
			if (logEnabled) Log.d(TAG, "processing field: " + field.toString());
			final ResourceView view = field.getAnnotation(ResourceView.class);
			if (view == null) continue;
			final int viewId = view.value();
			final View v = this.findViewById(viewId);

			// The id appears in hex in the message, for example 255 becomes "ff".
			if (v == null) {
				throw new IllegalArgumentException(String.format("no resourced view found: %1$s for %2$s", Integer.toHexString(viewId), field.toString()));
			} else if (!field.getType().isInstance(v)) {
				throw new ClassCastException(String.format("class mismatch. specified %1$s but %2$s for %3$s", field.getType().toString(), v.getClass().toString(), field.toString()));
			} else {
				try {
					boolean accessible = field.isAccessible();
					if (!accessible) field.setAccessible(true);
					field.set(ResourceInjectionActivity.this, v);
					if (!accessible) field.setAccessible(false);
				} catch (Exception e) {
					// Reflection failures are rethrown unchecked, so injection either completes or
					// aborts setContentView.
					throw new IllegalArgumentException(e);
				}
			}
		}
	}

	/**
	 * Builds a fresh list on each call from cached per-class entries and recurses up the
	 * superclass chain. Re-entering the same monitor during recursion is allowed in Java. For B
	 * extends A extends this class, the result holds B's fields, then A's, then nothing for the
	 * base.
	 */
	private static List<Field> gatherFields(final Class<?> clazz) {
		synchronized (resourceViewAnnotatedFields) {
			// This local list shadows the static cache, so the cache is reached through the
			// class-qualified name.
			final List<Field> resourceViewAnnotatedFields = new Vector<Field>();
			if (ResourceInjectionActivity.resourceViewAnnotatedFields.containsKey(clazz)) {
				resourceViewAnnotatedFields.addAll(ResourceInjectionActivity.resourceViewAnnotatedFields.get(clazz));
			} else {
				final List<Field> fields = new Vector<Field>();
				for (Field field : clazz.getDeclaredFields()) {
					ResourceView annotated = field.getAnnotation(ResourceView.class);
					if (annotated != null) 
						fields.add(field);
				}
				// Cached as unmodifiable so that later callers cannot change a shared entry.
				ResourceInjectionActivity.resourceViewAnnotatedFields.put(clazz, Collections.unmodifiableList(fields));
				resourceViewAnnotatedFields.addAll(fields);
			}
			// Ends the recursion; it assumes clazz descends from this class, which holds when it
			// comes from getClass() of an instance.
			if (!clazz.equals(ResourceInjectionActivity.class)) {
				resourceViewAnnotatedFields.addAll(gatherFields(clazz.getSuperclass()));
			}
			return resourceViewAnnotatedFields;
		}
	}
}
