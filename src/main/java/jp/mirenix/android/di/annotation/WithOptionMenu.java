/*
 * Runtime class annotation holding a menu resource id, which ResourceInjectionActivity inflates in
 * onCreateOptionsMenu.
 */
package jp.mirenix.android.di.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * アプリ依存クラスにオプションメニューの表示を関連付けるためのアノテーション。
 * オプションメニュー表示(onCreateOptionsMenu)は基本的にすべてのActivityで
 * 同じような記述になる
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WithOptionMenu {
	int value();
}
