/*
 * Saves retail sale bills of type BE, either as a new bill (append) or as an edit of a draft bill
 * (modify), into the TranB2H header table and the TranB2B line table. The constructor takes the
 * caller's input (header row plus line rows), permission options and the warehouse mode once, and
 * both entry points share that state. Each entry point first runs the same checks (customer and
 * member card, collecting company, discount limits), then writes header and lines inside one
 * transaction. It echoes the saved rows into dataOut and pushes the header through PushMallB2C
 * only after commit. Modify also holds a lock keyed by corp and bill number, renumbers lines and
 * relinks security-code records.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import site.obvoro.common.admin.options.corp.BEDefaultBankAccount;
import site.obvoro.common.admin.options.user.AllowCouponInput;
import site.obvoro.common.admin.options.user.AllowMaxDiscount;
import site.obvoro.common.admin.options.user.AllowMaxDiscountPrice;
import site.obvoro.common.admin.options.user.SetTBSortAgain;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Tranb2h;
import site.obvoro.common.core.other.PushMallB2C;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.entity.VipCardEntity;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.bo.TVirtualProduct;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.services.GetVipProductPrice;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.taobao.qimen.QimenOrderAction;

/**
 * @level 业务层
 */
@LastModified(name = "王明", date = "2023-12-20")
public class TranBESave extends CustomService {
    /**
     * Header row of the caller's input; it is the head of the same DataSet held in dataIn, so both
     * fields read one input.
     */
    private DataRow headIn;
    /**
     * Warehouse mode: whcNone replaces the header warehouse with a fixed value, whcBody takes each
     * line's own CWCode_, and any other mode applies the header WHCode_ to every line.
     */
    private TWHControl whs;
    private DataSet dataIn;
    private boolean allowCouponInput;    // 准许录入优惠券
    /**
     * Falls back to -1 when the option is not numeric, and validateDiscount skips the coupon-total
     * cap unless the value is above -1.
     */
    private double allowMaxDiscountPrice;    // 优惠金额上限额
    /**
     * Falls back to 0 when the option is not numeric, and validateDiscount checks line rates
     * against it only when it is above 0.
     */
    private double allowMaxDiscount;    // 最大打折率
    private String userCode;
    /**
     * Holds the trimmed input bill number; append must receive it empty and then replaces it with
     * the generated number, which saveBodyItem and the security updates read later.
     */
    private String tbNo;

    /**
     * Reads every option and input value once here, so append and modify see the same snapshot
     * even though validateDiscount later edits Discount_ on the input rows.
     */
    public TranBESave(CustomService owner) {
        super.init(owner, true);
        this.headIn = this.dataIn().head();
        this.dataIn = this.dataIn();
        this.allowCouponInput = AllowCouponInput.isOn(this);
        this.allowMaxDiscountPrice = Utils.strToDoubleDef(Application.getBean(AllowMaxDiscountPrice.class).getValue(this), -1);
        this.allowMaxDiscount = Utils.strToDoubleDef(Application.getBean(AllowMaxDiscount.class).getValue(this), 0);
        this.whs = TWHControl.getWHControl(this);
        this.userCode = getUserCode();
        this.tbNo = headIn.getString("TBNo_").trim();   // 单号
    }

    /**
     * 新增单据
     *
     * @throws DataValidateException 验证异常
     * @throws CusNotFindException   货款接收单位不存在
     * @throws PartNotFindException  商品不存在
     */
    public boolean append() throws DataValidateException, CusNotFindException, PartNotFindException {

        // The user code 15202510 may change existing bills only within the limits in modifyBody,
        // and may never create one.
        if ("15202510".equals(this.userCode)) {
            throw new DataValidateException("\u6b64\u5e10\u53f7\u4e3a\u6536\u94f6\u4eba\u5458\u4e13\u7528\uff0c\u4e0d\u5141\u8bb8\u589e\u52a0\u5355\u636e\uff01");
        }

        // Bill numbers are always generated, so a non-empty input number is rejected.
        if (!"".equals(tbNo))
            throw new DataValidateException("\u7cfb\u7edf\u6682\u4e0d\u652f\u6301\u81ea\u5b9a\u4e49\u5355\u53f7\uff01");

        // 验证是否全部已记载
        if (headIn.getBoolean("Final_"))
            throw new DataValidateException("\u8c03\u7528\u9519\u8bef\uff0c\u4e0d\u80fd\u4fdd\u5b58\u5df2\u751f\u6548\u7684\u6570\u636e\uff01");

        // 默认仓别控制
        String cwCode = whs == TWHControl.whcNone ? "\u4ed3\u5e93" : headIn.getString("WHCode_");
        // An empty header warehouse can only happen when the mode is not whcNone, because whcNone
        // substitutes a fixed value.
        if ("".equals(cwCode))
            throw new DataValidateException("\u4ed3\u522b\u4e0d\u5141\u8bb8\u4e3a\u7a7a");

        // 判断当前会员是否有权限进行销售、积分抵扣
        validateCusVip(headIn.getString("CusCode_"), headIn.getString("CardNo_"));

        // 判断当前代收企业是否是批发流程，若有则不许保存
        validateFastCorpNo(headIn.getString("FastCorpNo_"));

        // 优惠点数、打折限制
        validateDiscount();

        // All rows below are written in one transaction; an exception thrown before tx.commit()
        // leaves the try block without committing.
        try (Transaction tx = new Transaction(this)) {
            // 生成零售单据的单头
            tbNo = BuildTBNo.CreateOfTB(this, TBType.BE);
            // Confirms the generated number is not already used in TranB2H for this corp before
            // inserting the header.
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB2H", this.getCorpNo(), tbNo);
            cdsTranH.open();
            if (!cdsTranH.eof())
                throw new DataValidateException(String.format("\u7cfb\u7edf\u9519\u8bef\uff1a\u81ea\u52a8\u751f\u6210\u7684\u5355\u53f7 %s \u5df2\u5b58\u5728\uff01", tbNo));
            cdsTranH.append();
            cdsTranH.setValue("AppUser_", getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            // Copies the listed header fields from input, and the explicit setValue calls below
            // then override or add the computed ones.
            cdsTranH.copyRecord(headIn, new String[]{"ID_", "TBDate_", "SalesCode_", "ManageNo_", "RecCode_", "CusCode_"
                    , "Status_", "Currency_", "ExRate_", "TOriAmount_", "Logistics_", "FastMail_", "FastCorpNo_", "Final_"
                    , "Tax_", "PayType_", "OrdType_", "OrderChannel_", "CardNo_", "Address_", "Tel_", "Contact_"
            });
            // An empty receiving code defaults to the customer code.
            if ("".equals(Utils.trim(cdsTranH.getString("RecCode_"))))
                cdsTranH.setValue("RecCode_", cdsTranH.getString("CusCode_"));
            cdsTranH.setValue("WorthCash_", headIn.getDouble("WorthCash_"));
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("PayAmount_", headIn.getDouble("PayAmount_"));
            cdsTranH.setValue("GiveAmount_", headIn.getDouble("GiveAmount_"));
            cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_"));
            cdsTranH.setValue("BankName_", headIn.getString("BankName_"));
            cdsTranH.setValue("HistAmount_", headIn.getDouble("HistAmount_"));
            cdsTranH.setValue("BankAmount_", headIn.getDouble("BankAmount_"));
            cdsTranH.setValue("FastAmount_", headIn.getDouble("FastAmount_"));
            cdsTranH.setValue("TB_", TBType.BE.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("ERPControl_", 0);
            // A positive WorthCash_ is subtracted from the input total, so 100 with WorthCash_ 5
            // is stored as 95 before postage is considered.
            if (cdsTranH.getDouble("WorthCash_") > 0)
                cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_") - cdsTranH.getDouble("WorthCash_"));
            // PostFee_ and Wight_ are optional in the input and are stored as 0 when the field is
            // absent.
            if (dataIn.head().exists("PostFee_")) {
                cdsTranH.setValue("PostFee_", headIn.getDouble("PostFee_"));
            } else {
                cdsTranH.setValue("PostFee_", 0);
            }
            // Postage is added to the total set above. For example, 100 with WorthCash_ 5 and
            // PostFee_ 8 gives 103.
            if (cdsTranH.getDouble("PostFee_") != 0)
                cdsTranH.setValue("TOriAmount_", cdsTranH.getDouble("TOriAmount_") + cdsTranH.getDouble("PostFee_"));
            cdsTranH.setValue("Profit_", 0);
            if (dataIn.head().exists("Wight_")) {
                cdsTranH.setValue("Wight_", headIn.getDouble("Wight_"));
            } else {
                cdsTranH.setValue("Wight_", 0);
            }
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            cdsTranH.setValue("WHCode_", cwCode);

            // 下推单号
            cdsTranH.setValue("BillNo_", "");

            // 抛转状态
            cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
            cdsTranH.setValue("OrderChannel_", headIn.getString("OrderChannel_"));
            cdsTranH.setValue("ShopCode_", headIn.getString("ShopCode_"));
            cdsTranH.setValue("OwnerCode_", headIn.getString("OwnerCode_"));
            cdsTranH.setValue("OutOrderCode_", headIn.getString("OutOrderCode_"));

            // 奇门订单 OAID
            cdsTranH.setValue("QimenOaid_", headIn.getString("QimenOaid_"));
            // Address and area fields overwrite the copied values only when the input has a value,
            // so empty input keeps what copyRecord set.
            if (headIn.hasValue("Address_"))
                cdsTranH.setValue("Address_", headIn.getString("Address_"));
            if (headIn.hasValue("Area1_"))
                cdsTranH.setValue("Area1_", headIn.getString("Area1_"));
            if (headIn.hasValue("Area2_"))
                cdsTranH.setValue("Area2_", headIn.getString("Area2_"));
            if (headIn.hasValue("Area3_"))
                cdsTranH.setValue("Area3_", headIn.getString("Area3_"));
            if (headIn.hasValue("Area4_"))
                cdsTranH.setValue("Area4_", headIn.getString("Area4_"));
            if (headIn.hasValue("Area5_"))
                cdsTranH.setValue("Area5_", headIn.getString("Area5_"));
            cdsTranH.post();

            // 生成新的零售单身
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // Opened on the freshly generated number, so it starts empty and each appended row is
            // a new line.
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB2B", this.getCorpNo(), tbNo);
            cdsTranB.open();
            // Rejects input with more than 500 lines; the header already posted above is inside
            // the uncommitted transaction.
            DataValidateException.stopRun("\u5355\u8eab\u8bb0\u5f55\u8d85\u8fc7500\u7b14\uff0c\u4e0d\u5141\u8bb8\u4fdd\u5b58\uff0c\u8bf7\u60a8\u5206\u591a\u5f20\u5355\u636e\u4fdd\u5b58\uff01", dataIn.size() > 500);
            dataIn.first();
            while (!dataIn.eof()) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // Line numbers follow the row position in this query, so input rows are numbered
                // in their input order.
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.copyRecord(dataIn.current(), new String[]{"PartCode_", "CusPart_", "Desc_", "Spec_", "Unit_"
                        , "Unit1_", "SpareNum_", "GoodUP_", "Discount_", "CostUP_", "OriUP_", "OriAmount_", "CurStock_"
                        , "UPControl_", "Remark_", "Final_"
                });
                // A line with both Discount_ and GoodUP_ at 0 is stored with Discount_ 1, the same
                // default validateDiscount applies.
                if (dataIn.getDouble("Discount_") == 0 && dataIn.getDouble("GoodUP_") == 0)
                    cdsTranB.setValue("Discount_", 1);

                // 未提供 Unit1_ 值时，从商品资料取值
                DataRow row = dataIn.current();
                // When the input row has no Unit1_ field, description, spec, units, prices and
                // stock come from the product record, and a missing product raises
                // PartNotFindException.
                if (!row.exists("Unit1_")) {
                    String partCode = row.getString("PartCode_");
                    PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode).orElseThrow(() -> new PartNotFindException(partCode));
                    cdsTranB.setValue("Desc_", item.getDesc_());
                    cdsTranB.setValue("Spec_", item.getSpec_());
                    cdsTranB.setValue("Unit1_", item.getBoxUnit_());
                    cdsTranB.setValue("Unit_", item.getUnit_());
                    cdsTranB.setValue("Rate1_", item.getBoxNum_());
                    cdsTranB.setValue("GoodUP_", item.getListUP_());
                    cdsTranB.setValue("CostUP_", item.getCostUP_());
                    // 赠品数量置为0
                    cdsTranB.setValue("SpareNum_", 0);
                    // The discount rate is derived as sale price over list price, for example
                    // OriUP_ 8 with list price 10 gives 0.8, rounded by roundTo with -4.
                    cdsTranB.setValue("Discount_", Utils.roundTo(row.getDouble("OriUP_") / item.getListUP_(), -4));
                    // 写入库存
                    cdsTranB.setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), row.getString("PartCode_")));
                }

                // 写入仓别，非单身控制仓别时以表头为准，否则以单身为准
                String str = whs != TWHControl.whcBody ? cwCode : dataIn.getString("CWCode_").trim();
                if ("".equals(str))
                    throw new DataValidateException("\u5355\u8eab\u4ed3\u522b\u4e0d\u5141\u8bb8\u4e3a\u7a7a");
                cdsTranB.setValue("CWCode_", str);

                if (dataIn.current().exists("AllowDiscount_")) {
                    cdsTranB.setValue("AllowDiscount_", dataIn.getInt("AllowDiscount_"));
                }
                if (dataIn.current().exists("AllowDiscount_")) {
                    cdsTranB.setValue("AllowDiscount_", dataIn.getInt("AllowDiscount_"));
                }
                cdsTranB.setValue("SPNo_", dataIn.getString("SPNo_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                // A zero Rate1_ means no box conversion: the rate is stored as 1 and the box
                // quantity equals Num_.
                if (dataIn.getDouble("Rate1_") != 0) {
                    cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
                } else {
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
                }
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.post();
                dataIn.next();
            }
            // The caller receives the header and lines as saved, including the generated number
            // and line numbers.
            this.dataOut().head().copyValues(cdsTranH.current());
            this.dataOut().appendDataSet(cdsTranB);
            String manageNo = cdsTranH.getString("ManageNo_");
            // Only bills with a ManageNo_ get an order-history entry through QimenOrderAction.
            if (!Utils.isEmpty(manageNo)) {
                QimenOrderAction.订单创建.appendHistory(this, manageNo, String.format("\u96f6\u552e\u5355 %s \u521b\u5efa\u6210\u529f", tbNo));
            }
            tx.commit();// 提交事务
            // The push runs after commit, so it is skipped whenever the save throws.
            PushMallB2C.appendTranB2H(this.getSession(), cdsTranH.current());
            return true;
        }
    }

    /**
     * 批发代收款企业校验，对方为批发流程时不允许保存
     * <p>
     * fastCorpNo 代收款企业账号
     */
    private void validateFastCorpNo(String fastCorpNo) throws DataValidateException, CusNotFindException {
        if (!"".equals(fastCorpNo)) {
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            int salesMode = cl.get(fastCorpNo).orElseThrow(() -> new CusNotFindException(fastCorpNo)).getSalesMode_();
            if (salesMode != 1)
                throw new DataValidateException(String.format(
                        "\u4ee3\u6536\u4f01\u4e1a %s \u4e3a\u6279\u53d1\u6d41\u7a0b\uff0c\u8bf7\u60a8\u9009\u62e9\u96f6\u552e\u6d41\u7a0b\u7684\u4ee3\u6536\u4f01\u4e1a\uff01", cl.getOrDefault(CusInfoEntity::getShortName_, fastCorpNo)));
        }
    }

    /**
     * 修改单据
     *
     * @throws TBNoNotFindException  单号不存在
     * @throws CusNotFindException   货款接收单位不存在
     * @throws DataValidateException 验证异常
     */
    public boolean modify() throws TBNoNotFindException, CusNotFindException, DataValidateException {
        // Unlike append, modify needs an existing bill number.
        if ("".equals(tbNo))
            throw new DataValidateException("\u4fee\u6539\u5355\u636e\u65f6\uff0c\u5fc5\u987b\u63d0\u4f9b\u5355\u53f7\uff01");

        // 验证是否全部已记载
        if (headIn.getBoolean("Final_"))
            throw new DataValidateException("\u8c03\u7528\u9519\u8bef\uff0c\u4e0d\u80fd\u4fdd\u5b58\u5df2\u751f\u6548\u7684\u6570\u636e\uff01");

        // 货款接收单位与客户代码不能相同
        if (headIn.getString("FastCorpNo_").equals(headIn.getString("CusCode_")))
            throw new DataValidateException("\u4ee3\u6536\u4f01\u4e1a\u4e0d\u80fd\u4e0e\u5ba2\u6237\u4ee3\u7801\u76f8\u540c");

        // 默认仓别控制
        String whCode = whs == TWHControl.whcNone ? "\u4ed3\u5e93" : headIn.getString("WHCode_");
        if ("".equals(whCode)) {
            throw new DataValidateException("\u4ed3\u522b\u4e0d\u5141\u8bb8\u4e3a\u7a7a");
        }

        // 判断当前会员是否有权限进行销售、积分抵扣
        validateCusVip(headIn.getString("CusCode_"), headIn.getString("CardNo_"));

        // 判断当前代收企业是否是批发流程，若有则不许保存
        validateFastCorpNo(headIn.getString("FastCorpNo_"));

        // 优惠点数、打折率限制
        validateDiscount();

        // The lock key joins corp and bill number with a dot, e.g. corp A1 and bill BE001 give
        // "A1.BE001", so only saves of the same bill wait on each other.
        String key = String.join(".", getCorpNo(), tbNo);
        try (Locker lock = new Locker(TranBESave.class.getSimpleName(), key); Transaction tx = new Transaction(this)) {
            //加锁
            if (!lock.requestLock("saveHead", 3000)) {
                throw new RuntimeException("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u91cd\u65b0\u64cd\u4f5c");
            }

            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB2H", this.getCorpNo(), safe(tbNo));
            dsH.open();
            if (dsH.eof())
                throw new TBNoNotFindException(tbNo);
            // 只允许在草稿单据中修改
            if (dsH.getInt("Status_") != 0)
                throw new DataValidateException("\u53ea\u6709\u5728\u8349\u7a3f\u5355\u636e\u624d\u53ef\u4ee5\u8fdb\u884c\u4fee\u6539\u4fdd\u5b58\uff01");

            this.saveHead(dsH, whCode);
            MysqlQuery dsB = new MysqlQuery(this);
            dsB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB2B", this.getCorpNo(), safe(tbNo));
            dsB.open();
            // Returns the sum of OriAmount_ over the saved lines, which replaces whatever header
            // total saveHead wrote.
            double tOriAmount = modifyBody(dsB, whCode);

            // 更新单头原币总金额
            EntityOne.open(this, Tranb2h.class, tbNo).update(item -> item.setTOriAmount_(tOriAmount));
            dsH.edit();
            dsH.setValue("TOriAmount_", tOriAmount);
            dsH.post();

            // 重新排序
            this.setBodyReIndex(dsB);
            // 处理扫码防伪，防伪码不存在时不允许保存
            if (headIn.hasValue("SecurityCode_") && headIn.hasValue("SecurityPart_")) {
                String securityCode = headIn.getString("SecurityCode_");
                String securityPart = headIn.getString("SecurityPart_");
                // It_ stays empty when no line carries the security part code.
                String it = "";
                dsB.first();
                if (dsB.locate("PartCode_", securityPart)) {
                    it = dsB.getString("It_");
                }
                this.updateSecurityBE(tbNo, it, securityCode, securityPart, dsH.getFastDate("TBDate_").getDate(),
                        dsH.getString("CardNo_"), dsH.getString("TB_"));

                // 更新其它品项的防伪记录序号
                dsB.first();
                // Lines of other parts may have been renumbered, so their existing security
                // records for this bill are moved to the new It_.
                while (dsB.fetch()) {
                    if (!securityPart.equals(dsB.getString("PartCode_"))) {
                        updateSecurityIt(tbNo, dsB.getString("It_"), dsB.getString("PartCode_"));
                    }
                }
            }
            this.dataOut().head().copyValues(dsH.current());
            this.dataOut().appendDataSet(dsB);
            tx.commit(); // 提交事务
            PushMallB2C.updateTranB2H(this.getSession(), dsH.current());
            return true;
        }
    }

    // 转义 SQL 字符串中的特殊字符
    private static String safe(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Sets the item number on every partsecurity row linked to this bill and part, and on every
     * matching transecurity row; finding no rows changes nothing.
     */
    private void updateSecurityIt(String tbNo, String it, String partCode) {
        // 更新partsecurity.BCIt_
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BCNo_='%s'", getCorpNo(), safe(tbNo));
        ds.add("and PartCode_='%s'", safe(partCode));
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("BCIt_", it);
            ds.post();
        }

        // 更新transecurity.It_
        MysqlQuery ds2 = new MysqlQuery(this);
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", getCorpNo(), safe(tbNo), safe(partCode));
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("It_", it);
            ds2.post();
        }
    }

    /**
     * The security code must exist in partsecurity for this corp or the save is rejected. The
     * record is then linked to this bill and item, and a transecurity row is inserted only when
     * none exists yet for the same bill, item and code, so repeated saves add no duplicates.
     */
    private void updateSecurityBE(String tbNo, String it, String securityCode, String securityPart, String tbDate, String cardNo, String tb) throws DataValidateException {
        // 更新partsecurity.BCNo_、BCIt_
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and SecurityCode_='%s'", safe(securityCode));
        ds.open();
        DataValidateException.stopRun(String.format("\u4e0d\u5b58\u5728\u6b64\u9632\u4f2a\u7801 %s\uff01", securityCode), ds.eof());
        ds.edit();
        ds.setValue("BCNo_", tbNo);
        ds.setValue("BCIt_", it);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        MysqlQuery ds2 = new MysqlQuery(this);
        ds2.setMaximum(1);
        ds2.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", this.getCorpNo(), safe(tbNo));
        ds2.add("and It_='%s' and SecurityCode_='%s'", safe(it), safe(securityCode));
        ds2.open();
        if (ds2.eof()) {
            ds2.append();
            ds2.setValue("CorpNo_", this.getCorpNo());
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("ObjCode_", cardNo);
            ds2.setValue("TB_", tb);
            ds2.setValue("TBNo_", tbNo);
            ds2.setValue("It_", it);
            ds2.setValue("PartCode_", securityPart);
            ds2.setValue("SecurityCode_", securityCode);
            ds2.post();
        }
    }

    /**
     * Rewrites It_ as 1..n in the current row order. When SetTBSortAgain is on and the corp is
     * neither 171005 nor 201006, rows are first put in descending UID_ order.
     */
    private void setBodyReIndex(MysqlQuery cdsTranB) {
        boolean setTBSortAgain = SetTBSortAgain.isOn(this);
        if (setTBSortAgain && !"171005".equals(getCorpNo()) && !"201006".equals(getCorpNo())) {
            cdsTranB.setSort("UID_ DESC");
        }
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * Two passes: it first deletes stored lines whose It_ no longer appears in the input, then
     * edits matching lines and appends new ones. The user code 15202510 may not delete, add, or
     * change the checked fields of any line.
     */
    private double modifyBody(MysqlQuery cdsTranB, String whCode) throws DataValidateException {
        cdsTranB.first();
        while (!cdsTranB.eof()) {
            // 如果单身的序号不在新的dataIn里，说明界面上已删除此行
            if (dataIn.locate("It_", cdsTranB.getInt("It_")))
                cdsTranB.next();
            else {
                // 收银专用帐号不允许删除原有品项
                if ("15202510".equals(this.userCode)) {
                    throw new DataValidateException("\u6b64\u5e10\u53f7\u4e3a\u6536\u94f6\u4eba\u5458\u4e13\u7528\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u54c1\u9879\uff01");
                }
                cdsTranB.delete();// 从数据库删除
            }
        }
        // The 500-line limit is checked against the input size, after deletions and before any
        // edit or insert.
        DataValidateException.stopRun("\u5355\u8eab\u8bb0\u5f55\u8d85\u8fc7500\u7b14\uff0c\u4e0d\u5141\u8bb8\u4fdd\u5b58\uff0c\u8bf7\u60a8\u5206\u591a\u5f20\u5355\u636e\u4fdd\u5b58\uff01", dataIn.size() > 500);
        double toriAmount = 0.00;
        // 修改单身的资料
        dataIn.first();
        // Each input line is matched by It_: a match is edited in place, and no match becomes a
        // new row.
        while (dataIn.fetch()) {
            // 如果界面上增加了单身记录，则向数据库增加一笔新记录
            if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                if ("15202510".equals(this.userCode)) {
                    // 收银专用帐号不允许更改原有品项
                    validateUpdateRefuse(cdsTranB, dataIn);
                }
                cdsTranB.edit();
            } else {
                // 收银专用帐号不允许添加新品项
                if ("15202510".equals(this.userCode)) {
                    throw new DataValidateException("\u6b64\u5e10\u53f7\u4e3a\u6536\u94f6\u4eba\u5458\u4e13\u7528\uff0c\u4e0d\u5141\u8bb8\u589e\u52a0\u54c1\u9879\uff01");
                }
                cdsTranB.append();
            }
            saveBodyItem(cdsTranB, whCode);
            cdsTranB.post();
            toriAmount += cdsTranB.getDouble("OriAmount_");
        }
        return toriAmount;
    }

    // 优惠点数、打折限制
    private void validateDiscount() throws CusNotFindException, DataValidateException {
        // 优惠点数、打折限制
        double total = 0, discount;
        TVirtualProduct vp = new TVirtualProduct();
        String cusCode = dataIn.head().getString("CusCode_");
        // 取得指定客户的优惠折扣
        discount = getCusDiscount(cusCode);
        dataIn.first();
        while (dataIn.fetch()) {
            if (TWHControl.whcBody == whs && "".equals(dataIn.getString("CWCode_").trim()))
                throw new DataValidateException("\u5355\u8eab\u4ed3\u522b\u4e0d\u5141\u8bb8\u4e3a\u7a7a");
            // 虚拟品（优惠券除外）不参与校验
            if (vp.IsVirtual(dataIn.getString("PartCode_")) && !"{03}".equals(dataIn.getString("PartCode_")))
                continue;
            // 收银专用帐号不参与校验
            if ("15202510".equals(this.userCode)) {
                continue;
            }
            if (dataIn.getDouble("Discount_") == 0 && dataIn.getDouble("GoodUP_") == 0)
                dataIn.setValue("Discount_", 1);
            if (!this.allowCouponInput && (dataIn.getDouble("Discount_") != 1) && (discount != dataIn.getDouble("Discount_")))
                throw new DataValidateException("\u60a8\u6ca1\u6709\u96f6\u552e\u9500\u552e\u65f6\u7ed9\u4e0e\u5ba2\u6237\u4e34\u65f6\u4f18\u60e0\u7684\u6743\u9650\uff0c\u4e0d\u5141\u8bb8\u6267\u884c\uff01");
            if (this.allowMaxDiscount > 0 && this.allowMaxDiscount > dataIn.getDouble("Discount_")) {
                double price = new GetVipProductPrice(this).getCCPrice(cusCode, dataIn.getString("PartCode_"));
                if ((price == 0 || (price > 0 && price != dataIn.getDouble("OriUP_"))) && "".equals(dataIn.getString("SPNo_")))
                    if (discount != dataIn.getDouble("Discount_"))
                        throw new DataValidateException(String.format("\u60a8\u5f53\u524d\u7684\u6253\u6298\u7387 %s \u4f4e\u4e8e\u7cfb\u7edf\u8bbe\u7f6e\u7684\u6700\u5927\u6253\u6298\u7387\uff0c\u4e0d\u5141\u8bb8\u6267\u884c\uff01", dataIn.getString("Discount_")));
            }
            // Coupon amounts are subtracted, so the negative OriAmount_ values accumulate as a
            // positive total. E.g. -30 then -25 gives 30 and then 55, which fails against a cap of
            // 50 on the second coupon.
            if (this.allowCouponInput && (this.allowMaxDiscountPrice > -1) && "{03}".equals(dataIn.getString("PartCode_"))) {
                total -= dataIn.getDouble("OriAmount_");
                if (total > this.allowMaxDiscountPrice)
                    throw new DataValidateException(String.format("\u60a8\u5f53\u524d\u7684\u4f18\u60e0\u7d2f\u8ba1\u91d1\u989d%s\u5df2\u8d85\u51fa\u7cfb\u7edf\u8bbe\u7f6e\u7684\u6700\u5927\u5141\u8bb8\u4f18\u60e0\u91d1\u989d %s\uff0c\u4e0d\u5141\u8bb8\u6267\u884c\uff01", total, this.allowMaxDiscountPrice));
            }
        }
    }

    // 取得客户的折扣率
    private double getCusDiscount(String cusCode) throws CusNotFindException {
        // Looks the customer up in the batch cache and returns its Discount_, which
        // validateDiscount treats as the rate the customer is always allowed.
        CusInfoEntity entity = EntityQuery.findBatch(this, CusInfoEntity.class).get(cusCode).get();
        if (entity == null)
            throw new CusNotFindException(cusCode);
        return entity.getDiscount_();
    }

    // 修改单头
    private void saveHead(MysqlQuery cdsTranH, String whCode) throws DataValidateException {
        cdsTranH.edit();
        // Only these header fields are copied; status, bill type and number keep their stored
        // values.
        cdsTranH.copyRecord(headIn, new String[]{"TBDate_", "SalesCode_", "ManageNo_", "RecCode_", "CusCode_"
                , "Remark_", "TOriAmount_", "Logistics_", "FastMail_", "FastCorpNo_", "Tax_", "PayType_", "OrdType_"
                , "OrderChannel_", "CardNo_"
        });

        if ("".equals(Utils.trim(cdsTranH.getString("RecCode_"))))
            cdsTranH.setValue("RecCode_", cdsTranH.getString("CusCode_"));
        cdsTranH.setValue("WorthCash_", headIn.getDouble("WorthCash_"));
        String bankName = "";
        // A positive card payment needs a bank name from the input or from the
        // BEDefaultBankAccount option. Without a card payment the stored bank name is cleared to
        // empty.
        if (headIn.getDouble("BankAmount_") > 0) {
            bankName = headIn.getString("BankName_");
            if (bankName == null || "".equals(bankName))
                bankName = Application.getBean(BEDefaultBankAccount.class).getValue(this).trim();
            if ("".equals(bankName))
                throw new DataValidateException(
                        "\u5237\u5361\u8d26\u6237\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u60a8 <a href='TFrmBankInfo'>\u70b9\u6b64</a> \u8bbe\u7f6e\u96f6\u552e\u9ed8\u8ba4\u5237\u5361\u8d26\u6237\u6216\u70b9\u51fb\u9009\u62e9\u5237\u5361\u8d26\u6237\uff01"
                );
        }
        cdsTranH.setValue("BankName_", bankName);
        cdsTranH.setValue("PayAmount_", headIn.getDouble("PayAmount_"));
        cdsTranH.setValue("GiveAmount_", headIn.getDouble("GiveAmount_"));   // 找出
        cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_")); // 收现
        cdsTranH.setValue("HistAmount_", headIn.getDouble("HistAmount_")); // 收期 积分抵消
        cdsTranH.setValue("BankAmount_", headIn.getDouble("BankAmount_")); // 收刷
        cdsTranH.setValue("FastAmount_", headIn.getDouble("FastAmount_")); // 收他币
        // The WorthCash_ and PostFee_ adjustments set TOriAmount_ here, but modify later
        // overwrites it with the sum of the lines.
        if (cdsTranH.getDouble("WorthCash_") > 0)
            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_") - cdsTranH.getDouble("WorthCash_"));
        cdsTranH.setValue("Wight_", headIn.getDouble("Wight_")); // 总重量
        cdsTranH.setValue("PostFee_", headIn.getDouble("PostFee_"));
        if (cdsTranH.getDouble("PostFee_") != 0)
            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_") + cdsTranH.getDouble("PostFee_"));
        // CashType_ is updated only when the input carries a value, so omitting it keeps the
        // stored value.
        if (headIn.hasValue("CashType_")) {
            cdsTranH.setValue("CashType_", headIn.getInt("CashType_"));
        }
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("WHCode_", whCode);

        // 特定帐套未填物流公司时，按快递单号前缀识别物流公司
        String logistics = headIn.getString("Logistics_");
        String fastMail = headIn.getString("FastMail_");
        // For the three listed corps, an empty Logistics_ with a tracking number is filled by
        // prefix. The prefixes are tested in order, so "4260123" takes the 4260 branch, not the
        // plain 4 branch, and "824" is likewise tested before "8".
        boolean custom = "172019".equals(getCorpNo()) || "172020".equals(getCorpNo()) || "172021".equals(getCorpNo());
        if (custom && !"".equals(fastMail) && "".equals(logistics)) {
            if (fastMail.startsWith("3")) {
                logistics = "\u7533\u901a\u5feb\u9012";
            } else if (fastMail.startsWith("4260")) {
                logistics = "\u987a\u4e30\u5feb\u9012";
            } else if (fastMail.startsWith("4")) {
                logistics = "\u4e2d\u901a\u5feb\u9012";
            } else if (fastMail.startsWith("7016")) {
                logistics = "\u6c47\u901a\u5feb\u9012";
            } else if (fastMail.startsWith("824")) {
                logistics = "\u987a\u4e30\u5feb\u9012";
            } else if (fastMail.startsWith("8")) {
                logistics = "\u5706\u901a\u5feb\u9012";
            }
        }
        cdsTranH.setValue("Logistics_", logistics);
        cdsTranH.setValue("FastMail_", fastMail);
        cdsTranH.post();
    }

    // 更新单身
    private void saveBodyItem(MysqlQuery cdsTranB, String whCode) throws DataValidateException {
        // Works on whichever row the caller positioned, edited or newly appended, and never posts
        // it; modifyBody posts after this returns.
        cdsTranB.setValue("CorpNo_", this.getCorpNo());
        cdsTranB.setValue("TBNo_", tbNo);
        cdsTranB.copyRecord(dataIn.current(), new String[]{"It_", "PartCode_", "CusPart_", "Desc_", "Spec_"
                , "Unit_", "Unit1_", "GoodUP_", "Discount_", "CostUP_", "UPControl_", "Remark_", "Final_"});
        if (dataIn.getDouble("Discount_") == 0 && dataIn.getDouble("GoodUP_") == 0) {
            cdsTranB.setValue("Discount_", 1);
        }

        // 判断仓别是否为空
        String cwCode = whs == TWHControl.whcBody ? dataIn.getString("CWCode_").trim() : whCode;
        if ("".equals(cwCode)) {
            throw new DataValidateException("\u5355\u8eab\u4ed3\u522b\u4e0d\u5141\u8bb8\u4e3a\u7a7a");
        } else {
            cdsTranB.setValue("CWCode_", cwCode);
        }

        if (dataIn.current().exists("AllowDiscount_")) {
            cdsTranB.setValue("AllowDiscount_", dataIn.getInt("AllowDiscount_"));
        }
        cdsTranB.setValue("CurStock_", dataIn.getDouble("CurStock_"));
        cdsTranB.setValue("SPNo_", dataIn.getString("SPNo_"));
        double num = dataIn.getDouble("Num_");
        double spareNum = dataIn.getDouble("SpareNum_");
        double oriAmount = dataIn.getDouble("OriAmount_");
        double oriUP = dataIn.getDouble("OriUP_");
        // A line is either sold or fully given away: SpareNum_ must be 0 or equal Num_, so a
        // 3-unit line with 1 gift is rejected.
        if (spareNum != 0 && spareNum != num) {
            throw new DataValidateException("\u8c03\u7528\u9519\u8bef\uff0c\u8d60\u54c1\u6570\u91cf\u8981\u4e48\u7b49\u4e8e0\uff0c\u8981\u4e48\u7b49\u4e8e\u5168\u90e8\u8d60\u9001");
        }
        // A sold line with a non-zero quantity must arrive with a non-zero input amount.
        if( num != 0 && spareNum == 0 && oriAmount == 0){
            throw new DataValidateException(String.format("%s,%s \u5355\u4ef7\u4e3a0\uff0c\u4e0d\u5141\u8bb8\u6dfb\u52a0", dataIn.getString("Desc_"),dataIn.getString("Spec_")));
        }
        cdsTranB.setValue("Num_", num);
        cdsTranB.setValue("OriUP_", oriUP);
        cdsTranB.setValue("SpareNum_", spareNum);
        // The stored amount is recomputed from quantity and price rather than taken from input;
        // e.g. Num_ 3, SpareNum_ 0 and OriUP_ 12.5 give 37.5, and a full gift gives 0.
        cdsTranB.setValue("OriAmount_", Utils.roundTo((num - spareNum) * oriUP, -2));

        // 如果箱换算率不为0时
        if (dataIn.getDouble("Rate1_") != 0) {
            cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
        } else {
            // 数量默认为单位数量
            cdsTranB.setValue("Rate1_", 1);
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
        }
        cdsTranB.setValue("UpdateKey_", Utils.newGuid());
    }

    /**
     * Requires non-empty customer and card codes, and a customer with SalesMode_ 1. The card must
     * exist, belong to that customer, and not have Status_ 2; each stopRun call rejects with its
     * message when its condition holds.
     */
    private void validateCusVip(String cusCode, String cardNo) throws DataValidateException {
        DataValidateException.stopRun("\u8c03\u7528\u9519\u8bef\uff0c\u5ba2\u6237\u4ee3\u7801\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01", "".equals(cusCode));
        DataValidateException.stopRun("\u8c03\u7528\u9519\u8bef\uff0c\u4f1a\u5458\u4ee3\u7801\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01", "".equals(cardNo));

        CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
        DataValidateException.stopRun("\u5ba2\u6237\u4ee3\u7801\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u8f93\u5165\u6216\u9000\u51fa\u7cfb\u7edf\u518d\u8bd5\u4e00\u6b21\uff01", cusInfo == null);
        DataValidateException.stopRun("\u8be5\u5ba2\u6237\u4e0d\u662f\u96f6\u552e\u5ba2\u6237\uff0c\u4e0d\u5141\u8bb8\u6267\u884c\uff01", cusInfo.getSalesMode_() != 1);

        VipCardEntity vipcard = EntityQuery.findOne(this, VipCardEntity.class, cardNo).orElse(null);
        if (vipcard == null || !cusCode.equals(vipcard.getCusCode_()))
            DataValidateException.stopRun(String.format("\u5f53\u524d\u5ba2\u6237 %s \u4e0e\u4f1a\u5458 %s \u4e0d\u5339\u914d\uff0c\u96f6\u552e\u5355\u65e0\u6cd5\u4fdd\u5b58\uff01", cusCode, cardNo), true);
        DataValidateException.stopRun(String.format("\u5f53\u524d\u4f1a\u5458%s\u5df2\u505c\u7528\uff0c\u96f6\u552e\u5355\u65e0\u6cd5\u4fdd\u5b58\uff01", cardNo), vipcard.getStatus_() == 2);
    }

    /**
     * For the user code 15202510, an existing line must keep its quantity, gift quantity, list
     * price, rate, price and amount exactly equal to the stored values; any difference rejects the
     * save.
     */
    private void validateUpdateRefuse(MysqlQuery cdsTranB, DataSet dataIn) throws DataValidateException {
        if (cdsTranB.getDouble("Num_") != dataIn.getDouble("Num_"))
            throw new DataValidateException("\u6b64\u5e10\u53f7\u4e3a\u6536\u94f6\u4eba\u5458\u4e13\u7528\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\u54c1\u9879\uff01");
        if (cdsTranB.getDouble("SpareNum_") != dataIn.getDouble("SpareNum_"))
            throw new DataValidateException("\u6b64\u5e10\u53f7\u4e3a\u6536\u94f6\u4eba\u5458\u4e13\u7528\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\u54c1\u9879\uff01");
        if (cdsTranB.getDouble("GoodUP_") != dataIn.getDouble("GoodUP_"))
            throw new DataValidateException("\u6b64\u5e10\u53f7\u4e3a\u6536\u94f6\u4eba\u5458\u4e13\u7528\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\u54c1\u9879\uff01");
        if (cdsTranB.getDouble("Discount_") != dataIn.getDouble("Discount_"))
            throw new DataValidateException("\u6b64\u5e10\u53f7\u4e3a\u6536\u94f6\u4eba\u5458\u4e13\u7528\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\u54c1\u9879\uff01");
        if (cdsTranB.getDouble("OriUP_") != dataIn.getDouble("OriUP_"))
            throw new DataValidateException("\u6b64\u5e10\u53f7\u4e3a\u6536\u94f6\u4eba\u5458\u4e13\u7528\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\u54c1\u9879\uff01");
        if (cdsTranB.getDouble("OriAmount_") != dataIn.getDouble("OriAmount_"))
            throw new DataValidateException("\u6b64\u5e10\u53f7\u4e3a\u6536\u94f6\u4eba\u5458\u4e13\u7528\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\u54c1\u9879\uff01");
    }
}
