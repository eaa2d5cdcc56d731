/*
 * Report card services describe their output entity; buildFields turns its instance fields into an
 * ordered map from field code to the display name that the card shows.
 */
package site.obvoro.common.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Column;

/**
 * 报表卡片服务：出参字段及其显示名称
 */
public interface IVuiReport {

    /**
     * 按出参实体的声明顺序取字段代码与 @Column(name) 的显示名称，未指定名称时以字段代码显示
     */
    static Map<String, String> buildFields(Class<?> clazz) {
        Map<String, String> items = new LinkedHashMap<>();
        for (Field field : clazz.getDeclaredFields()) {
            // Static fields, such as constants, are not output columns, so they are skipped.
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            Column column = field.getAnnotation(Column.class);
            // An empty @Column name counts as none, so the field code is shown instead.
            String name = column != null && !"".equals(column.name()) ? column.name() : field.getName();
            items.put(field.getName(), name);
        }
        return items;
    }

}
