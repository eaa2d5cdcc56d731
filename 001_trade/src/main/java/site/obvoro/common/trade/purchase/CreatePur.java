/*
 * Builds purchase orders row by row in datasets the caller has already opened. appendPurH reads
 * the supplier's currency and tax rate and appends one header row. appendPurB reads the part's
 * description, units and purchase price, appends one body line numbered after the highest existing
 * It_, and can queue an in-transit quantity into an UpdateManager. Each method posts its new row
 * before returning. A missing supplier or part stops the run with a DataValidateException, before
 * any row is appended.
 */
package site.obvoro.common.trade.purchase;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.stock.bo.MrpNumStockData;

/**
 * 生成采购单（PurH/PurB）的单头与单身
 */
public class CreatePur {
    /**
     * Gives the company number used to filter every lookup, and the user code for the AppUser_ and
     * UpdateUser_ fields.
     */
    private final IHandle handle;

    public CreatePur(IHandle handle) {
        this.handle = handle;
    }

    /**
     * 在空的单头中新增采购单单头，币别与税率取自厂商资料
     */
    public void appendPurH(MysqlQuery cdsTranH, String tbNo, String supCode, String manageNo, String whCode)
            throws DataValidateException {
        MysqlQuery sup = new MysqlQuery(handle);
        sup.add("select Currency_,TaxRate_ from %s", "supinfo");
        sup.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", supCode).build();
        sup.openReadonly();
        // Checked before append(), so an unknown supplier leaves cdsTranH unchanged.
        DataValidateException.stopRun(String.format("厂商代码 %s 不存在！", supCode), sup.eof());
        cdsTranH.append();
        cdsTranH.setValue("CorpNo_", handle.getCorpNo());
        cdsTranH.setValue("TBNo_", tbNo);
        // Document type is the first two characters of tbNo, for example "DA" from "DA240001". A
        // number shorter than two characters falls back to "DA".
        cdsTranH.setValue("TB_", tbNo.length() >= 2 ? tbNo.substring(0, 2) : "DA");
        cdsTranH.setValue("TBDate_", new FastDate());
        cdsTranH.setValue("SupCode_", supCode);
        cdsTranH.setValue("ManageNo_", manageNo);
        cdsTranH.setValue("WHCode_", whCode);
        cdsTranH.setValue("Currency_", sup.getString("Currency_"));
        // Exchange rate is fixed at 1 and the original total starts at 0, which leaves the totals
        // for the lines to fill in.
        cdsTranH.setValue("ExRate_", 1);
        cdsTranH.setValue("TaxRate_", sup.getDouble("TaxRate_"));
        cdsTranH.setValue("TOriAmount_", 0);
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("AppUser_", handle.getUserCode());
        cdsTranH.setValue("AppDate_", new Datetime());
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
    }

    /**
     * 新增一笔采购明细，品名规格与包装取自商品资料
     *
     * @param isFree    是否为赠品
     * @param odNo      来源订单单号
     * @param odIt      来源订单单序
     * @param updateMrp 是否计入商品的采购在途数
     */
    public void appendPurB(MysqlQuery cdsTranB, UpdateManager um, String tbNo, String partCode, double num,
            double inUP, boolean isFree, FastDate receiveDate, String remark, String cwCode, String odNo, int odIt,
            boolean updateMrp) throws DataException {
        MysqlQuery part = new MysqlQuery(handle);
        part.add("select Desc_,Spec_,Unit_,BoxUnit_,BoxNum_,InUP_ from %s", "PartInfo");
        part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        part.openReadonly();
        DataValidateException.stopRun(String.format("商品编号 %s 不存在！", partCode), part.eof());

        int it = 0;
        for (var row : cdsTranB)
            it = Math.max(it, row.getInt("It_"));
        // BoxNum_ of zero or less becomes 1, so the Num1_ and box-price formulas below never
        // divide by zero.
        double rate1 = part.getDouble("BoxNum_") > 0 ? part.getDouble("BoxNum_") : 1;
        // Free items carry a unit price of 0 whatever inUP is, so their amounts come out as 0 and
        // the whole quantity goes into SpareNum_.
        double oriUP = isFree ? 0 : inUP;

        cdsTranB.append();
        cdsTranB.setValue("CorpNo_", handle.getCorpNo());
        cdsTranB.setValue("TBNo_", tbNo);
        cdsTranB.setValue("It_", it + 1);
        cdsTranB.setValue("PartCode_", partCode);
        cdsTranB.setValue("Desc_", part.getString("Desc_"));
        cdsTranB.setValue("Spec_", part.getString("Spec_"));
        cdsTranB.setValue("Unit_", part.getString("Unit_"));
        // Box unit falls back to the base unit when the part has no BoxUnit_.
        cdsTranB.setValue("Unit1_", Utils.isEmpty(part.getString("BoxUnit_")) ? part.getString("Unit_")
                : part.getString("BoxUnit_"));
        cdsTranB.setValue("Rate1_", rate1);
        cdsTranB.setValue("Num_", num);
        // Quantity in boxes. For example 24 pieces with BoxNum_ 12 give Num1_ 2.
        cdsTranB.setValue("Num1_", num / rate1);
        cdsTranB.setValue("SpareNum_", isFree ? num : 0);
        cdsTranB.setValue("IsFree_", isFree);
        cdsTranB.setValue("GoodUP_", part.getDouble("InUP_"));
        cdsTranB.setValue("OriUP_", oriUP);
        // Discount is the order price over the part's list price InUP_, for example 8 / 10 = 0.8.
        // A list price of 0 gives 1 to avoid dividing by zero.
        cdsTranB.setValue("Discount_", part.getDouble("InUP_") != 0 ? oriUP / part.getDouble("InUP_") : 1);
        // roundTo with -2 keeps two decimals, for example 3 × 3.335 = 10.005 rounds to 2 places.
        cdsTranB.setValue("OriAmount_", Utils.roundTo(num * oriUP, -2));
        cdsTranB.setValue("BoxOriUP_", oriUP * rate1);
        // Boxes × box price equals num × oriUP apart from floating-point error, so this matches
        // OriAmount_ after rounding.
        cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(num / rate1 * oriUP * rate1, -2));
        cdsTranB.setValue("ReceiveDate_", receiveDate);
        cdsTranB.setValue("Remark_", remark);
        cdsTranB.setValue("CWCode_", cwCode);
        cdsTranB.setValue("OrdNo_", odNo);
        cdsTranB.setValue("OrdIt_", odIt);
        cdsTranB.setValue("InNum_", 0);
        cdsTranB.setValue("Finish_", 0);
        cdsTranB.setValue("Final_", false);
        cdsTranB.post();

        // The quantity is queued on um and not written here. Passing a null um skips it even when
        // updateMrp is true.
        if (updateMrp && um != null) {
            um.add(new MrpNumStockData()).setDate(receiveDate).setPartCode(partCode).setCwCode(cwCode)
                    .setPurNum(num);
        }
    }
}
