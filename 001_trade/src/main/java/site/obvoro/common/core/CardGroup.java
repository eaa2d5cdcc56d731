package site.obvoro.common.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The menu group (TOrd, TPur, TStock, TMake, it, ...) under which a report card is listed. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CardGroup {

    /**
     * Kept at run time, so the group can be read from the class by reflection.
     */
    String value();

}
