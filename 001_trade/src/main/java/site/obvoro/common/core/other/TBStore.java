package site.obvoro.common.core.other;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;

/**
 * One bill of a type, opened by its number: its queries (0 the header, 1 the lines), saved
 * together, and the operations that save it and change its status. The name of the store is its
 * @Description, e.g. 销售订单. A store is found by TBFactory for the signed-in session.
 */
public abstract class TBStore extends Handle {
    /**
     * Filled by addQuery in the order the subclass adds them. getQuery and callers expect the
     * header first, then the lines.
     */
    private final List<MysqlQuery> queries = new ArrayList<>();
    private String message = "";

    /** Opens the bill; returns the number of header rows found (0 when the bill does not exist). */
    public abstract int open(String tbNo);

    /** Writes every change of the queries in one transaction. */
    public abstract void save();

    public abstract TBSaveOperate getSaveOperate(CustomService owner);

    public abstract TBStatusOperate getStatusOperate();

    /**
     * Returns this so that queries can be added in a chain. The first query added must be the
     * header.
     */
    public TBStore addQuery(MysqlQuery query) {
        queries.add(query);
        return this;
    }

    /** The query of this index, in the order they were added: 0 the header, 1 the lines. */
    public MysqlQuery getQuery(int index) {
        // Throws IndexOutOfBoundsException when fewer queries were added than the index asks for.
        return queries.get(index);
    }

    /** Writes the header and the lines in one transaction, the header's TOriAmount_ being the sum of the lines' OriAmount_. */
    protected void saveTotalled(MysqlQuery head, MysqlQuery body) {
        try (Transaction tx = new Transaction(this)) {
            // With no header row the total is skipped, but the changes of both queries are still
            // saved.
            if (head.first()) {
                double total = 0;
                for (DataRow row : body)
                    total += row.getDouble("OriAmount_");
                if (total != head.getDouble("TOriAmount_")) {
                    head.edit();
                    head.setValue("TOriAmount_", total);
                    head.post();
                }
            }
            // Header before lines, and both before commit. If either save throws, commit is never
            // reached.
            head.save();
            body.save();
            tx.commit();
        }
    }

    /** Name of the bill type, from the store's @Description. */
    public String getName() {
        Description description = this.getClass().getAnnotation(Description.class);
        // A store without @Description is named by its simple class name.
        return description != null ? description.value() : this.getClass().getSimpleName();
    }

    /** A notice that an operation left for the caller. */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
