/*
 * Creates a new sales order (OD) or production order (MK) from an input DataSet whose head carries
 * the order header and whose rows carry the detail lines. setSession must run before execute,
 * because it loads the per-user discount options, the currency-menu flag and the warehouse mode
 * that validation reads. execute takes a corp-wide Redis lock and a transaction, then checks the
 * customer, the collection corp, discounts and append permission. It accepts or generates a
 * document number, writes one OrdH header row and one OrdB row per input row, queues stock MRP
 * updates for MK orders, and commits. The result holds the written detail rows, with the header
 * values copied into its head.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.corp.EnableAutoMRP;
import site.obvoro.common.admin.options.corp.ProduceModeSelect;
import site.obvoro.common.admin.options.user.AllowBCCouponInput;
import site.obvoro.common.admin.options.user.AllowBCMaxDiscount;
import site.obvoro.common.admin.options.user.AllowMaxDiscountPrice;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.bo.TVirtualProduct;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.utils.MRPAutoLocker;

@Component
@Scope("prototype")
public class TAppTranOD_append implements IService, IHandle {
    private static final Logger log = LoggerFactory.getLogger(TAppTranOD_append.class);
    private ISession session;
    /**
     * Only validateDiscount reads this field; execute fetches the same value into a local variable
     * of the same name.
     */
    private TWHControl whs;// 是否启用仓库、单身仓别
    private boolean allowBCCouponInput;// 是否允许批发时给予客户临时优惠[true:允许,false:不允许]
    /**
     * setSession stores -1 when the option is blank or not numeric, and validateDiscount applies
     * the coupon cap only when this is greater than -1.
     */
    private double allowMaxDiscountPrice;// 是否允许最大优惠金额
    /**
     * Defaults to 0, and the minimum-discount check in validateDiscount runs only when this is
     * greater than 0.
     */
    private double allowBCMaxDiscount;// 是否允许最大打折权限
    /**
     * True when the FrmCurrencyRate menu is enabled; validateDiscount then looks up prices in the
     * order's own currency when it differs from the default one.
     */
    private boolean isOrderCurrency;
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds a DataSet that carries only a message. The format is applied only when arguments are
     * passed, so fail("x %s", "a") gives "x a", while a bare message is stored unchanged.
     */
    public DataSet fail(String format, Object... args) {
        DataSet dataSet = new DataSet();
        if (args.length > 0) {
            dataSet.setMessage(String.format(format, args));
        } else {
            dataSet.setMessage(format);
        }
        return dataSet;
    }

    @Override
    public ISession getSession() {
        return session;
    }

    /**
     * Every option field used by execute and validateDiscount is loaded here, so this must be
     * called before execute.
     */
    public void setSession(ISession session) {
        this.session = session;
        allowBCCouponInput = AllowBCCouponInput.isOn(this);
        allowMaxDiscountPrice = Utils.strToDoubleDef(Application.getBean(AllowMaxDiscountPrice.class).getValue(this),
                -1);
        allowBCMaxDiscount = Utils
                .strToDoubleDef(Application.getBean(AllowBCMaxDiscount.class).getValue(this), 0);
        isOrderCurrency = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        whs = TWHControl.getWHControl(this);
    }

    // 新增销售订单
    public DataSet execute(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        // The lock key is built from the MRPAutoLocker name and the corp number plus "OD", so all
        // appends of one corp, whether OD or MK, run one at a time. try-with-resources closes both
        // the lock and the transaction, and the transaction is only committed at the end of the
        // happy path.
        try (Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), getCorpNo() + "OD");
             Transaction tx = new Transaction(this)) {
            // requestLock is given a wait of 3000; if the lock is not obtained, a WorkingException
            // carries the locker's message.
            if (!lock.requestLock("新增销售订单", 3000))
                throw new WorkingException(lock.message());
            // The head holds header fields and the rows hold detail lines; both are read
            // throughout execute.
            DataRow headIn = dataIn.head();

            // 主表资料检查
            if (headIn.getBoolean("Final_"))
                throw new WorkingException("调用错误，不能保存已生效的数据！");
            // 检查客户编码是否有效
            this.validateCusCode(headIn.getString("CusCode_"));
            // 检查代收企业编号是否正确
            this.validateFastCorpNo(headIn.getString("FastCorpNo_"));
            // 检查订单资料
            TBType tb = TBType.ofElse(headIn.getString("TB_"), TBType.OD);

            // 批发销售订单才需要验证
            if (tb == TBType.OD) {
                // 验证单据的优惠范围是否在合理空间
                this.validateDiscount(dataIn);
            }

            // 是否启用仓库、单身仓别
            TWHControl whs = TWHControl.getWHControl(this);

            // OD checks the wholesale sales-order permission and any other type checks the
            // production plan permission; stopRun throws when the user lacks append rights.
            PassportRecord ps = new PassportRecord(this,
                    tb == TBType.OD ? "sell.order.wholesale" : "make.plan.manage");
            DataValidateException.stopRun(
                    String.format("您没有%s新增权限，不允许新增单据！", tb == TBType.OD ? "销售订单" : "生产订单"),
                    !ps.isAppend());

            // 如果有提供主体公司则使用，否则自主生成
            String corpCode = headIn.hasValue("CostCorpNo_") ? headIn.getString("CostCorpNo_")
                    : ObvoroCommon.getBelongCorpCode(this);

            // A caller-supplied TBNo_ is kept as is. Otherwise a number is generated, including
            // the cost corp code when one is known. Either way, the duplicate checks below apply.
            String tbNo = null;
            if (headIn.hasValue("TBNo_")) {
                tbNo = headIn.getString("TBNo_");
            } else {
                // An empty corp code means no cost entity was given or found, so plain numbering
                // is used.
                if ("".equals(corpCode)) {
                    tbNo = BuildTBNo.CreateOfTB(this, tb);
                } else {
                    tbNo = BuildTBNo.CreateOfTB(this, tb, corpCode);
                }
            }

            // 检查客户订单号，防止客户订单出现重复订单
            this.checkCusOrdNo(headIn.getString("CusOrdNo_"), tbNo);

            // 产生主表数据
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", sqlText(getCorpNo()),
                    sqlText(tbNo));
            cdsTranH.open();
            // A header with the same corp and number aborts the call; this mainly matters for
            // caller-supplied numbers.
            if (!cdsTranH.eof()) {
                throw new DataQueryException(String.format("%s 已存在目标订单，不允许重复生成！", tbNo));
            }
            cdsTranH.append();
            cdsTranH.setValue("ERPID_", Utils.newGuid());
            // Only the listed header fields are copied from the input; money and date fields are
            // set one by one below.
            cdsTranH.copyRecord(headIn, new String[]{"CusCode_", "ManageNo_", "Remark_", "BankName_",
                    "FastCorpNo_", "CusOrdNo_", "FreightWay_", "Logistics_", "FastMail_",
                    "DeptCode_"});
            // The caller's ID_ is reused when present; otherwise a new GUID is used.
            cdsTranH.setValue("ID_", headIn.hasValue("ID_") ? headIn.getString("ID_") : Utils.newGuid());
            cdsTranH.setValue("TBDate_",
                    headIn.hasValue("TBDate_") ? headIn.getDatetime("TBDate_") : new FastDate());
            // New orders are always saved as drafts with Status_ 0 and Final_ false; input with
            // Final_ true was already rejected above.
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("PayType_", 1);
            if (headIn.hasValue("RecCode_"))
                cdsTranH.copyRecord(headIn, new String[]{"RecCode_"});
            // 如果收货单位不存在，那么收货单位等于客户
            if ("".equals(cdsTranH.getString("RecCode_").trim())) {
                // An empty receiver defaults to the customer code.
                cdsTranH.setValue("RecCode_", cdsTranH.getString("CusCode_"));
            }
            // 业务、销售员
            if (headIn.hasValue("SPCode_"))
                cdsTranH.setValue("SPCode_", headIn.getString("SPCode_"));
            cdsTranH.setValue("SalesCode_", headIn.getString("SalesCode_"));
            // An empty sales code falls back to the current user.
            if ("".equals(cdsTranH.getString("SalesCode_")))
                cdsTranH.setValue("SalesCode_", this.getUserCode());
            // 外币整单，整箱，现金，期票，转账，刷卡付款
            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
            cdsTranH.setValue("BoxAmount_", headIn.getDouble("BoxAmount_"));
            cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_"));
            cdsTranH.setValue("HistAmount_", headIn.getDouble("HistAmount_"));
            cdsTranH.setValue("BankAmount_", headIn.getDouble("BankAmount_"));
            cdsTranH.setValue("FastAmount_", headIn.getDouble("FastAmount_"));
            cdsTranH.setValue("Currency_", headIn.getString("Currency_"));
            cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_"));
            cdsTranH.setValue("Amount_", headIn.getDouble("Amount_"));
            cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TB_", tb.name());
            cdsTranH.setValue("TBNo_", tbNo);
            // When this config is on for an OD order, ManageNo_ is overwritten with the document
            // number. One corp gets a JH prefix, so number N becomes "JHN".
            boolean isCustomer = CorpConfig.createODTakeNoToManageNo(this);
            if (isCustomer && tb == TBType.OD) {
                cdsTranH.setValue("ManageNo_", tbNo);
                // 指定企业的管理编号规则为 JH+单号
                if ("214015".equals(this.getCorpNo())) {
                    cdsTranH.setValue("ManageNo_", "JH" + tbNo);
                }
            }
            // 指定企业专用：管理编号为空时取单号
            if ("224023".equals(this.getCorpNo())) {
                // For this corp, the document number is only a fallback and fills ManageNo_ just
                // when it is still empty.
                if (Utils.isEmpty(cdsTranH.getString("ManageNo_"))) {
                    cdsTranH.setValue("ManageNo_", tbNo);
                }
            }

            cdsTranH.setValue("SalesScale_", headIn.getDouble("SalesScale_"));
            cdsTranH.setValue("ERPControl_", 0);
            cdsTranH.setValue("Process_", 0);
            cdsTranH.setValue("Profit_", 0);
            cdsTranH.setValue("Integral_", 0);
            if (headIn.hasValue("InVine_"))
                cdsTranH.setValue("InVine_", headIn.getBoolean("InVine_"));
            // ToMK_ is 0 for OD and 1 for MK; each detail line repeats the same value.
            cdsTranH.setValue("ToMK_", tb == TBType.OD ? 0 : 1);
            // OutDate_ and MakeDate_ default to three days after today. PurDate_ is always today
            // plus three.
            if (headIn.hasValue("OutDate_"))
                cdsTranH.setValue("OutDate_", headIn.getFastDate("OutDate_"));
            else
                cdsTranH.setValue("OutDate_", new FastDate().inc(Datetime.DateType.Day, 3));
            if (headIn.hasValue("MakeDate_"))
                cdsTranH.setValue("MakeDate_", headIn.getFastDate("MakeDate_"));
            else
                cdsTranH.setValue("MakeDate_", new FastDate().inc(Datetime.DateType.Day, 3));

            cdsTranH.setValue("PurDate_", new FastDate().inc(Datetime.DateType.Day, 3));
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("AppUser_", getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            // 仓库
            cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
            cdsTranH.setValue("MakeToMK_", headIn.getBoolean("MakeToMK_"));
            cdsTranH.setValue("MakeNo_", headIn.getString("MakeNo_"));
            if (headIn.hasValue("ToDA_"))
                cdsTranH.setValue("ToDA_", headIn.getString("ToDA_"));

            // 启动MRP状态码
            if (tb == TBType.MK)
                cdsTranH.setValue("AutoMRP_", EnableAutoMRP.isOn(this));
            // 未启用仓别时，默认为仓库
            if (whs == TWHControl.whcNone)
                cdsTranH.setValue("WHCode_", "仓库");
            // 成本主体
            cdsTranH.setValue("CostCorpNo_", corpCode);
            // WHCode_ is read back after post; an empty value throws before commit, so nothing is
            // saved.
            cdsTranH.post();
            String whCode = cdsTranH.getString("WHCode_");
            if ("".equals(whCode))
                throw new WorkingException("仓别不允许为空");

            // 更新资料
            boolean updateWHCode = dataIn.fields().exists("WHCode_");
            BuildQuery f = new BuildQuery(this);
            // A maximum of 0 opens OrdB with no rows, which gives an empty set with the table
            // structure to append into.
            f.setMaximum(0);
            f.add("select * ");
            f.add("from %s", "OrdB");
            MysqlQuery cdsTranB = f.open();
            dataIn.first();
            // 指定企业需要按货品编码排列
            if ("131001".equals(this.getCorpNo())) {
                // For this corp, rows are sorted by part code before the loop assigns It_ from
                // recNo.
                dataIn.setSort(new String[] { "PartCode_" });
            }
            // 准备需要写入的后台
            UpdateManager um = new UpdateManager(this);
            // The stock book month comes from the header TBDate_, which may be the caller's date
            // rather than today.
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            // um collects MrpNumStockData for MK lines during the loop and runs them together once
            // all lines are posted.
            um.addBook(new StockTotalBook());

            // 是否启用产品模式
            boolean isOrderProduceMode = ProduceModeSelect.isTrue(this);

            // 过多一次提交，不允许超过500笔单身记录
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);
            // The size is checked before any line is written, so 501 rows are rejected outright.
            dataIn.first();
            while (dataIn.fetch()) {
                if (dataIn.getBoolean("Final_"))
                    throw new WorkingException("不允许直接生效单据内容！");
                // OD lines need Num_ > 0 and MK lines need MakeNum_ > 0. Any other type throws
                // TBNotSupportException, which the catch below turns into a message DataSet.
                if (tb == TBType.OD) {
                    if (dataIn.getDouble("Num_") <= 0)
                        throw new WorkingException("订购数量不允许为0");
                } else if (tb == TBType.MK) {
                    if (dataIn.getDouble("MakeNum_") <= 0)
                        throw new WorkingException("数量不允许为0");
                } else {
                    throw new TBNotSupportException(headIn.getString("TB_"));
                }

                cdsTranB.append();
                // It_ is the row's position in dataIn, after any sort.
                cdsTranB.setValue("It_", dataIn.recNo());
                // CorpNo_, TBNo_ and Final_ come from the posted header, so every line matches its
                // header.
                cdsTranB.copyRecord(cdsTranH.current(), new String[]{"CorpNo_", "TBNo_", "Final_"});
                cdsTranB.copyRecord(dataIn.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_",
                        "Unit1_", "SpareNum_", "CusPurNo_", "CusPurIt_", "CurStock_", "UPControl_",
                        "GoodUP_", "Discount_", "OriUP_", "OriAmount_", "BoxOriUP_", "BoxOriAmount_",
                        "Remark_", "MakeNum_", "InNum_"});
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("SPNo_", dataIn.getString("SPNo_"));// 成本处理单号
                // A zero Rate1_ means no second unit. Rate1_ becomes 1 and Num1_ equals Num_, so
                // Num_ 10 gives Num1_ 10.
                if (dataIn.getDouble("Rate1_") != 0) {
                    cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
                } else {
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
                }
                if (updateWHCode)
                    cdsTranB.setValue("WHCode_", dataIn.getString("WHCode_"));
                // 仓别
                switch (whs) {
                    // In body mode each line must carry its own CWCode_. In none or head mode,
                    // each line takes the header warehouse read after post.
                    case whcBody:
                        if (!"".equals(Utils.trim(dataIn.getString("CWCode_"))))
                            cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_"));
                        else
                            throw new WorkingException("单身仓别不允许为空");
                        break;
                    case whcNone:
                    case whcHead:
                        cdsTranB.setValue("CWCode_", whCode);
                        break;
                    default:
                        break;
                }
                // A line's OutDate_ is the header TBDate_ plus three days, not the header
                // OutDate_. An order dated day D gets D+3.
                cdsTranB.setValue("OutDate_", cdsTranH.getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                // Shipping, return, cost and finish counters all start at zero on a new line.
                cdsTranB.setValue("OutNum_", 0);
                cdsTranB.setValue("SpareOut_", 0);
                cdsTranB.setValue("RetNum_", 0);
                cdsTranB.setValue("CostUP_", 0);
                cdsTranB.setValue("Finish_", 0);
                cdsTranB.setValue("MKFinish_", 0);
                cdsTranB.setValue("ToMK_", tb == TBType.OD ? 0 : 1);
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                // 订单生产模式下，销售订单的单身不参与MRP
                if (tb == TBType.OD && isOrderProduceMode)
                    cdsTranB.setValue("MRPDisable_", true);
                cdsTranB.post();

                // 更新后台
                if (tb == TBType.MK) {
                    // Only MK lines feed the stock book, each with the header date, the line
                    // warehouse, the part and MakeNum_.
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setMakeNum(cdsTranB.getDouble("MakeNum_"));
                }
            }

            // 处理多个后台的批次执行
            um.execute();
            // 返回内容
            cdsTranB.head().copyValues(cdsTranH.current());
            // Commit happens only after um.execute. Any exception thrown earlier leaves the try
            // block without a commit.
            tx.commit();
            return cdsTranB.setState(1).disableStorage();
        } catch (TBNotSupportException e) {
            // Only TBNotSupportException is turned into a failure DataSet; every other exception
            // propagates to the caller.
            log.error(e.getMessage(), e);
            return fail(e.getMessage());
        }
    }

    /**
     * 检查是否有同客户订单号的订单，不允许订单重复
     */
    private void checkCusOrdNo(String cusOrdNo, String tbNo) throws WorkingException {
        // Duplicate checking applies only to non-empty customer order numbers that start with DE.
        if ("".equals(cusOrdNo))
            return;
        // 只检查以 DE 开头的客户订单号
        if (!cusOrdNo.startsWith("DE"))
            return;

        MysqlQuery ds = new MysqlQuery(this);
        // One row is enough to prove a duplicate exists.
        ds.setMaximum(1);
        ds.add("select TBNo_ from %s", "OrdH");
        // The search covers OD orders of this corp other than the current number, with Status_
        // above -1.
        ds.add("where CorpNo_='%s' and TB_='OD' and TBNo_<>'%s'", sqlText(this.getCorpNo()), sqlText(tbNo));
        ds.add("and CusOrdNo_='%s' and Status_>-1", sqlText(cusOrdNo));
        ds.open();
        if (!ds.eof()) {
            throw new WorkingException(String.format("客户订单 %s 已存在其它有效销售订单 %s，不允许重复生成！", cusOrdNo, ds.getString("TBNo_")));
        }
    }

    // 检查代收企业编号是否正确
    private void validateFastCorpNo(String fastCorpNo) throws WorkingException, CusNotFindException {
        // A blank value means no collection corp, so nothing is checked.
        if (!"".equals(fastCorpNo)) {
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // An unknown code throws CusNotFindException. A sales mode other than 0 is rejected,
            // and the message uses the cached short name when available.
            int salesMode = cl.get(fastCorpNo).orElseThrow(() -> new CusNotFindException(fastCorpNo))
                    .getSalesMode_();
            if (salesMode != 0) {
                throw new WorkingException(String.format("代收企业 %s 为零售流程，请您选择批发流程的代收企业！",
                        cl.getOrDefault(CusInfoEntity::getShortName_, fastCorpNo)));
            }
        }
    }

    // 验证优惠范围是否在合理空间
    private void validateDiscount(DataSet dataIn)
            throws CusNotFindException, WorkingException, PartNotFindException, DataValidateException {
        // total adds up the negated OriAmount_ of {03} lines. Lines of -30 and -50 give 80, which
        // is compared with allowMaxDiscountPrice.
        double total = 0; // 统一计算当前单据的优惠金额
        TVirtualProduct vp = new TVirtualProduct();
        String cusCode = dataIn.head().getString("CusCode_");
        // 获取客户对应信息的系统默认价格比例
        double discount = this.getCusDiscount(cusCode);
        String currency = dataIn.head().getString("Currency_");
        String defCurrency = currencyRate.getDefaultCurrency(this);

        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
        dataIn.forEach(row -> {
            // All part codes are registered first so that price.of in the loop can answer from the
            // prepared set.
            price.prepare(row.getString("PartCode_"));
        });
        dataIn.first();
        while (dataIn.fetch()) {
            // Body warehouse mode is checked here as well, before any prices are looked up.
            if (whs == TWHControl.whcBody && "".equals(dataIn.getString("CWCode_").trim()))
                throw new WorkingException("单身仓别不允许为空");
            // 不考虑虚品的单价检查，但需求检查优惠券的最大优惠金额（由系统管理员设置），为了合法性验证通过，故[{03}]回传给客户端的数据指定单价为0
            if (vp.IsVirtual(dataIn.getString("PartCode_")) && !"{03}".equals(dataIn.getString("PartCode_")))
                continue;
            // 指定用户忽略校验
            if ("15202510".equals(this.getUserCode()))
                continue;

            // 获取客户对应货品的指定单价
            double value;
            // The foreign-currency price is used only when the currency menu is on and the order
            // currency differs from the default. A missing price comes back as 0.
            if (isOrderCurrency && !currency.equals(defCurrency)) {
                value = price.of(dataIn.getString("PartCode_")).orGetCCPrice(currency, 0).get();
            } else {
                value = price.of(dataIn.getString("PartCode_")).orGetCCPrice(0).get();
            }
            // 确定货品折扣
            if (dataIn.getDouble("Discount_") == 0 && dataIn.getDouble("GoodUP_") == 0)
                dataIn.setValue("Discount_", 1);
            // The line before this writes Discount_ 1 into dataIn when both Discount_ and GoodUP_
            // are 0, and execute later copies that value into OrdB. Without the coupon right, a
            // discount below 1 on a part with no price and no SPNo_ is rejected unless it equals
            // the customer default. With a default of 0.9, a line at 0.8 fails and a line at 0.9
            // passes.
            if (!allowBCCouponInput && dataIn.getDouble("Discount_") < 1 && value == 0
                    && "".equals(dataIn.getString("SPNo_")) && discount != dataIn.getDouble("Discount_")) {
                throw new WorkingException("您没有批发销售时给予客户临时优惠的权限，不允许执行！");
            }
            // The cap is checked after each {03} line, so the error reports the running total at
            // the first line that crosses it.
            if (allowBCCouponInput && allowMaxDiscountPrice > -1 && "{03}".equals(dataIn.getString("PartCode_"))) {
                total -= dataIn.getDouble("OriAmount_");
                if (total > allowMaxDiscountPrice)
                    throw new WorkingException(String.format("您当前的优惠累计金额%s已超出系统设置的最大允许优惠金额 %s，不允许执行！",
                            total, allowMaxDiscountPrice));
            }
            // With a minimum of 0.8 set, a line at 0.7 is rejected when its price is missing or
            // differs from OriUP_, it has no SPNo_, and 0.7 is not the customer default.
            if (allowBCMaxDiscount > 0 && allowBCMaxDiscount > dataIn.getDouble("Discount_")
                    && (value == 0 || (value > 0 && value != dataIn.getDouble("OriUP_")))
                    && "".equals(dataIn.getString("SPNo_")) && discount != dataIn.getDouble("Discount_")) {
                throw new WorkingException(
                        String.format("您当前的打折率 %s 低于系统设置的最大打折率，不允许执行！", dataIn.getString("Discount_")));
            }
        }
    }

    private double getCusDiscount(String cusCode) throws CusNotFindException {
        // The customer is read through the batch entity cache rather than a direct query.
        CusInfoEntity entity = EntityQuery.findBatch(this, CusInfoEntity.class).get(cusCode).get();
        if (entity == null)
            throw new CusNotFindException(cusCode);
        return entity.getDiscount_();
    }

    /**
     * 验证客户编码是否存在，是否正确
     *
     * @param cusCode 客户编码
     */
    private void validateCusCode(String cusCode) throws WorkingException {
        // A null or empty code is rejected before any query runs.
        if (cusCode == null || "".equals(cusCode))
            throw new WorkingException("客户代码不允许为空，请检查您的输入或退出系统再试一次！");
        MysqlQuery cdsCus = new MysqlQuery(this);
        // Both values go through sqlText before being placed in the N'' literals.
        cdsCus.add("select Code_ from %s where CorpNo_=N'%s' and Code_=N'%s'", "cusinfo",
                sqlText(this.getCorpNo()), sqlText(cusCode));
        cdsCus.open();
        if (cdsCus.eof()) {
            throw new WorkingException("客户代码不存在，请检查您的输入或退出系统再试一次！");
        }
    }

    /**
     * Doubles each backslash and each single quote so values can sit inside quoted SQL literals;
     * a'b becomes a''b. Null passes through as null.
     */
    private static String sqlText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
