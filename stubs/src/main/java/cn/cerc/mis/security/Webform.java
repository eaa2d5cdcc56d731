package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the framework's Webform annotation (outside code): the menu entry of a form. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Webform {
    /** 所属模块，如 TOrd、TPur */
    String module();

    /** 菜单名称 */
    String name();

    MenuGroupEnum group();
}
