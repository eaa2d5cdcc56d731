package cn.cerc.mis.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;

/**
 * Stand-in for the framework's CustomEntityService (outside code): a service whose input head and body rows are
 * read into entities (HI, BI) before process() runs; HO and BO name the entities of its output. The head-in
 * entity is checked first: each field whose @Column is nullable = false must have a value. The dispatcher runs it
 * by execute(IHandle, DataSet).
 */
public abstract class CustomEntityService<HI extends CustomEntity, BI extends CustomEntity, HO extends CustomEntity, BO extends CustomEntity>
        extends CustomService {
    protected static final Logger log = LoggerFactory.getLogger(CustomEntityService.class);

    protected abstract DataSet process(IHandle handle, HI headIn, List<BI> bodyIn) throws ServiceException, DataException;

    /** Reads the input into entities, checks the head and runs process(); answers its data set. */
    public DataSet execute(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        if (handle != null)
            this.setSession(handle.getSession());
        DataSet input = dataIn != null ? dataIn : new DataSet();
        this.setDataIn(input);
        Class<HI> headClass = entityClass(0);
        Class<BI> bodyClass = entityClass(1);
        validate(headClass, input.head());
        HI headIn = input.head().asEntity(headClass);
        List<BI> bodyIn = new ArrayList<>();
        if (!Modifier.isAbstract(bodyClass.getModifiers())) {
            for (DataRow row : input.records())
                bodyIn.add(row.asEntity(bodyClass));
        }
        DataSet result = process(handle, headIn, bodyIn);
        if (result == null)
            result = new DataSet();
        if (result.state() == 0 && Utils.isEmpty(result.message()))
            result.setOk();
        this.setDataOut(result);
        return result;
    }

    private static void validate(Class<?> clazz, DataRow head) throws DataValidateException {
        if (Modifier.isAbstract(clazz.getModifiers()))
            return;
        for (Field field : FieldDefs.entityFields(clazz)) {
            Column column = field.getAnnotation(Column.class);
            if (column == null || column.nullable())
                continue;
            if (!head.hasValue(field.getName())) {
                String name = Utils.isEmpty(column.name()) ? field.getName() : column.name();
                throw new DataValidateException(String.format("%s 不允许为空！", name));
            }
        }
    }

    /** The entity class of the given type argument (0 = HI, 1 = BI, 2 = HO, 3 = BO). */
    @SuppressWarnings("unchecked")
    private <E> Class<E> entityClass(int index) {
        Class<?> clazz = getClass();
        while (clazz != null && clazz.getSuperclass() != CustomEntityService.class)
            clazz = clazz.getSuperclass();
        if (clazz != null) {
            Type type = clazz.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) type).getActualTypeArguments()[index];
                if (arg instanceof Class)
                    return (Class<E>) arg;
                if (arg instanceof ParameterizedType)
                    return (Class<E>) ((ParameterizedType) arg).getRawType();
            }
        }
        return (Class<E>) CustomEntity.class;
    }
}
