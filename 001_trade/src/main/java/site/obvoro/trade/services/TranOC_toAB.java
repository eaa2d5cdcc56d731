/*
 * Converts a saved order document into a purchase document of type AB. execute loads the TranOCH
 * head by TBNo_ and refuses one already converted. It then loads its TranOCB lines joined with
 * PartInfo. createAB builds the AB input head through createABH and its lines through createABB,
 * in that order, because createABB reads the supplier and warehouse codes from that head. It then
 * appends the AB document through the stock service and sets its status to 1. The order head is
 * marked with TossPur_ only after that succeeds, so a failure leaves the order open for another
 * attempt.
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
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.stock.StockServices;

public class TranOC_toAB extends Handle {

    public TranOC_toAB(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {
        String tbNo = dataIn.head().getString("TBNo_");
        DataValidateException.stopRun("网单单号为空，无法生成进货单", "".equals(tbNo));

        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s ", "TranOCH");
        // The document number is passed through `safeString` before being embedded in the SQL
        // text.
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s' ", this.getCorpNo(), Utils.safeString(tbNo));
        cdsTranH.open();
        DataValidateException.stopRun("网单单号不存在，请确认", cdsTranH.eof());
        DataValidateException.stopRun("不可以重复抛转单据", cdsTranH.getBoolean("TossPur_"));

        MysqlQuery cdsTranB = new MysqlQuery(this);
        // Because of the inner join, lines whose part code has no PartInfo row are left out. Box
        // rate, box unit and GoodUP_ come from PartInfo, with GoodUP_ taken from its InUP_.
        cdsTranB.add("select b.*,pi.BoxNum_ as Rate1_,pi.BoxUnit_ as Unit1_,");
        cdsTranB.add("pi.InUP_ as GoodUP_,pi.UPControl_ from %s b ", "TranOCB");
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s' ", this.getCorpNo(), Utils.safeString(tbNo));
        cdsTranB.open();

        DataSet dataOut = new DataSet();
        createAB(dataOut, cdsTranH, cdsTranB);

        cdsTranH.edit();
        cdsTranH.setValue("TossPur_", true);
        cdsTranH.post();

        return dataOut.setState(1);
    }

    private void createAB(DataSet dataOut, MysqlQuery cdsTranH, MysqlQuery cdsTranB)
            throws ServiceException, DataException {
        DataSet dataIn = new DataSet();
        this.createABH(dataIn, cdsTranH);
        this.createABB(dataIn, cdsTranB);
        // The append service returns the new AB number in its head; a missing head throws instead
        // of continuing.
        String tbNo = StockServices.TAppTranAB.append.callLocal(this, dataIn).getHeadOutElseThrow().getString("TBNo_");

        StockServices.TAppTranAB.update_status.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "Status_", 1))
                .isOkElseThrow();

        dataOut.head().setValue("TB_", TBType.AB.name());
        dataOut.head().setValue("TBNo_", tbNo);
    }

    private void createABB(DataSet dataIn, MysqlQuery cdsTranB)
            throws DataValidateException, PartNotFindException, SupNotFindException, WorkingException {
        String supCode = dataIn.head().getString("SupCode_");
        // 取供应商产品资料
        GetSupProductPrice price = new GetSupProductPrice(this, supCode);
        // 开始生成进货单
        cdsTranB.forEach(row -> {
            price.prepare(row.getString("PartCode_"));
        });
        cdsTranB.first();
        double toriAmount = 0;
        while (cdsTranB.fetch()) {
            dataIn.append();
            dataIn.copyRecord(cdsTranB.current(), new String[] { "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_",
                    "Rate1_", "Num_", "GoodUP_", "UPControl_" });
            // 营业单价
            dataIn.setValue("OriUP_",
                    price.of(dataIn.getString("PartCode_"))
                            .orGetCDPrice(0.0)
                            .orGetBasePrice()
                            .orElse(cdsTranB.getDouble("GoodUP_"))
            );

            // Discount_ ends as the raw ratio OriUP_/GoodUP_ written on the line after the
            // condition. For example, 8 / 10 gives 0.8, and if either price is 0 it stays 1.
            double discount = 1D;
            if (dataIn.getDouble("OriUP_") != 0 && dataIn.getDouble("GoodUP_") != 0) {
                discount = dataIn.getDouble("OriUP_") / dataIn.getDouble("GoodUP_");
                dataIn.setValue("Discount_", Utils.formatFloat("0.##", discount));
            }
            dataIn.setValue("Discount_", discount);
            dataIn.setValue("CorpNo_", this.getCorpNo());
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("CWCode_", dataIn.head().getString("WHCode_"));
            dataIn.setValue("SupPart_", cdsTranB.getString("PartCode_"));
            dataIn.setValue("Final_", false);

            boolean isFree = cdsTranB.getBoolean("IsFree_");
            // A single free line aborts the whole conversion, before the AB append is called.
            DataValidateException.stopRun("发货失败，赠品项不允许生成供应商进货单", isFree);
            dataIn.setValue("IsFree_", false);
            dataIn.setValue("SpareNum_", 0);
            // The line amount is the unrounded product of price and quantity.
            dataIn.setValue("OriAmount_", dataIn.getDouble("OriUP_") * dataIn.getDouble("Num_"));

            // A box rate of 0 is treated as 1 to keep the division defined. For example, Num_ 24
            // with Rate1_ 12 gives Num1_ 2.
            if (dataIn.getDouble("Rate1_") == 0)
                dataIn.setValue("Rate1_", 1);
            dataIn.setValue("Num1_", dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_"));
            toriAmount += dataIn.getDouble("OriAmount_");
        }

        // The head total is the sum of every line's OriAmount_.
        dataIn.head().setValue("TOriAmount_", toriAmount);

    }

    private void createABH(DataSet dataIn, MysqlQuery cdsTranH) {
        // The warehouse is the company default, the supplier and receiver are the order's
        // ProxySupCode_, and ManageNo_ carries the order's TBNo_ to link the two documents.
        String whCode = DefaultCWCode.getString(this);
        String supCode = cdsTranH.getString("ProxySupCode_");
        String manageNo = cdsTranH.getString("TBNo_");

        DataRow headIn = dataIn.head();
        headIn.setValue("ID_", Utils.newGuid());
        headIn.setValue("TB_", TBType.AB.name());
        headIn.setValue("WHCode_", whCode);
        headIn.setValue("SupCode_", supCode);
        headIn.setValue("RecCode_", supCode);
        headIn.setValue("PayType_", 1);
        headIn.setValue("Currency_", "CNY");
        headIn.setValue("ExRate_", 1);
        headIn.setValue("Tax_", 0);
        headIn.setValue("ExRate_", 1);
        headIn.setValue("Status_", 0);
        headIn.setValue("TBDate_", new FastDate());
        headIn.setValue("CorpNo_", this.getCorpNo());
        headIn.setValue("IsReturn_", false);
        headIn.setValue("Final_", false);
        headIn.setValue("ManageNo_", manageNo);

    }

}
