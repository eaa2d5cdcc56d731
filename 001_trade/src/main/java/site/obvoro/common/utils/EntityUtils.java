package site.obvoro.common.utils;

import java.lang.reflect.Field;

import javax.persistence.Column;

import cn.cerc.mis.core.DataValidateException;

/** Checks of values against the columns of an entity. */
public class EntityUtils {

    /** Stops when a text of this length does not fit the field's column (its @Column length). */
    public static void validateEntityFieldLength(Class<?> entityClass, String field, int length)
            throws DataValidateException {
        // Walks up from the entity class to the first class declaring the field, so inherited
        // columns are checked too.
        for (Class<?> clazz = entityClass; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            try {
                Field item = clazz.getDeclaredField(field);
                Column column = item.getAnnotation(Column.class);
                if (column != null && length > column.length())
                    throw new DataValidateException(String.format("%s 的长度不能超过 %d 个字符，当前为 %d 个字符", field,
                            column.length(), length));
                // Stops at the first declaration found. A field without @Column passes, and so
                // does a field no class declares.
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }

}
