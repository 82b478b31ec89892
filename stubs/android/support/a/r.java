/*
 * Stand-in for an annotation of the support library under its minified name (android.support.a.r),
 * left on ChatDialogFragment.onCreateView by the code's earlier minification; it marks the method
 * and does nothing else.
 */
package android.support.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
public @interface r {
}
