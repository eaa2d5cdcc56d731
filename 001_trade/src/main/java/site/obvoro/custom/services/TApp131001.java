/*
 * Holds custom services for one corp built on CustomService, which reads from dataIn() and writes
 * to dataOut(). setLogistics changes shipping fields on a sales order in TranB1H: a draft is
 * written directly, while other orders get a pending row in t_logistics_check. checkLogistics then
 * approves or rejects that row and, on approval, copies its FIELDS into the order. getBCProfitData
 * computes margins from the TranB1B lines, and searchPartSaleDetail aggregates effective sale and
 * return lines. openBC is the shared loader for editable order headers.
 */
package site.obvoro.custom.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.finance.services.TAppProductAnalyse;

/**
 * 帐套 131001 专用：销售单物流信息的修改与签核、销售单毛利、商品销售明细。已生效销售单的物流修改记入 t_logistics_check
 * （每次一笔，It_ 为序，Status_ 0 待签核、1 同意、2 拒签），签核同意后才写入销售单
 */
@Component
@Scope("prototype")
public class TApp131001 extends CustomService {
    public static final String CHECK_TABLE = "t_logistics_check";
    /** 写入销售单单头的物流栏位 */
    private static final String[] FIELDS = { "Logistics_", "FastMail_", "FreightWay_", "Contact_", "Tel_", "Address_",
            "Remark_" };
    /** 仅记于签核记录的代发、运费栏位 */
    private static final String[] EXTRA = { "BehalfReason_", "FareSettle_", "FareReason_", "BehalfIdentity_", "BehalfShop_" };

    /**
     * 修改销售单 TBNo_ 的物流信息：草稿直接写入；已生效的建立待签核记录
     */
    public boolean setLogistics() throws DataValidateException, TBNoNotFindException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("销售单号不允许为空！", "".equals(tbNo));
        // openBC throws when the order does not exist, so status is always read from a real
        // header.
        MysqlQuery cdsTranH = openBC(tbNo);
        int status = cdsTranH.getInt("Status_");
        // Status 3 and any negative status count as void. Status 0 is handled below, and every
        // other status goes through the approval path.
        DataValidateException.stopRun("已作废的销售单不允许修改物流信息！", status == 3 || status < 0);
        // A draft order is written at once and leaves no check row.
        if (status == 0) {
            cdsTranH.edit();
            for (String field : FIELDS)
                cdsTranH.setValue(field, headIn.getString(field));
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            return true;
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", CHECK_TABLE);
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        ds.add("order by It_");
        ds.open();
        // Any pending row blocks a new request, so each order has at most one change awaiting a
        // decision.
        for (DataRow row : ds.records())
            DataValidateException.stopRun("该销售单已有待签核的物流修改，请先签核！", row.getInt("Status_") == 0);
        // The new It_ is the count of earlier rows plus one; with two earlier rows it is 3.
        int it = ds.size() + 1;
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("TBNo_", tbNo);
        ds.setValue("It_", it);
        for (String field : FIELDS)
            ds.setValue(field, headIn.getString(field));
        for (String field : EXTRA)
            ds.setValue(field, headIn.getString(field));
        ds.setValue("Status_", 0);
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
        return true;
    }

    /**
     * 签核物流修改：每行 TBNo_、It_ 指定待签核记录；head 的 IsAgree_ 为同意（写入销售单）或拒签，CheckRemark_ 为签核备注
     */
    public boolean checkLogistics() throws DataValidateException, TBNoNotFindException {
        DataSet dataIn = dataIn();
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("没有要签核的记录！", dataIn.eof());
        // One decision from the head applies to every listed row.
        boolean agree = headIn.getBoolean("IsAgree_");
        // All rows are decided in one transaction, and a failed check on any row skips the commit.
        try (Transaction tx = new Transaction(this)) {
            dataIn.first();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select * from %s", CHECK_TABLE);
                ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("It_", dataIn.getInt("It_")).build();
                ds.open();
                DataValidateException.stopRun(String.format("销售单 %s 没有该笔物流修改记录！", tbNo), ds.eof());
                // Only pending rows (status 0) can be decided, so approving the same row twice
                // fails.
                DataValidateException.stopRun("该笔物流修改已签核！", ds.getInt("Status_") != 0);
                ds.edit();
                ds.setValue("Status_", agree ? 1 : 2);
                ds.setValue("CheckRemark_", headIn.getString("CheckRemark_"));
                ds.setValue("CheckUser_", getUserCode());
                ds.setValue("CheckDate_", new Datetime());
                ds.post();
                if (agree) {
                    // The values are taken from the check row rather than from the input, so the
                    // order receives exactly what was requested.
                    MysqlQuery cdsTranH = openBC(tbNo);
                    cdsTranH.edit();
                    for (String field : FIELDS)
                        cdsTranH.setValue(field, ds.getString(field));
                    cdsTranH.setValue("UpdateUser_", getUserCode());
                    cdsTranH.setValue("UpdateDate_", new Datetime());
                    cdsTranH.post();
                }
            }
            tx.commit();
        }
        return true;
    }

    /**
     * 销售单（每行 TBNo_）各笔的毛利 Profit_ 与毛利率 ProfitRate_（%），最后一行为合计
     */
    public boolean getBCProfitData() throws DataValidateException {
        DataSet dataIn = dataIn();
        // At least one order number row is required.
        DataValidateException.stopRun("销售单号不允许为空！", dataIn.eof());
        double totalAmount = 0, totalCost = 0;
        dataIn.first();
        while (dataIn.fetch()) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Num_,OriUP_,OriAmount_,CostUP_ from %s", "TranB1B");
            ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", dataIn.getString("TBNo_")).build();
            ds.add("order by It_");
            ds.openReadonly();
            while (ds.fetch()) {
                double amount = ds.getDouble("OriAmount_");
                // The cost is quantity × cost price rounded to two decimals; for example 3 × 1.5 =
                // 4.50.
                double cost = Utils.roundTo(ds.getDouble("Num_") * ds.getDouble("CostUP_"), -2);
                dataOut().append().current().copyValues(ds.current());
                dataOut().setValue("CostAmount_", cost);
                dataOut().setValue("Profit_", Utils.roundTo(amount - cost, -2));
                // A zero amount gives a rate of 0 instead of dividing by zero. For example, amount
                // 10 and cost 4.5 give a profit of 5.50 and a rate of 55.
                dataOut().setValue("ProfitRate_", amount == 0 ? 0 : Utils.roundTo((amount - cost) / amount * 100, -2));
                // Totals add the raw amount and the already rounded cost of each line.
                totalAmount += amount;
                totalCost += cost;
            }
        }
        // The total row is appended even when no lines were found, in which case all of its
        // figures are 0.
        dataOut().append();
        dataOut().setValue("OriAmount_", Utils.roundTo(totalAmount, -2));
        dataOut().setValue("CostAmount_", Utils.roundTo(totalCost, -2));
        dataOut().setValue("Profit_", Utils.roundTo(totalAmount - totalCost, -2));
        dataOut().setValue("ProfitRate_",
                totalAmount == 0 ? 0 : Utils.roundTo((totalAmount - totalCost) / totalAmount * 100, -2));
        return true;
    }

    /**
     * 商品销售明细：TBDate_From~TBDate_To 已生效的销售与退货，按商品、日期、客户、业务员汇总销售量 Num_、金额 Amount_、
     * 退货 BackNum_ BackAmount_、净销售额 NetSales、赠品 SpareNum_ SpareAmount_；可按 SearchText_（商品编号、品名、规格）、
     * CusCode_、SalesCode_ 筛选
     */
    public boolean searchPartSaleDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("TBDate_To"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select B.PartCode_,date(H.TBDate_) as TBDate_,H.CusCode_,max(c.ShortName_) as CusName_,H.SalesCode_,");
        // Headers whose TB_ starts with 'A' are counted only in the Back columns, and every other
        // header only in the sale and spare columns.
        ds.add("sum(case when left(H.TB_,1)='A' then 0 else B.Num_ end) as Num_,");
        ds.add("sum(case when left(H.TB_,1)='A' then 0 else B.OriAmount_ end) as Amount_,");
        ds.add("sum(case when left(H.TB_,1)='A' then B.Num_ else 0 end) as BackNum_,");
        ds.add("sum(case when left(H.TB_,1)='A' then B.OriAmount_ else 0 end) as BackAmount_,");
        ds.add("sum(case when left(H.TB_,1)='A' then 0 else B.SpareNum_ end) as SpareNum_,");
        // The spare amount values the spare quantity at GoodUP_.
        ds.add("sum(case when left(H.TB_,1)='A' then 0 else B.SpareNum_*B.GoodUP_ end) as SpareAmount_");
        TAppProductAnalyse.saleTables(ds);
        ds.add("left join %s c on c.CorpNo_=H.CorpNo_ and c.Code_=H.CusCode_", "cusinfo");
        SqlWhere where = ds.addWhere().eq("H.CorpNo_", getCorpNo()).eq("B.Final_", true)
                .between("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd());
        if (headIn.hasValue("CusCode_"))
            where.eq("H.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("SalesCode_"))
            where.eq("H.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("B.PartCode_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("B.Desc_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("B.Spec_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // Each result row is one part on one day for one customer and one salesperson. CusName_
        // uses max() only because it is not in the group key.
        ds.add("group by B.PartCode_,date(H.TBDate_),H.CusCode_,H.SalesCode_");
        ds.add("order by B.PartCode_,TBDate_");
        ds.openReadonly();
        while (ds.fetch()) {
            // The net figure is sales minus returns; for example 100 − 20 gives 80.
            ds.setValue("NetSales", Utils.roundTo(ds.getDouble("Amount_") - ds.getDouble("BackAmount_"), -2));
            ds.setValue("SalesName_", UserList.getName(ds.getString("SalesCode_")));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Opens the TranB1H header for editing, because both setLogistics and checkLogistics write to
     * it; a missing order throws TBNoNotFindException.
     */
    private MysqlQuery openBC(String tbNo) throws TBNoNotFindException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s", "TranB1H");
        cdsTranH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        return cdsTranH;
    }
}
