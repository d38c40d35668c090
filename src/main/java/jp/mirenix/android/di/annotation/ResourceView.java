/*
 * Runtime field annotation whose int value is the view id that ResourceInjectionActivity finds and
 * assigns to that field.
 */
package jp.mirenix.android.di.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * res/layout/main.xmlのようなXMLで定義されたViewを、ViewIDに関連付けると自動的にそのフィールドにインスタンスを注入してくれるようになります。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ResourceView {
	int value();
}
