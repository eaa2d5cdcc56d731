/*
 * Turns one online order (OC) into a draft sales bill (BC) for the current company. The OC header
 * is read, and its lines are read joined to PartInfo, which supplies box rate, box unit, list
 * price and price control. The OC must not have been transferred before. createBCH and createBCB
 * then build a head and rows in one DataSet, which goes to TAppTranBC.append as a local call. Only
 * after that returns is TossSal_ set on the OC header. The result carries the BC type and the new
 * number with state 1.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.core.TBType;
import site.obvoro.common.trade.TradeServices;

/**
 * 网单（OC）转批发销售单（BC）：以网单的客户、收货资料与明细生成草稿销售单，网单标记为已抛转销售
 */
public class TranOC_toBC extends Handle {

    public TranOC_toBC(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {
        String tbNo = dataIn.head().getString("TBNo_");
        DataValidateException.stopRun("网单单号为空，无法生成销售单", "".equals(tbNo));

        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s", "TranOCH");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        DataValidateException.stopRun("网单单号不存在，请确认", cdsTranH.eof());
        // TossSal_ marks an OC already turned into a sales bill. It is set below, so a repeat run
        // stops here.
        DataValidateException.stopRun("不可以重复抛转单据", cdsTranH.getBoolean("TossSal_"));

        MysqlQuery cdsTranB = new MysqlQuery(this);
        // GoodUP_ is the part's OutUP_ from PartInfo, while OriUP_ stays the OC line's own price.
        cdsTranB.add("select b.*,pi.BoxNum_ as Rate1_,pi.BoxUnit_ as Unit1_,pi.OutUP_ as GoodUP_,pi.UPControl_ from %s b",
                "TranOCB");
        // With an inner join, any line whose part has no PartInfo row is left out of the sales
        // bill.
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTranB.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", tbNo).build();
        cdsTranB.open();
        // This empty check counts only lines that survived the PartInfo join.
        DataValidateException.stopRun("网单没有明细，无法生成销售单", cdsTranB.eof());

        DataSet bcIn = new DataSet();
        createBCH(bcIn, cdsTranH);
        // createBCB must follow createBCH, because it reads WHCode_ from the head that createBCH
        // fills.
        createBCB(bcIn, cdsTranB);
        // The OC is marked only after this call returns a head, so if it throws TossSal_ stays
        // unset.
        String bcNo = TradeServices.TAppTranBC.append.callLocal(this, bcIn).getHeadOutElseThrow().getString("TBNo_");

        cdsTranH.edit();
        cdsTranH.setValue("TossSal_", true);
        cdsTranH.post();

        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TB_", TBType.BC.name());
        dataOut.head().setValue("TBNo_", bcNo);
        return dataOut.setState(1);
    }

    private void createBCH(DataSet dataIn, MysqlQuery cdsTranH) {
        DataRow headIn = dataIn.head();
        headIn.setValue("ID_", Utils.newGuid());
        headIn.setValue("TB_", TBType.BC.name());
        headIn.setValue("CorpNo_", this.getCorpNo());
        headIn.setValue("TBDate_", new FastDate());
        // The company's default warehouse becomes the head WHCode_ and, through createBCB, every
        // line's CWCode_.
        headIn.setValue("WHCode_", DefaultCWCode.getString(this));
        headIn.setValue("CusCode_", cdsTranH.getString("CusCode_"));
        // The receiving customer is set to the ordering customer.
        headIn.setValue("RecCode_", cdsTranH.getString("CusCode_"));
        // ManageNo_ carries the OC number on the new sales bill.
        headIn.setValue("ManageNo_", cdsTranH.getString("TBNo_"));
        headIn.setValue("Contact_", cdsTranH.getString("Contact_"));
        headIn.setValue("Mobile_", cdsTranH.getString("Mobile_"));
        headIn.setValue("Address_", cdsTranH.getString("Address_"));
        headIn.setValue("Logistics_", cdsTranH.getString("Logistics_"));
        headIn.setValue("FastMail_", cdsTranH.getString("FastMail_"));
        headIn.setValue("Remark_", cdsTranH.getString("Remark_"));
        // Payment type, currency CNY, exchange rate 1 and tax 0 are fixed values, not taken from
        // the OC.
        headIn.setValue("PayType_", 1);
        headIn.setValue("Currency_", "CNY");
        headIn.setValue("ExRate_", 1);
        headIn.setValue("Tax_", 0);
        headIn.setValue("Status_", 0);
        headIn.setValue("Final_", false);
    }

    private void createBCB(DataSet dataIn, MysqlQuery cdsTranB) {
        String cwCode = dataIn.head().getString("WHCode_");
        double toriAmount = 0;
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            dataIn.append();
            dataIn.copyRecord(cdsTranB.current(), "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Num_",
                    "OriUP_", "GoodUP_", "UPControl_", "Remark_");
            boolean isFree = cdsTranB.getBoolean("IsFree_");
            double num = cdsTranB.getDouble("Num_");
            // A free line gets amount 0 and its whole Num_ as SpareNum_. Otherwise the amount is
            // Num_ times OriUP_, rounded with Utils.roundTo(..., -2).
            double amount = isFree ? 0 : Utils.roundTo(num * cdsTranB.getDouble("OriUP_"), -2);
            dataIn.setValue("CorpNo_", this.getCorpNo());
            // It_ follows the record number in the new set, renumbering lines in read order.
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("CWCode_", cwCode);
            dataIn.setValue("IsFree_", isFree);
            dataIn.setValue("SpareNum_", isFree ? num : 0);
            dataIn.setValue("OriAmount_", amount);
            double goodUP = cdsTranB.getDouble("GoodUP_");
            // Example: OriUP_ 8 against GoodUP_ 10 gives Discount_ 0.8. A GoodUP_ of 0 gives 1.
            dataIn.setValue("Discount_", goodUP != 0 ? cdsTranB.getDouble("OriUP_") / goodUP : 1);
            // A zero box rate becomes 1 so that Num1_ never divides by zero. E.g. Num_ 24 with
            // Rate1_ 12 gives Num1_ 2, and with Rate1_ 0 gives Num1_ 24.
            if (dataIn.getDouble("Rate1_") == 0)
                dataIn.setValue("Rate1_", 1);
            dataIn.setValue("Num1_", num / dataIn.getDouble("Rate1_"));
            dataIn.setValue("Final_", false);
            toriAmount += amount;
        }
        // The head total adds up the rounded line amounts, with free lines counted as 0.
        dataIn.head().setValue("TOriAmount_", toriAmount);
    }
}
