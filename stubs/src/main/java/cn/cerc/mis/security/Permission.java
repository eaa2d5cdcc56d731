package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the framework's Permission annotation (outside code): names the right (for example
 * "sell.order.wholesale") that the signed-in user needs to open a form, service or method.
 * "guest" needs no sign-in, "users" needs only a signed-in user.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Permission {
    String GUEST = "guest";
    String USERS = "users";

    String value() default USERS;
}
