// Stand-in for the host app's protocol library, written for this project.
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the value used for an int parameter when the host leaves that trailing argument out.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface OptionalInt {
    int value();
}
