package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the framework's Submenu annotation (outside code): lists a form under the menu of another form. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Submenu {
    /** 上级菜单的表单代码 */
    String parent();

    /** 子菜单名称 */
    String subname();

    /** 在上级菜单中的顺序 */
    int order() default 0;
}
