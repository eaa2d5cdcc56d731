package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the framework's DataValidate annotation (outside code): a head field that a service method needs;
 * checked by DataValidateException.validate before the method runs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(DataValidates.class)
public @interface DataValidate {
    /** 字段代码 */
    String value();

    /** 字段名称 */
    String name() default "";

    /** 出错信息，可含 %s（字段名称） */
    String message() default "%s 不允许为空！";
}
