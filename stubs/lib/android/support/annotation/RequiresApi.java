/*
 * Stand-in for the support library's RequiresApi (com.android.support:support-annotations, which
 * no reachable registry serves): a marker with the API level a method needs.
 */
package android.support.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD})
public @interface RequiresApi {
    // Only api, unlike the library, which also has value.
    int api() default 1;
}
