/*
 * Confirms a purchase receipt. updateFinal loads the receipt's header and body into cdsTranH and
 * cdsTranB and checks permissions, warehouses, dates, box quantities, workflow and scan records.
 * It then visits each body line to set lot numbers, default prices and amounts, and queues stock,
 * planning and payable changes on one UpdateManager. After that it either hands a draft
 * cloud-warehouse receipt to UpdateStatus4, or posts the header, runs the manager and starts
 * follow-up work such as queues, messages and ERP upload. An optional plugin can veto the run,
 * accept zero prices, save lot numbers itself, or act after posting. The private helpers query
 * purchase orders, security scans and upstream supplier barcode data.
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
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CsmCommonTools;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.options.corp.CostPriceSet;
import site.obvoro.common.admin.options.corp.EnableForecastTeamMode;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.EnableUpdateCWByBill;
import site.obvoro.common.admin.options.corp.UpdateInUPFromAA;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.MsgSubManageImpl;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.TotalSecurityEntity;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.csm.queue.QueueUpdatePartStock;
import site.obvoro.common.csm.queue.RemoteSyncQueueData;
import site.obvoro.common.finance.APAmountBook;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.ap.APAmountData;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.message.sender.MVDefaultSender;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.services.TSupPrice;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.qcManage.QCManageServices;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.ContrastStockcwEntity;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.utils.MessageUtils;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_AB;

@LastModified(name = "张三", date = "2024-03-26")
@Component
@Scope("prototype")
public class TranABProcess extends CustomService {
    /**
     * Used only when the FrmCurrencyRate menu is enabled, to format line and header amounts in the
     * receipt currency and to convert the total into the default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Extension point found through PluginsFactory.getPluginsOne. When one is present, its single
     * implementation is held in the plugins Optional for the whole run and consulted at four
     * points in updateFinal.
     */
    public interface TranABProcess_updateFinalImpl extends PluginsImpl {

        /**
         * Called before any write. Returning true makes updateFinal return false at once, and
         * dataOut is passed so the plugin can report its reason.
         */
        boolean updateFinal_verify(IHandle handle, MysqlQuery cdsTranH, DataSet dataOut);

        /**
         * Called only for a line whose OriUP_ was zero, after the supplier price lookup. it is the
         * line's It_ and oriUP is the looked-up price. Returning true lets a zero price pass.
         */
        boolean execute_verifyBody(MysqlQuery cdsTranB, int it, double oriUP) throws DataValidateException;

        /**
         * When a plugin is present, it replaces all built-in lot saving for lot-managed parts.
         * cdsTranB is positioned on the current line and already in edit state.
         */
        boolean updateFinal_lotNo(IHandle handle, LotNo_AB bean, MysqlQuery cdsTranH,
                                  MysqlQuery cdsTranB) throws DataException;

        /**
         * Default does nothing. Runs near the end of a completed confirmation, after the
         * UpdateManager, the queues and the notifications, and before the QC submission.
         */
        default void updateFinal_afterPost(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataException {
        }
    }

    /**
     * Returns false only when the plugin's updateFinal_verify vetoes. A receipt held for workflow,
     * a draft cloud hand-off and a full confirmation all return true. Any broken rule throws, and
     * most checks run before the first write to the header.
     */
    public boolean updateFinal(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        // Both flags come from the caller's input head. Either one lifts the permission
        // requirement, and isSrcIS also forces the full path, skips direct stock posting and
        // queues a stock sync instead.
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        boolean isSrcIS = dataIn().head().getBoolean("isSrcIS");
        PassportRecord ps = new PassportRecord(this, "purchase.stock.in");
        // stopRun throws when its condition is true, so a user without the purchase.stock.in
        // passport is rejected unless the call is asynchronous or isSrcIS.
        DataValidateException.stopRun("您没有进货单生效权限，不允许生效单据！", !ps.isFinish() && !isAsync && !isSrcIS);

        TAppTranAB app = Application.getBean(this, TAppTranAB.class);
        // Loads the receipt for tbNo into both queries. Every later read and write of cdsTranH and
        // cdsTranB depends on this call.
        app.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // Header and lines must agree on whether their warehouse is a cloud warehouse. A cloud
        // header with one ordinary line fails with the first message, and an ordinary header with
        // one cloud line fails with the second.
        boolean wCodeH = ObvoroCommon.checkCwCodeRepair(this, cdsTranH.getString("WHCode_"));
        // Rewinds so that fetch visits every body line from the first.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            boolean wCodeB = ObvoroCommon.checkCwCodeRepair(this, cdsTranB.getString("CWCode_"));
            if (!wCodeB && wCodeH) {
                throw new DataValidateException("单头仓别为云仓,单身包含其他仓别,请保持仓别一致");
            }
            if (wCodeB && !wCodeH) {
                throw new DataValidateException("单身仓别包含云仓,单头为其他仓别,请保持仓别一致");
            }
        }

        // 判断单据日期所在月份，大于当月不允许生效
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            // Compares month starts rather than whole dates, so any day in the current month
            // passes, even a later one, while any date in a following month is rejected.
            throw new DataValidateException(String.format("单据日期 %s 大于当月，不允许生效", cdsTranH.getFastDate("TBDate_")));
        }

        // 允许外部对生效逻辑的校验
        Optional<TranABProcess_updateFinalImpl> plugins = PluginsFactory.getPluginsOne(this, TranABProcess_updateFinalImpl.class);
        // The Optional is kept and used again for the lot, price and after-post hooks, so the same
        // plugin instance takes part in the whole run.
        if (plugins.isPresent()) {
            TranABProcess_updateFinalImpl impl = plugins.get();
            // Returning false here leaves the receipt untouched, because nothing has been edited
            // yet.
            if (impl.updateFinal_verify(this, cdsTranH, dataOut())) {
                return false;
            }
        }

        // Runs only when the FrmPartLotNo menu is enabled and the corporation is not one of three
        // excluded codes. Received quantity per purchase line is summed from TranA2B and compared
        // with the boxed quantity per order line summed from t_proday_detail.
        if (CusMenus.isOrderMenu(this, "FrmPartLotNo")
                && !"184022".equals(getCorpNo()) && !"224023".equals(getCorpNo()) && !"214021".equals(getCorpNo())) {
            MysqlQuery ds = new MysqlQuery(this);
            //总进货数量
            ds.add("select PurNo_,PurIt_,sum(Num_) as Num_ from %s", "TranA2B");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
            ds.add("group by PurNo_,PurIt_");
            ds.openReadonly();

            MysqlQuery ds1 = new MysqlQuery(this);
            //总分箱数量
            ds1.add("select OrdNo_,OrdIt_,sum(Num_) as Num_ from %s", "t_proday_detail");
            ds1.add("where CorpNo_='%s' and TBNo_='%s' ", getCorpNo(), tbNo);
            ds1.add("group by OrdNo_,OrdIt_");
            ds1.openReadonly();

            // 比对进货数量与分箱维护数量
            while (ds1.fetch()) {
                // The loop walks the box sums, so a purchase line with no box rows is not checked
                // here. For example, purchase line P1-2 summed to 10 against 8 boxed is rejected.
                // The sums are compared as exact doubles.
                if (ds.locate("PurNo_;PurIt_", ds1.getString("OrdNo_"), ds1.getString("OrdIt_"))
                        && ds.getDouble("Num_") != ds1.getDouble("Num_")) {
                    throw new DataValidateException(String.format("订单 %s-%s 数量与分箱维护数量不一致，不允许生效！",
                            ds1.getString("OrdNo_"), ds1.getString("OrdIt_")));
                }
            }
        }
        // 审核流程设置
        TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        // TBType.ofElseThrow rejects an unknown TB_ code. The workflow option is read per document
        // type through a local service call.
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", tb.name())).
                getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            String flowClass = WorkflowConfig.getFlowClass(this, tb);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(this, flowClass);
            // Puts the body lines as JSON on the header row, so the workflow check sees the whole
            // receipt in one record.
            cdsTranH.setValue("tranB", cdsTranB.json());
            // A failed check means approval is still needed. The header gets Status_ 2 and the
            // update user and time, WorkFlow_ is flagged in the output, and the method returns
            // true without touching stock.
            if (!obj.check(cdsTranH.current())) {
                cdsTranH.edit();
                cdsTranH.setValue("Status_", 2);
                cdsTranH.setValue("UpdateUser_", getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return true;
            }
        }

        //判断单身是否全部都扫描
        boolean isSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        // These two queries are created once and reused for every line, because
        // updateCwCodeAndStatus and isExistOtherScan clear them before each statement.
        MysqlQuery cdsTmp1 = null;//partsecurity
        MysqlQuery cdsTmp2 = null;//transecurity
        if (isSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
            // Runs before any write, so a scan-count mismatch stops the confirmation with nothing
            // changed.
            validatePartSecurity(tbNo);
        }

        //赋默认单价
        TSupPrice supUP = new TSupPrice(this);
        // The warehouse-control mode decides later whether each line copies the header warehouse
        // or must carry its own.
        TWHControl whs = TWHControl.getWHControl(this);
        // Checks the document month, formatted as yyyyMM, against the business lock settings
        // before the status checks.
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        /**************************************************************************************/
        /* 此段逻辑是判断单据是否符合执行生效的条件 */
        /**************************************************************************************/
        if (cdsTranH.getInt("Status_") == 1) {
            // Status_ 1 is an already confirmed receipt and -1 a voided one. Neither may be
            // confirmed again.
            throw new DataValidateException("不可以重复确认单据！");
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以确认已作废单据！");
        }
        String whCode = cdsTranH.getString("WHCode_");
        // Checked after the header and line comparison above, so an empty header warehouse only
        // fails here.
        if ("".equals(whCode)) {
            throw new DataValidateException("仓别不允许为空");
        }
        // PayType_ 2 is refused. After this check PayType_ can still be 0 or another value, and
        // that decides the payable update near the end.
        if (cdsTranH.getInt("PayType_") == 2) {
            throw new DataValidateException("暂不支持代收！");
        }
        // From here the header is edited. When the date option is on, TBDate_ becomes today, and
        // every later read of TBDate_ uses the new date: the book month, lot dates, stock dates
        // and the cross-month check.
        cdsTranH.edit();
        //是否更新单据日期，单据日期改成生效日期
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            // For example, a receipt dated earlier in the month and confirmed today is booked
            // under today's date.
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        // ERPControl_ is reset to 0 on every confirmation that reaches this point.
        cdsTranH.setValue("ERPControl_", 0);

        if (whs.equals(TWHControl.whcNone)) {
            // With no warehouse control the header gets a fixed code. whCode still holds the
            // earlier value, so lines copy that value at the warehouse switch below, not this
            // literal.
            cdsTranH.setValue("WHCode_", "仓库");
        }
        cdsTranH.post();
        // 记录生效前的单据状态
        int status = cdsTranH.getInt("Status_");
        // Uses the header warehouse captured before any replacement. This one flag drives the line
        // finality, the purchase updates, the notifications and the hand-off below.
        boolean checkCwCodeRepair = ObvoroCommon.checkCwCodeRepair(this, whCode);
        //若单头的管理编号字段以OD开头则去更新销售单的进货数量即InNum1_字段
        if (!"".equals(cdsTranH.getString("ManageNo_")) && cdsTranH.getString("ManageNo_").startsWith(TBType.OD.name())) {
            // A ManageNo_ that starts with the OD type name links the receipt to a sales order,
            // whose received quantity is updated with a flag of 1.
            TAppTranAB.updateODToAB(this, cdsTranH.getString("ManageNo_"), 1);
        }
        if (cdsTranB.eof()) {
            throw new DataValidateException("单身记录为空，不允许确认单据！");
        }
        /**************************************************************************************/
        /* 更新各服务中数据(因更新逻辑主要集中于单身中，故放在下面单身循环中) */
        /**************************************************************************************/
        UpdateManager um = new UpdateManager(this);
        // Stock postings are booked in the year and month of TBDate_, taken after the possible
        // reset to today.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());

        // Total stock updates the last date. The incoming unit price follows the UpdateInUPFromAA
        // option, and cost price is updated only when that option is on and CostPriceSet is off.
        StockTotalBook book = new StockTotalBook().setUpdateLastDate(true);
        boolean updateInUP = UpdateInUPFromAA.isOn(this);
        book.setUpdateInUP(updateInUP);
        // 启用成本单价设置时，不更新成本单价
        boolean useCostUp = CostPriceSet.isOn(this);
        // For example, with UpdateInUPFromAA on and CostPriceSet on, the incoming price is updated
        // but the cost price is not.
        book.setUpdateCostUP(updateInUP && !useCostUp);
        um.addBook(book);
        // The detail book checks warehouse access only when the corporation configuration enables
        // it.
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        // When true, line and header amounts go through currencyRate formatting instead of
        // two-decimal rounding.
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        // 用于检测单据中的重复商品
        List<String> items = new ArrayList<>();
        // 记录关联的供应商条码单号
        Set<String> bcNos = new HashSet<>();

        // Decides per part whether lot numbers are kept, and saves lot records for the receipt.
        LotNo_AB bean = Application.getBean(this, LotNo_AB.class);
        // Lot source 1 uses the receipt number, 2 uses the line's purchase number, and any other
        // value uses the purchase management number. An unset value of 0 is treated as 1.
        int lotNoSource = AdminServices.TAppTBOptions.getLotNoSource.callLocal(this, DataRow.of("tb", TBType.AB.name()))
                .getHeadOutElseThrow().getInt("LotNoSource_");
        if (lotNoSource == 0) {
            lotNoSource = 1;
        }

        // 批量生成库存变动日志
        StockNumLogAppend stockLog = new StockNumLogAppend();
        // These totals collect only lines that become final, and they feed the header amounts and
        // the payable.
        double fOriAmount = 0.0, fBoxOriAmount = 0.0;
        // 是否启用多单位报价
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        // The number of decimals the unit price uses on this document type. It is applied when the
        // box unit price is derived from the box amount.
        int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.AB);
        // Adds Num_ from every line, final or not, and becomes the header SumNum_.
        double sum = 0;

        //创建一个MAP,key 为销售人员代码。value 为需要提醒列表
        //key = 销售人员代码，value 格式  单据编号-订单单据编号(采购单管理编码) 品名规格；入库数量
        Map<String, String> map = new HashMap<>();
        // Rewinds again, because the earlier warehouse check left the cursor at the end.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // For two corporation codes, a non-gift line that is not customer-supplied must have
            // an amount that matches its quantity times its unit price within 0.1. For example,
            // Num_ 3 and OriAmount_ 10 give 3.3333, which passes against OriUP_ 3.3 and fails
            // against OriUP_ 3.2.
            if ("224023".equals(getCorpNo()) || "224005".equals(getCorpNo())) {
                // 非赠品时，判断金额与数量的乘积 以及 销售单别的销售金额
                if (cdsTranB.getDouble("SpareNum_") == 0
                        && cdsTranB.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class) != PartinfoEntity.PartSourceEnum.客供件) {
                    // A zero quantity gives a derived price of 0 instead of dividing by zero.
                    double subUP = cdsTranB.getDouble("Num_") == 0 ? 0 : Utils.roundTo(cdsTranB.getDouble("OriAmount_") / cdsTranB.getDouble("Num_"), -4);
                    double oriUP = cdsTranB.getDouble("OriUP_");
                    if (Math.abs(Utils.roundTo(subUP - oriUP, -4)) > 0.1)
                        throw new DataValidateException(String.format("商品 %s,%s 的数量*单价与金额不一致，不允许生效！",
                                cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                }
            }
            //单据同一商品重复检测
            String purNo = cdsTranB.getString("PurNo_");
            String partCode = cdsTranB.getString("PartCode_");
            double num = cdsTranB.getDouble("Num_");
            // The duplicate key joins part, gift flag, supplier barcode number and line, purchase
            // number and purchase line. The same part may appear once as a gift and once as a
            // normal line, or on different purchase lines. For example, P001`0```PO1`2 seen twice
            // is rejected.
            String partCodeFree = partCode + "`" + (cdsTranB.getDouble("SpareNum_") > 0 ? "1" : "0") + "`" + cdsTranB.getString("SupBCNo_") + "`" + cdsTranB.getString("SupBCIt_") + "`" + cdsTranB.getString("PurNo_");
            partCodeFree += "`" + cdsTranB.getString("PurIt_");
            if (items.contains(partCodeFree)) {
                throw new DataValidateException(String.format("单据中包含了重复商品 %s[%s]，不允许生效，请确认！", partCode, cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
            }
            items.add(partCodeFree);
            // 若商品启用批号管理则要保存进货批号
            cdsTranB.edit();
            // Lot numbers are saved only for lot-managed parts when the header warehouse is not a
            // cloud warehouse. The order of precedence is the plugin, then the box detail rows,
            // then the configured lot source.
            if (bean.isUseLotNo(this, partCode) && !checkCwCodeRepair) {
                if (plugins.isPresent()) {
                    TranABProcess_updateFinalImpl impl = plugins.get();
                    // With a plugin present, only the plugin saves lot numbers for this line, and
                    // the built-in branches below are skipped.
                    impl.updateFinal_lotNo(this, bean, cdsTranH, cdsTranB);
                } else if (CusMenus.isOrderMenu(this, "FrmPartLotNo") && !"214021".equals(getCorpNo())) {
                    //取分箱维护的批号
                    String purIt = cdsTranB.getString("PurIt_");
                    // Each box row for this part and purchase line becomes its own lot record with
                    // the box quantity. No rows at all is an error, so the boxes must be
                    // maintained before confirmation.
                    MysqlQuery cdsTmp = new MysqlQuery(this);
                    cdsTmp.add("select LotNo_,Num_ from %s", "t_proday_detail");
                    cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", getCorpNo(), tbNo, partCode);
                    cdsTmp.add("and OrdNo_='%s' and OrdIt_=%s", purNo, purIt);
                    cdsTmp.openReadonly();
                    if (cdsTmp.eof()) {
                        throw new DataQueryException(String.format("商品 %s,%s 启用批号管理，批号不允许为空，请先维护分箱数据，生成批号！", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    }
                    while (cdsTmp.fetch()) {
                        // The receipt date is passed as both the lot date and the production date
                        // for box-based lots.
                        bean.save(tbNo, cdsTmp.getString("LotNo_"), cdsTranH.getFastDate("TBDate_"), partCode, cdsTmp.getDouble("Num_"), cdsTranB.getString("CWCode_"), "", cdsTranH.getFastDate("TBDate_"));
                    }
                } else {
                    String lotNo;
                    if (lotNoSource == 1) {
                        lotNo = tbNo;
                    } else if (lotNoSource == 2) {
                        lotNo = cdsTranB.getString("PurNo_");
                        if (Utils.isEmpty(lotNo)) {
                            throw new DataValidateException(String.format("商品 %s,%s 启用批号管理，且批号来源是采购单号，采购单号不允许为空！", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                        }
                    } else {
                        // 批号来源单据中有管理编号则带入此编号作为批号
                        lotNo = getPurManageNo(cdsTranB.getString("PurNo_"), cdsTranB.getString("PurIt_"));
                        // getPurManageNo returns an empty string when the purchase number is empty
                        // or no row matches, so either case ends up here.
                        if (Utils.isEmpty(lotNo)) {
                            throw new DataValidateException(String.format("商品 %s,%s 启用批号管理，且批号来源是采购单管理编号，采购单管理编号不允许为空！", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                        }
                    }
                    // 没有设置生产日期的就取单据日期
                    String fastDate = cdsTranB.getString("ProductionDate_");
                    // A blank production date is filled with the receipt date on the line itself
                    // before it is read back for the lot record.
                    if ("".equals(fastDate)) {
                        cdsTranB.setValue("ProductionDate_", cdsTranH.getFastDate("TBDate_"));
                    }
                    bean.save(tbNo, lotNo, cdsTranH.getFastDate("TBDate_"), partCode, num,
                            cdsTranB.getString("CWCode_"), "", cdsTranB.getFastDate("ProductionDate_"));
                }
            }
            //单身数总和
            sum += num;// 更新单头的总数

            //赋默认单价
            double oriUP = cdsTranB.getDouble("OriUP_");
            // Only a zero price is defaulted: by purchase number and part when the line has a
            // purchase number, otherwise by part alone.
            if (oriUP == 0) {
                if (!"".equals(cdsTranB.getString("PurNo_"))) {
                    oriUP = supUP.getPrice(cdsTranB.getString("PurNo_"), cdsTranB.getString("PartCode_"));
                } else {
                    oriUP = supUP.getPrice(cdsTranB.getString("PartCode_"));
                }
                boolean verified = false;
                if (plugins.isPresent()) {
                    TranABProcess_updateFinalImpl impl = plugins.get();
                    verified = impl.execute_verifyBody(cdsTranB, cdsTranB.getInt("It_"), oriUP);
                }
                // A zero result is rejected unless the plugin accepted it or the part is
                // customer-supplied.
                if (!verified && oriUP == 0 && cdsTranB.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class) != PartinfoEntity.PartSourceEnum.客供件) {
                    throw new DataValidateException(String.format("序%d, 单价不允许为0！", cdsTranB.getInt("It_")));
                }
                // When GoodUP_ is zero, the list price takes the default price with a discount of
                // 1. Otherwise Discount_ is OriUP_ / GoodUP_ to two decimals, for example 8 / 10
                // gives 0.8. This runs only when OriUP_ was defaulted.
                cdsTranB.setValue("OriUP_", oriUP);
                //更新单身单价通用原价通用传值
                if (cdsTranB.getDouble("GoodUP_") == 0) {
                    cdsTranB.setValue("GoodUP_", cdsTranB.getDouble("OriUP_"));
                    cdsTranB.setValue("Discount_", 1);
                } else {
                    if (cdsTranB.getDouble("OriUP_") != 0)
                        cdsTranB.setValue("Discount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") / cdsTranB.getDouble("GoodUP_"), -2));
                }
            }
            // Amounts are recomputed from quantity and price. For example, Num_ 4 at 2.125 gives
            // 8.50. The two excluded corporation codes keep the OriAmount_ that was entered and
            // checked above, but their box amount is still recomputed.
            if (!isOrderMenu) {
                //未启用外币时，金额按两位小数取整
                if (!"224005".equals(getCorpNo()) && !"224023".equals(getCorpNo())) {
                    cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"), -2));
                }
                cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"), -2));
            } else {
                //启用外币时，金额按币别格式化
                if (!"224005".equals(getCorpNo()) && !"224023".equals(getCorpNo())) {
                    cdsTranB.setValue("OriAmount_",
                            currencyRate.formatAmount(this, cdsTranH.getString("Currency_"),
                                    cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_")));
                }
                // Foreign-currency path: the raw product is formatted in the header currency by
                // currencyRate instead of being rounded to two decimals.
                cdsTranB.setValue("BoxOriAmount_",
                        currencyRate.formatAmount(this, cdsTranH.getString("Currency_"),
                                cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_")));
            }
            // Without multi-unit quoting the box amount mirrors OriAmount_, and the box price is
            // derived from it. For example, 120 over Num1_ 10 gives 12, rounded to oriUPPoint
            // decimals. A zero Num1_ leaves BoxOriUP_ unchanged.
            if (!multiQuote) {
                cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("OriAmount_"));
                if (cdsTranB.getDouble("Num1_") != 0) {
                    cdsTranB.setValue("BoxOriUP_", Utils.roundTo(cdsTranB.getDouble("BoxOriAmount_") / cdsTranB.getDouble("Num1_"), -oriUPPoint));
                }
            }
            //赠品时，金额为0
            if (cdsTranB.getDouble("SpareNum_") != 0) {
                // A line with any gift quantity becomes wholly a gift. Both amounts are zeroed and
                // SpareNum_ is set to Num_, so the stock InAmount below, (num - spareNum) * oriUP,
                // is also 0.
                cdsTranB.setValue("OriAmount_", 0);
                cdsTranB.setValue("BoxOriAmount_", 0);
                cdsTranB.setValue("SpareNum_", cdsTranB.getDouble("Num_"));
            }
            //进货单身仓别赋值
            switch (whs) {
                case whcNone:
                case whcHead:
                    // Header and no-control modes force the line warehouse to the header code
                    // captured before any replacement. Body mode requires each line to carry its
                    // own code.
                    cdsTranB.setValue("CWCode_", whCode);
                    break;
                case whcBody:
                    if ("".equals(cdsTranB.getString("CWCode_"))) {
                        throw new DataValidateException("仓别不允许为空");
                    }
                    break;
                default:
                    break;
            }
            /* 汇总库存 */
            if (status != 0 || !checkCwCodeRepair || isSrcIS) {
                // A line becomes final unless the header is a draft, the warehouse is a cloud
                // warehouse and the call is not isSrcIS. In that one case the line is posted with
                // Final_ false and no stock data.
                cdsTranB.setValue("Final_", true);
                cdsTranB.post();

                // The totals use the values just posted, so rounding, gift zeroing and the copied
                // box amounts are all included.
                fOriAmount += cdsTranB.getDouble("OriAmount_");
                fBoxOriAmount += cdsTranB.getDouble("BoxOriAmount_");
                double spareNum = cdsTranB.getDouble("SpareNum_");
                oriUP = cdsTranB.getDouble("OriUP_");

                // An isSrcIS call posts no stock quantities or stock log here. Its body is queued
                // to QueueUpdatePartStock after the manager runs.
                if (!isSrcIS) {
                    StockData stockData = um.add(new StockData());
                    stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                    stockData.setPartCode(partCode);
                    stockData.setCwCode(cdsTranB.getString("CWCode_"));
                    stockData.setStock(num);
                    stockData.setInUP(oriUP);
                    // For example, Num_ 10 with no gift at OriUP_ 5 gives an InAmount of 50.
                    stockData.setInNum(num).setInAmount((num - spareNum) * oriUP);

                    // 库存变动日志
                    stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), partCode, cdsTranB.getString("CWCode_"), num, 1);
                }

                // 重计请购送货数量
                MrpNumStockData data = um.add(new MrpNumStockData());
                // The planning record lowers the purchase quantity by the received Num_, so
                // receiving 10 records -10.
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setPartCode(partCode);
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPurNum(cdsTranB.getDouble("Num_") * -1);
            } else {
                // 云仓单据尚未回写时，单身暂不生效
                cdsTranB.setValue("Final_", false);
                cdsTranB.post();
            }

            /**************************************************************************************/
            /* 将进货的数量回写到采购单单身的 InNum_字段 */
            /* 采购单的其它订单操作 */
            if (cdsTranB.getString("PurNo_") != null && !"".equals(cdsTranB.getString("PurNo_"))) {
                //如果走云仓流程则在回写后才更新采购单已进货数量
                if (status == 3 || !checkCwCodeRepair || isSrcIS) {
                    // The received quantity is written back to the purchase line only on the full
                    // path: status 3, a non-cloud warehouse, or isSrcIS. A draft cloud receipt
                    // updates it on the later call.
                    TAppTranAB.UpdatePurB_InNum1(this, cdsTranH.getString("SupCode_"),
                            cdsTranB.getString("PurNo_"), cdsTranB.getInt("PurIt_"),
                            partCode, cdsTranB.getDouble("Num_"));
                }
                // 处理委外采购来的资料，委外采购未完工的量反冲
                if (cdsTranB.getString("PurNo_").startsWith(TBType.DB.name())) {
                    // A purchase number that starts with the DB type name requires an existing
                    // supplier marked Depute_. Its outstanding outsourced quantity is then reduced
                    // through the same UpdateManager.
                    EntityOne<SupInfoEntity> entity = EntityOne.open(this, SupInfoEntity.class, cdsTranH.getString("SupCode_"))
                            .isEmptyThrow(() -> new DataValidateException("供应商不存在！"));
                    if (!entity.get().getDepute_()) {
                        throw new DataValidateException("不是委外供应商,不允许生效！");
                    }
                    TAppTranAB.updateMKInNum(um, this, cdsTranB.getString("PurNo_"), cdsTranB.getInt("PurIt_"),
                            partCode, cdsTranB.getDouble("Num_"));
                }

                // Builds one message per sales code, taken from the purchase order's SalesCode_
                // or, when empty, its AppUser_. The first line for a code adds the receipt link,
                // and each line appends the purchase link, management number, part with escaped
                // description and spec, and quantity.
                if (status == 3 || !checkCwCodeRepair || isSrcIS) {
                    //进货通知
                    //根据采购单单号查询销售人员代码
                    String salesCode = getPurSalesCode(purNo);
                    if (Utils.isEmpty(map.get(salesCode))) {
                        String str1 = String.format("进货通知<br/>进货单号：<a href=\"TFrmTranAB.modify?tbNo=%s\">%s</a>", tbNo, tbNo);
                        map.put(salesCode, str1);
                    }
                    String purManageNo = getPurManageNo(purNo, cdsTranB.getString("PurIt_"));
                    String subject = String.format("<br/>采购单号：<a href=\"TFrmTranDA.modify?tbNo=%s\">%s-%s</a>(%s) ，\n(%s)品名规格：<a href=\"PartInfo?code=%s\">%s %s</a>，入库数量：%s\n",
                            purNo, purNo, cdsTranB.getInt("PurIt_"), purManageNo, partCode, partCode, StringEscapeUtils.escapeHtml4(cdsTranB.getString("Desc_")),
                            StringEscapeUtils.escapeHtml4(cdsTranB.getString("Spec_")), cdsTranB.getDouble("Num_"));
                    map.put(salesCode, map.get(salesCode) + subject);
                }

            }
            // A line that carries a supplier barcode document is checked against upstream
            // quantities for one corporation code, gets its upstream serial numbers copied, and
            // has its barcode number recorded for UpdateSupBC after the manager runs.
            if (!"".equals(cdsTranB.getString("SupBCNo_"))) {
                // 验证订单数量与进货数量
                if ("171005".equals(getCorpNo())) {
                    verifyNum(cdsTranH.getString("SupCode_"), cdsTranB.getString("SupBCNo_"), cdsTranB.getInt("SupBCIt_"),
                            cdsTranB.getDouble("Num_"));
                }

                // 写入关联单据的条码序列号
                appendBarcode(cdsTranB.getString("SupBCNo_"), cdsTranB.getInt("SupBCIt_"),
                        cdsTranH.getString("SupCode_"));

                // 记录条码单号，后续更新供应商条码单
                bcNos.add(cdsTranB.getString("SupBCNo_"));
            }
            //更新partsecurity
            if (isSecurity) {
                // Runs per line only when security scanning is enabled, reusing the two shared
                // queries.
                updateCwCodeAndStatus(cdsTmp1, cdsTmp2, tbNo, cdsTranB.getString("It_"),
                        cdsTranB.getString("CWCode_"), cdsTranH.getString("TBDate_"), cdsTranB.getString("Remark_"));
            }

            // 所有计算完成后根据相关设置更新默认仓
            EntityOne<PartinfoEntity> partInfo = EntityOne.open(this, PartinfoEntity.class, cdsTranB.getString("PartCode_"));
            // The part's default warehouse follows the line's DefaultCW_ only when the part
            // exists, the line has a value, the value differs and the EnableUpdateCWByBill option
            // is on.
            String defalutCW = cdsTranB.getString("DefaultCW_");
            if (partInfo.isPresent() && cdsTranB.current().hasValue("DefaultCW_")
                    && !defalutCW.equals(partInfo.get().getDefaultCW_())
                    && EnableUpdateCWByBill.isOn(this)) {
                partInfo.update(item -> item.setDefaultCW_(defalutCW));
            }
        }

        /**************************************************************************************/
        /* 根据采购单单号查询销售人员代码给予消息提醒 */
        /**************************************************************************************/
        if (status == 3 || !checkCwCodeRepair || isSrcIS) {
            // Messages are sent under the same full-path condition as the purchase write-back,
            // before the manager runs. Each value is URI-encoded before sending.
            for (String key : map.keySet()) {
                //key = 销售人员代码
                //value = 单据编号-订单单据编号(采购单管理编码) 品名规格；入库数量
                String value = map.get(key);
                new MVDefaultSender(key, "入库通知", MessageUtils.encodeURIComponent(value)).send(this);
            }
        }

        /**************************************************************************************/
        /* 数据库操作 */
        /**************************************************************************************/
        if (status == 0 && checkCwCodeRepair && !isSrcIS) {
            // Draft cloud hand-off: the UpdateManager is never run, so none of the queued stock,
            // planning or payable data is applied. UpdateStatus4 moves the header to status 3.
            UpdateStatus4(cdsTranH, cdsTranB, tbNo);
            return true;
        }
        cdsTranH.edit();
        // Full path: the header becomes confirmed, SumNum_ holds the quantity of all lines, and
        // SyncStatus_ is reset to 0.
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("SumNum_", sum);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", app.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        if (!isOrderMenu) {
            cdsTranH.setValue("Amount_", fOriAmount);
            cdsTranH.setValue("TOriAmount_", fOriAmount);
            cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
        } else {
            // The currency amount is formatted in the header currency, while TOriAmount_ converts
            // the total with ExRate_ into the default currency. For example, 100 at a rate of 7
            // becomes 700. BoxAmount_ is left unconverted.
            cdsTranH.setValue("Amount_",
                    currencyRate.formatAmount(this, cdsTranH.getString("Currency_"),
                            fOriAmount));
            cdsTranH.setValue("TOriAmount_",
                    currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                            fOriAmount * cdsTranH.getDouble("ExRate_")));
            //没有支持多国货币金额按多率转换
            cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
        }
        //生效时清空发票号
        cdsTranH.setValue("BillNo_", "");
        // The invoice number is cleared and the receipt is set back to awaiting transfer on every
        // confirmation.
        cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
        cdsTranH.post();
        // A payable is added only for a non-zero PayType_. It books the box amount and the tax
        // against the supplier in the receipt currency.
        if (cdsTranH.getInt("PayType_") != 0) {
            //当且仅当付款类型不为零时需要更新应付资料，更新应付款
            um.addBook(new APAmountBook());
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("SupCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setAddAmount(cdsTranH.getDouble("BoxAmount_"));
            data.setTaxAmount(cdsTranH.getDouble("Tax_"));
        }
        // Applies everything gathered above in one step: stock totals and details, planning
        // quantities, outsourced quantities and the payable.
        um.execute();

        //如果是生效时,存入库存同步队列
        if (checkCwCodeRepair && isSrcIS) {
            // For isSrcIS calls with a cloud warehouse, the body lines plus the receipt date are
            // queued locally as a finished stock sync for the AB type.
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.AB);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Finish);
            QueueUpdatePartStock queue = Application.getBean(QueueUpdatePartStock.class);
            queue.appendToLocal(this, data);
        }

        // Each distinct supplier barcode document from the lines is updated once, after the stock
        // changes.
        for (String bcNo : bcNos) {
            app.UpdateSupBC(cdsTranH.getString("SupCode_"), bcNo, true);
        }
        // Marks the receipt's year and month as used in the lock settings.
        TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);

        // 更新历次进销存的最后进货日期
        String tempStr = String.format("%s 确认了草稿状态的进货单 %s", getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        // Try-with-resources closes the object even when an update throws. Each line's purchase
        // number, line and part is updated with the receipt date, then saved once.
        try (DALastInDate obj = new DALastInDate(this, true)) {
            obj.setLastIndate(cdsTranH.getDatetime("TBDate_"));
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                String purNo = cdsTranB.getString("PurNo_");
                int purIt = cdsTranB.getInt("PurIt_");
                String partCode = cdsTranB.getString("PartCode_");
                obj.update(purNo, purIt, partCode);
            }
            obj.save();
        }

        // 自动生成家具的序列号记录
        if (CusMenus.isOrderMenu(this, "FrmFurnitureBE")) {
            // Runs only when the FrmFurnitureBE menu is enabled.
            insertToScanbeserialnumber(cdsTranH);

        }
        // 推送ERP
        SyncERP sync = new SyncERP(this);
        // The upload holds a copy of the posted header and all body lines, and is sent under the
        // key TranAA.
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(this.dataIn(), "TranAA", ds);

        // 启用预购团队时，更新预售商品团队可用量队列
        if (EnableForecastTeamMode.isOn(this)) {
            // The forecast update runs asynchronously with the receipt number and status 1, so a
            // failure there does not undo this confirmation.
            AsyncService svr = new AsyncService(this);
            svr.setSign(CrmServices.TAppTaskSaleForecast.updateAvailableNum);
            // 单据编号、生效状态
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("Status_", 1);
            svr.setSubject("进货单生效更新预售商品团队可用量" + tbNo);
            svr.exec();
        }
        // 跨月生效时触发库存回算

        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // A negative month difference between TBDate_ and today queues an asynchronous stock
            // recalculation. When the date was reset to today earlier, the difference is 0 and
            // nothing is queued.
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            // 单据编号
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("进货单跨月生效库存回算" + tbNo);
            svr.exec();
        }

        // 记录消息通知队列
        MsgSubManageImpl msgSubManage = Application.getBean(this, MsgSubManageImpl.class);
        // Publishes the finalAB event for this receipt to the subscription manager.
        msgSubManage.setTbNo(tbNo).send("finalAB");

        // The output head reports the corporation and the key header fields. PayAmount_ is taken
        // from the header's CashAmount_.
        DataRow headOut = dataOut().head();
        headOut.setValue("CorpNo_", getCorpNo());
        headOut.copyValues(cdsTranH.current(), "TBNo_", "SupCode_", "TBDate_", "TB_");
        headOut.setValue("PayAmount_", cdsTranH.getDouble("CashAmount_"));
        if (isSrcIS) {
            // For isSrcIS calls the output also carries a display time ten seconds from now.
            headOut.setValue("show_time_", new Datetime().inc(Datetime.DateType.Second, 10));
        }

        // The plugin's after-post hook runs once the receipt and all queues are done.
        if (plugins.isPresent()) {
            plugins.get().updateFinal_afterPost(this, cdsTranH, cdsTranB);
        }

        // 提交QC入库报检
        if (getCorpNo().equals("240001") || getCorpNo().equals("224023")) {
            // For two corporation codes the confirmed receipt is submitted for incoming QC
            // inspection through a local service call.
            QCManageServices.SvrTranQC.submission.callLocal(this, DataRow.of("tbNo", tbNo));
        }
        return true;
    }

    /**
     * 根据采购单单号查询销售人员代码
     *
     * @param purNo 保存采购单单号字符串
     */
    private String getPurSalesCode(String purNo) {
        // Reads the purchase order header and falls back to the applicant when the sales code is
        // empty, so every message has a recipient key.
        MysqlQuery purh = new MysqlQuery(this);
        purh.add("select SalesCode_,AppUser_ from %s", "PurH");
        purh.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), purNo);
        purh.openReadonly();
        return Utils.isEmpty(purh.getString("SalesCode_")) ? purh.getString("AppUser_") : purh.getString("SalesCode_");
    }

    /**
     * 查询采购单的管理编号
     *
     * @param purNo 采购单号
     * @param purIt 采购单序
     */
    private String getPurManageNo(String purNo, String purIt) {
        // An empty purchase number returns an empty string without a query, which the lot-source
        // check treats as missing.
        if (Utils.isEmpty(purNo)) {
            return "";
        }
        MysqlQuery ds = new MysqlQuery(this);
        // For one corporation code the number comes from the purchase line's ODManageNo_, aliased
        // to ManageNo_. Elsewhere it comes from the purchase header, and purIt is not used.
        if ("214021".equals(getCorpNo())) {
            ds.add("select ODManageNo_ as ManageNo_ from %s", "PurB");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", getCorpNo(), purNo, purIt);
        } else {
            ds.add("select ManageNo_ from %s", "PurH");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), purNo);
        }
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    // 更新防伪码的仓别与状态，以及扫描记录
    private void updateCwCodeAndStatus(MysqlQuery ds, MysqlQuery ds2, String abNo, String abIt, String cwCode, String tbDate, String remark) {
        // ds is opened for editing because its rows are changed. Each security code on this
        // receipt line gets the line warehouse, and Status_ 1 and a lot total increment only when
        // isExistOtherScan returns true.
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and ABNo_='%s' and ABIt_=%s", getCorpNo(), abNo, abIt);
        ds.open();
        while (ds.fetch()) {
            String securityCode = ds.getString("SecurityCode_");
            // isExistOtherScan clears and reuses ds2, which is why ds2 is queried again only after
            // this loop ends.
            boolean notExistOtherScan = isExistOtherScan(ds2, securityCode, abNo);
            ds.edit();
            ds.setValue("CWCode_", cwCode);
            if (notExistOtherScan) {
                ds.setValue("Status_", 1);
            }
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
            if (notExistOtherScan) {
                TotalSecurityEntity.updateTotalSecurity(this, ds.getString("LotNo_"), 1);
            }
        }
        // Every scan record of this receipt line is stamped with the receipt date and warehouse
        // and marked final. The remark is overwritten only when the line has one.
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", getCorpNo(), abNo, abIt);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", cwCode);
            ds2.setValue("Final_", true);
            if (!"".equals(remark))
                ds2.setValue("Remark_", remark);
            ds2.post();
        }
    }

    //判断本单之后是否不存在其他单据的扫描记录
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        // Returns true when the code has no scan on this receipt. Otherwise it takes the first
        // scan's UID_ and returns true only if no scan with a higher UID_ exists on another
        // document. For example, UID_ 50 here and 80 elsewhere gives false.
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

    //判断单身是否全部都扫描
    private void validatePartSecurity(String tbNo) throws DataValidateException {
        // Compares each line's Num_, read as an int, with its scan count grouped by receipt and
        // line. For example, 5 received against 4 scanned is rejected. A line with no scans fails
        // only when its part has any security record.
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Num_,CWCode_ from %s", "TranA2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsB.open();

        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select TBNo_,It_,PartCode_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsPart.add("group by TBNo_,It_");
        dsPart.open();

        MysqlQuery ds = new MysqlQuery(this);
        dsB.first();
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");
                if (num != scanNum) {
                    throw new DataValidateException(String.format("%s 商品[%s,%s] 入库数量 %s 已扫描数量 %s，二者不一致，不允许生效！",
                            tbNo, dsB.getString("Desc_"), dsB.getString("Spec_"), num, scanNum));
                }
            } else {
                //不存在扫描记录,判断该商品是否有防伪码记录
                if (existsScan(ds, partCode)) {
                    throw new DataValidateException(String.format("%s-%s 商品[%s,%s] 还未扫描，不允许生效！",
                            tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
                }
            }
        }
    }

    private boolean existsScan(MysqlQuery ds, String partCode) {
        ds.clear();
        // One row is enough to prove that the part has security codes.
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and PartCode_='%s'", "partsecurity", getCorpNo(), partCode);
        ds.open();
        return !ds.eof();
    }

    // 添加条形码资料
    private void appendBarcode(String supBCNo, int supBCIt, String supCode) throws SupNotFindException {
        // 查询对方公司代码
        String supCorpNo = getSupVineCorp(supCode);
        if ("".equals(supCorpNo)) {
            return;
        }

        // 若对方公司未开启条码管理则直接返回
        if (!CusMenus.isOrderMenu(this, supCorpNo, "FrmPartBarcode")) {
            return;
        }

        MysqlQuery ds = new MysqlQuery(this);
        // Joins the upstream barcode document line to the upstream order line, its part barcodes,
        // and the mapping of its part to this corporation's part code.
        ds.add("select pb.Barcode_,pc.CusPart_ from %s b", "TranB1B");
        ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.CusPurNo_ and b.OrdIt_=ob.CusPurIt_", "OrdB");
        ds.add("inner join %s pb on ob.CorpNo_=pb.CorpNo_ and pb.TBNo_=ob.TBNo_ and pb.It_=ob.It_", "partbarcode");
        ds.add("inner join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_='%s' and pc.PartCode_=b.PartCode_",
                "part_cus", supCorpNo, getCorpNo());
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s'", supCorpNo, supBCNo, supBCIt);
        ds.open();

        MysqlQuery ds2 = new MysqlQuery(this);
        while (ds.fetch()) {
            String partCode = ds.getString("CusPart_");
            String serialNumber = ds.getString("Barcode_");

            ds2.clear();
            ds2.add("select * from %s ", "partserialnumber");
            ds2.add("where CorpNo_='%s'", getCorpNo());
            ds2.add("and SerialNumber_='%s'", serialNumber);
            ds2.open();

            // A serial number that already exists for this corporation is skipped, so running this
            // again adds no duplicates.
            if (ds2.eof()) {
                ds2.append();
                ds2.setValue("CorpNo_", getCorpNo());
                ds2.setValue("PartCode_", partCode);
                ds2.setValue("SerialNumber_", serialNumber);
                ds2.setValue("InsertDate_", new FastDate());
                ds2.post();
            }
        }
    }

    // 验证进货数量是否超过上游供应商的销售单数量
    private void verifyNum(String supCode, String supBCNo, int supBCIt,
                           double num) throws WorkingException, SupNotFindException, DataValidateException {
        // Asks the upstream corporation remotely for its sales quantity on this barcode line, and
        // stopRun throws on a failed call. The already confirmed local receipts for the same line
        // are summed.
        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
        DataRow svrHeadIn = new DataRow();
        svrHeadIn.copyValues(DataRow.of("SupCode_", supCode, "CorpNo_", supCorpNo, "TBNo_", supBCNo));
        svrHeadIn.setValue("CusCorpNo_", getCorpNo());

        ServiceSign svr = StockServices.ApiTranAB.Search_ImportFromSupBC.callRemote(new RemoteToken(this, supCorpNo), svrHeadIn);
        DataValidateException.stopRun(svr.message(), svr.isFail());

        DataSet cdsTmp = svr.dataOut();

        MysqlQuery mq = new MysqlQuery(this);
        mq.add("select sum(b.Num_) as Num_ from %s h", "TranA2H");
        mq.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2B");
        mq.add("where h.CorpNo_='%s' and h.SupCode_='%s' and h.Status_=1", getCorpNo(), supCode);
        mq.add("and b.SupBCNo_='%s' and b.SupBCIt_='%s'", supBCNo, supBCIt);
        mq.openReadonly();

        // The current receipt is not yet status 1, so its quantity is added on top. For example,
        // 100 upstream, 70 confirmed and 40 now gives 110, which is rejected.
        if (cdsTmp.locate("SupBCNo_;SupBCIt_", supBCNo, supBCIt)
                && cdsTmp.getDouble("Num_") < num + mq.getDouble("Num_")) {
            throw new DataValidateException(String.format("商品 %s,%s 进货数量大于上游供应商销售单数量，无法生效！",
                    cdsTmp.getString("Desc_"), cdsTmp.getString("Spec_")));
        }
    }

    // 家具启用序列号的通过上游的条码单号获取序列号插入到本公司的专门用于条码打印的资料表中来
    private void insertToScanbeserialnumber(MysqlQuery cdsTranH) throws SupNotFindException {
        // For each distinct supplier barcode number on this receipt, finds the upstream sales
        // document, joins its recorded serial numbers to parts and this corporation's mapped part
        // info, and appends one row per serial number.
        String supCode = cdsTranH.getString("SupCode_");
        String tbNo = cdsTranH.getString("TBNo_");
        // 查询对方公司代码
        String supCorpNo = getSupVineCorp(supCode);
        if ("".equals(supCorpNo)) {
            return;
        }

        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select SupBCNo_ from %s ", "TranA2B");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranB.add("group by SupBCNo_");
        cdsTranB.open();

        while (cdsTranB.fetch()) {
            String bcNo = cdsTranB.getString("SupBCNo_");
            if (!"".equals(bcNo)) {
                // 查询上游条码单对应的销售单号
                MysqlQuery dsH = new MysqlQuery(this);
                dsH.add("select SBNo_ from %s ", "TranB1H");
                dsH.add("where CorpNo_='%s' and TBNo_='%s'", supCorpNo, bcNo);
                dsH.open();
                if (!dsH.eof()) {//有数据
                    String sbNo = dsH.getString("SBNo_");
                    MysqlQuery ds = new MysqlQuery(this);
                    ds.add("select t.SerialNumber_,p.PartCode_,pc.CusPart_,pi.Desc_,pi.Spec_,pi.Unit_ from %s t", "transerialnumber");
                    ds.add("inner join %s p on t.CorpNo_=p.CorpNo_ and t.SerialNumber_=p.SerialNumber_", "partserialnumber");
                    ds.add("inner join %s b on p.CorpNo_=b.CorpNo_ and p.PartCode_=b.PartCode_", "TranB1B");
                    ds.add("inner join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_='%s' and pc.PartCode_=b.PartCode_",
                            "part_cus", supCorpNo, getCorpNo());
                    ds.add("inner join %s pi on pi.CorpNo_=pc.CusCorpNo_ and pi.Code_=pc.CusPart_",
                            "PartInfo");
                    ds.add("where t.CorpNo_='%s' and t.TBNo_='%s' and b.TBNo_='%s'",
                            supCorpNo, sbNo, bcNo);
                    ds.open();
                    while (ds.fetch()) {
                        MysqlQuery ds1 = new MysqlQuery(this);
                        // A limit of 0 opens the table with no rows, which gives a writable
                        // structure to append to.
                        ds1.setMaximum(0);
                        ds1.add("select * from %s where CorpNo_='%s'", "scanbeserialnumber", getCorpNo());
                        ds1.open();

                        ds1.append();
                        ds1.setValue("CorpNo_", getCorpNo());
                        ds1.setValue("SupCorpNo_", supCorpNo);
                        ds1.setValue("BCNo_", bcNo);
                        ds1.setValue("SupPart_", ds.getString("PartCode_"));
                        ds1.setValue("SerialNumber_", ds.getString("SerialNumber_"));
                        ds1.setValue("PartCode_", ds.getString("CusPart_"));
                        ds1.setValue("Desc_", ds.getString("Desc_"));
                        ds1.setValue("Spec_", ds.getString("Spec_"));
                        ds1.setValue("Unit_", ds.getString("Unit_"));
                        ds1.setValue("ABNo_", tbNo);
                        ds1.setValue("AppUser_", getUserCode());
                        ds1.setValue("AppDate_", new Datetime());
                        ds1.post();
                    }
                }
            }
        }
    }

    private String getSupVineCorp(String supCode) throws SupNotFindException {
        // Only suppliers with Disable_ 0 count, and none found throws SupNotFindException. The
        // returned VineCorp_ may be empty, and callers treat that as having no linked corporation.
        MysqlQuery cdsSup = new MysqlQuery(this);
        cdsSup.add("select VineCorp_ from %s where CorpNo_='%s' and Code_='%s' and Disable_=0",
                "supinfo", getCorpNo(), supCode);
        cdsSup.open();
        if (cdsSup.eof()) {
            throw new SupNotFindException(supCode);
        }
        return cdsSup.getString("VineCorp_");
    }

    /**
     * Does work only for a cloud header warehouse. It requires the warehouse mapping, the cloud
     * access entry, the supplier and every line's part, and throws on any that is missing. It then
     * fills the body dataset with header values and JSON copies and sets the header Status_ to 3.
     * It always returns true.
     */
    private boolean UpdateStatus4(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataValidateException {
        String whCode = cdsTranH.getString("WHCode_");
        if (ObvoroCommon.checkCwCodeRepair(this, whCode)) {
            //回写云仓的进货单
            ContrastStockcwEntity stockcwEntity = CsmCommonTools.getContrastCW(this, whCode).orElseThrow(
                    () -> new DataValidateException(String.format("找不到仓别 %s 的云仓对照信息！", whCode)));
            String csmCorpNo = stockcwEntity.getNet_corp_no_();
            CsmAccessEntity csmAcc = EntityOne.open(this, CsmAccessEntity.class, csmCorpNo).isEmptyThrow(
                    () -> new DataValidateException("请先接入云仓！")).get();
            String supCode = cdsTranH.getString("SupCode_");
            SupInfoEntity supInfoEntity = EntityOne.open(this, SupInfoEntity.class, supCode).isEmptyThrow(
                    () -> new DataValidateException(String.format("供应商 %s 不存在", supCode))).get();
            // The body dataset's head gets every header field plus the supplier JSON, the cloud
            // corporation, this corporation, the sales code, an async flag and the mapped cloud
            // warehouse code.
            cdsTranB.head().copyValues(cdsTranH.current());
            cdsTranB.head().setValue("supInfo", new Gson().toJson(supInfoEntity));
            cdsTranB.head().setValue("csmCorpNo", csmCorpNo);
            cdsTranB.head().setValue("net_corp_no_", getCorpNo());//本公司代码
            cdsTranB.head().setValue("sales_code_", csmAcc.getSales_code_());
            cdsTranB.head().setValue("isAsyncTranIW", true);
            cdsTranB.head().setValue("wh_code_", stockcwEntity.getNet_cw_code_());//云仓
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                PartinfoEntity partInfo = EntityOne.open(this, PartinfoEntity.class, cdsTranB.getString("PartCode_")).isEmptyThrow(
                        () -> new DataValidateException(String.format("商品 %s 不存在", cdsTranB.getString("PartCode_")))).get();
                // Each line carries its part record as JSON, next to the head data set above.
                cdsTranB.setValue("partInfo", new Gson().toJson(partInfo));
            }
            cdsTranH.edit();
            // Status 3 is the value that updateFinal later treats as the full path for purchase
            // write-back and notifications.
            cdsTranH.setValue("Status_", 3);
            cdsTranH.post();
        }
        return true;
    }
}
