package site.obvoro.trade.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.PyIme;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.scm.ScmTools;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;

@Component
@Scope("prototype")
@LastModified(main = "王明", name = "刘伟", date = "2024-04-15")
public class TAppTranAB extends CustomService {

    @Autowired
    public CurrencyRate currencyRate;

    /*
     * 按法人分组创建进帐单
     *
     * @param dataIn 1.PartCode_ 2.Num_ 3.SpareNum_ 4.CorpNo_
     *
     * @return 返回进帐单号
     */
    public DataSet createABFromOS(IHandle handle, DataSet dataIn)
            throws PartNotFindException, DataValidateException, CorpNotFindException {
        String recCode = dataIn.head().getString("SupCode_");
        DataSet dataAB = new DataSet(), dataOut = new DataSet();
        DataRow headIn = dataAB.head();
        boolean cwctrl = EnableTranDetailCW.isOn(handle);
        String whCode = Application.getBean(LocalDefaultWHIn.class).getValue(handle);
        if (Utils.isEmpty(whCode)) {
            whCode = DefaultCWCode.getString(handle);
        }
        boolean isOrderMenu = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");
        String oldCorpNo = "";
        SupInfoEntity supInfo = null;
        // Rows are sorted by CorpNo_ so that all rows of one corporation are consecutive; the
        // change check below relies on this, otherwise one corporation would produce several
        // receipts.
        dataIn.setSort("CorpNo_");
        try (Transaction tx = new Transaction(handle)) {
            for (dataIn.first(); dataIn.fetch(); ) {
                // A new corporation starts here: the receipt collected for the previous
                // corporation is submitted first, then its supplier is resolved. On the first row
                // oldCorpNo is empty, so this branch also loads the first supplier.
                if (!oldCorpNo.equals(dataIn.getString("CorpNo_"))) {
                    // dataAB has no rows on the first pass, so nothing is submitted before the
                    // first group.
                    if (!dataAB.eof()) {
                        // 新增 进帐单
                        ServiceSign svr = StockServices.TAppTranAB.append.callLocal(handle, dataAB);
                        if (svr.isFail())
                            throw new DataValidateException(svr.message());
                        dataOut.append();
                        dataOut.setValue("ABNo_", svr.dataOut().head().getString("TBNo_"));
                        // The head row is filled again on every input row, so only the body rows
                        // need to be cleared between receipts.
                        dataAB.clear();
                    }
                    // 读取供应商信息
                    supInfo = this.getSupCode(handle, dataIn.getString("CorpNo_"));
                }
                // supInfo is never null here, because getSupCode either returns a supplier or
                // throws.
                headIn.setValue("SupCode_", supInfo.getCode_());
                headIn.setValue("RecCode_", recCode);
                // These head values come from the input head, not from the current row, so every
                // receipt in the batch carries the same SupBCNo_, FastMail_ and Logistics_.
                headIn.setValue("SupBCNo_", dataIn.head().getString("SupBCNo_"));
                headIn.setValue("FastMail_", dataIn.head().getString("FastMail_"));
                headIn.setValue("Logistics_", dataIn.head().getString("Logistics_"));
                if (isOrderMenu) {
                    headIn.setValue("Currency_", supInfo.getCurrency_());
                } else {
                    headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
                }
                headIn.setValue("TaxRate_", supInfo.getTaxRate_());
                // Falls back to an exchange rate of 1.0 when the currency has no
                // CurrencyHeadEntity record.
                headIn.setValue("ExRate_",
                        EntityQuery.findOne(handle, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                                .map(CurrencyHeadEntity::getNewRate_)
                                .orElse(1.0));
                headIn.setValue("WHCode_", whCode);
                headIn.setValue("PayType_", 1);
                headIn.setValue("Tax_", 0);// 是否含税
                headIn.setValue("TOriAmount_", 0);// 原币含税合计
                headIn.setValue("Status_", 0);
                headIn.setValue("TBDate_", new FastDate());
                headIn.setValue("IsReturn_", false);
                headIn.setValue("Final_", false);

                // 读取产品资料
                PartinfoEntity partInfo = EntityQuery
                        .findOne(handle, PartinfoEntity.class, dataIn.getString("PartCode_"))
                        .orElseThrow(() -> new PartNotFindException(dataIn.getString("PartCode_")));

                // 开始处理单身
                dataAB.append();
                // The item number follows the row position inside the current receipt, so it
                // starts again for each corporation once dataAB is cleared.
                dataAB.setValue("It_", dataAB.recNo());
                dataAB.copyRecord(dataIn.current(),
                        new String[]{"PartCode_", "SupBCNo_", "SupBCIt_", "Remark_"});
                dataAB.setValue("Desc_", partInfo.getDesc_());
                dataAB.setValue("Spec_", partInfo.getSpec_());
                dataAB.setValue("Unit_", partInfo.getUnit_());
                dataAB.setValue("Unit1_", partInfo.getBoxUnit_());
                // A box count of zero is replaced by 1 so that the Num1_ division below never
                // divides by zero. For example, Num_ 24 with BoxNum_ 12 gives Num1_ 2.
                dataAB.setValue("Rate1_", partInfo.getBoxNum_() == 0.0 ? 1 : partInfo.getBoxNum_());
                dataAB.setValue("GoodUP_", partInfo.getInUP_());
                dataAB.setValue("OriUP_", partInfo.getInUP_());
                dataAB.setValue("Discount_", 1);
                dataAB.setValue("Num_", dataIn.getDouble("Num_"));
                dataAB.setValue("Num1_", dataAB.getDouble("Num_") / dataAB.getDouble("Rate1_"));
                dataAB.setValue("SpareNum_", dataIn.getDouble("SpareNum_"));
                dataAB.setValue("UPControl_", partInfo.getUPControl_());
                // When per-line storage locations are on, the part's own CWCode_ is used;
                // otherwise every line takes the receipt's warehouse.
                dataAB.setValue("CWCode_", cwctrl ? partInfo.getCWCode_() : whCode);
                // Rows that carry a spare quantity get a zero amount. Otherwise the amount is
                // OriUP_ × Num_, for example 2.5 × 4 = 10, rounded by currency only when the
                // currency menu is enabled.
                if (dataIn.getDouble("SpareNum_") > 0) {
                    dataAB.setValue("OriAmount_", 0);
                } else if (isOrderMenu) {
                    dataAB.setValue("OriAmount_", currencyRate.formatAmount(handle, headIn.getString("Currency_"),
                            dataAB.getDouble("OriUP_") * dataAB.getDouble("Num_")));
                } else {
                    dataAB.setValue("OriAmount_", dataAB.getDouble("OriUP_") * dataAB.getDouble("Num_"));
                }
                oldCorpNo = dataIn.getString("CorpNo_");
            }

            // Submits the last group, since the loop only submits a group when the next
            // corporation begins. An empty input leaves dataOut with no rows.
            if (!dataAB.eof()) {
                ServiceSign svr = StockServices.TAppTranAB.append.callLocal(handle, dataAB);
                if (svr.isFail())
                    throw new DataValidateException(svr.message());
                dataOut.append();
                dataOut.setValue("ABNo_", svr.dataOut().head().getString("TBNo_"));
            }

            // All receipts are committed together; a failed append throws before this point, so
            // none of the receipts from the batch are kept.
            tx.commit();
        }
        return dataOut.setOk();
    }

    /**
     * Looks up the supplier whose VineCorp_ is the given corporation and creates it from that
     * corporation's cached info if no such supplier exists. It throws if the corporation is not in
     * OurInfoList, even when a supplier record already exists.
     */
    private SupInfoEntity getSupCode(IHandle handle, String supCorpNo) throws CorpNotFindException {
        OurInfoEntity ourInfo = OurInfoList.get(supCorpNo)
                .orElseThrow(() -> new CorpNotFindException(supCorpNo));

        EntityOne<SupInfoEntity> cdsTmp = EntityOne.open(this, SupInfoEntity.class, where -> where.eq("VineCorp_", supCorpNo));
        cdsTmp.orElseInsert(item -> {
            item.setCorpNo_(this.getCorpNo());
            // A new supplier code is generated only when a record has to be inserted.
            item.setCode_(ScmTools.createCustomerNo(this, "S"));
            item.setShortName_(ourInfo.getShortName_());
            item.setName_(ourInfo.getName_());
            item.setCurrency_(ourInfo.getCurrency_());
            item.setInitAmount_(0.0);
            item.setContact_(ourInfo.getContact_());
            item.setAddress_(ourInfo.getAddress_());
            item.setTel1_(ourInfo.getTel_());
            item.setSalesCode_(handle.getUserCode());
            item.setInVine_(false);
            item.setDepute_(false);
            item.setObjType_("1002");
            item.setPYCode_(PyIme.GetShortCode(ourInfo.getShortName_()));
            item.setPayType_(1);
            item.setAllowCreatePart_(false);
            item.setVineCorp_(supCorpNo);
            item.setDisable_(false);
            item.setGetLastUP_(false);
            item.setFinal_(true);
            item.setAccredit_(3);
            item.setRemark_("从云仓进货导入生成");
        });
        return cdsTmp.get();
    }


}
