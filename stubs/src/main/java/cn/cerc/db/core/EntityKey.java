package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the framework's EntityKey annotation (outside code): the fields that find one entity, and whether the
 * first of them is the company number (filled from the session).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityKey {
    String[] fields();

    boolean corpNo() default false;
}
