/*
 * Moves chosen lines of a purchase or outsourcing document to a new supplier. The constructor
 * loads the document, and addIt collects line numbers. execute first checks that each chosen line
 * exists and is not approved. If every line was chosen, it rewrites the document in place with the
 * new supplier, currency, rate and line prices. Otherwise it moves the chosen lines into a newly
 * numbered document for the new supplier, reprices them there and deletes them from the original.
 * The original is saved last and the fields are cleared, so an instance serves one execute.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.core.other.TBStore;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.CreatePur;
import site.obvoro.common.trade.purchase.PurLog;
import site.obvoro.common.trade.purchase.PurLogType;

public class UpdateDASup extends Handle {
    private final String tbNo;
    private final String newSupCode;
    private final CurrencyRate currencyRate; // 多币别
    /**
     * Line numbers picked through addIt, kept in the order they were added; duplicates are not
     * removed.
     */
    private final List<Integer> its = new ArrayList<>();
    private MysqlQuery cdsOldH; // 原采购单资料
    private MysqlQuery cdsOldB; // 原采购单资料
    private TBStore store; // 采购group
    private String isDA; // 是否为采购或委外

    public UpdateDASup(IHandle handle, String tbNo, String newSupCode)
            throws WorkingException, ServiceExecuteException {
        super();
        setSession(handle.getSession());
        this.tbNo = tbNo;
        this.newSupCode = newSupCode;
        // This only picks the label used in messages: a DA prefix reads as purchase and any other
        // prefix as outsourcing.
        this.isDA = tbNo.startsWith(TBType.DA.name()) ? "采购" : "委外";

        // 多币别
        this.currencyRate = new CurrencyRate();
        // 加载单据
        store = TBFactory.getBean(handle, TBType.DA);
        store.open(tbNo);
        // The header query is read at index 0 and the detail query at index 1 of the opened store.
        cdsOldH = store.getQuery(0);
        cdsOldB = store.getQuery(1);
        // An empty header means no document with this number was found.
        if (cdsOldH.eof()) {
            throw new WorkingException(String.format("%s单%s没有找到", isDA, tbNo));
        }
    }

    public void addIt(int it) {
        this.its.add(it);
    }

    public String execute() throws ServiceException, DataException {
        // Every chosen line is checked before anything is edited, so one missing or approved line
        // stops the call with no rows changed.
        for (Integer it : its) {
            if (!cdsOldB.locate("It_", it))
                throw new WorkingException(String.format("%s单序%s-%s没有找到", isDA, tbNo, it));
            if (cdsOldB.getBoolean("Approval_"))
                throw new WorkingException(String.format("%s单序%s-%s已经审核，不允许变更供应商", isDA, tbNo, it));
        }
        // 更新主档资料
        String result = tbNo;
        // For example, choosing 3 of 3 lines edits the document in place, while choosing 2 of 3
        // moves those 2 lines to a new document.
        if (its.size() == cdsOldB.size()) {
            updateDA(); // 更新采购单
        } else {
            result = createDA(); // 新增采购单
        }

        // 更新采购资料
        store.save();
        // 释放变量
        cdsOldH = null;
        cdsOldB = null;
        store = null;

        return result;
    }

    private void updateDA() throws PartNotFindException, SupNotFindException, WorkingException, DataValidateException {
        cdsOldH.edit();
        cdsOldH.setValue("SupCode_", newSupCode);
        cdsOldH.setValue("RecCode_", newSupCode);
        // When the currency-rate menu is enabled, the header takes the supplier's currency and an
        // unknown supplier throws. Otherwise it takes the default currency.
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        if (isOrderMenu) {
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, newSupCode)
                    .orElseThrow(() -> new SupNotFindException(newSupCode));
            cdsOldH.setValue("Currency_", supInfo.getCurrency_());
        } else {
            cdsOldH.setValue("Currency_", currencyRate.DefaultCurrency());
        }
        // The exchange rate comes from the currency head record, or 1.0 when that currency has no
        // record.
        cdsOldH.setValue("ExRate_",
                EntityQuery.findOne(this, CurrencyHeadEntity.class, cdsOldH.getString("Currency_"))
                        .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        cdsOldH.post();

        GetPartInfo gst = new GetPartInfo(this);
        // Every detail row is walked from the first and repriced in the header's newly set
        // currency.
        cdsOldB.first();
        while (cdsOldB.fetch()) {
            cdsOldB.edit();
            updateInUP(gst, cdsOldB, isOrderMenu, cdsOldH.getString("Currency_"));
            cdsOldB.post();
        }
    }

    private String createDA() throws ServiceException, DataException {
        // 新增单据
        String newTBNo = "";
        // The new number is built from the DA or DB type, matching the prefix of the original
        // document.
        if (tbNo.startsWith(TBType.DA.name())) {
            newTBNo = BuildTBNo.CreateOfTB(this, TBType.DA); // 购货中类
        } else {
            newTBNo = BuildTBNo.CreateOfTB(this, TBType.DB); // 委外中类
        }

        TBStore store2 = TBFactory.getBean(this, TBType.DA);
        store2.open(newTBNo);
        MysqlQuery cdsTranH = store2.getQuery(0);
        MysqlQuery cdsTranB = store2.getQuery(1);
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

        // 取得仓别，用户设置了默认入库仓别时以其为准
        String whCode = DefaultCWCode.getString(this);
        String temp = Application.getBean(LocalDefaultWHIn.class).getValue(this, getUserCode());
        if (!Utils.isEmpty(temp)) {
            whCode = temp;
        }

        CreatePur pur = new CreatePur(this);
        pur.appendPurH(cdsTranH, newTBNo, newSupCode, cdsOldH.getString("ManageNo_"), whCode);
        cdsTranH.edit();
        cdsTranH.setValue("MakeToDA_", cdsOldH.getBoolean("MakeToDA_"));
        cdsTranH.setValue("MakeNo_", cdsOldH.getString("MakeNo_"));
        cdsTranH.setValue("Remark_", cdsOldH.getString("Remark_"));
        // The receive date is three days after the document date, so a document dated the 10th
        // expects goods on the 13th.
        cdsTranH.setValue("ReceiveDate_", cdsTranH.getFastDate("TBDate_").inc(Datetime.DateType.Day, 3).getDate());
        if (isOrderMenu) {
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, newSupCode)
                    .orElseThrow(() -> new SupNotFindException(newSupCode));
            cdsTranH.setValue("Currency_", supInfo.getCurrency_());
        } else {
            cdsTranH.setValue("Currency_", currencyRate.DefaultCurrency());
        }
        cdsTranH.setValue("ExRate_",
                EntityQuery.findOne(this, CurrencyHeadEntity.class, cdsTranH.getString("Currency_"))
                        .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        cdsTranH.post();

        GetPartInfo gst = new GetPartInfo(this);
        // 插入采购单明细
        for (Integer it : its) {
            if (!cdsOldB.locate("It_", it))
                throw new WorkingException(String.format("%s单序%s-%s没有找到", isDA, tbNo, it));
        }

        int newIt = 0;
        for (Integer it : its) {
            if (!cdsOldB.locate("It_", it))
                throw new WorkingException(String.format("%s单序%s-%s没有找到", isDA, tbNo, it));
            if (tbNo.startsWith(TBType.DA.name())) {
                // A log entry records each moved line's part and quantity, with a purchase or
                // outsourcing log type chosen by the original prefix.
                PurLog.SavePurLog(this, PurLogType.变更供应商, tbNo, cdsOldB.getString("PartCode_"), cdsOldB.getDouble("Num_"),
                        0, "变更供应商删除采购明细");
            } else {
                PurLog.SavePurLog(this, PurLogType.变更委外采购供应商, tbNo, cdsOldB.getString("PartCode_"),
                        cdsOldB.getDouble("Num_"), 0, "变更委外供应商删除委外明细");
            }

            // The copied row still carries the old TBNo_ and It_, which changeObjNo below reads as
            // the source before they are overwritten.
            cdsTranB.append().copyRecord(cdsOldB.current());
            cdsTranB.last();
            // The delete stays pending in cdsOldB until store.save runs in execute.
            cdsOldB.delete();

            // 变更相关文件附档的单号
            newIt++;
            // Attachments filed under the old number and line are re-linked to the new ones. A
            // failed call stops the run with the service's message.
            ServiceSign svr = TradeServices.SvrTranFA.changeObjNo.callLocal(this,
                    DataRow.of("TBNo_", cdsTranB.getString("TBNo_"), "It_", cdsTranB.getInt("It_"), "TargetTBNo_",
                            cdsTranH.getString("TBNo_"), "TargetIt_", newIt));
            DataValidateException.stopRun(svr.message(), svr.isFail());

            cdsTranB.edit();
            // 要记得修改主单号
            cdsTranB.setValue("TBNo_", cdsTranH.getString("TBNo_"));
            cdsTranB.setValue("It_", newIt);
            updateInUP(gst, cdsTranB, isOrderMenu, cdsTranH.getString("Currency_"));
            cdsTranB.post();
        }
        // 存档
        store2.save();
        return newTBNo;
    }

    private void updateInUP(GetPartInfo gst, MysqlQuery ds, boolean isOrderMenu, String currency)
            throws PartNotFindException, SupNotFindException, WorkingException, DataValidateException {
        String partCode = ds.getString("PartCode_");
        GetSupProductPrice price = new GetSupProductPrice(this, newSupCode);
        price.prepare(partCode);
        // The part's stored purchase price InUP_ is the starting value and the last fallback.
        double inUP = gst.lookup(partCode).getInUP_();

        // For a non-default currency, the price must come from a supplier quote in that currency
        // for this quantity, with the DB prefix passed as the outsourcing flag. A zero price
        // throws.
        if (isOrderMenu && !currency.equals(currencyRate.DefaultCurrency())) {
            inUP = price.of(partCode)
                    .orGetCDPrice(currency, ds.getDouble("Num_"), tbNo.startsWith(TBType.DB.name())).get();
            if (inUP == 0) {
                throw new WorkingException(String.format(
                        "供应商 %s 币别 %s ，料号 %s 没有该币别对应的采购报价单，不允许变更！", newSupCode,
                        currency, partCode));
            }
        } else {
            // Otherwise the chain tries the quote price for quantity 0, then the base price, and
            // finally keeps the part's InUP_.
            inUP = price.of(partCode)
                    .orGetCDPrice(0, tbNo.startsWith(TBType.DB.name()))
                    .orGetBasePrice()
                    .orElse(inUP);
        }

        ds.setValue("GoodUP_", inUP);
        ds.setValue("OriUP_", inUP);
        // The amount covers only non-spare units: Num_ 10, SpareNum_ 2 and price 3.456 give 27.648
        // before rounding to -2.
        ds.setValue("OriAmount_", Utils.roundTo((ds.getDouble("Num_") - ds.getDouble("SpareNum_")) * inUP, -2));
        // GoodUP_ and OriUP_ were just set to the same price, so a nonzero price gives a ratio of
        // 1. A zero price sets 1 directly so no division by zero happens.
        if (ds.getDouble("GoodUP_") != 0) {
            ds.setValue("Discount_", Utils.roundTo(ds.getDouble("OriUP_") / ds.getDouble("GoodUP_"), -2));
        } else {
            ds.setValue("Discount_", 1);
        }
    }
}
