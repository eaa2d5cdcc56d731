package site.obvoro.common.core.other;

import cn.cerc.db.core.DataException;

/**
 * A book that UpdateManager keeps up to date (stock totals, stock details, receivables, ...): it
 * takes in the changes it accepts, then writes them.
 */
public interface IBook {

    /** Called when the book is added: the manager gives the handle and the book month. */
    void init(UpdateManager manager);

    /** True when this book takes in changes of this kind. */
    boolean accept(IBookData data);

    /** Takes in one change (checks it and adds it up). */
    void update(IBookData data) throws DataException;

    /** Writes what was taken in. */
    void save() throws DataException;

}
