package jp.mirenix.android.di.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * このアノテーションは，状態を保存・回復するActivityのクラスにつける．
 * このアノテーションが付与されたクラスは，{@link Restorable}を付けたフィールドを
 * 'onSaveInstanceState'で保存し，'onRestoreInstanceState'で回復する．
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StateRestorable {

}
