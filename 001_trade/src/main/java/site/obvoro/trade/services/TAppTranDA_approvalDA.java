/*
 * Builds one read-only query over purchase detail lines joined to their header, part info,
 * supplier and part stock. The query either fetches a single line by number and sequence, or lists
 * lines of draft headers (Status_ 0) filtered by whichever optional criteria are present. The rows
 * are then copied into a writable DataSet. There each row gets a computed BalanceNum and the
 * applicant's display name, and sort code "5" is applied afterwards in memory.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.common.cache.UserList;

/**
 * 查询待审核的采购明细（请购单 DA 或委外采购单 DB 的草稿明细）：
 * 按单号与序查一笔，或按日期范围、供应商、制单人员、管理编号、商品类别、审核状态查询并排序；
 * 附当前库存与平衡量（库存 + 在途采购 + 在制 - 订单未出 - 计划用量）
 */
public class TAppTranDA_approvalDA extends Handle {

    public TAppTranDA_approvalDA(IHandle handle) {
        super(handle);
    }

    /**
     * Reads every filter from the head of dataIn; a key counts only when hasValue is true, so
     * absent keys add no condition.
     */
    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {
        DataRow headIn = dataIn.head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,b.It_,h.TBDate_,h.ManageNo_,h.SupCode_,h.AppUser_,h.MakeNo_,s.ShortName_,");
        ds.add("b.ReceiveDate_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Approval_,");
        ds.add("b.Remark_,pi.Class1_,pi.Class2_,pi.Class3_,ps.Stock_,ps.PurNum_,ps.MakeNum_,ps.OrdNum_,ps.PlanNum_");
        ds.add("from %s b", "PurB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
        // Inner join, so a detail line whose part code has no PartInfo row is left out of the
        // result.
        ds.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        // Supplier and stock are left joins, so lines with no supplier or stock record still
        // appear, with those columns empty.
        ds.add("left join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_", "supinfo");
        ds.add("left join %s ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_", "PartStock");
        SqlWhere where = ds.addWhere();
        where.eq("b.CorpNo_", getCorpNo());
        // A present It_ switches to single-line lookup by exact TBNo_ and It_; every other filter,
        // including the draft-only Status_ 0 condition, is then skipped.
        if (headIn.hasValue("It_")) {
            where.eq("b.TBNo_", headIn.getString("TBNo_"));
            where.eq("b.It_", headIn.getInt("It_"));
        } else {
            where.eq("h.Status_", 0);
            if (headIn.hasValue("TB_"))
                where.eq("h.TB_", headIn.getString("TB_"));
            // Only TBDate_From is tested, and TBDate_To is read alongside it; the range runs from
            // the start of the From day to the end of the To day.
            if (headIn.hasValue("TBDate_From"))
                where.between("h.TBDate_", headIn.getFastDate("TBDate_From").toDayStart(),
                        headIn.getFastDate("TBDate_To").toDayEnd());
            if (headIn.hasValue("TBNo_"))
                where.like("b.TBNo_", headIn.getString("TBNo_"));
            if (headIn.hasValue("SupCode_"))
                where.eq("h.SupCode_", headIn.getString("SupCode_"));
            if (headIn.hasValue("AppUser_"))
                where.eq("h.AppUser_", headIn.getString("AppUser_"));
            if (headIn.hasValue("ManageNo_"))
                where.like("h.ManageNo_", headIn.getString("ManageNo_"));
            if (headIn.hasValue("Class1_"))
                where.eq("pi.Class1_", headIn.getString("Class1_"));
            if (headIn.hasValue("Class2_"))
                where.eq("pi.Class2_", headIn.getString("Class2_"));
            if (headIn.hasValue("Class3_"))
                where.eq("pi.Class3_", headIn.getString("Class3_"));
            if (headIn.hasValue("Approval_"))
                where.eq("b.Approval_", headIn.getBoolean("Approval_"));
        }
        where.build();
        // Sort codes 1 to 4 pick an SQL order; any other code, "5" included, uses the default
        // document-number order.
        ds.add(orderBy(headIn.getString("Sort")));
        // At most 2000 rows are loaded.
        ds.setMaximum(2000);
        ds.openReadonly();

        DataSet dataOut = new DataSet();
        // Rows are copied out of the read-only query so BalanceNum and AppName_ can be added to
        // each row.
        dataOut.appendDataSet(ds);
        dataOut.first();
        while (dataOut.fetch()) {
            // Example: Stock 10 + PurNum 5 + MakeNum 2 - OrdNum 8 - PlanNum 3 gives a BalanceNum
            // of 6.
            double balanceNum = dataOut.getDouble("Stock_") + dataOut.getDouble("PurNum_") + dataOut.getDouble("MakeNum_")
                    - dataOut.getDouble("OrdNum_") - dataOut.getDouble("PlanNum_");
            dataOut.setValue("BalanceNum", Utils.roundTo(balanceNum, -4));
            dataOut.setValue("AppName_", UserList.getName(dataOut.getString("AppUser_")));
        }
        // 平衡量排序在计算之后
        if ("5".equals(headIn.getString("Sort")))
            dataOut.setSort("BalanceNum");
        return dataOut.setState(1);
    }

    /**
     * Every order ends with TBNo_ then It_, so lines with equal leading keys still come out in
     * document and sequence order.
     */
    private static String orderBy(String sort) {
        switch (sort) {
            case "1":
                return "order by h.ManageNo_,b.TBNo_,b.It_";
            case "2":
                return "order by h.SupCode_,b.TBNo_,b.It_";
            case "3":
                return "order by b.Desc_,b.Spec_,b.TBNo_,b.It_";
            case "4":
                return "order by b.PartCode_,b.TBNo_,b.It_";
            default:
                return "order by b.TBNo_,b.It_";
        }
    }
}
