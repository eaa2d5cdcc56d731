/*
 * Serves supplier inquiry records, scoped to the caller's corp number, through a head table
 * (tranxjh) and per-supplier, per-part rows (supxjinfo); each public method reads its input from
 * the dataIn head and writes to dataOut. search and getSupList list inquiries and suppliers,
 * download and downloadSingle read one supplier's rows, and cancelPart voids one part row by
 * setting Status_ to -1. updateFinal runs in one transaction: it checks every non-voided row of
 * the supplier and sets it to Status_ 1, refreshes the price statistics on tranxjb, then builds a
 * part-supply document with createCDH before createCDB. It then appends that document and confirms
 * it through two PdmServices calls before committing.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;

/**
 * Prototype scope makes Spring hand out a new instance each time this bean is requested.
 */
@Component
@Scope("prototype")
public class SvrReviewSupXJ extends CustomService {

    /**
     * Filters on optional head fields, joins each inquiry head with its supplier rows, and then
     * adds each supplier's short name and a SupFinal_ flag from getSupFinal, which runs one extra
     * query per output row.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        // 日期
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

        // 供应商
        if (headIn.hasValue("SupCode_"))
            f.byField("sx.SupCode_", headIn.getString("SupCode_"));
        // 单据状态
        if (headIn.hasValue("Status_")) {
            // Status_ -2 is a filter value, not a stored status: it selects every status above -1,
            // so voided rows (-1) are left out.
            if (headIn.getInt("Status_") == -2)  //查询所有未作废的状态时
                f.byParam("h.Status_>-1");
            else
                f.byField("h.Status_", headIn.getInt("Status_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // The search text is applied to both ManageNo_ and Remark_ through byLink.
            f.byLink(new String[]{"h.ManageNo_", "h.Remark_"}, headIn.getString("SearchText_"));
        }
        // The join yields one row per part, and distinct collapses these to one row per inquiry
        // and supplier pair.
        f.add("select distinct h.TBNo_,h.TBDate_,sx.SupCode_,h.ManageNo_,h.Remark_ from %s h", "tranxjh");
        f.add("inner join %s sx on h.CorpNo_=sx.CorpNo_ and h.TBNo_=sx.TBNo_", "supxjinfo");
        f.setOrderText("order by h.TBNo_");
        f.open();
        this.dataOut().appendDataSet(f.dataSet());

        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        // 下载供应商名称及是否都已选定完毕
        while (this.dataOut().fetch()) {
            dataOut().setValue("SupName_", sl.getOrDefault(SupInfoEntity::getShortName_, dataOut().getString("SupCode_")));
            // SupFinal_ is true only when this supplier has no row for the inquiry still marked
            // SupFinal_=0.
            dataOut().setValue("SupFinal_", this.getSupFinal(dataOut().getString("TBNo_"), dataOut().getString("SupCode_")));
        }
        return true;
    }

    /**
     * Returns true when the query finds nothing, meaning no unconfirmed row exists; setMaximum(1)
     * is enough because only existence matters, and rows of any Status_ are counted.
     */
    private boolean getSupFinal(String tbNo, String supCode) {
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.setMaximum(1);
        dsB.add("select * from %s", "supxjinfo");
        dsB.add("where CorpNo_='%s' and TBNo_='%s' and SupCode_='%s' and SupFinal_=0", this.getCorpNo(), escape(tbNo),
                escape(supCode));
        dsB.open();
        return dsB.eof();
    }

    // 读取已建立联接的供应商
    public boolean getSupList() throws WorkingException, ServiceExecuteException {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        // Only enabled suppliers of the caller's corp are read, sorted by their linked corp number
        // VineCorp_.
        f.byField("si.CorpNo_", this.getCorpNo());
        f.byParam("si.Disable_=0");
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"si.Code_", "si.ShortName_", "si.Name_", "si.PYCode_", "si.Tel1_", "si.Remark_", "si.Contact_", "si.VineCorp_"},
                    headIn.getString("SearchText_"));
        }
        f.add("select si.Code_,si.ShortName_ as Name_,si.VineCorp_,si.Contact_,si.Mobile_,si.Tel1_,si.SupType_");
        f.add("from %s si", "supinfo");
        f.setOrderText("order by si.VineCorp_");
        f.open();
        // The empty check runs before the industry filter below, so if every row is filtered out
        // the method still returns true with an empty result.
        if (f.dataSet().eof())
            throw new WorkingException("很遗憾，您还没有与任何上游供应商通过系统建立联接！");

        this.dataOut().appendDataSet(f.dataSet());
        // 按照供应商行业类型挑选
        while (this.dataOut().fetch()) {
            String vineCorp = dataOut().getString("VineCorp_");
            String industryCode = OurInfoList.getIndustryCode(vineCorp);
            // Keeps only suppliers that have a linked corp whose industry code, looked up by
            // OurInfoList, is YJ003; every other row is deleted from dataOut.
            if ("".equals(vineCorp) || !"YJ003".equals(industryCode))
                this.dataOut().delete();
        }

        return true;
    }

    // 下载询价单据
    public boolean download() throws DataValidateException, TBNoNotFindException {
        // Loads the inquiry head into the dataOut head, adds the supplier name and the maker and
        // approver names, then appends all of this supplier's rows for the inquiry.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun("询价单号不允许为空！", "".equals(tbNo));
        DataValidateException.stopRun("询价供应商不允许为空！", "".equals(supCode));

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "tranxjh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escape(tbNo));
        dsH.open();
        if (dsH.eof()) {
            // The head must exist, otherwise TBNoNotFindException carries the requested inquiry
            // number.
            throw new TBNoNotFindException(tbNo);
        }
        this.dataOut().head().copyValues(dsH.current());

        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        // 下载 供应商名称
        this.dataOut().head().setValue("SupName_", sl.getOrDefault(SupInfoEntity::getShortName_, supCode));

        // 制单人
        String updateUser = dsH.getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName_", UserList.getName(updateUser));

        String appUser = dsH.getString("AppUser_");
        this.dataOut().head().setValue("AppName_", UserList.getName(appUser));

        // 仅查看供应商的询价资料
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "supxjinfo");
        dsB.add("where CorpNo_='%s' and TBNo_='%s' and SupCode_='%s'", this.getCorpNo(), escape(tbNo), escape(supCode));
        dsB.open();

        // 任一记录已确认即视为已确认
        boolean result = false;
        // Stops at the first row with Status_ 1; for example, statuses 0, 1, -1 give true after
        // the second row.
        while (dsB.fetch()) {
            if (dsB.getInt("Status_") == 1) {
                result = true;
                break;
            }

        }
        this.dataOut().head().setValue("CusFinal", result ? true : false);
        this.dataOut().appendDataSet(dsB);
        return true;
    }

    // 下载询价明细
    public boolean downloadSingle() throws DataValidateException, WorkingException {
        // All three keys are required, and only the current row after open is copied into the
        // dataOut head.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String supCode = headIn.getString("SupCode_");
        String partCode = headIn.getString("PartCode_");

        DataValidateException.stopRun("询价单号不允许为空！", "".equals(tbNo));
        DataValidateException.stopRun("询价供应商不允许为空！", "".equals(supCode));
        DataValidateException.stopRun("商品编号不允许为空！", "".equals(partCode));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from  %s", "supxjinfo");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and SupCode_='%s'", this.getCorpNo(), escape(tbNo), escape(supCode));
        ds.add("and PartCode_='%s'", escape(partCode));
        ds.open();

        if (ds.eof()) {
            throw new WorkingException("询价记录不存在，无法作废！");
        }
        this.dataOut().head().copyValues(ds.current());
        return true;
    }

    // 作废商品记录
    public boolean cancelPart() throws DataValidateException, WorkingException {
        // Voiding sets Status_ to -1, which removes the row from updateFinal, from updateUP and
        // from search's -2 filter; only the current row after open is edited.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String supCode = headIn.getString("SupCode_");
        String partCode = headIn.getString("PartCode_");

        DataValidateException.stopRun("询价单号不允许为空！", "".equals(tbNo));
        DataValidateException.stopRun("询价供应商不允许为空！", "".equals(supCode));
        DataValidateException.stopRun("商品编号不允许为空！", "".equals(partCode));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from  %s", "supxjinfo");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and SupCode_='%s'", this.getCorpNo(), escape(tbNo), escape(supCode));
        ds.add("and PartCode_='%s'", escape(partCode));
        ds.open();
        if (ds.eof()) {
            throw new WorkingException("询价记录不存在，无法作废！");
        }
        ds.edit();
        ds.setValue("Status_", -1);
        ds.post();
        return true;
    }

    // 确认供应商报价并生成商品供应单据
    public boolean updateFinal() throws DataValidateException, SupNotFindException, TBNoNotFindException, WorkingException, ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String supCode = headIn.getString("SupCode_");

        DataValidateException.stopRun("询价单号不允许为空！", "".equals(tbNo));
        DataValidateException.stopRun("询价供应商不允许为空！", "".equals(supCode));

        // The caller must hold the make.stdcost.material permission; this check runs before any
        // transaction is opened.
        PassportRecord ps = new PassportRecord(this, "make.stdcost.material");
        DataValidateException.stopRun("您没有确认权限，无法确认该询价单！", !ps.isFinish());

        try (Transaction tx = new Transaction(this)) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "supxjinfo");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and SupCode_='%s'", this.getCorpNo(), escape(tbNo), escape(supCode));
            // Voided rows are skipped, so they need neither a price nor a supplier confirmation.
            ds.add("and Status_>-1");
            ds.open();

            while (ds.fetch()) {
                // Every remaining row must have a nonzero price and SupFinal_ set; any throw
                // leaves the try block before tx.commit is reached.
                if (ds.getDouble("OriUP_") == 0)
                    throw new WorkingException(String.format("商品 %s,%s 单价为0，不允许确认！", ds.getString("Desc_"), ds.getString("Spec_")));

                if (!ds.getBoolean("SupFinal_"))
                    throw new WorkingException(String.format("商品 %s,%s 供应商还未确认，不允许确认！", ds.getString("Desc_"), ds.getString("Spec_")));

                // 确认时还要检查其它供应商是否还有价格未报
                validatePartCodeUP(ds.getString("PartCode_"), tbNo, supCode);
                ds.edit();
                ds.setValue("Status_", 1);
                ds.post();
            }

            // Statistics are recomputed after the statuses change, across all suppliers'
            // non-voided rows.
            updateUP(tbNo);
            DataSet dataSet = new DataSet();
            // createCDH must run first, because createCDB reads TaxType_, TaxRate_ and
            // CurrencyRate_ from the head it fills.
            createCDH(dataSet, supCode, tbNo);
            createCDB(dataSet, ds);
            // The first append saves the new supply document and returns its number; the second
            // call, with Status_ 1, confirms that same document.
            String sdNo = PdmServices.TAppPartSupply.append.callLocal(this, dataSet).getHeadOutElseThrow().getString("TBNo_");
            // 自动保存并确认生成的单据
            dataOut().head().setValue("TBNo_", sdNo);
            PdmServices.TAppPartSupply.append.callLocal(this, DataRow.of("TBNo_", sdNo, "Status_", 1)).isOkElseThrow();
            // The commit happens only after both supply calls have succeeded.
            tx.commit();
        }
        return true;
    }

    // 检查其它是否还有价格未报
    private void validatePartCodeUP(String partCode, String tbNo, String supCode) throws WorkingException {
        //是否存在其它供应商尚未报价
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "supxjinfo");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escape(tbNo));
        // The confirming supplier is excluded; any other supplier's row for the same part with
        // OriUP_=0 blocks confirmation, whatever its Status_.
        ds.add("and SupCode_<>'%s' and PartCode_='%s' and OriUP_=0", escape(supCode), escape(partCode));
        ds.open();
        if (!ds.eof()) {
            throw new WorkingException(String.format("商品  %s 还存在其它供应商尚未报价，不允许确认！", partCode));
        }
    }

    // 更新最大，最小及平均价格
    private void updateUP(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        // Groups this inquiry's non-voided prices by part; for example, quotes of 10, 12 and 14
        // give MinUP_ 10, MaxUP_ 14 and AvgUP_ 12.
        ds.add("select PartCode_,min(OriUP_) as MinUP_,max(OriUP_) as MaxUP_,avg(OriUP_) as AvgUP_");
        ds.add("from %s", "supxjinfo");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and Status_>-1", this.getCorpNo(), escape(tbNo));
        ds.add("group by PartCode_");
        ds.open();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            double minUP = ds.getDouble("MinUP_");
            double maxUP = ds.getDouble("MaxUP_");
            double avgUP = ds.getDouble("AvgUP_");
            MysqlQuery ds2 = new MysqlQuery(this);
            ds2.add("select * from %s", "tranxjb");
            ds2.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escape(tbNo));
            ds2.add("and PartCode_='%s'", escape(partCode));
            ds2.open();
            // Parts that have no tranxjb row are skipped, and only the current matching row is
            // updated.
            if (!ds2.eof()) {
                ds2.edit();
                ds2.setValue("MinUP_", minUP);
                ds2.setValue("MaxUP_", maxUP);
                ds2.setValue("AvgUP_", avgUP);
                ds2.post();
            }
        }
    }

    private void createCDB(DataSet dataSet, MysqlQuery ds) {
        int taxType = dataSet.head().getInt("TaxType_");
        double taxRate = dataSet.head().getDouble("TaxRate_");
        // A rate of zero is treated as 1 so that the ExUP_ division never divides by zero.
        double currencyRate = dataSet.head().getDouble("CurrencyRate_");
        if (currencyRate == 0)
            currencyRate = 1;
        // Resets the cursor so the rows already walked by updateFinal's confirmation loop are read
        // again.
        ds.first();
        while (ds.fetch()) {
            dataSet.append();
            dataSet.copyRecord(ds.current(), new String[]{"Desc_", "Spec_", "Unit_", "PartCode_"});
            // It_ takes the record number of the appended row as the line number.
            dataSet.setValue("It_", dataSet.recNo());
            dataSet.setValue("OriUP_", ds.getDouble("OriUP_"));
            dataSet.setValue("MinNum_", ds.getDouble("Num_"));
            // The foreign price is OriUP_ divided by the rate and rounded to four decimals; for
            // example, 7.2 at rate 1 gives 7.2.
            dataSet.setValue("ExUP_", Utils.formatFloat("0.####", ds.getDouble("OriUP_") / currencyRate));
            // With TaxType_ 0 the price is used as is; otherwise, for example, OriUP_ 100 with
            // TaxRate_ 0.13 gives TaxUP_ 113.
            if (taxType == 0)
                dataSet.setValue("TaxUP_", dataSet.getDouble("OriUP_"));
            else
                dataSet.setValue("TaxUP_", Utils.formatFloat("0.####", dataSet.getDouble("OriUP_") * (1 + taxRate)));
            dataSet.setValue("Final_", false);
        }
    }

    /**
     * Fills the supply document head as a CD type draft dated today, with Status_ 0 and Final_
     * false, and copies tax settings from the supplier record; a missing supplier throws
     * SupNotFindException.
     */
    private void createCDH(DataSet dataSet, String supCode, String tbNo) throws SupNotFindException {
        DataRow headIn = dataSet.head();
        headIn.setValue("TB_", TBType.CD.name());
        headIn.setValue("Status_", 0);
        headIn.setValue("SupCode_", supCode);
        headIn.setValue("Final_", false);
        headIn.setValue("TBDate_", new FastDate());

        // 嵌入供应商税务信息
        SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode));
        headIn.setValue("TaxType_", supInfo.getTaxType_());
        headIn.setValue("TaxRate_", supInfo.getTaxRate_());
        headIn.setValue("Remark_", String.format("由询价单 %s 确认上游报价生成", tbNo));
    }

    /**
     * Doubles backslashes and single quotes so values can sit inside the quoted SQL literals built
     * with %s, for example a'b becomes a''b; null is returned unchanged.
     */
    private static String escape(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
