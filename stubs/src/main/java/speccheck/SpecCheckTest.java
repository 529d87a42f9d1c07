// Stand-in for the outside grading library's annotation, which can't be had here.
package speccheck;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a graded test: its message, its place in the report and the points it is worth. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SpecCheckTest {
	String msg() default "";

	int order() default 0;

	int nPoints() default 0;
}
