package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;

/**
 * Stand-in for the framework's CustomEntity (outside code): the base of table entities. Its data fields are the
 * subclass's fields (column = field name, table = @Table name, keys = @EntityKey). The hooks run just before the
 * row is written: onInsertPost before an insert, onUpdatePost before an update.
 */
public abstract class CustomEntity {
    private transient EntityHome<?> entityHome;

    /** Runs before the entity is inserted as a new row. */
    public void onInsertPost(IHandle handle) {
    }

    /** Runs before the changes of the entity are written to its row. */
    public void onUpdatePost(IHandle handle) {
    }

    /** Ties the entity to the EntityOne / EntityMany that post() writes through. */
    public void setEntityHome(EntityHome<?> entityHome) {
        this.entityHome = entityHome;
    }

    /** Writes the entity through its home: an update of its row, or an insert when it has none. */
    public void post() {
        if (entityHome == null)
            throw new RuntimeException(String.format("%s 没有关联的数据集，无法保存", getClass().getSimpleName()));
        entityHome.postEntity(this);
    }

    /** Position of the entity among the records of its home, from 1 (0 when not there). */
    public int findRecNo() {
        return entityHome == null ? 0 : entityHome.findRecNo(this);
    }
}
