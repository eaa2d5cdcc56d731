/*
 * Confirms a sales return document (type AG) given its number. It loads the head into ds1 and the
 * body into ds2, then runs checks: date, plugin veto, status, workflow, permission and security
 * scans. Each body row then gets recomputed amounts and a warehouse, and queues stock and MRP
 * changes in an UpdateManager, which also writes back orders, transfer lists and lot numbers. The
 * head is then finalized and payment books are queued, and everything queued is written in one
 * um.execute(). ERP sync, month locking, area control, the async stock recalculation, history and
 * output follow.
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
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CsmCommonTools;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.options.corp.AGAutoAreaBlack;
import site.obvoro.common.admin.options.corp.EnableForecastMode;
import site.obvoro.common.admin.options.corp.EnableForecastTeamMode;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.core.AppTranOutTool;
import site.obvoro.common.core.ForecastNumLog;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.ARAmountBook;
import site.obvoro.common.finance.CreditLineBook;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.ObjTypeAmountBook;
import site.obvoro.common.finance.ObjTypeAmountData;
import site.obvoro.common.finance.ar.ARAmountData;
import site.obvoro.common.finance.services.CreditLineData;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_AG;

/**
 * A prototype-scoped Spring bean, so each lookup gets a fresh instance. dataIn, dataOut, the corp
 * number and the user come from CustomService.
 */
@Component
@Scope("prototype")
@LastModified(name = "陈一", date = "2024-01-02")
public class TranAGProcess extends CustomService {
    /**
     * Used only when the FrmCurrencyRate order menu is on, to format row and head amounts by the
     * head's Currency_.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Optional industry hook resolved through PluginsFactory.getPluginsOne. When present, it can
     * veto confirmation and replaces the built-in zero-price row check. It also runs a final step
     * after all writes.
     */
    public interface TranAGProcess_updateFinalImpl extends PluginsImpl {

        /**
         * 检查操作权限，返回 true 时，表示中断执行
         *
         * @param ds1 主单
         * @param ds2 单身
         * @return
         */
        boolean updateFinal_verify(MysqlQuery ds1, MysqlQuery ds2, DataSet dataOut);

        /**
         * Called once per body row, with that row's It_, inside the main loop. Throwing here
         * aborts confirmation.
         */
        void execute_verifyBody(MysqlQuery dsB, int it) throws DataValidateException;

        /**
         * Default does nothing. It is invoked last, after history and output have been written.
         */
        default void updateFinal_afterPost(IHandle handle, MysqlQuery ds1, MysqlQuery ds2, DataSet dataIn) {
        }
    }

    /**
     * Returns false only when the plugin vetoes. It returns true both when a workflow check parks
     * the document as pending and when confirmation completes. Every other rejection is a thrown
     * exception.
     */
    public boolean updateFinal(String tbNo) throws ServiceException, DataException {
        var ds1 = new MysqlQuery(this);
        var ds2 = new MysqlQuery(this);
        TWHControl whs = TWHControl.getWHControl(this); // 是否使用仓别
        TAppTranAG app = Application.getBean(this, TAppTranAG.class);
        // Fills ds1 with the head row and ds2 with the body rows. All later head reads go through
        // ds1's current record.
        app.OpenTranDetail(ds1, ds2, tbNo, false);

        // When true, the workflow step below is skipped entirely.
        boolean isCsmWHCode = ObvoroCommon.checkCwCodeRepair(this, ds1.getString("WHCode_"));
        // Both sides are reduced to the first day of their month. A document dated in the current
        // or any earlier month passes, while one dated next month is rejected.
        if (ds1.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            throw new WorkingException(String.format("单据日期 %s 大于当月，不允许生效", ds1.getFastDate("TBDate_")));
        }
        
        // 允许行业插件进行检查
        var plugins = PluginsFactory.getPluginsOne(this, TranAGProcess_updateFinalImpl.class);
        // The plugin veto runs before the status checks, so a plugin can stop even an already
        // confirmed document without an exception.
        if (plugins.isPresent() && plugins.get().updateFinal_verify(ds1, ds2, super.dataOut())) {
            return false;
        }

        // 此参数为 true 时，不检查操作权限
        boolean isAsync = super.dataIn().head().getBoolean("isAsync");
        // 是否是订单模式
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        // 是否启用多单位报价
        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
        // Decimal places applied when BoxOriUP_ is derived back from the box amount.
        int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.AG);

        // 是否启用生效流程
        boolean workFlowEnabled = !isCsmWHCode && AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", TBType.AG.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // Status_ 1 is what this method writes on success, so a second confirmation is refused.
        if (ds1.getInt("Status_") == 1) {
            throw new DataValidateException("不可以重复确认单据！");
        }
        if (workFlowEnabled) {
            // 读取单据生效流程
            String flowClass = WorkflowConfig.getFlowClass(this, TBType.AG);
            // 执行单据的审核流程，流程检查没通过，即中断执行
            var obj = (WorkflowImpl) Application.getBean(this, flowClass);
            // When the flow check fails, the head is set to Status_ 2 with its flow fields
            // cleared. The method then returns before any stock or finance data is touched, and
            // WorkFlow_ in the output tells the caller.
            if (!obj.check(ds1.current())) {
                ds1.edit();
                ds1.setValue("FlowUser_", "");
                ds1.setValue("FlowList_", "");
                ds1.setValue("Status_", 2); // 生效待审核
                ds1.setValue("UpdateUser_", super.getUserCode());
                ds1.setValue("UpdateDate_", new Datetime());
                ds1.post();
                super.dataOut().head().setValue("WorkFlow_", true);
                return true;
            }
        }

        // 生效销售退货单权限
        var ps = new PassportRecord(this, "sell.stock.return");
        // Stops with this message when the passport lacks the finish right and the call is not
        // async.
        DataValidateException.stopRun("您没有销售退货单生效权限，不允许生效单据！",
                !ps.isFinish() && !isAsync);

        // 读取商品卡点权限
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        // These two queries are reused across all body rows by updateCwCodeAndStatus. They are
        // only created, and only used, under the same isMenusSecurity flag.
        MysqlQuery cdsTmp1 = null, cdsTmp2 = null;
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
            // 检查扫描状态
            validatePartSecurity(tbNo);
        }

        // 订单销售量是否扣减
        if (CusMenus.isOrderMenu(this, "FrmSaleForecast") 
                && EnableForecastMode.isOn(this)) {
            // Adjusts sales forecast rows for the return before the body is processed.
            updateSale(ds1, ds2);
        }

        // 状态为"作废"的单据，不可以再确认
        if (ds1.getInt("Status_") == -1) {
            throw new DataValidateException("不可以确认已作废单据！");
        }
        // An empty body after opening means there is nothing to return.
        if (ds2.eof()) {
            throw new DataValidateException("单身记录为空，不允许确认单据！");
        }

        // tot accumulates original amount, profit and sale protection errors over the rows. It is
        // read after the loop for the head totals and the area protection check.
        AppTranOutTool tot = Application.getBean(this, AppTranOutTool.class);
        tot.ready(this);
        tot.init(ds1.getString("CusCode_"), ds1.getString("TBNo_"), "TranB2B");
        // Writes returned quantities back to the customer transfer list named by each row's BCNo_.
        UpdateBC updateBC = new UpdateBC(this, true);
        // Checked against the document month, formatted as yyyyMM, before any head change.
        TAppACLockedSet.checkBusinessColse(this, ds1.getFastDate("TBDate_").format("yyyyMM"));

        // The head is edited and posted first so that whCode below reads the final warehouse. This
        // is the fixed text written when warehouses are not used.
        ds1.edit();
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            // 更新生效日期
            ds1.setValue("TBDate_", new FastDate());
        }
        // 更新当前「已同步ERP」为正常
        ds1.setValue("ERPControl_", 0);
        if (whs.equals(TWHControl.whcNone)) {
            ds1.setValue("WHCode_", "仓库");
        }
        ds1.post();
        String whCode = ds1.getString("WHCode_");
        if ("".equals(whCode)) {
            throw new DataValidateException("仓别不允许为空");
        }

        // Sum of each row's BoxOriAmount_ after gift rows are zeroed. It becomes the head
        // BoxAmount_ and the basis for receivables.
        double fBoxOriAmount = 0; // 箱规金额汇总
        // Books and data items only collect changes here. Nothing reaches the stock, AR or credit
        // books until um.execute().
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(ds1.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook()); // 更新库存总量
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this))); // 更新库存明细
        StockNumLogAppend stockLog = new StockNumLogAppend();
        // updateOrd is closed by try-with-resources once the loop and lot number pass finish.
        try (var updateOrd = new UpdateOrd(this)) {
            // 批号处理
            LotNo_AG bean = Application.getBean(this, LotNo_AG.class);
            // Insertion order is kept, and quantities are summed per lot-numbered part. For
            // example, rows A 2, B 1 and A 3 give {A:5, B:1}.
            Map<String, Double> maps = new LinkedHashMap<>();
            updateOrd.setChangeToFinal(true);
            // Rewound because updateSale may already have iterated ds2 to its end.
            ds2.first();
            while (ds2.fetch()) {
                // Without a plugin a zero unit price is rejected. With a plugin, its
                // execute_verifyBody is the only row check.
                if (plugins.isEmpty()) {
                    if (ds2.getDouble("OriUP_") == 0) {
                        throw new DataValidateException(String.format("序%d, 单价不允许为0！", ds2.getInt("It_")));
                    }
                } else {
                    plugins.get().execute_verifyBody(ds2, ds2.getInt("It_"));
                }

                ds2.edit();
                ds2.setValue("Final_", true);
                // Without the currency menu, amounts are quantity times price rounded via
                // Utils.roundTo. For example, Num_ 3 × OriUP_ 12.5 gives OriAmount_ 37.5.
                if (!isOrderMenu) {// 原币
                    // For this one corp number OriAmount_ keeps its stored value. The same
                    // exception applies in the currency branch.
                    if (!"224023".equals(getCorpNo())) {
                        ds2.setValue("OriAmount_",
                                Utils.roundTo(ds2.getDouble("Num_") * ds2.getDouble("OriUP_"), -2));
                    }
                    ds2.setValue("BoxOriAmount_",
                            Utils.roundTo(ds2.getDouble("Num1_") * ds2.getDouble("BoxOriUP_"), -2));
                } else {
                    if (!"224023".equals(getCorpNo())) {
                        ds2.setValue("OriAmount_", currencyRate.formatAmount(this,
                                ds1.getString("Currency_"),
                                ds2.getDouble("Num_") * ds2.getDouble("OriUP_")));
                    }

                    ds2.setValue("BoxOriAmount_", currencyRate.formatAmount(this,
                            ds1.getString("Currency_"),
                            ds2.getDouble("Num1_") * ds2.getDouble("BoxOriUP_")));

                }

                // 单身记录重新参考箱规后的金额
                if (!salesSlip) {
                    ds2.setValue("BoxOriAmount_", ds2.getDouble("OriAmount_"));
                    if (ds2.getDouble("Num1_") != 0) {
                        ds2.setValue("BoxOriUP_", Utils.roundTo(
                                ds2.getDouble("BoxOriAmount_") / ds2.getDouble("Num1_"), -oriUPPoint));
                    }
                }

                // 赠品金额也赋值为0
                if (ds2.getDouble("SpareNum_") != 0) {
                    ds2.setValue("OriAmount_", 0);
                    ds2.setValue("BoxOriAmount_", 0);
                }

                // Under whcNone or whcHead every row takes the head warehouse. Under whcBody each
                // row must carry its own.
                switch (whs) {
                    case whcNone:
                    case whcHead:
                        ds2.setValue("CWCode_", whCode);
                        break;
                    case whcBody:
                        if ("".equals(ds2.getString("CWCode_"))) {
                            throw new DataValidateException("单身仓别不允许为空");
                        }
                        break;
                    default:
                        break;
                }

                // Cost update and transfer list write-back are done only for rows that
                // filterVirtualProduct does not filter out.
                if (!tot.filterVirtualProduct(ds2, true)) {
                    // 更新成本均价
                    tot.updateCostUP(ds2, false, true, ds1.getDouble("ExRate_"));
                    //根据【客户调拨清单】的参考单号将电子调拨单号反写
                    if (!"".equals(ds2.getString("BCNo_"))) {
                        updateBC.setBCNo(ds1.getString("CusCode_"), ds2.getString("BCNo_"));
                        updateBC.updateNum(
                                ds2.getInt("BCIt_"),
                                ds2.getString("PartCode_"),
                                ds2.getDouble("Num_"),
                                ds1.getFastDate("TBDate_"));
                    }
                }
                // The row is posted before its CWCode_ and BoxOriAmount_ are read for the checks
                // and stock data below.
                ds2.post();
                //检查“仓别控制权”
                if (!isAsync) {
                    CsmCommonTools.checkCWCodeByTB(this, ds2.getString("CWCode_"), "AG");
                }

                fBoxOriAmount += ds2.getDouble("BoxOriAmount_");
                //按最新的金额更新 FrmStock
                double num = ds2.getDouble("Num_");
                double spareNum = ds2.getDouble("SpareNum_");
                double oriUP = ds2.getDouble("OriUP_");
                // Stock gains Num_, and the return amount excludes gift units. For example, Num_
                // 5, SpareNum_ 1 and OriUP_ 10 give OutRetAmount 40.
                var data = um.add(new StockData());
                data.setDate(ds1.getFastDate("TBDate_"));
                data.setPartCode(ds2.getString("PartCode_"));
                data.setCwCode(ds2.getString("CWCode_"));
                data.setStock(num);
                data.setOutRetNum(num)
                        .setOutRetAmount((num - spareNum) * oriUP);

                stockLog.append(this, ds1.getString("TBNo_"), ds1.getFastDate("TBDate_"),
                        ds2.getString("PartCode_"), ds2.getString("CWCode_"), num, 1);

                // 这里应冲抵『MRP已订未交数量』
                var data1 = um.add(new MrpNumStockData());
                data1.setDate(ds1.getFastDate("TBDate_"));
                data1.setPartCode(ds2.getString("PartCode_"));
                data1.setCwCode(ds2.getString("CWCode_"));
                data1.setOrdNum(ds2.getDouble("Num_"));

                // 更新订单
                existsOD(updateOrd, ds2.getString("BCNo_"), ds2.getInt("BCIt_"), ds2.getString("PartCode_"),
                        ds1.getString("CusCode_"), ds2.getDouble("Num_") * -1);

                if (isMenusSecurity) {
                    updateCwCodeAndStatus(cdsTmp1, cdsTmp2, tbNo, ds2.getString("It_"), ds2.getString("CWCode_"),
                            ds1.getString("TBDate_"), ds1.getString("CusCode_"), ds2.getString("Remark_"));
                }
                // Only parts that use lot numbers are counted, and their totals are checked
                // against lots after the loop.
                if (bean.isUseLotNo(this, ds2.getString("PartCode_"))) {
                    if (maps.containsKey(ds2.getString("PartCode_"))) {
                        maps.put(ds2.getString("PartCode_"),
                                maps.get(ds2.getString("PartCode_")) + ds2.getDouble("Num_"));
                    } else {
                        maps.put(ds2.getString("PartCode_"), ds2.getDouble("Num_"));
                    }
                }
            }
            // Each lot-numbered part is checked once with its summed quantity. Its lot status is
            // set to 1 only when checkLotNo passes.
            for (String partCode : maps.keySet()) {
                if (bean.checkLotNo(this, tbNo, partCode, maps.get(partCode))) {
                    bean.updateNum_Status(tbNo, partCode, 1);
                }
            }
        }

        // 对单据编号重排序
        setBodyReindex(ds2);

        // 如果tot存在部分不满足销售保护的商品，则统一报错，拒绝生效
        if (tot.getSaleErrors().count() > 0) {
            throw new DataValidateException(String.format("以下商品已启动区域专卖保护，当前客户授权名单之内：%s%s",
                    "\r\n", tot.getSaleErrors().text()));
        }

        // 更新主单相关资料
        ds1.edit();
        ds1.setValue("Status_", 1);
        ds1.setValue("Final_", true);
        ds1.setValue("SyncStatus_", 0);
        ds1.setValue("UpdateUser_", app.getUserCode());
        ds1.setValue("UpdateDate_", new Datetime());
        // Head totals come from tot's accumulated original amount, not from the row OriAmount_
        // values set above.
        double totAmount = Utils.roundTo(tot.getOriAmount(), -2);
        // Without the currency menu both totals are equal. With it, TOriAmount_ converts via
        // ExRate_ into the default currency. For example, 100 × 7 gives 700.
        if (!isOrderMenu) {// 原币
            ds1.setValue("Amount_", totAmount);
            ds1.setValue("TOriAmount_", totAmount);
        } else {
            ds1.setValue("Amount_",
                    currencyRate.formatAmount(this, ds1.getString("Currency_"), tot.getOriAmount()));
            ds1.setValue("TOriAmount_",
                    currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                            tot.getOriAmount() * ds1.getDouble("ExRate_")));
        }

        // 箱规金额
        ds1.setValue("BoxAmount_", fBoxOriAmount);

        // 业务毛利
        ds1.setValue("Profit_", tot.getProfit());
        ds1.setValue("BillNo_", "");
        // The bill link is cleared and the document is flagged as pending transfer.
        ds1.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
        // 收款处理
        repairPayInfo(ds1);
        ds1.post();

        // 处理付款情况 - begin
        if (ds1.getInt("PayType_") != 0) {
            um.addBook(new ARAmountBook());
            um.addBook(new ObjTypeAmountBook());
            var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            double amount = ds1.getDouble("BoxAmount_");
            var data = um.add(new ARAmountData()); // 更新客户销售额
            data.setCusCode(ds1.getString("CusCode_"));
            data.setDate(ds1.getFastDate("TBDate_"));
            data.setCurrency(ds1.getString("Currency_"));
            data.setBackAmount(amount);
            data.setTaxAmount(ds1.getDouble("Tax_") * -1); // 应收为负数
            // 本次业务发生时的客户大类
            String objType = cl.get(ds1.getString("CusCode_"))
                    .orElseThrow(() -> new CusNotFindException(ds1.getString("CusCode_")))
                    .getObjType_();
            // 客户大类有可能为空
            if (objType == null || "".equals(objType)) {
                objType = getCusObjType(ds1.getString("CusCode_"));
            }
            // Walks up the category code four characters at a time while at least eight remain. A
            // 12-character code posts at 12 and then at 8, and stops at 4.
            while (objType.length() >= 8) {
                var data2 = um.add(new ObjTypeAmountData()); // 更新客户大类销售额
                data2.setObjType(objType);
                data2.setCurrency(ds1.getString("Currency_"));
                data2.setDate(ds1.getFastDate("TBDate_"));
                data2.setBackAmount(amount);
                data2.setTaxAmount(ds1.getDouble("Tax_") * -1); // 应收为负数
                // 从右边开始切割成上一级，并判断是否还有上一级
                objType = objType.substring(0, objType.length() - 4);
            }
        }

        // 应收款
        if (ds1.getInt("PayType_") == 1) {
            um.addBook(new CreditLineBook().setCheckCusAllowAmount(false));
            var clData = um.add(new CreditLineData());
            clData.setCusCode(ds1.getString("CusCode_"));
            clData.setDate(ds1.getDatetime("TBDate_"));
            double amount = ds1.getDouble("BoxAmount_") - ds1.getDouble("CashAmount_")
                    - ds1.getDouble("BankAmount_") - ds1.getDouble("FastAmount_");
            clData.setAmount(amount * -1); // 要收钱，所以是负数
            if (!"".equals(ds1.getString("FastCorpNo_"))) {
                var clData2 = um.add(new CreditLineData());
                clData2.setCusCode(ds1.getString("FastCorpNo_"));
                clData2.setDate(ds1.getDatetime("TBDate_"));
                clData2.setAmount(ds1.getDouble("FastAmount_") * -1);// 要收钱，所以是负数
            }
        }
        // 处理付款情况 - end

        um.execute();

        // 存在关联的 BG 单号时进行回写
        if (!"".equals(ds1.getString("CusBGNo_"))) {
            app.UpdateBG(ds1);
        }

        // The upload carries a copy of the head values plus all body rows in one data set.
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(ds1.current());
        ds.appendDataSet(ds2);
        sync.upload(super.dataIn(), "TranAK", ds);

        // 更新业务锁表为已锁账
        TAppACLockedSet.UpdateLockStatus(this, ds1.getFastDate("TBDate_").getYearMonth(), true);

        // 自动更新区域专卖
        if (AGAutoAreaBlack.isOn(this)) {
            // 多出的部份，分成客户区域档，方便管理人员手动取消控制
            updatePartAreaD(ds2, ds1.getString("CusCode_"));
        }
        // A negative month difference, as with a document dated last month, queues an async stock
        // recalculation for this document.
        if (ds1.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("销售退货单跨月生效库存回算" + tbNo);
            svr.exec();
        }
        // 历史记录
        String tempStr = String.format("%s 确认了草稿状态的销售退货单 %s",
                super.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // 返回参数
        double payAmount = ds1.getDouble("CashAmount_") + ds1.getDouble("BankAmount_");
        DataRow headOut = super.dataOut().head();
        headOut.setValue("CorpNo_", getCorpNo());
        headOut.copyValues(ds1.current(), "TBNo_", "CusCode_", "TBDate_", "TB_", "SalesCode_");
        headOut.setValue("PayAmount_", payAmount);
        // Async callers get a display time ten seconds from now.
        if (isAsync) {
            headOut.setValue("show_time_", new Datetime().inc(Datetime.DateType.Second, 10));
        }

        // 处理行业单据结束后事宜
        plugins.ifPresent(item -> item.updateFinal_afterPost(this, ds1, ds2, super.dataIn()));
        return true;
    }

    /**
     * For one body line, updates the product security records linked to it through AGNo_/AGIt_,
     * then the line's scan records. ds2 is reopened inside the first loop by isExistOtherScan, so
     * it must be a different query from ds, and it is cleared before its own pass.
     */
    private void updateCwCodeAndStatus(MysqlQuery ds, MysqlQuery ds2, String tbNo, String it, String cwCode,
                                       String tbDate, String cusCode, String remark) {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and AGNo_='%s' and AGIt_='%s'", this.getCorpNo(), tbNo, it);
        ds.open();
        // 先更新【SecuriyCode扫描状态】
        while (ds.fetch()) {
            // notExistOtherScan holds isExistOtherScan's result, which is true when no later scan
            // of this code exists in another document.
            String securityCode = ds.getString("SecurityCode_");
            // 是否存在其它扫描，如果没有存在，Status_应为部分生效，否则为全部生效
            boolean notExistOtherScan = isExistOtherScan(ds2, securityCode, tbNo);
            ds.edit();
            ds.setValue("CWCode_", cwCode);
            if (notExistOtherScan) {
                // 如果未扫描过时，直接进行部分生效
                ds.setValue("Status_", 1);
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        // Scan rows for this line are finalized with the head date, warehouse and customer. An
        // empty remark keeps the stored one.
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), tbNo, it);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", cwCode);
            ds2.setValue("ObjCode_", cusCode);
            if (!"".equals(remark)) {
                ds2.setValue("Remark_", remark);
            }
            ds2.setValue("Final_", true);
            ds2.post();
        }
    }

    /**
     * Returns true when this document has no scan of the code. It also returns true when no scan
     * with a higher UID_ than this document's first scan exists in another document.
     */
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", getCorpNo(), securityCode);
        ds2.add("and TBNo_='%s'", tbNo);
        ds2.open();
        if (ds2.eof()) {
            return true;
        }
        // Uses the UID_ of the first row returned for this document as the cut-off for later
        // scans.
        String uid = ds2.getString("UID_");
        ds2.clear();
        ds2.add("select * from %s where CorpNo_='%s' and UID_>%s ", "transecurity", getCorpNo(), uid);
        ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", securityCode, tbNo);
        ds2.open();

        return ds2.eof();
    }

    /**
     * Takes returned, non-gift quantities out of this year's sales forecast. The salesperson comes
     * from the customer record, falling back to the head's SalesCode_. With team mode on, the cost
     * owner's forecast is also moved from out to available and logged.
     */
    private void updateSale(MysqlQuery ds1, MysqlQuery ds2) throws CusNotFindException, PartNotFindException {
        // 读取客户职员编号，实现销售预测回归
        var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String salesCode = cl.get(ds1.getString("CusCode_"))
                .orElseThrow(() -> new CusNotFindException(ds1.getString("CusCode_")))
                .getSalesCode_();
        // 如果为空，则直接读取单据的保存值
        if ("".equals(salesCode)) {
            salesCode = ds1.getString("SalesCode_");
        }
        boolean forecastTeam = EnableForecastTeamMode.isOn(this);
        // 成本分摊归属
        String costType = ds1.getString("CostCorpNo_");
        String tbNo = ds1.getString("TBNo_");
        // The month value picks the column name. For example, 3 selects OutNum3_ and AvaiNum3_.
        int month = ds1.getFastDate("TBDate_").get(Datetime.DateType.Month);
        String year = ds1.getFastDate("TBDate_").format("yyyy");
        var dsSale = new MysqlQuery(this);
        var dsCost = new MysqlQuery(this);
        ds2.first();
        while (ds2.fetch()) {
            String partCode = ds2.getString("PartCode_");
            boolean forecastCountMRP = getPartForecastCountMRP(partCode);
            if (forecastCountMRP) {
                // Gift units are excluded. For example, Num_ 5 with SpareNum_ 1 reduces OutNum by
                // 4.
                double num = ds2.getDouble("Num_") - ds2.getDouble("SpareNum_");
                // 从销售预测回归也更新
                dsSale.clear();
                dsSale.add("select * from %s ", "saleforecast");
                dsSale.add("where CorpNo_='%s' and Year_='%s' ", getCorpNo(), year);
                dsSale.add("and SalesCode_='%s' and PartCode_='%s' and Status_<>2 ", salesCode, partCode);
                dsSale.open();
                // Only the first matching forecast row is edited. No change is made when none
                // exists.
                if (!dsSale.eof()) {
                    double outNum = dsSale.getDouble(String.format("OutNum%s_", month));
                    dsSale.edit();
                    dsSale.setValue(String.format("OutNum%s_", month), outNum - num);
                    dsSale.post();
                }
                // 成本分摊回归更新，开启选单分摊订单才启动
                if (forecastTeam) {
                    // 从销售预测回归也更新
                    dsCost.clear();
                    dsCost.add("select * from %s ", "saleforecast");
                    dsCost.add("where CorpNo_='%s' and Year_='%s' ", getCorpNo(), year);
                    dsCost.add("and PartCode_='%s' and SalesCode_='%s'", partCode, costType);
                    dsCost.open();
                    if (!dsCost.eof()) {
                        double outNum = dsCost.getDouble(String.format("OutNum%s_", month));
                        double avaiNum = dsCost.getDouble(String.format("AvaiNum%s_", month));
                        // 记录分摊记录
                        new ForecastNumLog().setPartCode(partCode).setCostType(costType)
                                .setTBDate(ds1.getDatetime("TBDate_")).setNum(num)
                                .saveLog(this, tbNo, 1);
                        dsCost.edit();
                        dsCost.setValue(String.format("OutNum%s_", month), outNum - num);
                        dsCost.setValue(String.format("AvaiNum%s_", month), avaiNum + num);
                        dsCost.post();
                    }
                }
            }
        }
    }

    /**
     * Rows for parts that are missing from part info stop the run with PartNotFindException.
     */
    private boolean getPartForecastCountMRP(String partCode) throws PartNotFindException {
        var item = EntityQuery.findOne(this, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode));
        return item.getForecastCountMRP_();
    }

    /**
     * Only for this one corp number, body rows are sorted by part code and It_ is renumbered from
     * the record number. For example, parts C, A and B become A=1, B=2, C=3.
     */
    private void setBodyReindex(MysqlQuery ds2) {
        String corpNo = getCorpNo();
        // 指定帐套按商品编号重排单身序号
        if ("131001".equals(corpNo)) {
            ds2.setSort(new String[]{"PartCode_"});
            ds2.first();
            while (ds2.fetch()) {
                ds2.edit();
                ds2.setValue("It_", ds2.recNo());
                ds2.post();
            }
        }
    }

    /**
     * Single-record fallback when the batch cache gives an empty category. A missing customer
     * throws.
     */
    private String getCusObjType(String cusCode) throws CusNotFindException {
        return EntityOne.open(this, CusInfoEntity.class, cusCode)
                .isEmptyThrow(() -> new CusNotFindException(cusCode))
                .get().getObjType_();
    }

    /**
     * Pay type 0 clears all collection fields. Type 1 needs a collecting company only when
     * FastAmount_ is non-zero. Type 2 always needs one and zeroes cash. Other types are left
     * unchanged.
     */
    private void repairPayInfo(MysqlQuery ds1) throws DataValidateException {
        switch (ds1.getInt("PayType_")) {
            case 0: {
                ds1.setValue("FastCorpNo_", null);
                ds1.setValue("CashAmount_", 0.00);
                ds1.setValue("BankAmount_", 0.00);
                ds1.setValue("FastAmount_", 0.00);
                break;
            }
            case 1: {
                if (ds1.getDouble("FastAmount_") != 0 && Utils.isEmpty(ds1.getString("FastCorpNo_"))) {
                    throw new DataValidateException("代收公司栏位不允许为空！");
                }
                break;
            }
            case 2: {
                if (Utils.isEmpty(ds1.getString("FastCorpNo_"))) {
                    throw new DataValidateException("代收公司栏位不允许为空！");
                }
                ds1.setValue("CashAmount_", 0.00);
                break;
            }
        }
    }

    /**
     * Ensures every returned part is open to this customer in PartAreaD. Existing records have
     * Control_ cleared, and missing ones are added under the customer's sales area. The customer
     * lookup must return exactly one row.
     */
    private void updatePartAreaD(MysqlQuery ds2, String cusCode) throws CusNotFindException {
        var ds1 = new MysqlQuery(this);
        ds1.add("select SalesArea_ from %s ", "cusinfo");
        ds1.add("where CorpNo_=N'%s' and Code_=N'%s'", getCorpNo(), cusCode);
        ds1.open();
        if (ds1.size() != 1) {
            throw new CusNotFindException(cusCode);
        }
        String salesArea = ds1.getString("SalesArea_");

        var f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("CusCode_", cusCode);
        f.add("select * from %s", "PartAreaD");
        var ds2let = f.open();

        ds2.first();
        while (ds2.fetch()) {
            String partCode = ds2.getString("PartCode_");
            // A part repeated in the body finds the record appended for its first row. Since
            // Control_ is already false, nothing more is written.
            if (ds2let.locate("PartCode_", partCode)) {
                // 若存在，只需要清除Control_
                if (ds2let.getBoolean("Control_")) {
                    ds2let.edit();
                    ds2let.setValue("Control_", false);
                    ds2let.post();
                }
            } else {
                // 若不存在，新建一笔记录，表示必须是当前客户的可购名单
                ds2let.append();
                ds2let.setValue("CorpNo_", getCorpNo());
                ds2let.setValue("PartCode_", partCode);
                ds2let.setValue("AreaCode_", salesArea);
                ds2let.setValue("CusCode_", cusCode);
                ds2let.setValue("Control_", false);
                ds2let.setValue("AppUser_", getUserCode());
                ds2let.setValue("AppDate_", new Datetime());
                ds2let.setValue("UpdateKey_", Utils.newGuid());
                ds2let.post();
            }
        }
    }

    // 按关联出货单的订单来源更新销售订单
    private void existsOD(UpdateOrd updateOrd, String bcNo, int bcIt, String partCode, String cusCode, double num)
            throws DataValidateException {
        // Looks up the referenced shipment line by BCNo_/BCIt_ and part. It returns silently when
        // the line or its order link is absent.
        var ds = new MysqlQuery(this);
        ds.add("select * from %s ", "TranB1B");
        ds.add("where CorpNo_='%s' and PartCode_='%s'", getCorpNo(), partCode);
        ds.add("and TBNo_='%s' and It_=%s", bcNo, bcIt);
        ds.open();
        if (ds.eof()) {
            return;
        }
        if (ds.getString("OrdNo_") == null || "".equals(ds.getString("OrdNo_"))) {
            return;
        }

        updateOrd.setCusCode(cusCode);
        updateOrd.setOrdNo(ds.getString("OrdNo_"), ds.getInt("OrdIt_"));
        // num arrives already negated by the caller, so the order line is reduced by the returned
        // quantity.
        updateOrd.ExecUpdate(partCode, num, TBType.AG.name());
    }

    /**
     * 销售退货单验证商品安全码
     */
    private void validatePartSecurity(String tbNo) throws DataValidateException {
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Num_,CWCode_ from %s", "TranB2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsB.open();

        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select TBNo_,It_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsPart.add("group by TBNo_,It_");
        dsPart.open();

        MysqlQuery ds = new MysqlQuery(this);
        dsB.first();
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                // Both counts are compared as integers.
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");
                if (num != scanNum) {
                    throw new DataValidateException(
                            String.format("%s-%s 商品[%s,%s] 退货数量 %s 已扫描数量 %s，二者不一致，不允许生效！",
                                    tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_"),
                                    num, scanNum));
                }
            } else {
                // 如果当前单据中没有扫描过，则在所有扫描中进行搜索
                boolean exists = existsScan(ds, partCode);
                if (exists) {
                    throw new DataValidateException(String.format("%s-%s 商品[%s,%s] 还未扫描，不允许生效！",
                            tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
                }
            }
        }
    }

    /**
     * Limited to one row, since only existence of a security record for the part matters.
     */
    private boolean existsScan(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and PartCode_='%s'", "partsecurity", getCorpNo(),
                partCode);
        ds.open();
        return !ds.eof();
    }
}
