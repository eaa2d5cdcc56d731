/*
 * Confirms a draft purchase-return document (TBType.BG). It checks permission, the document month,
 * plugin head checks, barcode scan counts, the period lock, status and warehouse. Each body row
 * then gets any missing unit price, its amounts and its warehouse, and queues negative stock and
 * MRP data into one UpdateManager. The same pass lowers purchase-order received quantities,
 * releases scanned barcodes and allocates lot numbers. The header then receives totals and
 * confirmed status, an optional payable entry is added, and um.execute() applies the queued books.
 * After that the document is uploaded to ERP, async jobs are queued, the period is locked, history
 * is logged and key header fields are returned. The head and body queries come from the credential
 * and are edited in place.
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
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.options.corp.EnableForecastTeamMode;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.UpdateInUPFromAA;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.TotalSecurityEntity;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.finance.APAmountBook;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.ap.APAmountData;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.services.TSupPrice;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.purchase.CustomCredential;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_BG;
import site.obvoro.stock.lotNo.SvrLotNo;

/**
 * Prototype scope gives every lookup of this service its own instance.
 */
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-03-19")
public class FinishBG extends CustomService {

    /**
     * Used only when the FrmCurrencyRate menu is ordered, to format amounts in the document
     * currency or the default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Hook for corp-specific checks. run_verify can veto the whole confirmation,
     * execute_verifyBody replaces the built-in zero-price check, and run_attachField may set extra
     * columns on a released partsecurity row before it is posted.
     */
    public interface FinishBG_runImpl extends PluginsImpl {
        boolean run_verify(MysqlQuery cdsTranH, DataSet dataOut);

        void execute_verifyBody(MysqlQuery cdsTranB, int it, double oriUP, PartinfoEntity.PartSourceEnum partSource) throws DataValidateException;

        default void run_attachField(IHandle handle, MysqlQuery ds) {
        }
    }

    /**
     * 进货退回单生效后的插件处理
     */
    public interface TAppTranBG_FinishBGImpl extends PluginsImpl {

        /**
         * Called for every registered plugin at the very end, after head and body are posted and
         * all books have been executed.
         */
        void finishBG_afterPost(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB);
    }

    /**
     * Returns false only when a plugin's run_verify vetoes; every other rejection throws. All
     * checks up to the status and warehouse tests run before the head is first edited.
     */
    public boolean run(CustomCredential credential) throws ServiceException, DataException {
        // Async calls skip the permission check and the per-row warehouse existence check, and
        // receive show_time_ in the output.
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        // 匹配生效权限
        PassportRecord ps = new PassportRecord(this, "purchase.stock.return");
        // stopRun throws when its condition is true, so only a user without the finish right on a
        // synchronous call is stopped.
        DataValidateException.stopRun("您没有进货退回单生效权限，不允许生效单据！", !ps.isFinish() && !isAsync);
        //取出交易主表、子表数据
        MysqlQuery cdsTranH = credential.head();
        MysqlQuery cdsTranB = credential.getBody();
        // 限制单据日期不可大于当前月，如果是大于当月，则不允许生效
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            throw new DataValidateException(String.format("单据日期 %s 大于当月，不允许生效", cdsTranH.getFastDate("TBDate_")));
        }
        //允许Plugins校验单头，校验不通过时中止生效
        Optional<FinishBG_runImpl> plugins = PluginsFactory.getPluginsOne(this, FinishBG_runImpl.class);
        // A veto returns before anything has been edited or posted.
        if (plugins.isPresent() && plugins.get().run_verify(cdsTranH, dataOut()))
            return false;
        MysqlQuery cdsTmp1 = null;
        MysqlQuery cdsTmp2 = null;
        // Barcode tracking is active when the FrmPartSecurity menu is ordered. The two scratch
        // queries are created once and reused by the helpers for every body row.
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);//用于更新partsecurity在库状态字段值
            cdsTmp2 = new MysqlQuery(this);//用于更新transecurity单据中其他字段的值
            // Runs against the stored TranA2B rows, before any field of the document changes.
            validatePartSecurity(cdsTranH.getString("TBNo_"));//用于验证单单身条码数量是否一致
        }
        //仓别控制
        TWHControl whs = TWHControl.getWHControl(this);
        // Source of the fallback price when a row's OriUP_ is zero.
        TSupPrice supUP = new TSupPrice(this);
        //营运期间锁定日期判断
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        //检查单头状态
        if (cdsTranH.getInt("Status_") == 1)
            throw new DataValidateException("不可以重复确认单据！");
        // Status_ 1 is already confirmed and -1 is voided; only other values may proceed.
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException("不可以确认已作废单据！");
        String whCode = cdsTranH.getString("WHCode_");
        if ("".equals(whCode))
            throw new DataValidateException("仓别不允许为空");
        //更新交易主档(单头）
        cdsTranH.edit();
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            //单据生效时将日期更改为生效日期
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("ERPControl_", 0);
        // The head shows the literal warehouse name when warehouse control is off. whCode was read
        // before this change, so under whcNone the body rows receive the old head value.
        if (whs.equals(TWHControl.whcNone))
            cdsTranH.setValue("WHCode_", "仓库");
        cdsTranH.post();
        //判断是否有单身资料
        if (cdsTranB.eof())
            throw new DataValidateException("单身记录为空，不允许确认单据！");
        // Running sums of the rows' OriAmount_ and BoxOriAmount_, written to the header after the
        // loop.
        double fOriAmount = 0;//本币金额
        double fBoxOriAmount = 0;//原币金额
        // 单价是否启用多少单位的参考单价 (true:启用, false:不启用)，启用时需要写入箱金额箱单价
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        // 单位箱单价允许的小数点位数
        int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.BG);

        // Books and data objects are registered here and applied together by um.execute() after
        // the header is finished.
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());

        // Cost unit price is updated in the total book only when UpdateInUPFromAA is on.
        StockTotalBook book = new StockTotalBook().setUpdateCostUP(UpdateInUPFromAA.isOn(this));
        um.addBook(book);
        // The detail book checks warehouse access only when the corp config enables it.
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        StockNumLogAppend stockLog = new StockNumLogAppend();

        //判断是否启用批号管理
        LotNo_BG bean = Application.getBean(this, LotNo_BG.class);
        // Maps PartCode_ to the summed Num_ of lot-managed rows. Insertion order makes the later
        // check run in body order, and duplicate parts are added together.
        Map<String, Double> items = new LinkedHashMap<>();
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

        // Batch cache for part-source lookups. Optional.get() throws when a part has no record.
        BatchCache<PartinfoEntity> partInfo = EntityQuery.findBatch(this, PartinfoEntity.class);

        //更新交易明细档
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            //检测基本数据
            String PartCode = cdsTranB.getString("PartCode_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            cdsTranB.edit();

            // Price filling runs only for rows entered with a zero OriUP_. Rows that already have
            // a price keep their OriUP_, GoodUP_ and Discount_.
            if (oriUP == 0) {
                //可以自动自供应链抓取采购单价
                oriUP = supUP.getPrice(PartCode);
                // Without a plugin, a zero price is rejected unless the part is customer-supplied
                // (客供件). With a plugin, the plugin alone decides.
                if (plugins.isEmpty()) {
                    //不允许单价为空
                    if (oriUP == 0 && partInfo.get(PartCode).get().getPartSource_() != PartinfoEntity.PartSourceEnum.客供件)
                        throw new DataValidateException(String.format("序%d, 单价不允许为0！", cdsTranB.getInt("It_")));
                } else {
                    //执行插件
                    plugins.get().execute_verifyBody(cdsTranB, cdsTranB.getInt("It_"), oriUP, partInfo.get(PartCode).get().getPartSource_());
                }
                cdsTranB.setValue("OriUP_", oriUP);

                // Without a list price, the list price takes the unit price and discount is 1.
                // Otherwise discount is unit over list rounded to two decimals, e.g. 8 / 10 gives
                // 0.8. A zero price leaves Discount_ as it was.
                if (cdsTranB.getDouble("GoodUP_") == 0) {
                    cdsTranB.setValue("GoodUP_", cdsTranB.getDouble("OriUP_"));
                    cdsTranB.setValue("Discount_", 1);
                } else if (oriUP != 0)
                    cdsTranB.setValue("Discount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") / cdsTranB.getDouble("GoodUP_"), -2));
            }

            //启用了汇率模块后，需要更新整体单据的本币数据
            if (!isOrderMenu) {
                // For one specific corp number, OriAmount_ is kept as entered. For all others it
                // is Num_ times OriUP_, e.g. 3 × 2.5 = 7.5; the box amount is rounded to two
                // decimals.
                if (!"224023".equals(getCorpNo())) {
                    cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"));
                }
                cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"), -2));
            } else {
                // With the currency module, both products are formatted by the head's Currency_.
                if (!"224023".equals(getCorpNo())) {
                    cdsTranB.setValue("OriAmount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_")));
                }
                cdsTranB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_")));
            }
            // 若备品数量不为0，则对应的金额需设为0（不受多单位报价影响）
            if (cdsTranB.getDouble("SpareNum_") != 0) {
                cdsTranB.setValue("OriAmount_", 0);
                cdsTranB.setValue("BoxOriAmount_", 0);
            }
            // Without multi-unit quoting, the box amount mirrors OriAmount_ and the box price is
            // derived back, e.g. amount 100, Num1_ 3 and 2 decimals gives 33.33. A Num1_ of 0
            // leaves BoxOriUP_ unchanged.
            if (!multiQuote) {
                // 按金额回算单位箱单价
                cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("OriAmount_"));
                if (cdsTranB.getDouble("Num1_") != 0)
                    cdsTranB.setValue("BoxOriUP_", Utils.roundTo(cdsTranB.getDouble("BoxOriAmount_") / cdsTranB.getDouble("Num1_"), -oriUPPoint));
            }

            //仓别控制
            switch (whs) {
                case whcNone:
                case whcHead:
                    cdsTranB.setValue("CWCode_", whCode);
                    break;
                case whcBody:
                    if ("".equals(cdsTranB.getString("CWCode_")))
                        throw new DataValidateException("仓别不允许为空");
                    break;
                default:
            }

            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
            //检查仓别是否存在
            if (!isAsync) {
                // Validates the row warehouse for the BG document type. Async calls skip this
                // check.
                CsmCommonTools.checkCWCodeByTB(this, cdsTranB.getString("CWCode_"), "BG");
            }
            //本币金额累加
            fOriAmount += cdsTranB.getDouble("OriAmount_");
            //原币金额累加
            fBoxOriAmount += cdsTranB.getDouble("BoxOriAmount_");

            //更新库存资料
            double num = cdsTranB.getDouble("Num_") * -1;
            double spareNum = cdsTranB.getDouble("SpareNum_") * -1;
            double oriUP1 = cdsTranB.getDouble("OriUP_");
            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            stockData.setStock(num);
            stockData.setInRetNum(num * -1);
            stockData.setInRetAmount((num - spareNum) * oriUP1 * -1);
            // 更新库存日志
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 1);
            // MRP data receives the positive Num_ as purchase quantity.
            MrpNumStockData data1 = um.add(new MrpNumStockData());
            data1.setDate(cdsTranH.getFastDate("TBDate_"));
            data1.setCwCode(cdsTranB.getString("CWCode_"));
            data1.setPartCode(cdsTranB.getString("PartCode_"));
            data1.setPurNum(cdsTranB.getDouble("Num_"));
            // 若已下采购单号，才允许更新采购单已入库数量
            if (cdsTranB.getString("PurNo_") != null && !"".equals(cdsTranB.getString("PurNo_"))) {
                // 更新采购单身中的已入库数量
                TAppTranAB.UpdatePurB_InNum1(this, cdsTranH.getString("SupCode_"), cdsTranB.getString("PurNo_"),
                        cdsTranB.getInt("PurIt_"), cdsTranB.getString("PartCode_"), -cdsTranB.getDouble("Num_"));
                // 采购单号为 DB 单且供应商 Depute_ 为真时，还需要回写在库数量
                if (cdsTranB.getString("PurNo_").startsWith(TBType.DB.name())) {
                    EntityOne<SupInfoEntity> entity = EntityOne.open(this, SupInfoEntity.class, cdsTranH.getString("SupCode_"));
                    entity.isEmptyThrow(() -> {
                        return new DataValidateException("供应商不存在！");
                    });
                    if (entity.get().getDepute_()) {
                        TAppTranAB.updateMKInNum(um, this, cdsTranB.getString("PurNo_"), cdsTranB.getInt("PurIt_"), cdsTranB.getString("PartCode_"), -cdsTranB.getDouble("Num_"));
                    }
                }
            }

            //更新追溯库存的状态
            if (isMenusSecurity) {
                // Checks and releases the barcodes of this line; see the helper.
                isCwCodeAndAddStatus(cdsTmp1, cdsTmp2,
                        cdsTranB.getString("CWCode_"), cdsTranH.getString("TBNo_"),
                        cdsTranB.getString("It_"), String.format("%s,%s", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")),
                        cdsTranH.getString("TBDate_"), cdsTranH.getString("SupCode_"), cdsTranB.getString("Remark_"), plugins);
            }
            //判断是否有批号管理
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                String lotNo = cdsTranB.getString("LotNo_");
                if (Utils.isEmpty(lotNo))
                    throw new DataValidateException(String.format("商品 %s,%s 已启用批号管理，批号不允许为空！", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                // 批号中含有 ` 时，只取第一个 ` 之前的部分
                if (lotNo.contains("`")) {
                    String[] arr = lotNo.split("`");
                    lotNo = arr[0];
                }
                DataRow dataRow = new DataRow();
                dataRow.copyValues(cdsTranB.current());
                dataRow.setValue("LotNo_", lotNo);
                //搜寻源单
                DataSet dataSet = SvrLotNo.searchSrcNo(this, cdsTranB.current());
                // Splits Num_ over the source documents in their returned order. Each source is
                // used up until one covers the rest, e.g. Num_ 10 with sources 4 and 8 saves 4,
                // then 6 and stops. If all sources together are short, the loop ends with the
                // remainder unsaved.
                double total = cdsTranB.getDouble("Num_");
                while (dataSet.fetch()) {
                    if (dataSet.getDouble("Num_") >= total) {
                        bean.save(cdsTranH.getString("TBNo_"), lotNo, cdsTranH.getFastDate("TBDate_"),
                                cdsTranB.getString("PartCode_"), total,
                                cdsTranB.getString("CWCode_"), dataSet.getString("TBNo_"));
                        break;
                    } else {
                        bean.save(cdsTranH.getString("TBNo_"), lotNo, cdsTranH.getFastDate("TBDate_"),
                                cdsTranB.getString("PartCode_"), dataSet.getDouble("Num_"),
                                cdsTranB.getString("CWCode_"), dataSet.getString("TBNo_"));
                        // Rounding to four decimals keeps floating-point leftovers from blocking
                        // the >= test on the next source.
                        total = Utils.roundTo(total - dataSet.getDouble("Num_"), -4);
                    }
                }
                // 按 PartCode_ 汇总本次数量
                if (items.containsKey(cdsTranB.getString("PartCode_"))) {
                    items.put(cdsTranB.getString("PartCode_"), items.get(cdsTranB.getString("PartCode_")) + cdsTranB.getDouble("Num_"));
                } else {
                    items.put(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                }
            }
        }

        // 对按批号管理的商品按 PartCode_ 汇总后的本次数量 逐个测试是否预留完
        for (String partCode : items.keySet()) {
            if (bean.checkLotNo(this, cdsTranH.getString("TBNo_"), partCode, items.get(partCode))) {
                // 在状态上标注为已预留完
                bean.updateNum_Status(cdsTranH.getString("TBNo_"), partCode, 1);
            }
        }

        //更新单头资料
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        //需要同步到 ERP
        cdsTranH.setValue("SyncStatus_", 0);
        //回填最新审核资料
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // Without currency, Amount_ and TOriAmount_ both take the raw sum. With currency,
        // TOriAmount_ is converted by ExRate_ into the default currency, e.g. sum 100 at rate 7
        // gives 700 before formatting.
        if (!isOrderMenu) {
            //本币累计
            cdsTranH.setValue("Amount_", fOriAmount);
            cdsTranH.setValue("TOriAmount_", fOriAmount);
            //原币累计
            cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
        } else {
            cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), fOriAmount));
            cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), fOriAmount * cdsTranH.getDouble("ExRate_")));
            cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
        }
        cdsTranH.post();

        //帐款、立账
        if (cdsTranH.getInt("PayType_") == 2)
            throw new DataValidateException("暂不支持代收，1周后方可使用！");
        if (cdsTranH.getInt("PayType_") != 0) {
            um.addBook(new APAmountBook());
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("SupCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setBackAmount(cdsTranH.getDouble("BoxAmount_"));
            data.setTaxAmount(cdsTranH.getDouble("Tax_") * -1);
        }
        //库存执行
        um.execute();
        // 同步至ERP
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranBD", ds);
        // 启用预售商品团队模式时，需要异步更新预售商品团队可用量
        if (EnableForecastTeamMode.isOn(this)) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(CrmServices.TAppTaskSaleForecast.updateAvailableNum);
            svr.dataIn().head().setValue("TBNo_", credential.getTbNo());
            svr.dataIn().head().setValue("Status_", 1);
            svr.setSubject("进货退回单生效更新预售商品团队可用量" + credential.getTbNo());
            svr.exec();
        }

        // 跨月生效时，异步调用库存回算
        long monthDiff = cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate());
        if (monthDiff < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", credential.getTbNo());
            svr.setSubject("进货退回单跨月生效库存回算" + credential.getTbNo());
            svr.exec();
        }

        //营运期间上锁
        TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);

        String tempStr = String.format("%s 确认了草稿状态的进货退回单 %s", getSession().getUserName(), credential.getTbNo());
        HistoryLevel.Year1.append(this, tempStr);

        // Returns the corp plus TBNo_, SupCode_, TBDate_ and TB_ of the confirmed head.
        DataRow headOut = dataOut().head();
        headOut.setValue("CorpNo_", getCorpNo());
        headOut.copyValues(cdsTranH.current(), "TBNo_", "SupCode_", "TBDate_", "TB_");

        // 异步请求时，返回 show_time_ 字段
        if (isAsync) {
            // Gives the caller a display time ten seconds from now.
            headOut.setValue("show_time_", new Datetime().inc(Datetime.DateType.Second, 10));
        }
        //生效后处理
        PluginsFactory.getPluginsList(this, TAppTranBG_FinishBGImpl.class)
                .forEach(item -> item.finishBG_afterPost(this, cdsTranH, cdsTranB));
        return true;
    }

    /**
     * Compares each stored body row with the count of its transecurity scans. A scanned row must
     * match exactly, e.g. Num_ 5 with 4 scans throws. A row with no scans throws only if the part
     * has any partsecurity record in the corp, so parts that were never registered pass.
     */
    private void validatePartSecurity(String tbNo) throws DataValidateException {
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Num_,CWCode_ from %s", "TranA2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", quoteText(this.getCorpNo()), quoteText(tbNo));
        dsB.open();
        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select TBNo_,It_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", quoteText(this.getCorpNo()), quoteText(tbNo));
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
                    throw new DataValidateException(String.format("%s-%s 商品[%s,%s] 退回数量 %s 已扫描数量 %s，二者不一致，不允许生效！",
                            tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_"), num, scanNum));
                }
                continue;
            }
            if (existsScan(ds, partCode)) {
                throw new DataValidateException(String.format("%s-%s 商品[%s,%s] 还未扫描，不允许生效！",
                        tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
            }
        }
    }

    /**
     * Every partsecurity row tied to this return line must sit in the row's warehouse. A row for
     * which isExistOtherScan is true is set to status 0, offered to the plugin and has its lot
     * total lowered by 1; every row gets the update stamp. The line's transecurity scans then
     * receive date, warehouse, supplier and Final_. ds2 is reused inside the loop by
     * isExistOtherScan, so it is reloaded only afterwards.
     */
    private void isCwCodeAndAddStatus(MysqlQuery ds, MysqlQuery ds2, String cwCode, String bgNo, String bgIt, String descDesc
            , String tbDate, String supCode, String remark, Optional<FinishBG_runImpl> plugins) throws DataValidateException {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BGNo_='%s' and BGIt_='%s'", quoteText(this.getCorpNo()), quoteText(bgNo),
                quoteText(bgIt));
        ds.open();
        while (ds.fetch()) {
            if (!cwCode.equals(ds.getString("CWCode_"))) {
                throw new DataValidateException(String.format("商品[%s]二者仓别不一致，不允许生效！", descDesc));
            }
            String securityCode = ds.getString("SecurityCode_");
            boolean notExistOtherScan = isExistOtherScan(ds2, securityCode, bgNo);
            ds.edit();
            if (notExistOtherScan) {
                ds.setValue("Status_", 0);
                plugins.ifPresent(item -> item.run_attachField(this, ds));
            }
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
            if (notExistOtherScan) {
                // Runs after the post, so the total is lowered only for rows actually released.
                TotalSecurityEntity.updateTotalSecurity(this, ds.getString("LotNo_"), -1);
            }
        }
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", quoteText(this.getCorpNo()), quoteText(bgNo),
                quoteText(bgIt));
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", cwCode);
            ds2.setValue("ObjCode_", supCode);
            ds2.setValue("Final_", true);
            // An empty remark keeps the scan's existing Remark_.
            if (!"".equals(remark))
                ds2.setValue("Remark_", remark);
            ds2.post();
        }
    }

    /**
     * Returns true when the corp has at least one partsecurity row for the part. One row is
     * enough, hence the maximum of 1.
     */
    private boolean existsScan(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and PartCode_='%s'",
                "partsecurity", quoteText(this.getCorpNo()), quoteText(partCode));
        ds.open();
        return !ds.eof();
    }

    /**
     * Returns true when this document has no scan of the code. Otherwise it takes UID_ from the
     * first scan found here and returns true only if no other document has a scan of the same code
     * with a greater UID_.
     */
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", quoteText(this.getCorpNo()), quoteText(securityCode));
        ds2.add("and TBNo_='%s'", quoteText(tbNo));
        ds2.open();
        if (ds2.eof()) {
            // 当前单号未扫描过该条码
            return true;
        } else {
            String uid = ds2.getString("UID_");
            ds2.clear();
            ds2.add("select * from %s where CorpNo_='%s' and UID_>'%s' ", "transecurity", quoteText(this.getCorpNo()),
                    quoteText(uid));
            ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", quoteText(securityCode), quoteText(tbNo));
            // 为false,表示之后还有其他单号扫描了此条码
            ds2.open();
            return ds2.eof();
        }
    }

    /**
     * Escapes backslashes before quotes. The reverse order would double the backslash just added
     * before each quote and end the SQL string early. For example, O'Neil becomes O\'Neil. Null
     * passes through unchanged.
     */
    private static String quoteText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

}
