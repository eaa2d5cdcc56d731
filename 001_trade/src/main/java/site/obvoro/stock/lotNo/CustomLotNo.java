/*
 * Keeps per-document lot quantities in t_lotno_detail, one row per company, part, lot, document
 * and source number. Subclasses supply the movement direction stored in Type_ and the title shown
 * on the page. save() creates or accumulates unconfirmed rows, the updateNum_Status overloads
 * confirm, revoke or reduce them, checkLotNo compares their total with a document quantity, and
 * selectLotNo renders them. Methods taking an IHandle or IForm work in that object's company; the
 * others use this object's own session, which must be set before they are called.
 */
package site.obvoro.stock.lotNo;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.obvoro.common.stock.entity.LotNoDetailEntity.LotNoTypeEnum;
import site.obvoro.common.stock.lotNo.ILotNoImpl;
import site.obvoro.common.ui.page.JspPage;
import site.obvoro.common.pdm.bo.PartNotFindException;

/**
 * 单据批号明细（表 t_lotno_detail）的共同处理：各单别只决定批号是入库还是出库
 */
public abstract class CustomLotNo extends Handle implements ILotNoImpl {
    private static final String TABLE = "t_lotno_detail";
    /**
     * When true, selectLotNo hides rows whose LotNo_ is empty; it must be set through
     * setAppointLotNo before the page is built.
     */
    private boolean appointLotNo;

    /** 本单别的批号异动方向 */
    protected abstract LotNoTypeEnum getType();

    /** 本单别的名称 */
    protected abstract String getTitle();

    /**
     * 商品是否启用批号管理
     */
    public boolean isUseLotNo(IHandle handle, String partCode) throws PartNotFindException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UseLotNumber_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        query.openReadonly();
        // A part missing from PartInfo raises PartNotFindException instead of returning false.
        if (query.eof())
            throw new PartNotFindException(partCode);
        return query.getBoolean("UseLotNumber_");
    }

    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
            String srcNo) {
        // Delegates with no production date, so an existing MakeDate_ is kept.
        save(tbNo, lotNo, tbDate, partCode, num, cwCode, srcNo, null);
    }

    /**
     * 登记批号数量，makeDate 为生产日期
     */
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
            String srcNo, FastDate makeDate) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", TABLE);
        // SrcNo_ is part of the key, so the same lot from two source documents is kept as two
        // rows.
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("PartCode_", partCode).eq("LotNo_", lotNo).eq("TBNo_", tbNo)
                .eq("SrcNo_", srcNo).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("PartCode_", partCode);
            query.setValue("LotNo_", lotNo);
            query.setValue("TBNo_", tbNo);
            query.setValue("SrcNo_", srcNo);
            // Type_ stores the ordinal of the subclass's direction, so the order of that enum's
            // constants determines the stored values.
            query.setValue("Type_", getType().ordinal());
            query.setValue("Num_", num);
            query.setValue("Final_", false);
        } else {
            query.edit();
            // Repeated saves add up: saving 5 and then 3 under the same key leaves Num_ at 8, and
            // Final_ is left as it was.
            query.setValue("Num_", query.getDouble("Num_") + num);
        }
        // Date and warehouse are overwritten on every save, whether the row is new or existing.
        query.setValue("TBDate_", tbDate);
        query.setValue("CWCode_", cwCode);
        if (makeDate != null)
            query.setValue("MakeDate_", makeDate);
        query.post();
    }

    /**
     * 设定单据 tbNo 中商品 partCode 全部批号的状态：1 生效，-1 撤销
     */
    public void updateNum_Status(String tbNo, String partCode, int status) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", TABLE);
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("PartCode_", partCode).build();
        query.open();
        while (query.fetch()) {
            query.edit();
            // Any status other than 1, including -1, clears Final_.
            query.setValue("Final_", status == 1);
            query.post();
        }
    }

    /**
     * 单据 tbNo 中商品 partCode 的批号 lotNo 减去数量 num，并设定状态：1 生效，-1 撤销
     */
    public void updateNum_Status(String tbNo, String lotNo, String partCode, double num, int status) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", TABLE);
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("PartCode_", partCode).eq("LotNo_", lotNo)
                .build();
        query.open();
        while (query.fetch()) {
            double rest = query.getDouble("Num_") - num;
            // A reduction that reaches or passes zero deletes the row regardless of status: Num_ 4
            // minus 4 is removed, while Num_ 10 minus 3 keeps 7 and sets Final_.
            if (rest <= 0) {
                query.delete();
            } else {
                query.edit();
                query.setValue("Num_", rest);
                query.setValue("Final_", status == 1);
                query.post();
            }
        }
    }

    /**
     * 单据 tbNo 中商品 partCode 的批号数量合计是否等于 num
     */
    public boolean checkLotNo(IHandle handle, String tbNo, String partCode, Double num) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(Num_) as Num_ from %s", TABLE);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("PartCode_", partCode).build();
        query.openReadonly();
        // The sum comes back as a single row, and an eof result is read as 0.
        double total = query.eof() ? 0 : query.getDouble("Num_");
        // A null num never matches, and totals within 0.000001 count as equal, so 9.9999999
        // matches 10.
        return num != null && Math.abs(total - num) < 0.000001;
    }

    /**
     * 删除单据 tbNo 的全部批号
     */
    public void delete(IHandle handle, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", TABLE);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        query.open();
        // Each delete() removes the current row, so the loop ends once no rows remain.
        while (!query.eof())
            query.delete();
    }

    /**
     * 选择批号时是否只列出指定的批号
     */
    public void setAppointLotNo(boolean appointLotNo) {
        this.appointLotNo = appointLotNo;
    }

    /**
     * 单据 tbNo 的批号明细页面
     */
    public IPage selectLotNo(IForm form, String tbNo, int status) {
        JspPage page = new JspPage(form);
        page.getHeader().setPageTitle(String.format("%s批号管理", getTitle()));
        MysqlQuery query = new MysqlQuery(form);
        query.add("select * from %s", TABLE);
        var where = query.addWhere().eq("CorpNo_", form.getCorpNo()).eq("TBNo_", tbNo);
        // neq on empty text keeps only rows that carry an actual lot number.
        if (appointLotNo)
            where.neq("LotNo_", "");
        where.build();
        query.add("order by PartCode_,LotNo_");
        query.openReadonly();
        // status changes only the message text, with 1 shown as effective; the rows listed are the
        // same either way.
        page.setMessage(String.format("单据 %s（%s）的批号明细", tbNo, status == 1 ? "已生效" : "未生效"));
        DataGrid grid = page.createGrid(page.getContent(), query);
        new StringField(grid, "商品编号", "PartCode_", 5);
        new StringField(grid, "批号", "LotNo_", 5);
        new StringField(grid, "仓别", "CWCode_", 4);
        new DoubleField(grid, "数量", "Num_", 3);
        new StringField(grid, "来源单号", "SrcNo_", 5);
        return page;
    }
}
