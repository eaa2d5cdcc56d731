/*
 * Saves edits to an existing sales order (OD) or production order (MK). It checks the incoming
 * header and body rows, then takes a per-corp MRP lock and opens a transaction. Inside them it
 * rewrites the OrdH header row and the OrdB body rows. setSession must run before execute, because
 * it loads the option fields that execute and validateDiscount read. For MK orders, execute
 * deletes body rows that are missing from the input and updates or appends the rest. It queues
 * each quantity change into an UpdateManager stock book and into the MKNos_/ODToMKNum_ link on the
 * source OD line. It then recomputes the header totals and renumbers the lines before committing.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.corp.EnableWHManage;
import site.obvoro.common.admin.options.corp.ProduceModeSelect;
import site.obvoro.common.admin.options.user.AllowBCCouponInput;
import site.obvoro.common.admin.options.user.AllowBCMaxDiscount;
import site.obvoro.common.admin.options.user.AllowMaxDiscountPrice;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Ordh;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.bo.TVirtualProduct;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.utils.EntityUtils;
import site.obvoro.common.utils.MRPAutoLocker;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype scope gives each lookup a new instance, so the option fields filled in setSession
 * belong to one caller and are not shared.
 */
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-03-12")
public class TAppTranOD_modify implements IService, IHandle {
    private static final Logger log = LoggerFactory.getLogger(TAppTranOD_modify.class);

    /**
     * Warehouse-control mode read in setSession; validateDiscount compares it with whcBody, while
     * execute reads its own local copy through TWHControl.getWHControl.
     */
    private TWHControl whs;
    private boolean allowBCCouponInput; // 是否允许售批时创建临时优惠信息
    /**
     * Falls back to -1 when the option value is not numeric; validateDiscount applies the amount
     * cap only when this is above -1.
     */
    private double allowMaxDiscountPrice; // 批售时最大允许的优惠金额
    /**
     * Falls back to 0, and 0 turns the discount-rate check in validateDiscount off, because that
     * check needs a value above 0.
     */
    private double allowBCMaxDiscount; // 最大允许的打折率
    private boolean isOrderCurrency; // 订单启动外币模式
    /**
     * When true, execute marks every OD body line it saves with MRPDisable_ = true.
     */
    private boolean isOrderProduceMode;
    @Autowired
    public CurrencyRate currencyRate;
    private ISession session;

    /**
     * Returns an otherwise empty DataSet that carries only a message. String.format is applied
     * only when arguments are given, so a message with a literal % and no arguments is kept as is.
     * For example, fail("a %s", "b") gives "a b".
     */
    public DataSet fail(String format, Object... args) {
        DataSet dataSet = new DataSet();
        if (args.length > 0)
            dataSet.setMessage(String.format(format, args));
        else
            dataSet.setMessage(format);
        return dataSet;
    }

    /**
     * The session is stored first because every option read below passes this object as the
     * handle. All limits and modes are cached here once, so execute must not run before
     * setSession.
     */
    @Override
    public void setSession(ISession session) {
        this.session = session;
        allowBCCouponInput = AllowBCCouponInput.isOn(this);
        allowMaxDiscountPrice = Utils.strToDoubleDef(
                Application.getBean(AllowMaxDiscountPrice.class).getValue(this), -1);
        allowBCMaxDiscount = Utils.strToDoubleDef(
                Application.getBean(AllowBCMaxDiscount.class).getValue(this), 0);
        isOrderCurrency = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        whs = TWHControl.getWHControl(this);
        this.isOrderProduceMode = ProduceModeSelect.isTrue(this);
    }

    /**
     * Returns the saved body rows with the header values copied into the head. Validation failures
     * throw. Only two cases return a fail DataSet instead: a header OutDate_ earlier than TBDate_,
     * and an unsupported TB_. Neither case commits anything.
     */
    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        // An optional plugin that, when present, is called once for each body row to fill extra
        // columns before the row is posted.
        Optional<TAppTranOD_modify_executeImpl> plugins = PluginsFactory.getPluginsOne(this,
                TAppTranOD_modify_executeImpl.class);
        var headIn = dataIn.head();

        // 已生效的单据不允许保存
        DataValidateException.stopRun("调用错误，不能保存已生效的数据！",
                headIn.getBoolean("Final_") && !headIn.getString("ManageNo_").startsWith("OW"));

        String tbNo = headIn.getString("TBNo_");
        String tb = headIn.getString("TB_");
        DataValidateException.stopRun("单据编号不允许为空！", Utils.isEmpty(tbNo));
        DataValidateException.stopRun("单别不允许为空！", Utils.isEmpty(tb));
        // 校验备注字段长度是否超过限制
        DataValidateException.stopRun("备注内容过长，请控制在100个字符以内",
                headIn.hasValue("Remark_") && headIn.getString("Remark_").length() > 100);
        // 校验管理编号长度是否超过限制
        EntityUtils.validateEntityFieldLength(Ordh.class, "ManageNo_", headIn.getString("ManageNo_").length());
        // 校验客户编码
        validateCusCode(headIn.getString("CusCode_"));
        // 校验代收企业
        validateFastCorpNo(headIn.getString("FastCorpNo_"));
        // 校验商品优惠信息是否允许修改
        validateDiscount(dataIn);
        // 校验单身整箱销售
        TranBCSave.validateBoxSales(this, dataIn);
        // 校验重复导入
        if (headIn.hasValue("CusOrdNo_") && headIn.getString("CusOrdNo_").startsWith(TBType.DA.name())) {
            checkCusPurNo(headIn.getString("CusOrdNo_"), tbNo, headIn.getString("CusCode_"));
        }
        // The permission key depends on TB_: OD uses the wholesale sales-order key, and any other
        // type uses the production-plan key.
        PassportRecord ps = new PassportRecord(this,
                TBType.OD.name().equals(tb) ? "sell.order.wholesale" : "make.plan.manage");
        DataValidateException.stopRun(String.format("您没有%s修改权限，不允许修改单据！",
                        TBType.OD.name().equals(tb) ? "销售订单" : "生产订单"),
                !ps.isModify());
        TWHControl whs = TWHControl.getWHControl(this);
        // MRP锁定
        try (Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(),
                getCorpNo() + TBType.OD.name()); Transaction tx = new Transaction(this);) {
            // 执行中时，调用此过程会失败
            if (!lock.requestLock("修改销售订单", 3000))
                throw new WorkingException(lock.message());

            // Loads the stored header. A missing order throws TBNoNotFindException before any
            // change is made.
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'",
                    "OrdH", getCorpNo(), tbNo);
            cdsTranH.open();
            if (cdsTranH.eof()) {
                throw new TBNoNotFindException(tbNo);
            }
            // 确认的单据、签核状态不允许保存
            if (!cdsTranH.eof()) {
                // Status_ 1 (confirmed) blocks the save unless ManageNo_ starts with OW. Status_ 2
                // (in approval) always blocks it.
                if (cdsTranH.getInt("Status_") == 1 //
                        //自动提交的OW单不阻止编辑
                        && !headIn.getString("ManageNo_").startsWith("OW")) {
                    throw new DataQueryException("已确认的单据不可以进行修改保存！");
                }
                if (cdsTranH.getInt("Status_") == 2)
                    throw new DataQueryException("该单据在签核中，不允许修改，请刷新页面");
            }
            // 已关联客户订单的销售订单，不允许导入其它客户订单
            if (!"".equals(cdsTranH.getString("CusOrdNo_")) //
                    && !headIn.getString("CusOrdNo_").equals(cdsTranH.getString("CusOrdNo_"))) {
                throw new DataQueryException(String.format("销售订单 %s 已存在客户订单 %s，不允许导入其它订单！",
                        cdsTranH.getString("TBNo_"), cdsTranH.getString("CusOrdNo_")));
            }
            cdsTranH.edit();
            // 先复制单头无需要判断的字段
            var fies = new String[]{"ManageNo_", "Remark_", "BankName_", "FastCorpNo_", "CusOrdNo_",
                    "FreightWay_", "Logistics_", "FastMail_", "DeptCode_", "SalesScale_", "RDCode_", "AddressCode_"};
            cdsTranH.copyRecord(headIn, fies);
            // 如果带入了新的客户，则更新
            if (headIn.hasValue("CusCode_")) {
                // 取得新的客户代码
                var cusCode = headIn.getString("CusCode_").trim();
                // 写日志
                if (!cusCode.equals(cdsTranH.getString("CusCode_"))) {
                    var tempStr = String.format("%s 将销售订单 %s 的付款客户变更为 %s", getUserCode(), tbNo, cusCode);
                    HistoryLevel.Year1.append(this, tempStr);
                }
                cdsTranH.setValue("CusCode_", cusCode);
            }
            // 修改付款方式
            cdsTranH.setValue("PayType_", 1);
            // 如果带入了新的收货客户，则更新
            if (headIn.hasValue("RecCode_")) {
                // 取得新的客户代码
                var recCode = headIn.getString("RecCode_");
                // 写日志
                if (!recCode.equals(cdsTranH.getString("RecCode_"))) {
                    var tempStr = String.format("%s 将销售订单 %s 的收货客户变更为 %s", getUserCode(), tbNo, recCode);
                    HistoryLevel.Year1.append(this, tempStr);
                }
                cdsTranH.setValue("RecCode_", recCode);
                // 收货客户为空时，默认取付款客户
                if ("".equals(Utils.trim(cdsTranH.getString("RecCode_")))) {
                    cdsTranH.setValue("RecCode_", cdsTranH.getString("CusCode_"));
                }
            }
            // 如果带入了新的业务员，则更新
            if (headIn.hasValue("SPCode_")) {
                cdsTranH.setValue("SPCode_", headIn.getString("SPCode_"));
            }
            // 如果带入了新的ID，则更新
            if (headIn.hasValue("ID_")) {
                cdsTranH.setValue("ID_", headIn.getString("ID_"));
            }

            if (headIn.hasValue("TBDate_")) {
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            }
            if (headIn.hasValue("SalesCode_")) {
                cdsTranH.setValue("SalesCode_", headIn.getString("SalesCode_"));
            }
            // 重新计算交期
            if (headIn.hasValue("OutDate_")) {
                // 比较新的交期是否小于单头的单据日期
                if (headIn.getFastDate("OutDate_").compareTo(cdsTranH.getFastDate("TBDate_")) == -1)
                    return fail("订单交期小于此单的单据日期，不允许执行！");
                cdsTranH.setValue("OutDate_", headIn.getFastDate("OutDate_"));
                // For MK orders the make date follows the new delivery date.
                if (TBType.MK.name().equals(cdsTranH.getString("TB_")))
                    cdsTranH.setValue("MakeDate_", headIn.getFastDate("OutDate_"));
            }
            // 更新税额
            cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
            // A non-OW save sends the order back to draft (Status_ 0, not Final_), so it must be
            // confirmed again.
            if (!headIn.getString("ManageNo_").startsWith("OW")) {
                cdsTranH.setValue("Status_", 0);
                cdsTranH.setValue("Final_", false);
            }
            // 修改各项应收款
            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
            cdsTranH.setValue("BoxAmount_", headIn.getDouble("BoxAmount_"));
            cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_"));
            cdsTranH.setValue("HistAmount_", headIn.getDouble("HistAmount_"));
            cdsTranH.setValue("BankAmount_", headIn.getDouble("BankAmount_"));
            cdsTranH.setValue("FastAmount_", headIn.getDouble("FastAmount_"));

            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
            // With no warehouse control, the header warehouse is forced to a fixed literal,
            // replacing the input value set just above.
            if (whs == TWHControl.whcNone)
                cdsTranH.setValue("WHCode_", "仓库");
            cdsTranH.post();
            String whCode = cdsTranH.getString("WHCode_");
            // The check runs after post but before commit, so an empty warehouse still aborts the
            // whole save.
            if ("".equals(whCode)) {
                throw new DataQueryException("仓别不允许为空");
            }
            // Records whether the input has a WHCode_ column; only then is each body row's WHCode_
            // overwritten from the input.
            boolean UpdateWHCode = dataIn.fields().exists("WHCode_");

            // 进入单身修改
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s'",
                    "OrdB", getCorpNo(), tbNo);
            cdsTranB.open();

            // 更新库存
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            cdsTranB.first();
            // 检查是否有被删除的行，若有则将其删除，并返回库存
            while (!cdsTranB.eof()) {
                if (dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                } else {
                    // For a deleted MK line, its MakeNum_ is queued negated into the stock book.
                    // The source OD line also loses this order number from MKNos_, and its
                    // ODToMKNum_ drops by the same amount; for example, 10 minus a deleted
                    // MakeNum_ of 4 gives 6.
                    if (TBType.MK.name().equals(cdsTranH.getString("TB_"))) {
                        MrpNumStockData data = um.add(new MrpNumStockData());
                        data.setDate(cdsTranH.getFastDate("TBDate_"));
                        data.setPartCode(cdsTranB.getString("PartCode_"));
                        data.setCwCode(cdsTranB.getString("CWCode_"));
                        data.setMakeNum(cdsTranB.getDouble("MakeNum_") * -1d);

                        updateODMKNos(cdsTranB.getString("CusPurNo_"), cdsTranB.getString("CusPurIt_"), tbNo,
                                cdsTranB.getString("PartCode_"), cdsTranB.getDouble("MakeNum_"));
                    }
                    cdsTranB.delete();
                }
            }
            // The 500-row limit is checked after deletions but before any commit, so exceeding it
            // discards everything done so far.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);

            int it = 0;
            double toriAmount = 0;
            double boxOriAmount = 0;
            boolean enableCWCode = EnableWHManage.isOn(this);
            boolean avaiOption = AvailableStockOption.isOn(this);
            dataIn.first();
            while (dataIn.fetch()) {
                // 若已审核，则不允许保存
                if (dataIn.getBoolean("Final_") && !headIn.getString("ManageNo_").startsWith("OW"))
                    throw new DataValidateException("不允许直接生效单据内容！");

                // 检查数量
                if (tb.equals(TBType.OD.name())) {
                    // The quantity must be above zero: Num_ for OD and MakeNum_ for MK. Any other
                    // TB_ throws TBNotSupportException, which the catch at the end turns into a
                    // fail DataSet.
                    DataValidateException.stopRun("订购数量不允许为0", dataIn.getDouble("Num_") <= 0);
                } else if (tb.equals(TBType.MK.name())) {
                    DataValidateException.stopRun("数量不允许为0", dataIn.getDouble("MakeNum_") <= 0);
                } else {
                    throw new TBNotSupportException(tb);
                }
                // 检查选择的商品是否为制程品
                if (TBType.MK.name().equals(tb) //
                        && "131001".equals(getCorpNo()))
                    checkPartBomLevel(dataIn.getString("PartCode_"));
                // num starts as the full input quantity. For a line that already exists it becomes
                // the change against the stored quantity, which is what the stock book needs.
                double num;
                if (TBType.OD.name().equals(tb))
                    num = dataIn.getDouble("Num_");
                else
                    num = dataIn.getDouble("MakeNum_");

                // Uses It_ from the input when the column exists; otherwise it numbers the rows 1,
                // 2, 3 in input order.
                if (dataIn.fields().exists("It_"))
                    it = dataIn.getInt("It_");
                else
                    it = it + 1;
                // An existing line is edited, and num becomes the change: for example, 8 entered
                // against 5 stored gives 3. A new line starts with zero progress counters, and
                // ToMK_ is 0 for OD and 1 for MK.
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                    num = num - (TBType.OD.name().equals(tb) ? cdsTranB.getDouble("Num_") : cdsTranB.getDouble("MakeNum_"));
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    // 先复制单头相关字段
                    cdsTranB.copyRecord(cdsTranH.current(), new String[]{"CorpNo_", "TBNo_", "Final_"});
                    cdsTranB.setValue("OutNum_", 0);
                    cdsTranB.setValue("SpareOut_", 0);
                    cdsTranB.setValue("RetNum_", 0);
                    cdsTranB.setValue("CostUP_", 0);
                    cdsTranB.setValue("Finish_", 0);
                    cdsTranB.setValue("MKFinish_", 0);
                    cdsTranB.setValue("ToMK_", TBType.OD.name().equals(tb) ? 0 : 1);
                }
                cdsTranB.copyRecord(dataIn.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_",
                        "Unit1_", "CurStock_", "Remark_"});
                // 采购单号
                cdsTranB.setValue("CusPurNo_", dataIn.getString("CusPurNo_"));
                cdsTranB.setValue("CusPurIt_", dataIn.getInt("CusPurIt_"));
                // 交货日期
                if (headIn.hasValue("OutDate_")) {
                    cdsTranB.setValue("OutDate_", cdsTranH.getDatetime("OutDate_"));
                } else {
                    if (dataIn.fields().exists("OutDate_")) {
                        if (dataIn.getFastDate("OutDate_").compareTo(cdsTranH.getFastDate("TBDate_")) == -1)
                            throw new DataQueryException("订单交期小于此单的单据日期，不允许执行！");
                        cdsTranB.setValue("OutDate_", dataIn.getFastDate("OutDate_"));
                    } else {
                        // 默认交期为当前日期的3天后
                        cdsTranB.setValue("OutDate_",
                                new Datetime().inc(Datetime.DateType.Day, 3).getDate());
                    }
                }

                // 修改原币与本币价格、金额
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                cdsTranB.setValue("Discount_", dataIn.getDouble("Discount_"));
                cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_"));
                cdsTranB.setValue("OriAmount_", dataIn.getDouble("OriAmount_"));
                cdsTranB.setValue("BoxOriUP_", dataIn.getDouble("BoxOriUP_"));
                cdsTranB.setValue("UPControl_", dataIn.getInt("UPControl_"));
                cdsTranB.setValue("MakeNum_", dataIn.getDouble("MakeNum_"));
                cdsTranB.setValue("InNum_", dataIn.getDouble("InNum_"));
                cdsTranB.setValue("SPNo_", dataIn.getString("SPNo_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("SpareNum_", dataIn.getDouble("SpareNum_"));
                // The plugin receives the row being edited and the header's proof_num_ value,
                // before PlanNum_ and the dual-unit fields are set.
                if (plugins.isPresent()) {
                    plugins.get().execute_appendToBodyExtend(this, cdsTranB.current(), dataIn.head().getDouble("proof_num_"));
                }

                if (dataIn.fields().exists("PlanNum_")) {
                    cdsTranB.setValue("PlanNum_", dataIn.getDouble("PlanNum_"));
                }
                // 处理双单位
                if (dataIn.getDouble("Rate1_") != 0) {
                    cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
                } else {
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
                }
                // Spare lines (SpareNum_ above 0) get a box amount of 0. Otherwise it is Num1_
                // times BoxOriUP_; for example, 2 × 15 = 30.
                cdsTranB.setValue("BoxOriAmount_",
                        dataIn.getDouble("SpareNum_") > 0 ? 0 : cdsTranB.getDouble("Num1_")
                                * cdsTranB.getDouble("BoxOriUP_"));

                // 仓库信息
                if (UpdateWHCode)
                    cdsTranB.setValue("WHCode_", dataIn.getString("WHCode_"));
                // Resolves the line's warehouse from the input row and the header warehouse. An
                // empty result aborts the save.
                String cwCode = whs.getBodyWH(dataIn, whCode);
                if ("".equals(cwCode))
                    throw new DataValidateException("单身仓别不允许为空");
                // Stock is refreshed only when the warehouse differs from the stored one, which
                // includes every new line because its CWCode_ starts empty. Otherwise the
                // CurStock_ copied from the input stays. enableCWCode picks per-warehouse versus
                // corp-wide stock, and avaiOption picks available versus on-hand quantity.
                if (!cdsTranB.getString("CWCode_").equals(cwCode)) {
                    String partCode = cdsTranB.getString("PartCode_");
                    double stockNum = 0;
                    if (enableCWCode) {
                        if (avaiOption)
                            stockNum = GetStockDetail.getAvaiNum(this, partCode, cwCode);
                        else
                            stockNum = GetStockDetail.getStockNum(this, partCode, cwCode);
                    } else {
                        if (avaiOption)
                            stockNum = GetStockTotal.getAvaiNum(this, getCorpNo(), partCode);
                        else
                            stockNum = GetStockTotal.getStockNum(this, getCorpNo(), partCode);
                    }
                    cdsTranB.setValue("CurStock_", stockNum);
                }
                if (TBType.OD.name().equals(tb)) {
                    if (isOrderProduceMode) {
                        cdsTranB.setValue("MRPDisable_", true);
                    }
                }
                cdsTranB.setValue("CWCode_", cwCode);

                // A fresh GUID is written on every save, so each saved line gets a new UpdateKey_.
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                if (TBType.OD.name().equals(tb)) {
                    // For these three corp codes, an empty OD line remark is filled from the
                    // stored customer-part remark in Mongo. A non-empty remark is written back to
                    // that store instead.
                    if ("164003".equals(getCorpNo()) //
                            || "204008".equals(getCorpNo()) //
                            || "214015".equals(getCorpNo())) {
                        if ("".equals(cdsTranB.getString("Remark_"))) {
                            cdsTranB.setValue("Remark_", getCusPartRemark(//
                                    cdsTranH.getString("CusCode_"), //
                                    cdsTranB.getString("PartCode_")));
                        } else {
                            checkCusPartRemark(cdsTranH.getString("CusCode_"), //
                                    cdsTranB.getString("PartCode_"),//
                                    cdsTranB.getString("Remark_"));
                        }
                    }
                }
                cdsTranB.post();

                // 处理库存
                if (TBType.MK.name().equals(tb)) {
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setMakeNum(num);

                    updateODMKNos(cdsTranB.getString("CusPurNo_"), cdsTranB.getString("CusPurIt_"), "",
                            cdsTranB.getString("PartCode_"), -num);
                }

                // Totals are taken from the values just posted on the body row, not from the
                // input.
                boxOriAmount += cdsTranB.getDouble("BoxOriAmount_");
                toriAmount += cdsTranB.getDouble("OriAmount_");
            }

            // Applies every queued stock entry, from both deleted and saved lines, inside the same
            // transaction.
            um.execute();
            cdsTranB.first();
            // 第一笔单身交期与单头交期不同时，以第一笔单身交期更新单头
            if (!headIn.hasValue("OutDate_") && !cdsTranB.eof()
                    && cdsTranH.getDatetime("OutDate_").compareTo(cdsTranB.getDatetime("OutDate_")) != 0) {
                cdsTranH.edit();
                cdsTranH.setValue("OutDate_", cdsTranB.getString("OutDate_"));
                cdsTranH.post();
            }

            // 修改各项应收款
            cdsTranH.edit();
            // 单头取外币金额
            if (!isOrderCurrency) {
                cdsTranH.setValue("Amount_", toriAmount);
                cdsTranH.setValue("TOriAmount_", toriAmount);
            } else {
                cdsTranH.setValue("Amount_",
                        currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), toriAmount));
                cdsTranH.setValue("TOriAmount_",
                        currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                                toriAmount * cdsTranH.getDouble("ExRate_")));
            }
            // BoxAmount_ is replaced by the body sum, discarding the input value stored earlier.
            cdsTranH.setValue("BoxAmount_", boxOriAmount);
            cdsTranH.post();

            // Renumbers It_ to the cursor position before commit, closing gaps left by deleted
            // lines: 1, 3, 4 become 1, 2, 3.
            setBodyReindex(cdsTranB);
            tx.commit();
            // The returned DataSet carries the saved body rows, with the updated header values
            // copied into its head.
            cdsTranB.head().copyValues(cdsTranH.current());
            return cdsTranB.setState(1).disableStorage();
        } catch (TBNotSupportException e) {
            log.error(e.getMessage(), e);
            return fail(e.getMessage());
        }
    }

    /**
     * Sets each line's It_ to its record number, going through the rows in cursor order.
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * Finds the source OD line by order number, line number and part code. If its MKNos_ is
     * non-empty, the list is rebuilt without mkNo, and that list is written only when mkNo is
     * non-empty. For example, "MK1,MK2" with mkNo MK1 becomes "MK2". ODToMKNum_ always moves by
     * -num in that case. When the line is missing or MKNos_ is empty, nothing changes.
     */
    private void updateODMKNos(String cusPurNo, String cusPurIt, String mkNo, String partCode,
                               double num) {
        // 客户采购单号不是OD开头时不处理
        if (!cusPurNo.startsWith("OD")) {
            return;
        }
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "OrdB");
        dsB.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), cusPurNo, cusPurIt);
        dsB.add("and PartCode_='%s'", partCode);
        dsB.open();
        if (!dsB.eof()) {
            var mkNos = dsB.getString("MKNos_");
            if (!"".equals(mkNos)) {
                var items = mkNos.split(",");
                var arr = "";
                for (var item : items) {
                    if (!item.equals(mkNo))
                        arr += item + ",";
                }
                dsB.edit();
                if (!"".equals(mkNo)) {
                    if (!"".equals(arr)) {
                        // 去除末尾的","号，如：001,002, 返回 001,002
                        dsB.setValue("MKNos_", arr.substring(0, arr.length() - 1));
                    } else {
                        dsB.setValue("MKNos_", "");
                    }
                }
                dsB.setValue("ODToMKNum_", dsB.getDouble("ODToMKNum_") - num);
                dsB.post();
            }
        }
    }

    /**
     * Rejects the save if another draft OD order (Status_ 0 and not Final_) for the same customer
     * already carries this customer order number. The error names the first such order found.
     */
    private void checkCusPurNo(String cusOrdNo, String tbNo, String cusCode) throws DataQueryException {
        // 保存前，检查采购单号对应的其它销售单是否存在草稿，存在，提示并退出
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s ", "OrdH");
        cdsTmp.add("where CorpNo_='%s' and TB_='OD' and TBNo_<>'%s' and CusCode_='%s' ", getCorpNo(), tbNo,
                cusCode);
        cdsTmp.add("and CusOrdNo_='%s' and Status_=0 and Final_=0 ", cusOrdNo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            throw new DataQueryException(String.format("采购订单 %s 已存在草稿的销售订单 %s，不允许重复导入！", cusOrdNo,
                    cdsTmp.getString("TBNo_")));
        }
    }

    // 总成品生产订单操作
    private void checkPartBomLevel(String partCode) throws DataQueryException {
        // The part must exist for the corp, and a BomLevel_ of 0 rejects it from the production
        // order.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "PartInfo");
        ds.add("where CorpNo_='%s' and Code_='%s' ", getCorpNo(), partCode);
        ds.open();

        if (ds.eof())
            throw new DataQueryException(String.format("商品编号 %s 不存在！", partCode));

        if (ds.getInt("BomLevel_") == 0)
            throw new DataQueryException(String.format("商品 %s 为非制程品，不允许添加到生产订单！", partCode));
    }

    // 获取并校验代收企业
    private void validateFastCorpNo(String fastCorpNo) throws CusNotFindException, DataQueryException {
        // 代收企业为空时不检查
        if (!"".equals(fastCorpNo)) {
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            int salesMode = cl.get(fastCorpNo).orElseThrow(() -> new CusNotFindException(fastCorpNo)).getSalesMode_();
            // 代收企业必须为批发流程
            if (salesMode != 0) {
                throw new DataQueryException(
                        String.format("代收企业 %s 为零售流程，请您选择批发流程的代收企业！", cl.getOrDefault(CusInfoEntity::getShortName_, fastCorpNo)));
            }
        }
    }

    // 获取产商品串货备注信息
    private String getCusPartRemark(String cusCode, String partCode) {
        MongoQuery ds = new MongoQuery(this);
        ds.add("select * from %s ", MongoTable.getCusPart());
        ds.add("where corpNo_='%s' ", getCorpNo());
        ds.add("and cusCode_='%s' and partCode_='%s' ", cusCode, partCode);
        ds.open();
        return ds.eof() ? "" : ds.getString("remark_");
    }

    // 对客户商品的串货备注进行编辑
    private void checkCusPartRemark(String cusCode, String partCode, String remark) {
        MongoQuery ds = new MongoQuery(this);
        ds.add("select * from %s ", MongoTable.getCusPart());
        ds.add("where corpNo_='%s' ", getCorpNo());
        ds.add("and cusCode_='%s' and partCode_='%s' ", cusCode, partCode);
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("corpNo_", getCorpNo());
            ds.setValue("cusCode_", cusCode);
            ds.setValue("partCode_", partCode);
        } else {
            ds.edit();
        }
        ds.setValue("remark_", remark);
        ds.post();
    }

    /**
     * 校验商品优惠信息是否允许修改
     */
    private void validateDiscount(DataSet dataIn) throws CusNotFindException, WorkingException, PartNotFindException, DataValidateException {
        // total adds up the negated {03} line amounts for the discount-amount cap. discount is the
        // customer's default rate, which the checks below compare against each row.
        double total = 0;
        TVirtualProduct vp = new TVirtualProduct();
        var cusCode = dataIn.head().getString("CusCode_");
        var discount = getCusDiscount(cusCode);
        var currency = dataIn.head().getString("Currency_");
        var defCurrency = currencyRate.getDefaultCurrency(this);
        // 原价录入
        var price = new GetCusProductPrice(this, cusCode);
        // Prepares every part code before the loop so the price lookups below can be served from
        // one batch.
        dataIn.forEach(row -> price.prepare(row.getString("PartCode_")));
        dataIn.first();
        while (dataIn.fetch()) {
            // 检查单身仓别不能为空，多仓管理
            if (whs == TWHControl.whcBody) {
                DataValidateException.stopRun("单身仓别不允许为空", "".equals(dataIn.getString("CWCode_").trim()));
            }
            // 虚拟商品（{03}除外）及指定用户不做优惠检查
            if ((!vp.IsVirtual(dataIn.getString("PartCode_")) //
                    || "{03}".equals(dataIn.getString("PartCode_"))) //
                    && !"99000001".equals(this.getUserCode())) {
                // 原价录入
                double value;
                // The customer price is read in the order currency only when currency mode is on
                // and the order is not in the default currency. A value of 0 is treated below as
                // having no customer price.
                if (isOrderCurrency && !currency.equals(defCurrency)) {
                    value = price.of(dataIn.getString("PartCode_")).orGetCCPrice(currency, 0).get();
                } else {
                    value = price.of(dataIn.getString("PartCode_")).orGetCCPrice(0).get();
                }
                // 若员工没有允许修改优惠的权限，且业务员没有特价，则不允许修改优惠
                if (dataIn.getDouble("Discount_") == 0 && dataIn.getDouble("GoodUP_") == 0) {
                    dataIn.setValue("Discount_", 1);
                }
                // Without the coupon permission, a rate below 1 is rejected when there is no
                // customer price, no special-price number and the rate differs from the customer's
                // default. For example, a customer default of 0.9 against an entered 0.8 fails.
                if (!allowBCCouponInput && dataIn.getDouble("Discount_") < 1) {
                    DataValidateException.stopRun("您没有批发销售时给与客户临时优惠的权限，不允许执行！",
                            value == 0 //
                                    && "".equals(dataIn.getString("SPNo_")) //
                                    && discount != dataIn.getDouble("Discount_"));
                }

                // 检查当前的优惠金额是否满足管理员的要求
                if (allowBCCouponInput && allowMaxDiscountPrice > -1
                        && "{03}".equals(dataIn.getString("PartCode_"))) {
                    total -= dataIn.getDouble("OriAmount_");
                    DataValidateException.stopRun(String.format(
                                    "您当前的优惠累计金额%s已超出系统设置的最大允许优惠金额 %s，不允许执行！", total,
                                    allowMaxDiscountPrice),
                            total > allowMaxDiscountPrice);
                }

                // 检查当前的打折率是否满足管理员的要求
                if (allowBCMaxDiscount > 0 && allowBCMaxDiscount > dataIn.getDouble("Discount_")) {
                    DataValidateException.stopRun(
                            String.format("您当前的打折率 %s 低于系统设置的最大打折率，不允许执行！",
                                    dataIn.getString("Discount_")),
                            (value == 0 || value > 0 && value != dataIn.getDouble("OriUP_"))
                                    && "".equals(dataIn.getString("SPNo_"))
                                    && discount != dataIn.getDouble("Discount_"));
                }
            }
        }
    }

    // 取得客户资料的折扣率
    private double getCusDiscount(String cusCode) throws CusNotFindException {
        // Reads the customer's default discount rate from the batch entity cache, throwing when
        // the customer does not exist.
        var entity = EntityQuery.findBatch(this, CusInfoEntity.class).get(cusCode).orElse(null);
        if (entity == null)
            throw new CusNotFindException(cusCode);
        else
            return entity.getDiscount_();
    }

    /**
     * Rejects a null or empty customer code, then any code not found in cusinfo for the current
     * corp.
     */
    private void validateCusCode(String cusCode) throws DataValidateException {
        if (cusCode == null || "".equals(cusCode))
            throw new DataValidateException("客户代码不允许为空，请检查您的输入或退出系统再试一次！");
        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select Code_ from %s where CorpNo_=N'%s' and Code_=N'%s'", "cusinfo", getCorpNo(), cusCode);
        cdsCus.open();
        DataValidateException.stopRun("客户代码不存在，请检查您的输入或退出系统再试一次！", cdsCus.eof());
    }

    @Override
    public ISession getSession() {
        return session;
    }

    /**
     * Extension point called once for each input row in execute. It receives the body row being
     * edited and the header's proof_num_, so it can set extra columns before the row is posted.
     */
    public static interface TAppTranOD_modify_executeImpl extends PluginsImpl {

        void execute_appendToBodyExtend(IHandle handle, DataRow current, Double active_odd_num);
    }
}
