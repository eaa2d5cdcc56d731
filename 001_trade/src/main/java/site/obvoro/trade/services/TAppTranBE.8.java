package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.queue.AsyncService;
import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.AppTranOutTool;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.PushMallB2C;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.CrmTools;
import site.obvoro.common.finance.ASAmountBook;
import site.obvoro.common.finance.BankBook;
import site.obvoro.common.finance.CreditLineBook;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.core.VipAmountData;
import site.obvoro.common.finance.services.BankData;
import site.obvoro.common.finance.services.CreditLineData;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.mall.diaoyou.MimrcMall;
import site.obvoro.common.mall.diaoyou.integral.IntegralQueue;
import site.obvoro.common.mall.diaoyou.material.MaterialQueue;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.taobao.qimen.QimenOrderAction;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.retail.services.VipAmountBook;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_BC;

@Scope("prototype")
@Component
public class TAppTranBE extends CustomService {

    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException,
            DataException {
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        double payAmount = cdsTranH.getDouble("CashAmount_") + cdsTranH.getDouble("BankAmount_");

        String billNo = cdsTranH.getString("BillNo_");
        FinanceTools.CreateType createType = IBillSource.verifyCR(this, billNo, tbNo, payAmount >= cdsTranH.getDouble("Amount_"), cdsTranH.getString("CusCode_"));
        AppTranOutTool tot = Application.getBean(this, AppTranOutTool.class);
        tot.ready(this);

        boolean result = TradeServices.TAppHandover.existFinalHandoverRecord
                .callLocal(this, DataRow.of("updateDate", cdsTranH.getDatetime("UpdateDate_"))).getHeadOutElseThrow()
                .getBoolean("result");

        DataValidateException.stopRun(String.format("当前单据 %s 的更新时间小于最新的收银员交接的承接时间，不允许撤销！", tbNo),
                result);

        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        MysqlQuery cdsTmp1 = null;
        MysqlQuery cdsTmp2 = null;
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
        }

        // 若業務關賬， 不允許撤銷的
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        ITransferAcc accBean = ITransferAcc.getBean(TBType.BE);
        if (accBean != null && accBean.isToAccAR(this, tbNo)) {
            throw new WorkingException("此单已抛转至财务不允许撤销！");
        }

        if (cdsTranH.getInt("Status_") == 0)
            return this.fail("不可以重复撤消单据！");

        if (cdsTranH.getInt("Status_") == -1)
            return fail(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"),
                    cdsTranH.getString("UpdateUser_")));

        UpdateManager um = new UpdateManager(this);
        // 更新库存
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();


        LotNo_BC bean = Application.getBean(this, LotNo_BC.class);
        Set<String> items = new HashSet<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                items.add(cdsTranB.getString("PartCode_"));
            }

            if (!tot.filterVirtualProduct(cdsTranB, false)) {
                double num = cdsTranB.getDouble("Num_");
                double spareNum = cdsTranB.getDouble("SpareNum_");
                double oriUP = cdsTranB.getDouble("OriUP_");
                StockData stockData = um.add(new StockData());
                stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                stockData.setPartCode(cdsTranB.getString("PartCode_"));
                stockData.setCwCode(cdsTranB.getString("CWCode_"));
                stockData.setStock(num);
                stockData.setOutNum(num * -1);
                stockData.setOutAmount((num - spareNum) * oriUP * -1);

                // 记录收发异动表
                stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                        cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);
            }

            if (isMenusSecurity) {
                this.validatePartSecurity(cdsTmp1, cdsTmp2, tbNo, cdsTranB.getString("It_"));
            }
        }

        for (String key : items) {
            bean.updateNum_Status(tbNo, key, -1);
        }

        // 更改主表状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 扣除积分
        if (!"".equals(cdsTranH.getString("CardNo_"))) {
            CrmTools.vipCardAppendRecord(this, cdsTranH.getString("CardNo_"), cdsTranH.getString("TBNo_"),
                    cdsTranH.getString("CusCode_"), cdsTranH.getString("TB_"),
                    "零售单据撤消", -cdsTranH.getDouble("TOriAmount_"),
                    -cdsTranH.getDouble("WorthCash_"), cdsTranH.getInt("Status_"));
        }

        // 返还储值
        double amount = cdsTranH.getDouble("TOriAmount_");
        // 回写对帐单
        um.addBook(new ASAmountBook());

        // 返还会员卡的储值金额
        um.addBook(new VipAmountBook());
        VipAmountData data2 = um.add(new VipAmountData());
        data2.setCusCode(cdsTranH.getString("CusCode_"));
        data2.setCardNo(cdsTranH.getString("CardNo_"));
        data2.setCurrency(cdsTranH.getString("Currency_"));
        data2.setDate(cdsTranH.getFastDate("TBDate_"));
        data2.setAddAmount(amount * -1);

        if (!Utils.isEmpty(cdsTranH.getString("BillNo_"))
                && cdsTranH.getString("BillNo_").contains(cdsTranH.getString("CusCode_"))) {
            // 返回客户收款
            um.addBook(new BankBook());
            if (cdsTranH.getInt("PayType_") == 0) {
                BankData data = um.add(new BankData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setBankCode("现金");
                data.setInAmount(cdsTranH.getDouble("TOriAmount_") * -1);
            } else {
                if (cdsTranH.getDouble("BankAmount_") != 0) {
                    BankData data3 = um.add(new BankData());
                    data3.setDate(cdsTranH.getFastDate("TBDate_"));
                    data3.setBankCode(cdsTranH.getString("BankName_"));
                    data3.setInAmount(cdsTranH.getDouble("BankAmount_") * -1);
                }
                if (cdsTranH.getDouble("CashAmount_") != 0) {
                    BankData data3 = um.add(new BankData());
                    data3.setDate(cdsTranH.getFastDate("TBDate_"));
                    data3.setBankCode("现金");
                    data3.setInAmount(cdsTranH.getDouble("CashAmount_") * -1);
                }
            }
        }

        // 返还可用额度
        um.addBook(new CreditLineBook().setCheckCusAllowAmount(true));

        CreditLineData clData = um.add(new CreditLineData());
        clData.setCusCode(cdsTranH.getString("CusCode_"));
        clData.setDate(cdsTranH.getDatetime("TBDate_"));
        // 信用额度金额 = 原币金额【TOriAmount_】- 现金支付金额【CashAmount_】- 刷卡支付金额【BankAmount_】
        // - 网络支付金额总额【FastAmount_】
        double creditAmount = amount - cdsTranH.getDouble("CashAmount_") - cdsTranH.getDouble("BankAmount_")
                - cdsTranH.getDouble("FastAmount_");
        clData.setAmount(creditAmount * -1);

        if (!"".equals(cdsTranH.getString("FastCorpNo_"))) {
            // 扣减 甲方 信用额度
            CreditLineData clData2 = um.add(new CreditLineData());
            clData2.setCusCode(cdsTranH.getString("FastCorpNo_"));
            clData2.setDate(cdsTranH.getDatetime("TBDate_"));
            clData2.setAmount(cdsTranH.getDouble("FastAmount_") * -1);
        }

        um.execute();

        // 更新ERP
        SyncERP syncERP = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        syncERP.upload(this.dataIn(), "TranBC", ds);

        if (CusMenus.isOrderMenu(this, "FrmFurnitureBE")) {
            this.clearScanRecord(tbNo);
        }

        // 跨月回算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("零售单跨月撤销库存回算" + tbNo);
            svr.exec();
        }

        String tempStr = String.format("%s 撤消了已生效的零售单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // 外部平台单据，撤销后记录订单历史
        String manageNo = cdsTranH.getString("ManageNo_");
        if (!Utils.isEmpty(manageNo)) {
            QimenOrderAction.订单撤销.appendHistory(this, manageNo, String.format("零售单 %s 撤销成功", tbNo));
        }

        if (MimrcMall.isOpen(this)) {
            // 走到这里说明零售单撤销成功，可入队推送口令相关信息
            MaterialQueue.recycle.push(this, tbNo);
            // 走到这里说明零售单撤销成功，可入队推送积分相关信息
            IntegralQueue.recycle.push(this, tbNo);
        }

        PushMallB2C.updateTranB2H(this.getSession(), cdsTranH.current());

        //拓展信息放在redis里面
        double billAmount = Utils.roundTo(amount-payAmount-cdsTranH.getDouble("FastAmount_"),-2);

        billAmount=billAmount *-1;
        if(billAmount!=0){
            MysqlQuery cdsAmount=new MysqlQuery(this);
            cdsAmount.add(
                    "select EndAmount_ from %s where CorpNo_='%s' and YM_=%s and CardNo_='%s'",
                    "vipamount", getCorpNo(), new Datetime().getYearMonth(), cdsTranH.getString("CardNo_"));
            cdsAmount.open();
            double endAmount = cdsAmount.eof()?billAmount:cdsAmount.getDouble("EndAmount_")+billAmount;
            Redis.setValue(String.join("-", this.getCorpNo(), cdsTranH.getString("CardNo_"), tbNo),
                    Utils.formatFloat("#.##", endAmount),180L);
        }

        DataRow head = this.dataOut().head();
        head.setValue("CorpNo_", this.getCorpNo());
        // 生成的应收单号，如果没有是引用的原单号
        head.setValue("TBNo_", billNo).setValue("SrcNo_", tbNo).setValue("createType", createType);
        head.setValue("CusCode_", cdsTranH.getString("CusCode_"));
        head.setValue("CardNo_", cdsTranH.getString("CardNo_"));
        head.setValue("Amount_", amount);
        head.setValue("PayAmount_", payAmount);
        head.setValue("TB_", cdsTranH.getString("TB_"));

        return true;
    }

    private void validatePartSecurity(MysqlQuery ds, MysqlQuery ds2, String beNo, String beIt) {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BCNo_='%s' and BCIt_='%s'", this.getCorpNo(), beNo, beIt);
        ds.open();
        while (ds.fetch()) { // 此零售单号之前有无扫描过，有就变成正常
            String securityCode = ds.getString("SecurityCode_");
            boolean notExistOtherScan = this.isExistOtherScan(ds2, securityCode, beNo);

            ds.edit();
            if (notExistOtherScan)
                ds.setValue("Status_", 1); // 正常
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), beNo, beIt);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("Final_", false);
            ds2.post();
        }
    }

    // 清空零售单上对应的扫描记录
    private void clearScanRecord(String beNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "scanbeserialnumber");
        ds.add("where CorpNo_='%s' and BENo_='%s'", this.getCorpNo(), beNo);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("BENo_", null);
            ds.post();
        }
    }
}
