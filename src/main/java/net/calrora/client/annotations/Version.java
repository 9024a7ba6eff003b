/*
 * Runtime-retained annotation for types, read by reflection; both members have defaults, so an
 * annotated class that sets no values yields "1.0" and the suffix below.
 */
package net.calrora.client.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Build data read at run time from ClientSingleton.class.getAnnotation(Version.class).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Version {
    String currentVersion() default "1.0";

    // suffix appended to a sign-in domain without a dot (e.g. "acme" -> "acme.voipapp.example")
    String app_domain() default ".voipapp.example";
}
