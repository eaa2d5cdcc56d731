/*
 * Cancels a confirmed purchase return bill that the caller has already loaded into a credential as
 * a head query and a body query. It first checks permission, bill status, accounting transfer, ERP
 * lock, origin, plugin vetoes, month closing and U8 sync. It then walks every detail row to mark
 * it non-final and to add stock, purchase-pending and purchase-order data, plus part security
 * updates, to one UpdateManager. It resets the head, adds payable and bank data, and applies
 * everything with a single execute(). Afterwards it uploads head and body for ERP sync, may queue
 * async tasks, writes a log, fills the dataOut head and calls the plugins' afterPost hooks.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableForecastTeamMode;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.TotalSecurityEntity;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.finance.APAmountBook;
import site.obvoro.common.finance.BankBook;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.ap.APAmountData;
import site.obvoro.common.finance.services.BankData;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.trade.purchase.CustomCredential;
import site.obvoro.common.u8.SearchU8Impl;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_BG;

@LastModified(name="李明", date="2024-02-22")
@Component
@Scope("prototype")
public class RepealBG extends CustomService {
    
    /**
     * Returns true whenever it finishes, and every rejection is thrown as an exception. The
     * credential must already hold the bill head and its detail rows, positioned on that bill.
     */
    public boolean run(CustomCredential credential) throws ServiceException, DataException {
        // When isAsync is true, the permission stop and the "IG" origin check below are skipped.
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        List<TAppTranBG_RepealBGImpl> plugins = PluginsFactory.getPluginsList(this,
                TAppTranBG_RepealBGImpl.class);
        // 根据权限判断是否可以操作
        PassportRecord ps = new PassportRecord(this, "purchase.stock.return");
        // stopRun throws with this message only when the user lacks the cancel right and the call
        // is not async.
        DataValidateException.stopRun("您没有进货退回单撤销权限，不允许撤销单据！", !ps.isCancel() && !isAsync);
        
        // 单据检查
        MysqlQuery cdsTranH = credential.head();
        MysqlQuery cdsTranB = credential.getBody();
        
        // 判断是否已经转会计系统
        ITransferAcc accBean = ITransferAcc.getBean(TBType.BG);
        // A null bean means no accounting transfer is registered for the BG type, so this check is
        // skipped.
        if (accBean != null && accBean.isToAccAP(this, cdsTranH.getString("TBNo_"))) {
            throw new WorkingException("此单已抛转至财务，不允许撤销！");
        }
        
        // 判断单据是否已经撤销或作废
        if (cdsTranH.getInt("Status_") == 0) {
            throw new WorkingException("不可以重复撤消单据！");
        } else if (cdsTranH.getInt("Status_") == -1) {
            throw new WorkingException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }
        boolean syncErp = EnableSyncERP.isOn(this);
        // Only the presence of the SyncERPToVine key matters, not its value; it turns off the
        // lock_ check below.
        if (dataIn().head().exists("SyncERPToVine")) {
            syncErp = false;
        }
        if (syncErp && cdsTranH.getBoolean("lock_")) {
            throw new WorkingException("ERP中此进货退回单已抛转结账单，不允许撤销！");
        }
        // Bills whose ManageNo_ starts with "IG" must be cancelled from their source bill unless
        // this call is async.
        if (!dataIn().head().getBoolean("isAsync") && cdsTranH.getString("ManageNo_").startsWith("IG")) {
            throw new WorkingException("该单据由云仓抛转，不允许直接撤销，请先撤销云仓进货退回单！");
        }
        // 撤销前由插件校验
        for (TAppTranBG_RepealBGImpl item : plugins) {
            // The boolean result is ignored, so a plugin can only block the cancel by throwing.
            item.repealBG_verify(this, cdsTranH, cdsTranB);
        }

        // 检查单据所在月份是否已关账
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        // 判断单据是否已同步至u8
        Optional<SearchU8Impl> u8 = PluginsFactory.getPluginsOne(this, SearchU8Impl.class);
        if (u8.isPresent()) {
            // The result of isSyncToU8 is not used here, so blocking must come from an exception
            // it throws.
            u8.get().isSyncToU8(this, cdsTranH.getString("TBNo_"), List.of("purchasein"));
        }

        // 开始更新单据及刷新统计表
        String billNo = cdsTranH.getString("BillNo_");
        // The fourth argument is true when cash paid covers the bill, e.g. CashAmount_ 100 with
        // Amount_ 100. The returned createType is echoed to dataOut.
        FinanceTools.CreateType createType = IBillSource.verifyCP(this, billNo, cdsTranH.getString("TBNo_"),
                cdsTranH.getDouble("CashAmount_") >= cdsTranH.getDouble("Amount_"),
                cdsTranH.getString("SupCode_"));
        UpdateManager um = new UpdateManager(this);
        // Book data is booked to the bill's own month, not the current month.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        // Two queries are created once and reused for every detail row, and only when the
        // FrmPartSecurity menu is ordered; otherwise they stay null and are never touched.
        MysqlQuery cdsTmp1 = null, cdsTmp2 = null; // 件号用来签出条码的临时表
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
        }
        // 更新库存
        StockNumLogAppend stockLog = new StockNumLogAppend();
        LotNo_BG bean = Application.getBean(this, LotNo_BG.class);
        // The set holds each lot-numbered part code once, so updateNum_Status runs once per part
        // even when several rows share it.
        Set<String> items = new HashSet<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            //将从表记录标记为未最终状态
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                items.add(cdsTranB.getString("PartCode_"));
            }
            double num = cdsTranB.getDouble("Num_");
            double spareNum = cdsTranB.getDouble("SpareNum_");
            double oriUP = cdsTranB.getDouble("OriUP_");

            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            stockData.setStock(num);
            // Stock is passed as positive num while the return count and amount are negated. Spare
            // units are left out of the amount: num 10, spareNum 2, oriUP 5 gives InRetAmount
            // (10-2)*5*-1 = -40.
            stockData.setInRetNum(num * -1).setInRetAmount((num - spareNum) * oriUP * -1);
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                    cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);

            // 更新采购未到量
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCwCode(cdsTranB.getString("CWCode_"));
            data.setPartCode(cdsTranB.getString("PartCode_"));
            // Reduces the purchase-pending figure by the row's full Num_.
            data.setPurNum(cdsTranB.getDouble("Num_") * -1);

            // 有关联采购单时更新其入库数
            if (cdsTranB.getString("PurNo_") != null && !"".equals(cdsTranB.getString("PurNo_"))) {
                TAppTranAB.UpdatePurB_InNum1(this, cdsTranH.getString("SupCode_"), cdsTranB.getString("PurNo_"),
                        cdsTranB.getInt("PurIt_"), cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));

                // For purchase numbers prefixed with the DB type name, the supplier must exist, or
                // the whole cancel fails. updateMKInNum is called only when the supplier's Depute_
                // flag is true.
                if (cdsTranB.getString("PurNo_").startsWith(TBType.DB.name())) {
                    EntityOne<SupInfoEntity> entity = EntityOne.open(this, SupInfoEntity.class,
                            new String[]{cdsTranH.getString("SupCode_")})
                            .isEmptyThrow(() -> new WorkingException("供应商不存在！"));
                    if (entity.get().getDepute_()) {
                        TAppTranAB.updateMKInNum(um, this, cdsTranB.getString("PurNo_"), cdsTranB.getInt("PurIt_"),
                                cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                    }
                }
            }
            if (isMenusSecurity) {
                // Runs once per detail row. Each call also re-marks all of this bill's
                // transecurity rows.
                validatePartSecurity(cdsTmp1, cdsTmp2, cdsTranH.getString("TBNo_"), cdsTranB.getString("PartCode_"));
            }
        }
        for (String key: items) {
            // -1 is passed as the status for every lot-numbered part of this bill.
            bean.updateNum_Status(cdsTranH.getString("TBNo_"), key, -1);
        }

        //刷新汇总表状态
        cdsTranH.edit();
        // Setting Status_ to 0 makes any later call stop at the repeat-cancel check.
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        // Only the stored BillNo_ is cleared. The local billNo keeps the old value for the bank
        // check and the output below.
        cdsTranH.setValue("BillNo_", "");// 清空应付单号
        cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 更新供应商应付帐款
        if (cdsTranH.getInt("PayType_") != 0) {
            um.addBook(new APAmountBook());
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("SupCode_")); //供应商代码
            data.setDate(cdsTranH.getFastDate("TBDate_")); //进货日期
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setBackAmount(cdsTranH.getDouble("BoxAmount_") * -1);
            data.setTaxAmount(cdsTranH.getDouble("Tax_"));
        }
        
        //更新银行账
        if (!Utils.isEmpty(billNo) && billNo.contains(cdsTranH.getString("SupCode_"))) {
            um.addBook(new BankBook());
            if (cdsTranH.getInt("PayType_") == 0) {
                BankData data = um.add(new BankData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setBankCode("现金");
                data.setInAmount(cdsTranH.getDouble("TOriAmount_") * 1);
            } else {
                if (cdsTranH.getDouble("BankAmount_") != 0) {
                    BankData data = um.add(new BankData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setBankCode(cdsTranH.getString("BankName_"));
                    data.setInAmount(cdsTranH.getDouble("BankAmount_") * 1);
                }
                if (cdsTranH.getDouble("CashAmount_") != 0) {
                    BankData data = um.add(new BankData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setBankCode("现金");
                    data.setInAmount(cdsTranH.getDouble("CashAmount_") * 1);
                }
            }
        }
        // All book data added above, for every row and for the head, is applied here in one call.
        um.execute();

        // ERP接口，修改单据后， 重新上传单据头明细
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        // The head is copied after its post, so the uploaded head already carries Status_ 0 and
        // the emptied BillNo_.
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranBD", ds);

        // 是否需要更新预售商品库存
        if (EnableForecastTeamMode.isOn(this)) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(CrmServices.TAppTaskSaleForecast.updateAvailableNum);
            svr.dataIn().head().setValue("TBNo_", credential.getTbNo());
            svr.dataIn().head().setValue("Status_", 0);
            svr.setSubject("进货退回单撤销更新预售商品团队可用量" + credential.getTbNo());
            svr.exec();
        }
        // A stock recalculation is queued only when subtract returns a negative month difference
        // between the bill date and today.
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", credential.getTbNo());
            svr.setSubject("进货退回单跨月撤销库存回算" + credential.getTbNo());
            svr.exec();
        }
        //记录日志
        String tempStr = String.format("%s 撤消了已生效的进货退回单 %s",
                this.getSession().getUserName(), credential.getTbNo());
        HistoryLevel.Year1.append(this, tempStr);

        // 回写出参参数
        DataRow headOut = dataOut().head();
        // TBNo_ in the output is the payable bill number read before it was cleared, and SrcNo_ is
        // this return bill's number.
        headOut.setValue("CorpNo_", getCorpNo());
        headOut.setValue("TBNo_", billNo)
                .setValue("SrcNo_", cdsTranH.getString("TBNo_"))
                .setValue("createType", createType);
        headOut.setValue("Amount_", cdsTranH.getDouble("BoxAmount_"));
        headOut.setValue("TB_", cdsTranH.getString("TB_"));
        headOut.setValue("SupCode_", cdsTranH.getString("SupCode_"));
        headOut.setValue("PayAmount_", cdsTranH.getDouble("CashAmount_"));
        if (isAsync) {
            // Only async calls get a show time, set ten seconds after now.
            headOut.setValue("show_time_", new Datetime().inc(Datetime.DateType.Second, 10));
        }
        // The body's head gets the head values so that the afterPost plugins see them on either
        // query.
        cdsTranB.head().copyValues(cdsTranH.current());
        // 保存后的插件处理
        plugins.forEach(item -> item.repealBG_afterPost(this, cdsTranH, cdsTranB));
        return true;
    }
    
    /**
     * Plugins found by PluginsFactory. verify runs before any change and blocks the cancel by
     * throwing; afterPost runs once everything, including the output, is done.
     */
    public interface TAppTranBG_RepealBGImpl extends PluginsImpl {

        boolean repealBG_verify(IHandle iHandle, MysqlQuery cdsTranH, MysqlQuery cdsTranB)
                throws DataException;

        void repealBG_afterPost(IHandle iHandle, MysqlQuery cdsTranH, MysqlQuery cdsTranB);

    }

    //签出件号
    private void validatePartSecurity(MysqlQuery ds, MysqlQuery ds2, String bgNo, String partCode) {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BGNo_='%s' and PartCode_='%s'", getCorpNo(), bgNo, partCode);
        ds.open();
        while (ds.fetch()) {
            String securityCode = ds.getString("SecurityCode_");
            boolean notExistOtherScan = isExistOtherScan(ds2, securityCode, bgNo);

            ds.edit();
            if (notExistOtherScan) {
                ds.setValue("Status_", 1);
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

            // 更新统计表数据
            if (notExistOtherScan) {
                TotalSecurityEntity.updateTotalSecurity(this, ds.getString("LotNo_"), 1);
            }
        }

        // 更新本单的条码记录
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), bgNo);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("Final_", false);
            ds2.post();
        }
    }

    // 判断除本单之外是否还有单据存在，不存在时返回true
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", getCorpNo(), securityCode);
        ds2.add("and TBNo_='%s'", tbNo);
        ds2.open();
        if (ds2.eof()) {
            return true;
        }
        String uid = ds2.getString("UID_");
        ds2.clear();
        ds2.add("select * from %s where CorpNo_='%s' and UID_>%s ", "transecurity", getCorpNo(), uid);
        ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", securityCode, tbNo);
        ds2.open();
        return ds2.eof();
    }

}
