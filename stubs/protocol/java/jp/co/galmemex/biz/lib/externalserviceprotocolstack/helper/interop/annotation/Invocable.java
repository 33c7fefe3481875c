// Stand-in for the host app's protocol library, written for this project.
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method that the host may call by its name once the owning object is added to a
 * FunctionStore.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Invocable {
}
