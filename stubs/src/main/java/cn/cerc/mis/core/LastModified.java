package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the framework's LastModified annotation (outside code): who changed a class last, and when. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface LastModified {
    /** 最后修改人 */
    String name();

    /** 最后修改日期，yyyy-MM-dd */
    String date();

    /** 主要负责人 */
    String main() default "";
}
