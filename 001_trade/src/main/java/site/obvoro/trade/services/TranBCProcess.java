/*
 * Confirms a draft sales delivery bill: its head row in TranB1H and its body rows in TranB1B are
 * turned into an effective bill, and stock, orders, receivables and credit lines are updated.
 * updateFinal first opens the bill through openTranDetail and runs a chain of checks: month,
 * barcode inspection, plugins, workflow, permission, security codes and forecast. It then walks
 * the body rows once, fixing amounts and warehouses, recording last prices and queuing stock and
 * available-stock changes into one UpdateManager. After that it writes the head totals, adds the
 * receivable and credit-line books and commits them all with um.execute. Only then do the side
 * effects run: remote sync, ERP upload, SMS, user messages, async jobs, the Redis balance cache
 * and post-confirm plugins. The private helpers work on MysqlQuery objects passed in by the
 * caller, so the caller's row position and the order of calls matter.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.options.corp.EnableForecastMode;
import site.obvoro.common.admin.options.corp.EnableForecastTeamMode;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnableSendMobileIntro;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.AppTranOutTool;
import site.obvoro.common.core.ForecastNumLog;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.cache.UserTool;
import site.obvoro.common.core.entity.Inspection;
import site.obvoro.common.core.entity.Partbarcode;
import site.obvoro.common.core.entity.Tranbarcode;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.csm.queue.QueueUpdatePartStock;
import site.obvoro.common.csm.queue.RemoteSyncQueueData;
import site.obvoro.common.finance.ARAmountBook;
import site.obvoro.common.finance.CreditLineBook;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.ObjTypeAmountBook;
import site.obvoro.common.finance.ObjTypeAmountData;
import site.obvoro.common.finance.ar.ARAmountData;
import site.obvoro.common.finance.services.CreditLineData;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.message.queue.MessageQueue;
import site.obvoro.common.oa.sms.NotifyHistory;
import site.obvoro.common.oa.sms.NotifyTranBC;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartCusNewUPEntity;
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
import site.obvoro.common.trade.TradeServices;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_BC;
import site.obvoro.trade.forecast.CaclForecast;
import site.obvoro.trade.report.ProductScanControl;

/**
 * Prototype scope makes Spring hand out a new instance on each lookup, so the per-call
 * dataIn/dataOut and the injected bean are not shared between requests.
 */
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵亮", date = "2024-03-05")
public class TranBCProcess extends CustomService {
    private static final Logger log = LoggerFactory.getLogger(TranBCProcess.class);

    /**
     * Only used when the FrmCurrencyRate menu is on, to round body and head amounts to the
     * precision of the bill's currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Returns true when the bill is confirmed, and also when it was sent into a sign-off workflow
     * instead (dataOut head then carries WorkFlow_). When a verify plugin takes over, it returns
     * whether dataOut's state is 1. Every failed rule throws, mostly DataValidateException, so
     * nothing is committed by um.execute on a rejected bill.
     */
    public boolean updateFinal(String tbNo) throws ServiceException, DataException {
        // 调用单头与单身
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // Throws TBNoNotFindException when the head row is missing; an empty body is allowed here
        // and rejected further down.
        openTranDetail(cdsTranH, cdsTranB, tbNo);

        // 如果单据日期大于当月，则禁止单据生效
        DataValidateException.stopRun(
                String.format("单据日期 %s 大于当月，不允许生效", cdsTranH.getFastDate("TBDate_")),
                cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof()));

        // 校验防伪码
        checkBC(tbNo);

        // 订单业务拓展实现类
        Optional<TranBCProcess_updateFinalImpl> plugins = PluginsFactory.getPluginsOne(this,
                TranBCProcess_updateFinalImpl.class);
        // Only the first registered plugin is used. When its verify step returns true, the rest of
        // the confirmation is skipped and the plugin's own dataOut state decides the result.
        if (plugins.isPresent()) {
            if (plugins.get().updateFinal_verify(cdsTranH, cdsTranB, this.dataOut(), this.dataIn())) {
                return this.dataOut().state() == 1;
            }
        }

        // Both flags come from the caller's input head. Stock posting is skipped only when both
        // are true, and remote stock sync runs only in that same case.
        boolean isFromCsm = dataIn().head().getBoolean("isOtherSrc");
        // When isCsmWHCode is true the workflow step is bypassed entirely, and the lot-number
        // check after the loop is also skipped.
        boolean isCsmWHCode = dataIn().head().getBoolean("isCsmWHCode");

        // 调用流程，如有流程则先进入流程
        if (!isCsmWHCode && checkWorkFlow(cdsTranH, cdsTranB))
            return true;

        // 是否启用多币种
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

        // 是否启用多单位 多币种
        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
        // The permission check is waived for bills whose input marks them as coming from another
        // source (isOtherSrc).
        PassportRecord ps = new PassportRecord(this, "sell.stock.out.wholesale");
        DataValidateException.stopRun("您没有销售单生效权限，不允许生效！", !ps.isFinish() && !isFromCsm);

        // 指定帐套单独验证
        if ("224023".equals(getCorpNo())) {
            // For account set 224023 only: any lot-number detail line of this bill that still has
            // Num_ 0 (not scanned) blocks confirmation.
            MysqlQuery sql = new MysqlQuery(this);
            sql.add("select count(1) as countNum from %s", "t_lotno_detail");
            sql.add("where CorpNo_='%s' and TBNo_='%s' and Num_=0", getCorpNo(), tbNo);
            sql.openReadonly();
            DataValidateException.stopRun("存在指定批号未扫描到，不允许生效！", sql.getInt("countNum") > 0);
        }

        // When the part security menu is on, every body row must match its scanned security codes,
        // and the codes get their warehouse checked and status updated inside the loop.
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");

        // These two queries stay null unless security is enabled; they are reused for every row by
        // isCwCodeAndAddStatus, which is only called under the same flag.
        MysqlQuery cdsTmp1 = null;
        MysqlQuery cdsTmp2 = null;
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
            // 校验防伪码是否已扫描
            validatePartSecurity(tbNo);
        }

        // 验证预测
        if (CusMenus.isOrderMenu(this, "FrmSaleForecast") && EnableForecastMode.isOn(this)) {
            // Runs in save mode, so the forecast out quantities are written here, before the
            // remaining validations of the bill have passed.
            checkPart(cdsTranH, cdsTranB, true);
        }
        // Only consulted for the head's ScanStatus_ (1 when scan control is enabled, 0 otherwise).
        ProductScanControl psc = new ProductScanControl(this);
        // 综合計算
        AppTranOutTool tot = Application.getBean(this, AppTranOutTool.class);
        // tot must be readied and initialised with the customer, bill number and body table before
        // the loop. updateCostUP feeds it, and the head's Amount_, TOriAmount_ and Profit_ and the
        // regional-protection errors are read back from it after the loop.
        tot.ready(this);
        tot.init(cdsTranH.getString("CusCode_"), cdsTranH.getString("TBNo_"), "TranB1B");
        // 销售单单价小数点位数
        int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.BC);
        // 启动仓别控制
        TWHControl whs = TWHControl.getWHControl(this);
        // 验证业务关帐日期
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        // 不可重複確認
        DataValidateException.stopRun("不可以重复确认单据！", cdsTranH.getInt("Status_") == 1);
        // 不可確認已作廢單據
        DataValidateException.stopRun("不可以确认已作废单据！", cdsTranH.getInt("Status_") == -1);
        // 是否修改出貨日期為今日
        boolean updateTBDate = UpdateTBDateToEffectiveDate.isOn(this);
        // 單據日期
        Datetime tbDate = updateTBDate ? new FastDate() : cdsTranH.getDatetime("TBDate_");
        // The head warehouse is required even in body-warehouse mode, where each row must also
        // carry its own CWCode_.
        String whCode = cdsTranH.getString("WHCode_");
        DataValidateException.stopRun("仓别不允许为空", "".equals(whCode));

        // 不可空單確認
        cdsTranB.first();
        // first() plus eof() detects an empty body; the loop below calls first() again because
        // checkPart may already have walked this dataset.
        DataValidateException.stopRun("单身记录为空，不允许确认单据！", cdsTranB.eof());

        // 更新订单的 data set
        MysqlQuery dsOrd = new MysqlQuery(this);
        // 更新库存
        UpdateManager um = new UpdateManager(this);
        // Stock books are posted to the month of tbDate, which is today when
        // UpdateTBDateToEffectiveDate is on, otherwise the bill date.
        um.setBookMonth(tbDate.getYearMonth());
        um.addBook(new StockTotalBook().setUpdateLastDate(true));
        StockDetailBook book = new StockDetailBook();
        // An input head that merely contains SyncERPToVine turns the ERP flag off, whatever its
        // value; the flag only controls the warehouse access check of the detail book.
        boolean syncErp = EnableSyncERP.isOn(this);
        if (dataIn().head().exists("SyncERPToVine"))
            syncErp = false;
        // The detail book checks warehouse access when ERP sync is on or the corp config asks for
        // warehouse access control.
        book.setEnableCWAccessCheck(syncErp || CorpConfig.enableWHAccess(this));
        um.addBook(book);
        // 库存变动日志
        StockNumLogAppend stockLog = new StockNumLogAppend();
        // Sum of body Num_, gifts included; written to the head as SumNum_.
        double sum = 0; // 出货数量合计
        // Sum of each row's BoxOriAmount_ after gift rows were zeroed; becomes the head BoxAmount_
        // and the amount posted to receivables.
        double fBoxOriAmount = 0; // 确认金额
        // 重建最後進價
        try (UpdateOrd updateOrd = new UpdateOrd(this)) {
            // 用于检查订单客户是否一致
            Set<String> ordNoList = new HashSet<>();
            // Tells UpdateOrd that the quantities passed to ExecUpdate come from a confirmation;
            // the try-with-resources closes it once all rows are processed.
            updateOrd.setChangeToFinal(true);

            String cusCode = cdsTranH.getString("CusCode_");
            // The customer must exist; its GetLastUP_ flag decides below whether a
            // customer-specific last-price row is created.
            CusInfoEntity cusEntity = EntityQuery
                    .findOne(this, CusInfoEntity.class, cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode));
            // 是否使用销售提成不计算功能
            boolean isOrderExclude = CusMenus.isOrderMenu(this, "FrmExcludeCommission");
            // 不能有重复商品和赠品记录
            List<String> items = new ArrayList<>();
            // 寻找销售单的批号记录
            LotNo_BC bean = Application.getBean(this, LotNo_BC.class);
            // 保存批号所新增的数量
            Map<String, Double> maps = new LinkedHashMap<>();

            // fetch() advances row by row from the position set by first(), so each body row is
            // visited once.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                // Non-gift rows must have OriAmount_/Num_ within 0.01 of OriUP_ after rounding to
                // 4 decimals. Example: amount 100, Num 3 gives 33.3333; OriUP 33.33 passes (diff
                // 0.0033), OriUP 33 fails (diff 0.3333).
                if ("224023".equals(getCorpNo())) {
                    // 校验数量*单价与金额是否一致
                    if (cdsTranB.getDouble("SpareNum_") == 0
                            && Math.abs(Utils.roundTo(Utils.roundTo(cdsTranB.getDouble("OriAmount_") / cdsTranB.getDouble("Num_"), -4)
                            - cdsTranB.getDouble("OriUP_"), -4)) > 0.01) {
                        // 如果数量*单价与金额不一致，则取消确认并提示
                        DataValidateException.stopRun(
                                String.format("商品 %s,%s 的数量*单价与金额不一致，不允许生效！", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")),
                                true);
                    }
                }
                // 不能有重複商品和赠品记录
                String partCodeFree = cdsTranB.getString("PartCode_") + "`" +
                        (cdsTranB.getDouble("SpareNum_") > 0 ? "1" : "0") + "`" +
                        cdsTranB.getString("OrdNo_");
                // The key joins part code, a gift flag (1 when SpareNum_ > 0) and order number,
                // e.g. "P001`1`OD1". The same part may appear once as a sale and once as a gift
                // per order, and again under another order, but an exact repeat is rejected.
                if (!items.contains(partCodeFree)) {
                    items.add(partCodeFree);
                } else {
                    DataValidateException.stopRun(
                            String.format("单据中包含了重复商品 %s[%s]，不允许生效，请确认！",
                                    cdsTranB.getString("PartCode_"),
                                    cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")),
                            true);
                }

                String partCode = cdsTranB.getString("PartCode_");
                int it = cdsTranB.getInt("It_");

                // plugins can only be non-empty here if its verify step returned false. In that
                // case the plugin replaces the zero-price rule with its own body check.
                if (plugins.isEmpty()) {
                    // 销售单不允许录入单价为0的出货单
                    DataValidateException.stopRun(String.format("序 %d, 单价不允许为0！", it), cdsTranB.getDouble("OriUP_") == 0);
                } else {
                    plugins.get().updateFinal_verifyBody(cdsTranB, it);
                }

                // Runs after the per-corp amount check above, so that check divides by Num_ before
                // zero quantity is rejected.
                DataValidateException.stopRun(String.format("序 %d, 数量不允许为0！", it), cdsTranB.getDouble("Num_") == 0);

                // 价格异常，不允许生效
                double goodUP = cdsTranB.getDouble("GoodUP_");
                double oriUP = cdsTranB.getDouble("OriUP_");
                double discount = cdsTranB.getDouble("Discount_");
                // Rejects a price that deviates more than 10% from the good price times discount.
                // Example: GoodUP 10, Discount 0.9, OriUP 8 gives |9-8|/8 = 0.125, rejected; OriUP
                // 8.5 gives 0.0588, accepted. The check is skipped when either price is 0.
                if (goodUP != 0 && oriUP != 0) {
                    // ((成交价*折扣)-原币单价)/原币单价
                    double diff = Math.abs((goodUP * discount - oriUP) / oriUP);
                    DataValidateException.stopRun(String.format("序 %d 价格异常，不允许生效", it), diff > 0.1);
                }

                // 记录客户最后的下单单价
                SqlText sql = SqlWhere.create(this, PartCusNewUPEntity.class)
                        .in("CusCode_", List.of(cusCode, getCorpNo()))
                        .eq("PartCode_", partCode).build();
                // Opens the last-price rows of this part for both the customer and the company
                // itself (stored with the corp number as CusCode_), and every row found gets the
                // current price, bill and date.
                EntityMany<PartCusNewUPEntity> query = EntityMany.open(this, PartCusNewUPEntity.class, sql);
                query.updateAll(item -> {
                    item.setOriUP_(oriUP);
                    item.setBCNo_(tbNo);
                    item.setTBDate_(tbDate);
                });
                // 如果允许获取最新单价，且当前库中没有最新单价，则直接创建一个
                if (cusEntity.getGetLastUP_()
                        && query.stream().filter(item -> item.getCusCode_().equals(cusCode)).count() == 0) {
                    // Created only when the customer opted into last-price tracking and no
                    // customer row exists yet.
                    query.insert(entity -> {
                        entity.setCorpNo_(getCorpNo());
                        entity.setCusCode_(cusCode);
                        entity.setPartCode_(partCode);
                        entity.setBCNo_(tbNo);
                        entity.setOriUP_(oriUP);
                        entity.setTBDate_(tbDate);
                    });
                }
                // 如果本公司尚无该商品的最新单价，则直接创建一个
                if (query.stream().filter(item -> item.getCusCode_().equals(getCorpNo())).count() == 0) {
                    query.insert(entity -> {
                        entity.setCorpNo_(getCorpNo());
                        entity.setCusCode_(getCorpNo());
                        entity.setPartCode_(partCode);
                        entity.setBCNo_(tbNo);
                        entity.setOriUP_(oriUP);
                        entity.setTBDate_(tbDate);
                    });
                }

                // 更改为生效状态
                cdsTranB.edit();
                // Each row is marked effective while being edited; all the following field changes
                // are saved by the single post() further down.
                cdsTranB.setValue("Final_", true);
                // 明细原币金额
                if (!isOrderMenu) {
                    if (!"224023".equals(getCorpNo())) {
                        // Without multi-currency, the amount is Num × OriUP rounded to 2 decimals,
                        // e.g. 3 × 33.333 = 99.999 → 100.00. For account set 224023 the entered
                        // amount is kept, as it was validated earlier.
                        cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"), -2));
                    }
                    // Box amount is computed the same way from the box quantity and box price.
                    cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"), -2));
                } else {
                    if (!"224023".equals(getCorpNo())) {
                        // With multi-currency, the same products are rounded by the bill
                        // currency's rules instead of a fixed 2 decimals.
                        cdsTranB.setValue("OriAmount_", currencyRate.formatAmount(this,
                                cdsTranH.getString("Currency_"),
                                cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_")));
                    }
                    cdsTranB.setValue("BoxOriAmount_", currencyRate.formatAmount(this,
                            cdsTranH.getString("Currency_"),
                            cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_")));
                }

                // Without multi-unit pricing, the box amount simply mirrors OriAmount_ and the box
                // price is derived from it. Example: amount 100, Num1 3 and 4 price decimals give
                // BoxOriUP 33.3333. With Num1 at 0 the old box price stays.
                if (!salesSlip) {
                    cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("OriAmount_"));
                    if (cdsTranB.getDouble("Num1_") != 0)
                        cdsTranB.setValue("BoxOriUP_", Utils.roundTo(cdsTranB.getDouble("BoxOriAmount_") / cdsTranB.getDouble("Num1_"), -oriUPPoint));
                }
                // 如果是赠品，则原币金额归零
                if (cdsTranB.getDouble("SpareNum_") != 0) {
                    // Gift rows (SpareNum_ ≠ 0) end with zero amounts, and this runs after the box
                    // logic so both fields are cleared.
                    cdsTranB.setValue("OriAmount_", 0); // 明细原币金额
                    cdsTranB.setValue("BoxOriAmount_", 0); //明细箱数金额
                }

                // 仓别处理
                switch (whs) {
                    // In no-control and head-control modes every row is forced to the head
                    // warehouse, overwriting any row value.
                    case whcNone:
                    case whcHead:
                        cdsTranB.setValue("CWCode_", whCode);
                        break;
                    // In body-control mode each row keeps its own warehouse, which must be filled.
                    case whcBody:
                        DataValidateException.stopRun("仓别不允许为空", "".equals(cdsTranB.getString("CWCode_")));
                        break;
                }

                // 虚拟商品不计算
                if (!tot.filterVirtualProduct(cdsTranB, false)) {
                    // Virtual products are left out of cost and profit; the head exchange rate is
                    // passed so tot can convert the row values.
                    tot.updateCostUP(cdsTranB, true, false, cdsTranH.getDouble("ExRate_"));
                }
                // Saves the row, including Final_, amounts and warehouse, before its values are
                // read for stock and totals.
                cdsTranB.post();

                // Read after post(), so gift rows add 0.
                fBoxOriAmount += cdsTranB.getDouble("BoxOriAmount_");
                // 仓存账更新
                double num = -cdsTranB.getDouble("Num_");
                // num is negative (stock goes out), so subtracting it adds Num_ to the total; e.g.
                // Num_ 5 gives num -5 and sum +5.
                sum -= num;
                // Also negative, so that (num - spareNum) below is the paid quantity only.
                double spareNum = -cdsTranB.getDouble("SpareNum_");
                // 当为外系统仓别数据，且来源于外系统时，直接过滤掉库存更新
                if (!isCsmWHCode || !isFromCsm) {
                    // Queues the stock change. Example: Num 5, SpareNum 1, OriUP 10 gives stock
                    // -5, out quantity 5 and out amount (-5+1)×10×-1 = 40, so gifts add no value.
                    StockData data = um.add(new StockData());
                    data.setDate(tbDate);
                    data.setPartCode(partCode);
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setStock(num);
                    data.setOutNum(num * -1).setOutAmount((num - spareNum) * oriUP * -1);
                    // 库存变动日志
                    stockLog.append(this, cdsTranH.getString("TBNo_"), tbDate.toFastDate(),
                            partCode, cdsTranB.getString("CWCode_"), num, 1);
                }
                // 修改订单状态
                if (cdsTranB.getString("OrdNo_") != null && !"".equals(cdsTranB.getString("OrdNo_"))) {
                    // 订单项已锁定时解除锁定，并恢复其预计出库
                    checkODMRPDisable(dsOrd, cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"), um,
                            tbDate.toFastDate());

                    // Customer and order item are set before each ExecUpdate, so rows of different
                    // orders are handled by the same UpdateOrd.
                    updateOrd.setCusCode(cdsTranH.getString("CusCode_"));
                    updateOrd.setOrdNo(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"));
                    // Runs after checkODMRPDisable, so any unlock and restored expected out for
                    // this order item are queued before this row's quantity is applied to the
                    // order.
                    updateOrd.ExecUpdate(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"), TBType.BC.name());
                    // 用于检查订单客户是否一致
                    ordNoList.add(cdsTranB.getString("OrdNo_"));
                }
                // 可用库存更新
                MrpNumStockData data = um.add(new MrpNumStockData());
                // Queued for every row, even when stock posting above was skipped: available stock
                // and expected out both drop by Num_.
                data.setDate(tbDate);
                data.setPartCode(partCode);
                data.setCwCode(cdsTranB.getString("CWCode_"));
                //更新可用库存
                data.setSurNum(-1 * cdsTranB.getDouble("Num_"));
                //更新预计出库 要减输入值
                data.setOrdNum(-1 * cdsTranB.getDouble("Num_"));
                //启用防伪码，校验防伪码仓别并更新防伪码状态
                if (isMenusSecurity)
                    isCwCodeAndAddStatus(cdsTmp1, cdsTmp2, cdsTranB.getString("CWCode_"), tbNo,
                            cdsTranB.getString("It_"), String.format("%s,%s", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")),
                            tbDate.getDate(), cdsTranH.getString("CusCode_"), cdsTranB.getString("Remark_"));
                // 赠品不计销售提成
                if (isOrderExclude) {
                    // Only gift rows are recorded as excluded from sales commission, and only when
                    // that menu is on.
                    if (cdsTranB.getDouble("SpareNum_") > 0)
                        updateExclude(partCode, tbNo, it);
                }

                // 累计启用批号商品的出货数量
                if (bean.isUseLotNo(this, partCode)) {
                    // Quantities of lot-numbered parts are summed per part across rows, e.g. two
                    // rows of 3 and 2 give 5, then checked once per part after the loop.
                    if (maps.containsKey(partCode)) {
                        maps.put(partCode, maps.get(partCode) + cdsTranB.getDouble("Num_"));
                    } else
                        maps.put(partCode, cdsTranB.getDouble("Num_"));
                }
            }

            // 检查客户是否一致
            checkCusCode(ordNoList, cdsTranH.getString("CusCode_"));
            // Each lot-numbered part's total must pass checkLotNo; only then are its lot records
            // set to status 1. The whole step is skipped for external-warehouse bills.
            if (!isCsmWHCode) {
                //校验商品的批号数量，通过后更新批号状态
                for (String partCode : maps.keySet()) {
                    if (bean.checkLotNo(this, tbNo, partCode, maps.get(partCode)))
                        bean.updateNum_Status(tbNo, partCode, 1);
                }
            }
        }
        // Regional-protection errors gathered by tot during the loop abort the confirmation before
        // the head is changed.
        DataValidateException.stopRun(String.format("以下商品已启动区域专卖保护，当前客户授权名单之内：%s%s", "\r\n", tot.getSaleErrors().text())
                , tot.getSaleErrors().count() > 0);
        // 確認單
        cdsTranH.edit();
        // 如果是自动修改 单据日期，而当前单据日期与系统不一致 修改 单据日期
        if (updateTBDate && cdsTranH.getDatetime("TBDate_").compareTo(new FastDate()) != 0)
            cdsTranH.setValue("TBDate_", new FastDate());

        // Status 1 with Final_ true marks the head confirmed, which the repeat-confirm check
        // earlier rejects on a second call.
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SumNum_", sum);
        // Sync and ERP control flags are reset so the confirmed bill is picked up again by
        // downstream sync.
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("ERPControl_", 0);
        cdsTranH.setValue("ScanStatus_", psc.isEnabled() ? 1 : 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // 单头金额
        double totAmount = Utils.roundTo(tot.getOriAmount(), -2);
        // Head amounts come from tot's accumulated original amount, not from the row loop; without
        // multi-currency both fields get the same 2-decimal value.
        if (!isOrderMenu) {
            cdsTranH.setValue("Amount_", totAmount);
            cdsTranH.setValue("TOriAmount_", totAmount);
        } else {
            // Amount_ stays in the bill currency, while TOriAmount_ is converted to the default
            // currency, e.g. 100 at ExRate 7.1 gives 710 before rounding.
            cdsTranH.setValue("Amount_", currencyRate.formatAmount(this,
                    cdsTranH.getString("Currency_"), tot.getOriAmount()));
            cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this,
                    currencyRate.getDefaultCurrency(this),
                    tot.getOriAmount() * cdsTranH.getDouble("ExRate_")));
        }
        // The box total feeds receivables and credit lines below, not Amount_.
        cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
        cdsTranH.setValue("Profit_", tot.getProfit());
        // 清除抛转单号并将状态恢复成待抛转
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);

        // 纠正付款资料
        repairPayInfo(cdsTranH);
        // repairPayInfo runs before post() so that cleared payment fields are saved with the head
        // and the pay amounts read below are already corrected.
        cdsTranH.post();
        //取得抛转账款的金额
        double amount = cdsTranH.getDouble("BoxAmount_");

        // 更新应收帐
        if (cdsTranH.getInt("PayType_") != 0) {
            // PayType_ 0 means no payment type, so only types 1 and 2 create receivables.
            um.addBook(new ARAmountBook());
            um.addBook(new ObjTypeAmountBook()); // 分类应收更新
            // The customer's object type is read from the batch cache, with a fallback to a direct
            // lookup when it is empty.
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);

            // The receivable rises by the box total of the head, with the tax passed separately.
            ARAmountData data = um.add(new ARAmountData());
            data.setCusCode(cdsTranH.getString("CusCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));

            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setAddAmount(amount);
            data.setTaxAmount(cdsTranH.getDouble("Tax_"));

            //分类应收
            String objType = cl.get(cdsTranH.getString("CusCode_")).orElseThrow(() -> new CusNotFindException(cdsTranH.getString("CusCode_")))
                    .getObjType_();
            if (objType == null || "".equals(objType))
                objType = getCusObjType(cdsTranH.getString("CusCode_"));
            // The object type is a code built of 4-character levels, and each level of 8 or more
            // characters gets the same amount. Example: a 12-character code posts to itself and to
            // its first 8 characters, then stops at 4.
            while (objType.length() >= 8) {
                ObjTypeAmountData data2 = um.add(new ObjTypeAmountData());
                data2.setObjType(objType);

                data2.setCurrency(cdsTranH.getString("Currency_"));
                data2.setTaxAmount(cdsTranH.getDouble("Tax_"));
                data2.setDate(cdsTranH.getFastDate("TBDate_"));
                data2.setAddAmount(amount);
                objType = objType.substring(0, objType.length() - 4);
            }
        }
        //抛转现金
        double payAmount = cdsTranH.getDouble("CashAmount_")
                + cdsTranH.getDouble("FastAmount_")
                + cdsTranH.getDouble("BankAmount_");
        // 如果是外系统回来的仓别数据，不更新
        if (cdsTranH.getInt("PayType_") == 1 && (!isCsmWHCode || !isFromCsm)) {
            // 更新信用额度
            um.addBook(new CreditLineBook().setCheckCusAllowAmount(true));

            // Only on-account bills (PayType_ 1) use credit, and only by the unpaid part. Example:
            // box total 1000 with 300 paid in cash, collection and bank uses 700.
            CreditLineData clData = um.add(new CreditLineData());
            clData.setCusCode(cdsTranH.getString("CusCode_"));
            clData.setDate(cdsTranH.getDatetime("TBDate_"));
            clData.setAmount(amount - payAmount);
            // 若有代收公司
            if (!"".equals(cdsTranH.getString("FastCorpNo_"))) {
                // The collecting company's own credit line is charged with the collected amount.
                CreditLineData clData2 = um.add(new CreditLineData());
                clData2.setCusCode(cdsTranH.getString("FastCorpNo_"));
                clData2.setDate(cdsTranH.getDatetime("TBDate_"));
                clData2.setAmount(cdsTranH.getDouble("FastAmount_"));
            }
        }
        // 客户应收余额（不含本单）
        MysqlQuery cdsAmount = new MysqlQuery(this);
        // Read before um.execute commits, so EndAmount_ excludes this bill. It is read for the
        // current month, not the bill month.
        cdsAmount.add("select EndAmount_ from %s", "ARAPamount");
        cdsAmount.add("where CorpNo_='%s' and ObjCode_='%s' and YM_=%s and TB_='AR'", getCorpNo(), cdsTranH.getString("CusCode_"), new Datetime().getYearMonth());
        cdsAmount.open();
        // 保存所有数据更新
        um.execute();

        // 同步库存数据
        if (isCsmWHCode && isFromCsm) {
            // External-warehouse bills from the other system skip local stock posting above and
            // instead queue the body and the bill date for the remote stock update.
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.BC);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Finish);
            Application.getBean(QueueUpdatePartStock.class).appendToLocal(this, data);
        }

        // Runs after the commit and marks the business lock status for the bill's month.
        TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);

        // 同步ERP
        SyncERP sync = new SyncERP(this);
        // The ERP upload gets the head values plus all body rows in one dataset.
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(this.dataIn(), "TranBC", ds);

        // 向客户发送出货简讯
        if (EnableSendMobileIntro.isOn(this)) {
            // SMS is skipped for account set 131001 and for bills that already sent once.
            // SendMsgOnce_ is set only when sendMobile returns true.
            if (!"131001".equals(getCorpNo())) {
                if (!cdsTranH.getBoolean("SendMsgOnce_")) {
                    if (sendMobile(cdsTranH.getString("RecCode_"), cdsTranH.getString("TBNo_"),
                            cdsTranH.getString("Logistics_"), cdsTranH.getString("FastMail_"),
                            cdsTranH.getString("SalesCode_"), cdsTranH.getString("Contact_"), cdsTranH.getString("Tel_"))) {
                        cdsTranH.edit();
                        cdsTranH.setValue("SendMsgOnce_", true);
                        cdsTranH.post();
                    }
                }
            }
        }

        // 发送消息通知订单制单人已生效
        String updateUser = cdsTranH.getString("UpdateUser_");
        // UpdateUser_ was just set to the current user, so the draft's author is notified only
        // when someone else confirmed the bill.
        String appUser = cdsTranH.getString("AppUser_");
        String cusCode = cdsTranH.getString("CusCode_");
        if (!updateUser.equals(appUser)) {
            String appName = UserList.getName(updateUser);
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            // Falls back to the customer code when no short name is cached.
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            String subject = String.format("您的销售单 %s，销售客户【%s】,已被 %s 生效，请知悉", tbNo, cusName, appName);
            new MessageQueue(appUser, subject).send(this);
        }

        // 如果单据日期早于当月，则异步回算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // 异步通知
            AsyncService svr = new AsyncService(this);
            // Back-dated bills queue an async stock recalculation keyed by the bill number, since
            // stock of later months is affected.
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("销售单跨月生效库存回算" + tbNo);
            svr.exec();
        }

        // 异步生成运费明细
        if (CusMenus.isOrderMenu(this, "FrmLogisticsQuote") && !Utils.isEmpty(cdsTranH.getString("Logistics_"))) {
            // 异步通知
            AsyncService svr = new AsyncService(this);
            // Logistics fees are calculated asynchronously only when the logistics quote menu is
            // on and the bill names a carrier.
            svr.setSign(TradeServices.SvrLogisticsFeeDetail.updateLogisticsFee);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("Status_", 1);
            svr.setSubject("运费明细计算" + tbNo);
            svr.exec();
        }

        // 记录销售单确认操作
        String tempStr = String.format("%s 确认了草稿状态的销售单 %s", getSession().getUserName(), tbNo);
        // The confirmation is written to the history log that HistoryLevel.Year1 keeps.
        HistoryLevel.Year1.append(this, tempStr);
        // 销售单生效点对点营销，同步订单并发送变更消息
        sendMessageToDE(cdsTranH, cdsTranB);

        // 更新客户表中的最后一次出货日期
        updateCusLastBCDate(cusCode);

        // 未收款时缓存客户应收余额
        double billAmount = Utils.roundTo(amount - payAmount, -2);
        // The key is corp-customer-bill, and the value is the prior balance plus this unpaid
        // amount. Example: balance 5000 with 1000 billed and 300 paid caches 5700; with no balance
        // row, 700.
        if (billAmount != 0) {
            double endAmount = cdsAmount.eof() ? billAmount : cdsAmount.getDouble("EndAmount_") + billAmount;
            Redis.setValue(String.join("-", getCorpNo(), cusCode, tbNo),
                    Utils.formatFloat("#.##", endAmount), 180L);
        }

        // 返回参数
        DataRow headOut = this.dataOut().head();
        // Returns the key head fields so the caller can identify the confirmed bill.
        headOut.setValue("CorpNo_", getCorpNo());
        headOut.copyValues(cdsTranH.current(), "TBNo_", "CusCode_", "TBDate_", "TB_", "SalesCode_");
        // 返回收款金额
        headOut.setValue("PayAmount_", payAmount);
        if (isFromCsm) {
            // Bills from the other source get a display time 10 seconds ahead.
            headOut.setValue("show_time_", new Datetime().inc(Datetime.DateType.Second, 10));
        }

        // 生效后的插件处理
        List<TAppTranBC.TAppTranBC_updateStatus1Impl> pluginList = PluginsFactory
                .getPluginsList(this, TAppTranBC.TAppTranBC_updateStatus1Impl.class);
        // Every registered post-confirm plugin receives the body rows after all commits and side
        // effects.
        for (TAppTranBC.TAppTranBC_updateStatus1Impl plugin : pluginList) {
            plugin.createBO(this, cdsTranB);
        }

        // Every failure path throws before this point, so reaching it means the bill is confirmed.
        return true;
    }

    /**
     * Passes when the bill has no inspection rows or none of its scanned barcodes maps to a part.
     * Otherwise each inspected part that was barcode-scanned must have CheckNum_ equal to Num_;
     * for example 10 shipped with 9 checked throws.
     */
    private void checkBC(String tbNo) throws DataValidateException {
        // 如果此单据没有防伪码需要核对
        EntityMany<Inspection> inspections = EntityMany.open(this, Inspection.class, tbNo);
        if (inspections.isEmpty()) {
            return;
        }

        BatchCache<Partbarcode> batch = EntityQuery.findBatch(this, Partbarcode.class);
        // Barcodes of this bill are mapped to part codes through the cached part-barcode table;
        // barcodes without a match are dropped.
        List<String> partCodeList = EntityMany
                .open(this, Tranbarcode.class, where -> where.eq("BCNo_", tbNo)).stream().map(Tranbarcode::getBarcode_)
                .map(batch::get).filter(Optional::isPresent).map(Optional::get).map(Partbarcode::getPartCode_).toList();

        // 本单中没有防伪码商品
        if (partCodeList.isEmpty()) {
            return;
        }

        // 核对防伪码商品的出货数量与扫描数量
        boolean anyMatch = inspections.stream().filter(item -> partCodeList.contains(item.getPartCode_()))
                .anyMatch(item -> !Objects.equals(item.getNum_(), item.getCheckNum_()));
        // 如果防伪码数量与输出数量不一致则提示不允许生效
        if (anyMatch) {
            throw new DataValidateException("防伪码的料号出货数量不等于扫描数量，不允许生效销售单");
        }
    }

    /**
     * Clears both queries first so they can be reused. Missing head throws; body rows are loaded
     * without a check.
     */
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "TranB1H", getCorpNo(), tbNo);
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        cdsTranB.clear();
        cdsTranB.add("select * from %s", "TranB1B");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranB.open();
    }

    /**
     * Looks up the order item, and when it is MRP-locked unlocks it and restores its unshipped
     * quantity to expected out. Example: order Num 10 with OutNum 4 adds 6. Missing or unlocked
     * items are left alone.
     */
    private void checkODMRPDisable(MysqlQuery dsOrd, String ordNo, int ordIt,
                                   UpdateManager um, FastDate tbDate) {
        dsOrd.clear();
        dsOrd.add("select * from %s", "OrdB");
        dsOrd.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", getCorpNo(), ordNo, ordIt);
        dsOrd.open();

        // 记录为空返回
        if (dsOrd.eof())
            return;
        // 未锁定返回
        if (!dsOrd.getBoolean("MRPDisable_"))
            return;
        // 取消锁定
        dsOrd.edit();
        // The unlock is saved at once, while the expected-out change waits in um for the common
        // commit.
        dsOrd.setValue("MRPDisable_", false);
        dsOrd.post();
        // 恢复订单未出数量的预计出库
        MrpNumStockData data = um.add(new MrpNumStockData());
        data.setDate(tbDate);
        data.setPartCode(dsOrd.getString("PartCode_"));
        data.setCwCode(dsOrd.getString("CWCode_"));
        data.setOrdNum(dsOrd.getDouble("Num_") - dsOrd.getDouble("OutNum_"));
    }

    // 记录不计销售提成的单身项
    private void updateExclude(String partCode, String tbNo, int it) {
        // Adds or updates the commission-exclusion row for this bill item; a new row also gets its
        // creator and creation time, and both paths set Exclude_ 1.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_commission_part");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        ds.add("and It_='%s' and PartCode_='%s'", it, partCode);
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("TBNo_", tbNo);
            ds.setValue("It_", it);
            ds.setValue("PartCode_", partCode);
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
        } else
            ds.edit();
        ds.setValue("Exclude_", 1);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
    }

    // 对比商品防伪码所在仓别与单身的仓别，并更新防伪码状态
    private void isCwCodeAndAddStatus(MysqlQuery ds, MysqlQuery ds2, String cwCode, String bcNo, String bcIt,
                                      String descDesc, String tbDate, String cusCode, String remark) throws WorkingException {
        // Each security code scanned for this bill item must be stored in the row's warehouse, or
        // the whole confirmation stops.
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BCNo_='%s' and BCIt_='%s'", getCorpNo(), bcNo, bcIt);
        ds.open();
        while (ds.fetch()) {
            if (!cwCode.equals(ds.getString("CWCode_"))) {
                throw new WorkingException(String.format("商品[%s]二者仓别不一致，不允许生效！", descDesc));
            }
            String securityCode = ds.getString("SecurityCode_");
            // Status 2 is only set when no later scan of the same code on another bill exists;
            // otherwise only the update user and date change.
            boolean notExistOtherScan = isExistOtherScan(ds2, securityCode, bcNo);
            ds.edit();
            if (notExistOtherScan)
                ds.setValue("Status_", 2);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        // 更新 transecurity 的扫描记录
        ds2.clear();
        // ds2 was reused inside isExistOtherScan, so the scan records are reopened here after the
        // loop and marked final with date, warehouse, customer and any non-empty remark.
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), bcNo, bcIt);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", cwCode);
            ds2.setValue("ObjCode_", cusCode);
            if (!"".equals(remark))
                ds2.setValue("Remark_", remark);
            ds2.setValue("Final_", true);
            ds2.post();
        }
    }

    // 防伪码 是否存在其他记录扫描
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        // Returns true when this bill has no scan of the code at all, or when no record with a
        // higher UID_ scans it on another bill. UID_ order is taken as scan order.
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", getCorpNo(), securityCode);
        ds2.add("and TBNo_='%s'", tbNo);
        ds2.open();
        // 本单没有该防伪码的扫描记录
        if (ds2.eof())
            return true;
        String uid = ds2.getString("UID_");
        ds2.clear();
        ds2.add("select * from %s where CorpNo_='%s' and UID_>%s ", "transecurity", getCorpNo(), uid);
        ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", securityCode, tbNo);
        ds2.open();
        // 之后没有其他单据扫描该防伪码
        return ds2.eof();
    }

    //启用防伪码，校验单身商品是否已全部扫描
    private void validatePartSecurity(String tbNo) throws DataValidateException {
        //指定帐套不判断
        if ("212017".equals(getCorpNo()))
            return;
        // Each body row's Num_ must equal its scan count grouped by bill and item; e.g. Num 5 with
        // 4 scans throws. Account set 212017 is exempt.
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Num_,CWCode_ from %s", "TranB1B");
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
            // Rows with no scans fail only when the part has security codes registered at all;
            // parts without codes pass.
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");
                if (num != scanNum) {
                    throw new DataValidateException(
                            String.format("%s-%s 商品[%s,%s] 出货数量 %s 已扫描数量 %s，二者不一致，不允许生效！",
                                    tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_"), num, scanNum)
                    );
                }
            } else {
                //是否有对应的这个产品防伪码信息
                if (existsScan(ds, partCode))
                    throw new DataValidateException(String.format("%s-%s 商品[%s,%s] 还未扫描，不允许生效！",
                            tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
            }
        }
    }

    /**
     * Limited to one row, since only existence matters.
     */
    private boolean existsScan(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select SecurityCode_ from %s where CorpNo_='%s' and PartCode_='%s'", "partsecurity", getCorpNo(), partCode);
        ds.open();
        return !ds.eof();
    }

    // 更新客户最后出货日期
    private void updateCusLastBCDate(String cusCode) {
        // The date is recomputed from the latest confirmed bill of the customer, so confirming a
        // back-dated bill does not move it backwards. No customer row means nothing is written.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cusinfo");
        ds.add("where CorpNo_='%s' and Code_='%s'", getCorpNo(), cusCode);
        ds.open();
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("LastBCDate_", getLastBCDate(cusCode));
            ds.post();
        }
    }

    /**
     * Returns the newest TBDate_ among confirmed bills, or null when there is none.
     */
    private FastDate getLastBCDate(String cusCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select TBDate_ from %s ", "TranB1H");
        ds.add("where CorpNo_='%s' and CusCode_='%s' and Final_=1 ", getCorpNo(), cusCode);
        ds.add("order by TBDate_ desc");
        ds.open();
        return (ds.eof() ? null : ds.getFastDate("TBDate_"));
    }

    /**
     * Any linked order whose customer differs from this bill's customer fails, and all such order
     * numbers are listed in the message joined by 、.
     */
    private void checkCusCode(Set<String> ordNoList, String cusCode) throws DataValidateException {
        // 没有关联订单返回
        if (ordNoList.size() == 0) {
            return;
        }
        // 调用所有单据关联的订单
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byRange("TBNo_", ordNoList.toArray(new String[]{}));
        f.byParam(String.format("CusCode_<>'%s'", cusCode));
        f.add("select * from %s", "OrdH");
        MysqlQuery cdsOrdH = f.open();
        // 如有不相符的订单客户
        if (!cdsOrdH.eof()) {
            StringBuilder strBuffer = new StringBuilder();
            while (cdsOrdH.fetch()) {
                if (strBuffer.length() == 0) {
                    strBuffer.append(cdsOrdH.getString("TBNo_"));
                } else {
                    strBuffer.append("、").append(cdsOrdH.getString("TBNo_"));
                }
            }
            throw new DataValidateException(String.format(
                    "当前销售单与销售订单 %s 付款客户不一致，请核查！",
                    strBuffer.toString()));
        }
    }

    // 验证商品出货数量是否超出销售预测
    private void checkPart(MysqlQuery cdsTranH, MysqlQuery cdsTranB, boolean isUpdateOutNum)
            throws PartNotFindException, CusNotFindException, DataValidateException {
        // Uses the customer's salesman, falling back to the head's SalesCode_ when that is empty.
        // Quantities exclude gifts, e.g. Num 12 with SpareNum 2 counts 10.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String salesCode = cl.get(cdsTranH.getString("CusCode_"))
                .orElseThrow(() -> new CusNotFindException(cdsTranH.getString("CusCode_"))).getSalesCode_();
        if ("".equals(salesCode))
            salesCode = cdsTranH.getString("SalesCode_");
        String costType = cdsTranH.getString("CostCorpNo_");
        String tbNo = cdsTranH.getString("TBNo_");
        boolean forecastTeam = EnableForecastTeamMode.isOn(this);
        // The month selects the column set, e.g. March reads AvaiNum3_ and OutNum3_; the year
        // picks the forecast row.
        int month = cdsTranH.getFastDate("TBDate_").get(Datetime.DateType.Month);
        String year = cdsTranH.getFastDate("TBDate_").format("yyyy");

        MysqlQuery dsSale = new MysqlQuery(this);
        MysqlQuery dsCost = new MysqlQuery(this);
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String partCode = cdsTranB.getString("PartCode_");
            double num = cdsTranB.getDouble("Num_") - cdsTranB.getDouble("SpareNum_");

            // 判断商品是否计入销售预测
            boolean forecastCountMRP = getPartForecastCountMRP(partCode);
            // Parts not flagged to count in forecasts are skipped entirely.
            if (forecastCountMRP) {
                if (forecastTeam) {
                    //校验分部可用量
                    dsCost.clear();
                    dsCost.add("select * from %s ", "saleforecast");
                    dsCost.add("where CorpNo_='%s' and Year_='%s' ", getCorpNo(), year);
                    dsCost.add("and PartCode_='%s' and SalesCode_='%s'", partCode, costType);
                    dsCost.open();
                    DataValidateException.stopRun(String.format("商品料号 %s, 没有当前业务员对应分部 %s 预售汇总数据", partCode, costType),
                            dsCost.eof());

                    // Team mode: the branch row (SalesCode_ equal to the head's CostCorpNo_) must
                    // exist and have enough available quantity; 30 wanted against 20 available is
                    // rejected.
                    double availableNum = dsCost.getDouble(String.format("AvaiNum%s_", month));
                    DataValidateException.stopRun(String.format("商品 [%s,%s] %s 出货数量 %s 大于当前分部可用量 %s，不允许执行！",
                            cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_"), partCode, num, availableNum), num > availableNum);
                    //保存模式
                    if (isUpdateOutNum) {
                        //预分日志
                        new ForecastNumLog()
                                .setPartCode(partCode)
                                .setCostType(costType)
                                .setTBDate(cdsTranH.getDatetime("TBDate_"))
                                .setNum(-num)
                                .saveLog(this, tbNo, 1);
                        //累计数量
                        dsCost.edit();
                        // In save mode the quantity moves from available to out on the branch row,
                        // after a forecast log entry has been written.
                        dsCost.setValue(String.format("OutNum%s_", month), dsCost.getDouble(String.format("OutNum%s_", month)) + num);
                        dsCost.setValue(String.format("AvaiNum%s_", month), dsCost.getDouble(String.format("AvaiNum%s_", month)) - num);
                        dsCost.post();
                    }
                    //获取业务员对应的预售 累计销售 的数量
                    dsSale.clear();
                    dsSale.add("select * from %s ", "saleforecast");
                    dsSale.add("where CorpNo_='%s' and Year_='%s' ", getCorpNo(), year);
                    dsSale.add("and PartCode_='%s' and SalesCode_='%s'", partCode, salesCode);
                    dsSale.open();
                    DataValidateException.stopRun(String.format("商品料号 %s, 业务 %s 没有设置销售预测", partCode, salesCode), dsSale.eof());
                    //保存模式
                    if (isUpdateOutNum) {
                        // The salesman's own row must exist and, in save mode, its out quantity
                        // grows too; no availability check is made on it.
                        dsSale.edit();
                        dsSale.setValue(String.format("OutNum%s_", month), dsSale.getDouble(String.format("OutNum%s_", month)) + num);
                        dsSale.post();
                    }
                } else {
                    //按业务员走可用量
                    dsSale.clear();
                    dsSale.add("select * from %s ", "saleforecast");
                    dsSale.add("where CorpNo_='%s' and Year_='%s' ", getCorpNo(), year);
                    dsSale.add("and PartCode_='%s' and Group_=0", partCode);//无需指定分部
                    dsSale.add("and (CurrentMonth%s_<>0 or AdjustNum%s_<>0 or OutNum%s_<>0)", month, month, month);
                    dsSale.add("order by CurrentMonth%s_ ", month);
                    // Non-team mode: loads all ungrouped forecast rows active in this month.
                    // CaclForecast then fills CurForecastNum and OutNum_, which are read after
                    // locating the salesman's row.
                    dsSale.open();

                    // 判断是否进行过预测
                    DataValidateException.stopRun(String.format("商品料号 %s，没有设置销售预测", partCode), dsSale.eof());

                    //重新计算预测数量
                    CaclForecast obj = new CaclForecast(dsSale, month);
                    obj.process();

                    //没有自己的预测
                    DataValidateException.stopRun(String.format("商品 %s 已有其它业务员进行过销售预测，您没有进行销售预测，不允许生效单据！", partCode),
                            !dsSale.locate("SalesCode_", salesCode));

                    // 预测数量
                    double currentMonth = dsSale.getDouble("CurForecastNum");
                    // 已经销售
                    double outNum = dsSale.getDouble("OutNum_");
                    // 预测比对，只进行数量对比，不计算赠品之类
                    DataValidateException.stopRun(
                            String.format("商品 %s,%s 本月销售数量 %s 已大于您本月预售数量 %s, 不允许执行！",
                                    cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_"), num + outNum, currentMonth)
                            , num > currentMonth - outNum);

                    // 保存预测数量
                    if (isUpdateOutNum) {
                        // Rejected when the quantity exceeds the remaining forecast. Example:
                        // forecast 100 and 80 already out leave 20, so 30 is refused; in save mode
                        // OutNum{m}_ becomes outNum plus num.
                        dsSale.edit();
                        dsSale.setValue(String.format("OutNum%s_", month), outNum + num);
                        dsSale.post();
                    }
                }
            }
        }
    }

    /**
     * 获取商品是否计入销售预测，商品抬头字段
     */
    private boolean getPartForecastCountMRP(String partCode) throws PartNotFindException {
        // A missing part throws, so every body part must exist in the part master.
        PartinfoEntity item = EntityQuery
                .findOne(this, PartinfoEntity.class, partCode).orElseThrow(() -> new PartNotFindException(partCode));
        return item.getForecastCountMRP_();
    }


    /**
     * updateFinal uses only the first plugin found. A true verify result ends confirmation with
     * its own state, and verifyBody replaces the zero-price rule per row.
     */
    public interface TranBCProcess_updateFinalImpl extends PluginsImpl {
        // 生效前校验单据，返回 true 时直接结束生效
        boolean updateFinal_verify(MysqlQuery cdsTranH, MysqlQuery cdsTranB,
                                   DataSet dataOut, DataSet dataIn);

        // 覆盖函数校验单身信息
        void updateFinal_verifyBody(MysqlQuery cdsTranB, int it) throws DataValidateException;
    }

    /**
     * checkWorkFlow skips the workflow when any registered plugin returns true.
     */
    public interface TAppTranBC_checkWorkFlowImpl extends PluginsImpl {
        // 是否跳过流程
        boolean checkWorkFlow_skip(IHandle ihandle, MysqlQuery cdsTranH, MysqlQuery cdsTranB);
    }

    // 通知在线采购单制单人，上游已开始出库
    public void sendMessageToDE(MysqlQuery cdsTranH, MysqlQuery cdsTranB)
            throws DataValidateException, WorkingException, ServiceExecuteException {
        // 收集单身关联的订单号
        Set<String> items = new HashSet<>();
        // Distinct order numbers of the body; empty and null entries are kept here and skipped
        // below.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String tbNo = cdsTranB.getString("OrdNo_");
            items.add(tbNo);
        }

        // 逐个订单处理
        for (String tbNo : items) {
            if (tbNo == null || "".equals(tbNo))
                continue;
            // 如果不是点对点营销
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", getCorpNo(), tbNo);
            cdsTmp.open();
            if (cdsTmp.eof())
                continue;
            // Only orders whose customer order number starts with the DE bill type and has a
            // TranDEH row are processed.
            String cusOrdNo = cdsTmp.getString("CusOrdNo_");
            if (!cusOrdNo.startsWith(TBType.DE.name()))
                continue;

            MysqlQuery deH = new MysqlQuery(this);
            deH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranDEH", getCorpNo(), cusOrdNo);
            deH.open();
            // 如果找不到中台采购单，则无需往下执行
            if (deH.eof())
                continue;
            // 记录物流信息
            MongoQuery mongo = new MongoQuery(this);
            // Carrier and tracking number are upserted into the Mongo copy of that DE bill.
            mongo.add("select * from %s", MongoTable.getTranDEH());
            mongo.add("where corpNo_='%s' and tbNo_='%s'", getCorpNo(), cusOrdNo);
            mongo.open();
            if (mongo.eof()) {
                mongo.append();
                mongo.setValue("corpNo_", getCorpNo());
                mongo.setValue("tbNo_", cusOrdNo);
            } else {
                mongo.edit();
            }
            mongo.setValue("logistics_", cdsTranH.getString("Logistics_"));
            mongo.setValue("fastMail_", cdsTranH.getString("FastMail_"));
            mongo.post();

            // 发送消息给制单人
            String userCode = deH.getString("AppUser_");
            String cusCorpNo = deH.getString("CusCorpNo_");
            // 判断是不是本公司制单
            String tempCorp = userCode.substring(0, 6);
            if (tempCorp.equals(getCorpNo())) {
                userCode = UserTool.getManageUserCode(this, cusCorpNo);
            }

            // The message is addressed in the customer's corp and lists date, order number, remark
            // and logistics fields, using (空) for empty values.
            MessageQueue queue = new MessageQueue(userCode);
            queue.setCorpNo(cusCorpNo);
            String corpNo = deH.getString("CorpNo_");
            String shortName = OurInfoList.getShortName(corpNo);
            queue.setSubject("在线采购单【%s】上游供应商【%s】已经开始出库", cusOrdNo, shortName);
            queue.append("单据日期：%s ", deH.getFastDate("TBDate_"));
            queue.append("<br />");
            queue.append("订货单号：%s ", cusOrdNo);
            queue.append("<br />");
            String remark = deH.getString("Remark_");
            queue.append("订货说明：%s", "".equals(remark) ? "(空)" : remark);
            queue.append("<br />");
            String logistics = cdsTranH.getString("Logistics_");
            queue.append("物流公司：%s", "".equals(logistics) ? "(空)" : logistics);
            queue.append("<br />");
            String fastMail = cdsTranH.getString("FastMail_");
            queue.append("物流单号：%s", "".equals(fastMail) ? "(空)" : fastMail);
            queue.append("<br />");

            // The link opens the DE bill page with its bill number and owning corp.
            UrlRecord url = new UrlRecord();
            url.setName("点击查看");
            url.setSite("TFrmTranDE.modify");
            url.putParam("tbNo", cusOrdNo);
            url.putParam("corpNo", corpNo);

            queue.append(String.format("订货明细：<a href=\"%s\">%s</a>", url.getUrl(), url.getName()));
            queue.send(this);
        }
    }

    // 查找销售单客户的客户类型
    private String getCusObjType(String cusCode) throws CusNotFindException {
        // Throws when the customer is missing; the object type itself may still be empty.
        return EntityOne.open(this, CusInfoEntity.class, cusCode)
                .isEmptyThrow(() -> new CusNotFindException(cusCode)).get().getObjType_();
    }

    // 销售单抛转处理 付款资料未选择时清空数据 --PayType_:0无\1掛帳\2代收现
    private void repairPayInfo(MysqlQuery cdsTranH) throws DataValidateException {
        // PayType_ 0 clears all payment fields. Type 1 needs a collecting company when a collected
        // amount is set. Type 2 always needs one and drops the cash amount.
        switch (cdsTranH.getInt("PayType_")) {
            case 0:
                cdsTranH.setValue("FastCorpNo_", "");
                cdsTranH.setValue("CashAmount_", 0.0);
                cdsTranH.setValue("BankAmount_", 0.0);
                cdsTranH.setValue("FastAmount_", 0.0);
                break;
            case 1:
                if (cdsTranH.getDouble("FastAmount_") != 0 && cdsTranH.getString("FastCorpNo_").length() == 0) {
                    throw new DataValidateException("代收公司栏位不允许为空！");
                }
                break;
            case 2:
                if ("".equals(cdsTranH.getString("FastCorpNo_"))) {
                    throw new DataValidateException("代收公司栏位不允许为空！");
                }
                cdsTranH.setValue("CashAmount_", 0.0);
                break;
        }
    }

    // 向客户发送出货简讯
    private boolean sendMobile(String recCode, String tbNo, String logistics, String fastMail,
                               String salesCode, String bcContact, String bcTel)
            throws CusNotFindException, WorkingException, UserNotFindException, ServiceExecuteException {
        // The receiving customer must exist or the method throws. Account set 201002 replaces the
        // sender name, contact and phone with the salesman and bill values when they are given.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Mobile_,ShortName_,Contact_ from %s ", "cusinfo");
        ds.add("where CorpNo_=N'%s' ", getCorpNo());
        ds.add("and Code_=N'%s'", recCode);
        ds.open();
        if (ds.eof()) {
            throw new CusNotFindException(recCode);
        }
        String toMobile = ds.getString("Mobile_");
        String cusName = ds.getString("ShortName_");
        String contact = ds.getString("Contact_");
        String shortName = OurInfoList.getShortName(getCorpNo());
        if ("201002".equals(getCorpNo()) && !Utils.isEmpty(salesCode)) {
            shortName = UserList.getName(salesCode);
            if (!Utils.isEmpty(bcContact))
                contact = bcContact;
            if (!Utils.isEmpty(bcTel))
                toMobile = bcTel;
        }
        // Only 11-digit numbers starting with 1 are sent to; anything else is logged and returns
        // false, leaving SendMsgOnce_ unset.
        if (!toMobile.matches("1\\d{10}")) {
            log.info(String.format("无法发送出货简讯，客户%s(%s)的手机号(%s)为空或不合法！", cusName, recCode, toMobile));
            return false;
        }

        // Account set 181018 replaces the tracking number with the joined electronic-waybill
        // numbers.
        if ("181018".equals(getCorpNo())) {
            // 获取电子面单的物流单号
            fastMail = getFastMail(tbNo);
        }

        // After a valid number, the result is true even when sending fails or throws, so the bill
        // is marked as sent and not retried.
        try {
            NotifyTranBC obj = new NotifyTranBC(cusName, contact, shortName, tbNo, fastMail);
            if (obj.send(getCorpNo(), toMobile))
                return NotifyHistory.append(this, cusName, toMobile, obj.getTemplateText());
            else
                return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return true;
        }
    }

    // 查询单据的各个物流单号，以逗号连接
    private String getFastMail(String tbNo) {
        // Joins every waybill number of the bill with a trailing comma, e.g. "A,B,"; no rows gives
        // an empty string.
        StringBuilder fastMails = new StringBuilder();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select FastMail_ from %s", "t_o2o_electronictemplage");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        ds.open();
        while (ds.fetch())
            fastMails.append(ds.getString("FastMail_")).append(",");
        return fastMails.toString();
    }

    // 检查流程记录
    private boolean checkWorkFlow(MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataException, ServiceException {
        // 取出主单据号
        String tbNo = cdsTranH.getString("TBNo_");
        // 插件要求跳过流程时直接返回
        List<TAppTranBC_checkWorkFlowImpl> pluginsList = PluginsFactory
                .getPluginsList(this, TAppTranBC_checkWorkFlowImpl.class);
        // When any plugin asks to skip, the workflow is bypassed and confirmation continues.
        if (pluginsList.stream().anyMatch(item -> item.checkWorkFlow_skip(this, cdsTranH, cdsTranB))) {
            return false;
        }
        // 检查是否启动了工作流，如未启动，则无需判断流程
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", TBType.BC.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // With workflow enabled, the bill's flow class decides through check() whether the current
        // head may be confirmed directly.
        if (workFlowEnabled) {
            String flowClass = WorkflowConfig.getFlowClass(this, TBType.BC);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(this, flowClass);
            // 如果是草稿，则判断当前用户是否需要签核，如果无需则直接生效，否则进入签核流程里
            if (!obj.check(cdsTranH.current())) {
                // check() returned false: the forecast is validated without saving, the head
                // becomes status 2 (in sign-off) and updateFinal stops with true.
                if (CusMenus.isOrderMenu(this, "FrmSaleForecast") && EnableForecastMode.isOn(this)) {
                    // 验证预测
                    checkPart(cdsTranH, cdsTranB, false);
                }
                cdsTranH.edit();
                cdsTranH.setValue("Status_", 2);
                cdsTranH.setValue("UpdateUser_", getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                this.dataOut().head().setValue("WorkFlow_", true);
                return true;
            } else {
                // 如果是待签核状态的流程，且存在更改物流信息，则提示这张单据存在改物流未审批，不允许生效
                MysqlQuery dsWF = new MysqlQuery(this);
                dsWF.add("select * from %s", "wf_flowh");
                dsWF.add("where CorpNo_='%s' and TBNo_='%s' and Status_=0 and ifnull(Data_,'')<>''",
                        getCorpNo(), tbNo);
                dsWF.open();
                if (!dsWF.eof())
                    throw new DataValidateException(
                            String.format("单据 %s 还存在签核中的物流信息变更，请先处理物流信息变更签核！", tbNo));
            }
        }
        // False tells updateFinal to go on with the normal confirmation.
        return false;
    }
}
