/*
 * Serves purchase return documents of type BG. Each document has a header row in TranA2H and body
 * lines in TranA2B. search and purSaleDetail build filtered list queries, while download and
 * getDetailData1 read one document for editing or printing. append, modify and copyTicket write
 * headers and lines inside a Transaction; they gather net-requirement changes in an UpdateManager
 * booked to the document month and apply them with execute before committing. update_status takes
 * a per-document lock, runs a void, revert or confirm helper through CustomCredential, commits
 * only on success and then sends payable and cost queue requests. securityBG, deleteSecurityBG and
 * their private helpers keep scanned security codes in partsecurity and transecurity linked to
 * return lines.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.SecurityPolice;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.admin.options.corp.RecognitionExpenditure;
import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Trana2h;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.cost.CostPriceData;
import site.obvoro.common.finance.cost.QueueCostPrice;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.queue.QueueAP;
import site.obvoro.common.queue.QueueCP;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.ReceiveDispatchEntity;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.purchase.CustomCredential;

/**
 * With prototype scope Spring creates a new instance for each lookup instead of sharing one
 * singleton across requests.
 */
@LastModified(main = "李明", name = "李明", date = "2024-03-05")
@Component
@Scope("prototype")
public class TAppTranBG extends CustomService {
    /**
     * Used only where the currency-rate menu is enabled: modify and copyTicket format amounts per
     * currency with it, and ask it for the default currency when converting totals by ExRate_.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Lists BG headers of the current company, joined to supplier short names for both the
     * supplier and the receiver. The counter total records how many caller filters were applied,
     * so that a request with no filters can be capped.
     */
    public boolean search() {
        DataRow headIn = dataIn().head();

        // 构建查询语句
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byParam("h.TB_='BG'");

        // 根据参数进行过滤
        int total = 0;
        if (headIn.hasValue("SupCode_")) {
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
            total++;
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
            total++;
        }
        // When the ShowAllCus option is on, the caller's AppUser_ value is used and total is
        // raised unconditionally, so this path never falls back to the 100-row cap. Otherwise only
        // documents written by the current user are listed, and total is left unchanged.
        if(site.obvoro.common.admin.options.user.ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
            total++;
        } else {
            f.byField("h.AppUser_", getUserCode());
        }
        if (headIn.hasValue("PayType_")) {
            f.byField("h.PayType_", headIn.getInt("PayType_"));
            total++;
        }
        if (headIn.hasValue("Status_")) {
            // A Status_ above -2 filters on that exact status and counts as a filter. A value of
            // -2 or lower instead keeps every document with Status_ 0 or more, which leaves out
            // voided ones (-1 in update_status), and does not raise total.
            if(headIn.getInt("Status_")>-2) {
                f.byField("h.Status_", headIn.getInt("Status_"));
                total++;
            }else {
                f.byParam("h.Status_>-1");
            }
        }

        // The date range applies only when TBDate_From is set; TBDate_To is read alongside it as
        // given.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
            total++;
        }

        // 隐藏历史记录
        Variant ADay = new Variant();
        // HideHistory fills ADay with a number of days, and the cutoff is today moved back by that
        // many days. With ADay 30, only documents dated on or after the day thirty days ago stay
        // in the result.
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));

        // 设置查询笔数
        if (headIn.hasValue("MaxRecord_")) {
            // A caller-supplied MaxRecord_ counts as a filter, so sending only a limit still
            // suppresses the default cap below.
            f.setMaximum(headIn.getInt("MaxRecord_"));
            total++;
        }

        // 控制当前用户的供应商需要经过授权
        if (PdmTools.enableUserAccredit(this)) {
            // The correlated exists clause keeps a header only when the current user has an
            // UserAccredit row whose ObjCode_ is a prefix of the supplier's ObjType_. For example,
            // ObjCode_ 01 admits suppliers whose ObjType_ is 0102. The clause refers to the si
            // alias added by the join below.
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' "
                            + "and left(si.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode()));
        }

        // Reached when none of the counted filters was applied, for example when only the company
        // and document type filters and the current-user restriction are in force.
        if (total == 0) {
            // 若没有指定查询条件（存在系统性能问题）
            f.setMaximum(100); // 设置最多查询100笔资料
            dataOut().head().setValue("message", "您没有输入任何查询条件，为保障系统性能，只显示前100笔");
        }

        // 处理生成Sql语句
        f.add("select h.*,si.ShortName_ as SupName,sp.ShortName_ as RecName_ ");
        // Both joins to supinfo are inner joins, so a header whose SupCode_ or RecCode_ has no
        // supinfo row in the same company is left out of the list.
        f.add("from %s h ", "TranA2H");
        f.add("inner join %s si on h.CorpNo_=si.CorpNo_ and h.SupCode_=si.Code_",
                "supinfo");
        f.add("inner join %s sp on h.CorpNo_=sp.CorpNo_ and h.RecCode_=sp.Code_",
                "supinfo");
        f.setOrderText("order by h.TBNo_,h.TBDate_");
        // 返回客户端
        MysqlQuery cdsTmp = f.open();
        // The opened query already carries every filter and any cap set above; its rows become the
        // output rows unchanged.
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Returns one document for editing. Header fields go to the output head together with resolved
     * supplier, receiver, buyer, address and updater names; body lines become output rows with
     * Num1_ and IsFree_ derived per line.
     */
    @DataValidate(value = "TBNo_", name = "单据编号")
    public boolean download() {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        String tbNo = dataIn().head().getString("TBNo_");
        // An unknown number is reported through fail with the number in the message, instead of
        // letting TBNoNotFindException escape.
        try {
            OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        } catch (TBNoNotFindException e) {
            return fail(String.format("找不到单据编号：%s", tbNo));
        }
        dataOut().head().copyValues(cdsTranH.current());
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        // Short names come from a batch cache of supplier entities. RecCode_ and SupCode_ are
        // looked up separately because the receiver may be a different supplier.
        dataOut().head().setValue("RecName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("RecCode_")));
        dataOut().head().setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("SupCode_")));
        //处理采购员名称
        var appUser = cdsTranH.getString("AppUser_");
        dataOut().head().setValue("AppName", UserList.getName(appUser));
        // 处理收货地址名称
        if (dataOut().head().hasValue("RDCode_")) {
            var findBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
            dataOut().head().setValue("RDName_", findBatch.getOrDefault(ReceiveDispatchEntity::getName_,
                    dataOut().head().getString("RDCode_")));
        }
        // 处理修改人
        var updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));

        dataOut().appendDataSet(cdsTranB);
        dataOut().first();
        // Stored rows may carry Num1_ of 0. For them Num1_ is rebuilt as Num_ / Rate1_ through
        // Utils.roundTo with -3; for example, Num_ 12 and Rate1_ 4 give 3. Rows with Rate1_ 0 are
        // left as stored, which avoids dividing by zero.
        while (!dataOut().eof()) {
            if (dataOut().getDouble("Num1_") == 0
                    && dataOut().getDouble("Rate1_") != 0) {
                dataOut().setValue("Num1_", Utils.roundTo(
                        dataOut().getDouble("Num_") / dataOut().getDouble("Rate1_"), -3));
            }
            // Any positive gift quantity marks the line as free for the client, even when only
            // part of Num_ is gift.
            dataOut().setValue("IsFree_", dataOut().getDouble("SpareNum_") > 0);
            dataOut().next();
        }
        return true;
    }

    /**
     * Creates a new BG document from the input head and rows. It checks the insert right,
     * generates a number, writes the header, then writes every input row as a body line while
     * collecting net-requirement changes. tx.commit is reached only after all of these succeed; an
     * exception before it leaves the work uncommitted.
     */
    public boolean append() throws ServiceException, DataException {
        if (!SecurityPolice.check(this, "purchase.stock.return", "insert")) {
            return fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "append"));
        }
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            MysqlQuery cdsTranB = new MysqlQuery(this);
            MysqlQuery cdsTranH = new MysqlQuery(this);
            //添加成本主体代码
            String corpCode = headIn.hasValue("CostCorpNo_") ? headIn.getString("CostCorpNo_") : ObvoroCommon.getBelongCorpCode(this);

            // The cost-entity code prefers the caller's CostCorpNo_, otherwise
            // ObvoroCommon.getBelongCorpCode. When the result is empty, the number is generated
            // without a company code.
            String tbNo;
            // 产生单号
            if ("".equals(corpCode)) {
                tbNo = BuildTBNo.CreateOfTB(this, TBType.BG);
            } else {
                tbNo = BuildTBNo.CreateOfTB(this, TBType.BG, corpCode);
            }

            // AllowEof true lets the header query return nothing for the freshly generated number,
            // so the header is appended below instead of raising TBNoNotFindException. The number
            // has already been generated before the input checks that follow.
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

            if (headIn.getBoolean("Final_"))
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            // 判断付款方式是否是月结方式，系统只支持月结付款方式
            if (headIn.getInt("PayType_") != 1) {
                throw new DataValidateException("付款方式错误，系统只支持月结付款方式！");
            }

            // 判断仓区模块是否有开启
            TWHControl whs = TWHControl.getWHControl(this);
            // 插入主档表
            cdsTranH.append();
            // 唯一标识
            cdsTranH.setValue("ID_", Utils.newGuid());
            // 编写人
            cdsTranH.setValue("AppUser_", getUserCode());
            // 编写日期
            cdsTranH.setValue("AppDate_", new Datetime());
            // 公司别
            cdsTranH.setValue("CorpNo_", getCorpNo());
            // 单据类型
            cdsTranH.setValue("TB_", TBType.BG.name());
            // 单据编号
            cdsTranH.setValue("TBNo_", tbNo);
            // 从前端抓数据过来
            cdsTranH.copyRecord(headIn, new String[]{"SupCode_", "SalesCode_", "ManageNo_", "Remark_",
                    "BankName_", "TaxRate_"});
            // 单据日期
            cdsTranH.setValue("TBDate_", headIn.exists("TBDate_") ? headIn.getDatetime("TBDate_") : new FastDate());
            // 结算币别
            cdsTranH.setValue("Currency_", headIn.getString("Currency_"));
            // 汇率
            cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_"));
            // 单据状态
            cdsTranH.setValue("Status_", 0);
            // 生效否
            cdsTranH.setValue("Final_", false);
            // 含税否
            cdsTranH.setValue("IsReturn_", headIn.getBoolean("IsReturn_"));
            // 原币合计，含税时为总价+税额
            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
            // 原币合计，含税时为总价
            cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_"));
            // 付款方式
            cdsTranH.setValue("PayType_", 1);
            // PayAmount_ and GiveAmount_ are copied together, and only when PayAmount_ has a
            // value, so a GiveAmount_ sent on its own is ignored.
            if (headIn.hasValue("PayAmount_")) {
                // 已付金额
                cdsTranH.setValue("PayAmount_", headIn.getDouble("PayAmount_"));
                // 赠品合计
                cdsTranH.setValue("GiveAmount_", headIn.getDouble("GiveAmount_"));
            }
            // ERP校验码
            cdsTranH.setValue("ERPControl_", 0);
            // An absent or blank receiver ends up as the supplier code through the trim check
            // below.
            if (headIn.hasValue("RecCode_")) {
                cdsTranH.copyRecord(headIn, new String[]{"RecCode_"});
            }
            // 若无收货对象则默认为供应商
            if ("".equals(Utils.trim(cdsTranH.getString("RecCode_"))))
                cdsTranH.setValue("RecCode_", cdsTranH.getString("SupCode_"));
            // 修改人
            cdsTranH.setValue("UpdateUser_", getUserCode());
            // 修改日期
            cdsTranH.setValue("UpdateDate_", new Datetime());
            // 修改校验码
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            // 设置默认仓别
            if (headIn.hasValue("WHCode_"))
                cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
            // With warehouse control off, the header warehouse is replaced by a fixed literal
            // whatever the caller sent, which also lets the empty-warehouse check below pass.
            if (whs.equals(TWHControl.whcNone)) {
                cdsTranH.setValue("WHCode_", "仓库");
            }
            //赋值成本主体
            cdsTranH.setValue("CostCorpNo_", corpCode);
            cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
            cdsTranH.post();

            // The check runs after post but inside the open transaction, so an empty warehouse
            // still aborts the whole save before commit.
            String whCode = cdsTranH.getString("WHCode_");
            if ("".equals(whCode))
                throw new DataValidateException("仓别不允许为空");

            // 插入明细表
            cdsTranB.first();
            // Clears any body rows already stored under the new number before the input rows are
            // written.
            while (!cdsTranB.eof())
                cdsTranB.delete();
            // Entries are booked to the year-month of the header TBDate_, which defaults to today
            // when the input head has no TBDate_ field. StockTotalBook is registered first,
            // entries are added per line, and nothing is applied until um.execute after the loop.
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            // Up to 500 input rows are accepted; a 501st row makes stopRun throw before any body
            // line is written.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn().size() > 500);
            // 获取物料的报价单和最低价
            String supCode = headIn.getString("SupCode_");
            // All part codes are prepared on the price helper before the loop, so each price.of
            // call inside it works from that prepared set.
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            dataIn().forEach(row -> price.prepare(row.getString("PartCode_")));

            dataIn().first();
            while (dataIn().fetch()) {
                cdsTranB.append();
                // 公司别
                cdsTranB.setValue("CorpNo_", getCorpNo());
                // 单据编号
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.copyRecord(dataIn().current(), new String[]{"It_", // 项次
                        "PartCode_", // 商品代码
                        "Desc_", // 商品描述
                        "Spec_", // 规格
                        "Unit_", // 单位（主单位）
                        "Unit1_", // 单位（来源单位）
                        "Num_", // 数量
                        "SpareNum_", // 赠品数量
                        "OriUP_", // 原币单价
                        "OriAmount_", // 原币金额
                        "UPControl_", // 单价控制
                        "Remark_", // 备注
                        "Final_", // 生效否
                        "PurNo_",// 采购单号
                        "LotNo_"//批次号
                });

                // 用来计算实数
                cdsTranB.setValue("Rate1_", dataIn().getDouble("Rate1_"));
                cdsTranB.setValue("Num1_", dataIn().getDouble("Num1_"));
                cdsTranB.setValue("PurIt_", dataIn().getInt("PurIt_"));
                // A Rate1_ of 0 means no unit conversion: Rate1_ becomes 1 and Num1_ copies Num_,
                // so Num_ 6 stores Rate1_ 1 and Num1_ 6.
                if (dataIn().getDouble("Rate1_") == 0) {
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Num1_", dataIn().getDouble("Num_"));
                }

                // GoodUP_ defaults to 0 and Discount_ to 1 only when the field is missing from the
                // input row; a present field is stored as sent. A null OriUP_ is stored as 0 just
                // below.
                if (!dataIn().current().exists("GoodUP_"))// 新增报价
                    cdsTranB.setValue("GoodUP_", 0);
                else
                    cdsTranB.setValue("GoodUP_", dataIn().getDouble("GoodUP_"));

                if (!dataIn().current().exists("Discount_")) // 新增折扣
                    cdsTranB.setValue("Discount_", 1);
                else
                    cdsTranB.setValue("Discount_", dataIn().getDouble("Discount_"));
                // 若没有报价单，则给一个默认值
                if (cdsTranB.isNull("OriUP_"))
                    cdsTranB.setValue("OriUP_", 0);

                // 仓区资料
                switch (whs) {
                    // 只启动表头仓别时，使用表头仓别
                    case whcNone:
                    // whcNone and whcHead give every line the header warehouse. whcBody requires
                    // each input row to carry its own non-blank CWCode_. Any other value sets no
                    // CWCode_ here.
                    case whcHead: {
                        // 单身仓别
                        cdsTranB.setValue("CWCode_", whCode);
                        break;
                    }
                    case whcBody: {
                        if (!"".equals(Utils.trim(dataIn().getString("CWCode_")))) {
                            cdsTranB.setValue("CWCode_", dataIn().getString("CWCode_"));
                        } else {
                            throw new DataValidateException("单身仓别不允许为空");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // 报价等级是否启用，启用的话，则取新报价单的值
                if (SupplyQuotationGrade.isOn(this)) {
                    // With quotation grades on, the unit price is read again for the line: first
                    // the price orGetCDPrice gives for the line quantity, then the base price, and
                    // finally the caller's OriUP_. OriAmount_ then becomes 0 for lines with gift
                    // quantity, and Num_ × OriUP_ otherwise, so 5 at 8 gives 40.
                    String partCode = dataIn().getString("PartCode_");
                    // 根据供应商及商品代码，读出单价
                    double oriUP = price.of(partCode)
                            .orGetCDPrice(dataIn().getDouble("Num_"))
                            .orGetBasePrice()
                            .orElse(dataIn().getDouble("OriUP_"));

                    double goodUP = cdsTranB.getDouble("GoodUP_");

                    cdsTranB.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                    // Discount_ is oriUP / GoodUP_ formatted to two decimals, so 8 against 10
                    // gives 0.8. When either price is 0, Discount_ is 1.
                    if (oriUP != 0 && goodUP != 0) {
                        cdsTranB.setValue("Discount_", Utils.formatFloat("0.##", oriUP / goodUP));//折扣要四舍五入，不能直接保存
                    } else {
                        cdsTranB.setValue("Discount_", 1);
                    }
                    cdsTranB.setValue("OriAmount_",
                            cdsTranB.getDouble("SpareNum_") > 0 ? 0 : cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"));
                }
                // 修改校验码
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                // 采购单号为空，添加净需求增减
                if ("".equals(cdsTranB.getString("PurNo_"))) {
                    // Only lines not tied to a purchase order change net requirement. Each adds an
                    // entry that lowers PurNum by Num_ for the part, the line warehouse and the
                    // document date.
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setPurNum(cdsTranB.getDouble("Num_") * -1);
                }
                cdsTranB.post();
            }
            // Applies every collected entry once, after all lines have been posted.
            um.execute();
            // 添加请求内容
            dataOut().head().copyValues(cdsTranH.current());
            // The output echoes what was stored, including the generated TBNo_ and any re-priced
            // lines.
            dataOut().appendDataSet(cdsTranB);

            tx.commit();
        }

        return true;
    }

    /**
     * Rewrites an existing draft BG document in one transaction. It updates the header, optionally
     * re-prices changed quantities, and replaces all body lines while reversing old and applying
     * new net-requirement changes. It then recomputes header totals and tax and renumbers the
     * lines.
     */
    public boolean modify() throws ServiceException, DataException {
        if (!SecurityPolice.check(this, "purchase.stock.return", "update")) {
            return fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "modify"));
        }
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();

            if (headIn.getBoolean("Final_"))
                throw new DataValidateException("调用错误，不能保存已生效的数据！");

            TWHControl whs = TWHControl.getWHControl(this);
            // 如果单号为空，抛出异常
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo))
                throw new DataValidateException("单据编号不允许为空！");

            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'",
                    "TranA2H", getCorpNo(), tbNo);
            cdsTranH.open();
            // An unknown number throws TBNoNotFindException. A header with Status_ 1 is rejected
            // next, so only unconfirmed documents can be saved.
            if (cdsTranH.eof())
                throw new TBNoNotFindException(tbNo);

            // 已确认的单据不可以修改保存
            if (!cdsTranH.eof()) {
                if (cdsTranH.getInt("Status_") == 1) {
                    throw new DataValidateException("已确认的单据不可以进行修改保存！");
                }
            }

            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'",
                    "TranA2B", getCorpNo(), tbNo);
            cdsTranB.open();

            // 修改主档表
            cdsTranH.edit();
            // 插入要修改的内容
            cdsTranH.copyRecord(headIn, new String[]{"SupCode_", "SalesCode_", "ManageNo_", "Remark_" // 备注
                    , "BankName_" // 开户银行
                    , "TaxRate_"// 税率
                    , "RDCode_" // 收货地址代码
            });
            // The document date changes only when the input carries TBDate_; otherwise the stored
            // date keeps deciding the book month. Unlike append, RDCode_ is among the copied
            // header fields.
            if (headIn.hasValue("TBDate_"))
                cdsTranH.setValue("TBDate_", headIn.getDatetime("TBDate_"));
            // Saving returns the header to IsReturn_ false, Status_ 0 and Final_ false, whatever
            // it held before.
            cdsTranH.setValue("IsReturn_", false);
            // 状态 N
            cdsTranH.setValue("Status_", 0);
            // 生效 N
            cdsTranH.setValue("Final_", false);
            // 原币合计
            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
            // 原币合计(非赠品)
            cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_"));
            // 盒原币合计
            cdsTranH.setValue("BoxAmount_", headIn.getDouble("BoxAmount_"));
            if (headIn.hasValue("PayAmount_")) {
                // 已付金额
                cdsTranH.setValue("PayAmount_", headIn.getDouble("PayAmount_"));
                // 赠品合计
                cdsTranH.setValue("GiveAmount_", headIn.getDouble("GiveAmount_"));
            }
            // ERP控制码
            cdsTranH.setValue("ERPControl_", 0);
            // RecCode_ is touched only when the input has a value for it. A value that trims to
            // blank is replaced by SupCode_, while an absent RecCode_ keeps the stored receiver.
            if (headIn.hasValue("RecCode_")) {
                cdsTranH.copyRecord(headIn, new String[]{"RecCode_"});
                if ("".equals(Utils.trim(cdsTranH.getString("RecCode_"))))
                    cdsTranH.setValue("RecCode_", cdsTranH.getString("SupCode_"));
            }
            // 修改人
            cdsTranH.setValue("UpdateUser_", getUserCode());
            // 修改时间
            cdsTranH.setValue("UpdateDate_", new Datetime());
            // 仓别资料
            cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
            // WHCode_ has just been taken from the input even when blank, so outside whcNone a
            // blank input warehouse fails the check after post.
            if (whs.equals(TWHControl.whcNone)) {
                cdsTranH.setValue("WHCode_", "仓库");
            }
            cdsTranH.post();

            String whCode = cdsTranH.getString("WHCode_");
            if ("".equals(whCode))
                throw new DataValidateException("仓别不允许为空");

            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            // isOrderMenu tells whether the currency-rate menu is enabled. When it is, re-pricing
            // below is switched off and the header totals are converted by currency.
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // 如果开启了报价等级，则把新上传来的数量与单据中的数量进行比较，若不相同则重新取报价单中的单价
            if (SupplyQuotationGrade.isOn(this) && !isOrderMenu) {
                // Re-pricing edits the input rows in place before they are copied. A row is
                // re-priced only when a stored line with the same It_ exists, its Num_ differs
                // from the stored one, and it has no PurNo_.
                String supCode = headIn.getString("SupCode_");
                DataSet dataIn = dataIn();
                GetSupProductPrice price = new GetSupProductPrice(this, supCode);
                dataIn.forEach(row -> price.prepare(row.getString("PartCode_")));

                dataIn.first();
                while (dataIn.fetch()) {
                    if (!cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                        continue;
                    }
                    // With a stored Num_ of 10, an input of 12 is re-priced, while an input of 10
                    // keeps the caller's prices; a row whose It_ is not stored was skipped above.
                    if (cdsTranB.getDouble("Num_") != dataIn.getDouble("Num_")
                            && "".equals(dataIn.getString("PurNo_"))) {
                        String partCode = dataIn.getString("PartCode_");
                        // 根据供应商及商品代码，读出单价
                        double oriUP = price.of(partCode)
                                .orGetCDPrice(dataIn.getDouble("Num_"))
                                .orGetBasePrice()
                                .orElse(dataIn.getDouble("OriUP_"));

                        // GoodUP_ here is the caller's quotation, not the stored one; the discount
                        // and amount rules are the same as in append.
                        double goodUP = dataIn.getDouble("GoodUP_");

                        dataIn.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                        if (oriUP != 0 && goodUP != 0) {
                            dataIn.setValue("Discount_", Utils.formatFloat("0.##", oriUP / goodUP));//折扣要四舍五入，不能直接保存
                        } else {
                            dataIn.setValue("Discount_", 1);
                        }
                        dataIn.setValue("OriAmount_",
                                dataIn.getDouble("SpareNum_") > 0 ? 0 : dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
                    }
                }
            }
            // 旧单身删除
            cdsTranB.first();
            // Each old line without PurNo_ gives its quantity back to net requirement with a
            // positive PurNum before it is deleted. Together with the negative entries for the new
            // lines, changing 10 to 12 nets -2.
            while (cdsTranB.fetch()) {
                // 采购单号为空，添加净需求增减
                if ("".equals(cdsTranB.getString("PurNo_"))) {
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setPurNum(cdsTranB.getDouble("Num_"));
                }
                cdsTranB.delete();
            }
            // 插入修改后单身
            DataSet dataIn = dataIn();
            // The 500-row limit is checked after the old lines are deleted, still inside the
            // uncommitted transaction.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);

            // Running sums of the posted OriAmount_ and BoxOriAmount_ feed the header totals after
            // the loop.
            double toriAmount = 0, tboxAmount = 0;

            dataIn.first();
            while (dataIn.fetch()) {
                cdsTranB.append();
                // 公司别
                cdsTranB.setValue("CorpNo_", getCorpNo());
                // 单据编号
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.copyRecord(dataIn.current(), new String[]{"It_", // 项次
                        "PartCode_", // 商品代码
                        "Desc_", // 商品名称
                        "Spec_", // 规格
                        "Unit_", // 主单位
                        "Unit1_", // 来源单位
                        "Remark_", // 备注
                        "PurNo_",//采购单号
                        "SupBCNo_",
                        "LotNo_"
                });
                cdsTranB.setValue("SupBCIt_", dataIn.getInt("SupBCIt_"));
                cdsTranB.setValue("PurIt_", dataIn.getInt("PurIt_"));

                // 生效否 N
                cdsTranB.setValue("Final_", false);
                // 关于金额的基本字段
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("SpareNum_", dataIn.getDouble("SpareNum_"));
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                cdsTranB.setValue("OriAmount_", dataIn.getDouble("OriAmount_"));
                cdsTranB.setValue("BoxOriUP_", dataIn.getDouble("BoxOriUP_"));
                cdsTranB.setValue("UPControl_", dataIn.getInt("UPControl_"));

                // 用来计算实数
                cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
                cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
                if (dataIn.getDouble("Rate1_") == 0) {
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
                }
                // For one specific company number, a BManageNo value replaces LotNo_ as the lot
                // number.
                if (dataIn.current().hasValue("BManageNo") && "214021".equals(getCorpNo()))
                    cdsTranB.setValue("LotNo_", dataIn.getString("BManageNo"));// 批次管理号
                // When both LotNo_ and SrcNo_ are present they are joined with a backquote, so L1
                // and S9 store L1`S9, and getDetailData1 prints only L1. This overwrites any value
                // set from BManageNo just above.
                if (dataIn.current().hasValue("LotNo_") && dataIn.current().hasValue("SrcNo_"))
                    cdsTranB.setValue("LotNo_",
                            dataIn.getString("LotNo_") + "`" + dataIn.getString("SrcNo_")); // 批次管理号`来源单号

                // The box amount uses the converted quantity Num1_: 0 for gift lines, otherwise
                // Num1_ × BoxOriUP_, so 3 boxes at 20 give 60.
                cdsTranB.setValue("BoxOriAmount_",
                        dataIn().getDouble("SpareNum_") > 0 ? 0
                                : cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"));

                // GoodUP_ and Discount_ fall back to 0 and 1 when the input row has no value for
                // them.
                if (!dataIn.current().hasValue("GoodUP_"))
                    cdsTranB.setValue("GoodUP_", 0); // 新增报价
                else
                    cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_"));

                if (!dataIn.current().hasValue("Discount_")) // 新增折扣
                {

                    cdsTranB.setValue("Discount_", 1);
                } else {
                    cdsTranB.setValue("Discount_", dataIn.getDouble("Discount_"));
                }
                // 若没有报价单，则给一个默认值
                if (cdsTranB.isNull("OriUP_"))
                    cdsTranB.setValue("OriUP_", 0);
                // 保税品单号、项次
                if (dataIn.current().hasValue("ABNo_")) {
                    cdsTranB.setValue("ABNo_", dataIn.getString("ABNo_"));
                    cdsTranB.setValue("ABIt_", dataIn.getString("ABIt_"));
                }

                // 仓区资料，因为涉及到净需求的增减，所以，这个仓别必需相同
                switch (whs) {
                    // 只启动表头仓别时，使用表头仓别
                    case whcNone:
                    case whcHead:
                        cdsTranB.setValue("CWCode_", whCode); // 单身仓别
                        break;
                    case whcBody:
                        if (!"".equals(Utils.trim(dataIn.getString("CWCode_")))) {
                            cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_"));
                        } else {
                            throw new DataValidateException("单身仓别不允许为空");
                        }
                        break;
                    default:
                        break;
                }

                // 修改校验码
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());

                // 采购单号为空，添加净需求数
                if ("".equals(cdsTranB.getString("PurNo_"))) {
                    // New lines without PurNo_ lower net requirement by Num_, mirroring the
                    // positive entries added for the deleted lines.
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setPurNum(cdsTranB.getDouble("Num_") * -1);
                }

                cdsTranB.post();
                // Totals are read after post, so they use the values actually stored, including an
                // OriAmount_ rewritten by re-pricing.
                toriAmount += cdsTranB.getDouble("OriAmount_");
                tboxAmount += cdsTranB.getDouble("BoxOriAmount_");
            }

            um.execute();

            // 合计单身的原币金额及盒原币金额，写入单头的原币金额
            cdsTranH.edit();

            // Without the currency menu, Amount_ and TOriAmount_ both take the plain sum. With it,
            // Amount_ is formatted in the document currency and TOriAmount_ is the sum times
            // ExRate_ formatted in the default currency, so 100 at ExRate_ 7 gives 700.
            if (!isOrderMenu) {
                cdsTranH.setValue("Amount_", toriAmount);
                // 原币合计
                cdsTranH.setValue("TOriAmount_", toriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), toriAmount));
                // 原币合计，按汇率换算为默认币别
                cdsTranH.setValue("TOriAmount_",
                        currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                                toriAmount * cdsTranH.getDouble("ExRate_")));
            }

            cdsTranH.setValue("BoxAmount_", tboxAmount);
            // 重新计算单头的税额
            Double taxRate = cdsTranH.getDouble("TaxRate_");
            // Tax is treated as included in TOriAmount_: TOriAmount_ / (1 + rate) × rate,
            // formatted to two decimals, so 113 at 0.13 gives 13.
            String tax = Utils.formatFloat("0.##", cdsTranH.getDouble("TOriAmount_") / (1.0 + taxRate) * taxRate);
            // 若单头税额与传过来的一样，则使用重新计算的结果，否则使用传过来的税额
            if (cdsTranH.getDouble("Tax_") == headIn.getDouble("Tax_")) {
                // Tax_ was not changed earlier in this method, so the comparison is between the
                // previously saved tax and the caller's. If they are equal, the recalculated value
                // is written; if they differ, the caller's value is kept, so stored 13 with input
                // 12 keeps 12.
                cdsTranH.setValue("Tax_", tax);
            } else {
                cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
            }

            cdsTranH.post();
            // Renumbering runs after every line is posted and before the output is filled, so the
            // client receives the new It_ values.
            setBodyReindex(cdsTranB);

            // 添加请求内容
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            // 提交事务
            tx.commit();
        }

        return true;
    }

    /**
     * Walks the body in its current order and sets each It_ to the row's recNo, giving consecutive
     * item numbers after lines have been deleted and re-added.
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        // 按当前顺序重排单身项次
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * Changes a document's status: -1 voids, 0 reverts confirmation and 1 confirms. The work runs
     * under a per-document lock and a transaction. Follow-up queue requests are sent only after
     * both are closed, and only when the status change succeeded.
     */
    public boolean update_status() throws ServiceException, DataException {
        // 更新库存单据状态(-1: 作废, 0: 撤销确认, 1:确认)
        int status = dataIn().head().getInt("Status_");
        String tbNo = dataIn().head().getString("TBNo_");// 单据编号

        // row stays empty unless a revert or confirm helper fills it; only those two statuses read
        // it after the lock.
        DataRow row = new DataRow();
        // 按公司别与单据编号加锁
        String key = String.join(".", getCorpNo(), tbNo);
        boolean result;
        // The lock key joins company number and document number with a dot, so callers changing
        // the same document contend for one lock. Resources close in reverse order, so the
        // transaction is closed before the lock is released.
        try (Locker lock = new Locker(Trana2h.class.getSimpleName(), key);
             Transaction tx = new Transaction(this)) {
            // If the lock is not obtained within 3000, the request fails with a retry message
            // instead of waiting longer.
            if (!lock.requestLock("advanceRollback", 3000)) {
                throw new WorkingException("网络异常，请重新操作");
            }

            // 进入“凭证处理”操作开始
            CustomCredential credential = new CustomCredential(this, TBType.BG);
            // 验证单据状态，并进行数据锁定
            credential.open(tbNo, true);

            // 提交单据状态
            switch (status) {
                // Voiding runs AbandonBG. When the FrmPartSecurity menu is enabled, scanned codes
                // pointing at this document are unlinked in the same transaction, which is
                // committed only when result is true.
                case -1: { // 作废单据
                    AbandonBG bg = new AbandonBG(this);
                    result = bg.run(credential);
                    // 魔术秤赋码功能是否开启，开启了，则要修改相应的赋码表
                    if (CusMenus.isOrderMenu(this, "FrmPartSecurity"))
                        changePartSecurity(tbNo);
                    break;
                }
                // Reverting and confirming run RepealBG or FinishBG obtained from the container.
                // Each receives the caller's isAsync flag, and its output head is kept in row for
                // the steps after the lock.
                case 0: { // 撤销单据
                    boolean isAsync = dataIn().head().getBoolean("isAsync");
                    // 取消确认
                    RepealBG bg = Application.getBean(this, RepealBG.class);
                    bg.dataIn().head().setValue("isAsync", isAsync);
                    result = bg.run(credential);
                    row = bg.dataOut().head();
                    break;
                }
                case 1: { // 同意单据
                    // 确认进货退出单
                    boolean isAsync = dataIn().head().getBoolean("isAsync");
                    FinishBG bg = Application.getBean(this, FinishBG.class);
                    bg.dataIn().head().setValue("isAsync", isAsync);
                    result = bg.run(credential);
                    row = bg.dataOut().head();
                    // Only confirmation forwards the helper's message to the caller.
                    dataOut().setMessage(bg.dataOut().message());
                    break;
                }
                default:
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }

            //  处理代码结束
            if (result) {
                // A false result skips commit, so nothing done under the lock is committed.
                tx.commit();
            }

        }

        //  锁已释放
        if (result) {
            // After a revert, createType and PayAmount_ from the helper decide what to void. A
            // manually created document with nothing paid needs nothing. A manual one with payment
            // is voided through QueueAP, and a document not created manually is voided through
            // QueueCP whether paid or not.
            if (status == 0) {
                FinanceTools.CreateType createType = row.getEnum("createType", FinanceTools.CreateType.class);
                boolean isPay = row.getDouble("PayAmount_") != 0;
                // 手动建立的单据如果已付金额为0则无需作废
                if (createType != FinanceTools.CreateType.手动建立 || isPay) {
                    if (createType == FinanceTools.CreateType.手动建立 && isPay) {
                        new QueueAP().request_作废(this, row);
                    } else {
                        new QueueCP().request_作废(this, row);
                    }
                }
            } else if (status == 1) {
                // 确认后是否要生成付款单
                boolean bool = FinanceTools.getSupIncome(this, row.getString("SupCode_"))
                        == RecognitionExpenditure.ExpenditureEnum.进货即确认支出;
                // After confirmation, a payment document is requested through QueueCP only when
                // the supplier's recognition setting is the one that books expenditure on receipt.
                if (bool) {
                    new QueueCP().request_创建(this, row);
                }
            }

            // 是否开启了移动加权单价，保存的时候同步到计算队列，再统一计算单价
            if (status == 0 || status == 1) {
                // Under moving weighted average, reverts and confirmations queue the document
                // number and new status for later unit-cost calculation; voids are not queued.
                CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
                if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                    CostPriceData data = new CostPriceData(tbNo, status);
                    QueueCostPrice queue = new QueueCostPrice();
                    queue.appendToLocal(this, data);
                }
            }
        }
        return result;
    }

    // 查询已生效的进货单及退货单单身记录
    public boolean purSaleDetail() {
        // Lists body lines of effective (Final_=1) purchase and return documents with supplier and
        // currency, filtered by date, type, supplier, text, management number and part
        // authorization. No row cap is added unless MaxRecord_ is sent.
        DataRow headIn = dataIn().head();
        // 查询
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        // TB_ 1 selects AB documents and 2 selects BG; any other value, or none, leaves both types
        // in.
        if (headIn.hasValue("TB_")) {
            if (headIn.getInt("TB_") == 1)
                f.byField("H.TB_", TBType.AB.name());
            else if (headIn.getInt("TB_") == 2)
                f.byField("H.TB_", TBType.BG.name());
        }
        f.byParam("H.Final_=1");
        if (headIn.hasValue("SupCode_")) {
            f.byField("H.SupCode_", headIn.getString("SupCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched across part code, description and specification together.
            f.byLink(new String[]{"B.PartCode_", "B.Desc_", "B.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("ManageNo_")){
            f.byField("H.ManageNo_" ,headIn.getString("ManageNo_"));
        }
        // 隐藏历史记录
        Variant ADay = new Variant();
        // As in search, when history hiding is on, documents dated before the cutoff of ADay days
        // ago are dropped.
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));

        // 设置查询笔数
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        // 控制当前用户的商品需要经过授权
        if (PdmTools.enableUserAccredit(this)) {
            // Authorization here tests the part's ObjType_ against the user's ObjCode_ prefixes,
            // using the pi alias supplied by the PartInfo join below.
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_=N'%s' "
                            + "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode()));
        }

        f.add("select H.SupCode_,H.TBDate_,C.ShortName_ as SupName,");
        f.add("H.Currency_,B.TBNo_,B.It_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_,");
        f.add("B.Num_,B.SpareNum_,B.Unit_,B.Num1_,B.Rate1_,B.OriUP_,B.OriAmount_ ");
        // The header join matches company as well as number. supinfo and PartInfo are inner joins,
        // so lines whose supplier or part is missing from them are not returned.
        f.add("from %s H inner join %s B on H.TBNo_=B.TBNo_ and H.CorpNo_=B.CorpNo_ ",
                "TranA2H", "TranA2B");
        f.add("inner join %s C on H.SupCode_=C.Code_ and C.CorpNo_=B.CorpNo_ ", "supinfo");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /******************************************************************************************
     * 打开退货单单头及单身
     *****************************************************************************************/
    public void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException {
        // Public entry for callers that require the document to exist: it throws
        // TBNoNotFindException when the header is not found.
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);
    }

    /**
     * Opens the header and the body of one document in the current company. AllowEof true lets
     * append open a number that has no header yet. The body query also reads current stock as
     * CurStock_ and the part source.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo,
                                boolean AllowEof) throws TBNoNotFindException {
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranA2H", getCorpNo(),
                ATBNo);
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof())
            throw new TBNoNotFindException(ATBNo);
        cdsTranB.add("select b.*,ifnull(sn.Stock_,0) as CurStock_,pi.PartSource_ from %s b ", "TranA2B");
        // Stock comes from StockNum for today's year-month, not the document month. The left join
        // with ifnull gives 0 when the part has no stock row in that warehouse.
        cdsTranB.add("left join %s sn on sn.CorpNo_='%s' and b.CorpNo_=sn.CorpNo_ and b.PartCode_=sn.PartCode_ and b.CWCode_=sn.CWCode_ and sn.YM_=%s ",
                "StockNum", getCorpNo(), new Datetime().getYearMonth());
        // The inner join to PartInfo drops any body line whose part code has no PartInfo row.
        cdsTranB.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s' ", getCorpNo(), ATBNo);
        cdsTranB.open();
    }

    /**
     * 进货退出单打印
     * @return
     */
    public boolean getDetailData1() {
        // Fills the output head with print fields for one document and the output rows with its
        // body lines ordered by It_. Prices are hidden when the user's unit-price control is
        // upHide.
        ReportOptions app = new ReportOptions(this);
        boolean showInUP = app.getShowInUP() != TUserUPControl.upHide;

        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.SupCode_,h.Remark_,h.TBNo_,h.TBDate_,h.AppUser_,h.RecCode_,");
        cdsTmp.add("h.FastMail_,h.Logistics_,s.ShortName_,h.WHCode_,h.ManageNo_,h.SalesCode_,h.Tax_,h.TaxRate_");
        cdsTmp.add("from %s h", "TranA2H");
        cdsTmp.add("inner join %s s on h.CorpNo_=s.CorpNo_ and h.SupCode_=s.Code_",
                "supinfo");
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", getCorpNo(), tbNo);
        cdsTmp.open();
        // Header fields are filled only when the document is found; the body query below still
        // runs either way and may return no rows.
        if (!cdsTmp.eof()) {
            String RecCode;
            // The delivery contact and address come from the receiver's supinfo row, which falls
            // back to the supplier when RecCode_ is empty. The printed RecCode_ stays the stored
            // value.
            if (!"".equals(cdsTmp.getString("RecCode_")))
                RecCode = cdsTmp.getString("RecCode_");
            else
                RecCode = cdsTmp.getString("SupCode_");

            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_");
            cdsAddr.add("from %s", "supinfo");
            cdsAddr.add("where CorpNo_=N'%s' and Code_=N'%s'", getCorpNo(), RecCode);
            cdsAddr.open();

            cdsTranH.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("RecCode_", cdsTmp.getString("RecCode_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("TBNo_", tbNo);
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
            cdsTranH.setValue("Logistics_", cdsTmp.getString("Logistics_"));
            // Tel1_ prints the landline when it is set, otherwise the mobile number.
            if (!"".equals(cdsAddr.getString("Tel1_")))
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            else
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
            cdsTranH.setValue("ConTact_", cdsAddr.getString("ConTact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            // 公司对象
            cdsTranH.setValue("CorpName_", app.getCorpName());
            String userCode = getUserCode();
            // 新的打印内容
            cdsTranH.setValue("PrintUser_", UserList.getName(userCode)); // 打印人员
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_")); // 仓别
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_")); // 管理编号
            // SalesName is filled from the current user's name, the same value as PrintUser_.
            cdsTranH.setValue("SalesName", UserList.getName(userCode)); // 业务员名称
            cdsTranH.setValue("Tax_", cdsTmp.getString("Tax_")); // 税额
            cdsTranH.setValue("TaxRate_", cdsTmp.getString("TaxRate_")); // 税率
        }

        // 读取单身
        cdsTmp.clear();
        // cdsTmp has just been cleared and is reused for the body query.
        cdsTmp.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s' ", "TranA2B", getCorpNo(), tbNo);
        cdsTmp.add("order by It_");
        cdsTmp.open();
        cdsTranB.appendDataSet(cdsTmp);
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // Only the part before the first backquote is printed, so L1`S9 prints as L1.
            String lotNo = cdsTranB.getString("LotNo_");
            if (!Utils.isEmpty(lotNo)) {
                cdsTranB.setValue("LotNo_", lotNo.split("`")[0]);
            }
            // A line is marked as a gift only when the gift quantity equals the whole quantity and
            // is positive, so 5 of 5 is marked while 2 of 5 is not.
            if (cdsTranB.getDouble("SpareNum_") == cdsTranB.getDouble("Num_")
                    && cdsTranB.getDouble("SpareNum_") > 0) {
                cdsTranB.setValue("Remark_", "赠品  " + cdsTranB.getString("Remark_"));
            }
            // For the listed company numbers, the printed SupBCNo_ shows the line warehouse
            // instead.
            if ("184006".equals(this.getCorpNo()) || "204015".equals(this.getCorpNo()) || "224026".equals(this.getCorpNo()))
                cdsTranB.setValue("SupBCNo_", cdsTranB.getString("CWCode_"));

            //单价参数为隐藏时，单价和金额隐藏
            if (!showInUP) {
                // Zeroing happens only in the output rows; the stored lines keep their prices.
                cdsTranB.setValue("OriUP_", 0);
                cdsTranB.setValue("OriAmount_", 0);
            }
        }

        return true;
    }

    //根据另外一张退货单复制粘贴
    public boolean copyTicket() throws ServiceException, DataException {
        // Appends copies of another BG document's body lines to a target BG document. Each line is
        // re-priced from the target supplier's quotations, and the new amounts are added to the
        // target header totals, inside one transaction.
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = dataIn().head();

            //检查来源单据类型
            String srcTB = dataIn.getString("srcTB");
            DataValidateException.stopRun("暂只支持从BG单复制", !TBType.BG.name().equals(srcTB));
            //检查目标单据类型
            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun("暂只支持复制到BG单", !TBType.BG.name().equals(tarTB));

            //先打开来源退货单
            CustomCredential source = new CustomCredential(this, TBType.BG);
            // Both documents are opened through CustomCredential with its lock flag set, before
            // any check reads them.
            source.open(dataIn.getString("srcTBNo"), true);
            DataValidateException.stopRun(String.format("单据编号 %s 单身为空，无法复制！", source.getTbNo()), source.getBody().size() == 0);

            //打开要复制粘贴的目标退货单
            CustomCredential target = new CustomCredential(this, TBType.BG);
            target.open(dataIn.getString("targetTBNo"), true);
            // The target must be neither confirmed nor effective.
            DataValidateException.stopRun("已确认的单据不可以进行修改保存！", target.head().getInt("Status_") == 1);
            DataValidateException.stopRun("调用错误，不允许修改已生效的单据！", target.head().getBoolean("Final_"));

            MysqlQuery cdsSrcH = source.head();
            MysqlQuery cdsSrcB = source.getBody();

            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();

            //若目标单与来源单的币别不一致，则不允许进行复制粘贴
            String tarCurrency = cdsTarH.getString("Currency_");
            String srcCurrency = cdsSrcH.getString("Currency_");
            // The currencies must match exactly, so the copied amounts can be added to the target
            // totals without conversion.
            DataValidateException.stopRun("调用错误，两张单据币别不同，不允许复制粘贴！", !tarCurrency.equals(srcCurrency));
            //查询币别模块是否启动
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String defCurrency = currencyRate.getDefaultCurrency(this);

            // 判断目标单已有商品再添加的单据内，是否有重复的商品
            cdsSrcB.first();
            // Every source part is compared with the lines the target had before copying, and the
            // whole copy is rejected on the first match. The check runs before anything is
            // appended.
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                String err = String.format("当前单据已经存在商品编号 %s ，不允许重复添加！", partCode);
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            //仓区信息
            var whs = TWHControl.getWHControl(this);
            String WHCode = cdsTarH.getString("WHCode_");

            // The supplier is the target's, so its discount and quotations apply even when the
            // source document has another supplier.
            String supCode = cdsTarH.getString("SupCode_");
            var supInfo = EntityQuery
                    .findOne(this, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));
            //默认折扣取供应商折扣
            double discount = supInfo.getDiscount_();
            double totalAmount = 0;

            // 是否启用采购单身仓别码
            boolean cwctrl = site.obvoro.common.admin.options.corp.EnableTranDetailCW.isOn(this);
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTarH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            // 获取物料的报价单和最低价
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            cdsSrcB.forEach(row -> price.prepare(row.getString("PartCode_")));

            //开始复制单身内容
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                //开始复制进目标单身
                cdsTarB.append();
                cdsTarB.setValue("CorpNo_", getCorpNo());
                // The new It_ is the appended row's record number, so new lines follow the
                // target's existing ones.
                cdsTarB.setValue("It_", cdsTarB.recNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                cdsTarB.setValue("PartCode_", partCode);
                cdsTarB.setValue("Desc_", cdsSrcB.getString("Desc_"));
                cdsTarB.setValue("Spec_", cdsSrcB.getString("Spec_"));
                cdsTarB.setValue("Unit_", cdsSrcB.getString("Unit_"));
                cdsTarB.setValue("Unit1_", cdsSrcB.getString("Unit1_"));
                cdsTarB.setValue("Remark_", cdsSrcB.getString("Remark_"));
                cdsTarB.setValue("Final_", false);
                // The prices and amounts copied here are overwritten below by the target
                // supplier's prices; quantities, units and texts stay as in the source.
                cdsTarB.setValue("Num_", cdsSrcB.getDouble("Num_"));
                cdsTarB.setValue("SpareNum_", cdsSrcB.getDouble("SpareNum_"));
                cdsTarB.setValue("OriUP_", cdsSrcB.getDouble("OriUP_"));
                cdsTarB.setValue("OriAmount_", cdsSrcB.getDouble("OriAmount_"));
                cdsTarB.setValue("UPControl_", cdsSrcB.getInt("UPControl_"));
                cdsTarB.setValue("Rate1_", cdsSrcB.getDouble("Rate1_"));
                cdsTarB.setValue("Num1_", cdsSrcB.getDouble("Num1_"));
                cdsTarB.setValue("UpdateKey_", Utils.newGuid());//用于判断并发

                // 仓区资料
                String cwCode = whs.getBodyWH(cdsSrcB, WHCode);
                DataValidateException.stopRun("单身仓别不允许为空", "".equals(cwCode));
                // 获取新的物料信息
                PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode)
                        .orElseThrow(() -> new PartNotFindException(partCode));
                // 是否启用采购单身仓别码
                if (cwctrl)
                    cwCode = item.getCWCode_();
                // With EnableTranDetailCW on, the part's own CWCode_ has replaced the warehouse
                // from the warehouse control; that replacement comes after the non-empty check on
                // the chosen value.
                cdsTarB.setValue("CWCode_", cwCode);

                //获取商品报价，无报价时取商品进价
                double inUP = price.of(partCode)
                        .orGetCDPrice(0)
                        .orGetBasePrice()
                        .orElse(item.getInUP_());
                // The price falls back from the quotation for quantity 0, to the base price, to
                // the part's InUP_. OriUP_ applies the supplier discount, so 10 at 0.9 gives 9.
                cdsTarB.setValue("GoodUP_", inUP);
                cdsTarB.setValue("Discount_", discount);
                cdsTarB.setValue("OriUP_", Utils.roundTo(inUP * discount, -4));
                //币别不为默认币别的 取外币报价单
                if (isOrderMenu && !tarCurrency.equals(defCurrency)) {
                    // For a non-default currency with the currency menu on, a quotation in that
                    // currency is required. A price of 0 stops the copy, and the discount is reset
                    // to 1.
                    inUP = price.of(partCode).orGetCDPrice(tarCurrency, 0).get();
                    DataValidateException.stopRun(String.format("商品 %s,%s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！", cdsSrcB.getString("Desc_"), cdsSrcB.getString("Spec_"), partCode, tarCurrency), inUP == 0);
                    cdsTarB.setValue("OriUP_", inUP);
                    cdsTarB.setValue("GoodUP_", inUP);
                    cdsTarB.setValue("Discount_", 1);//折扣不按供应商设置的折扣
                }

                //以数量乘以单价得出原币金额
                if (isOrderMenu) {
                    // With the currency menu, OriAmount_ is formatted for the target currency;
                    // otherwise it is rounded with roundTo -2. 3 at 9 gives 27 either way.
                    cdsTarB.setValue("OriAmount_",
                            currencyRate.formatAmount(this, tarCurrency, cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_")));
                } else {
                    cdsTarB.setValue("OriAmount_",
                            Utils.roundTo(cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_"), -2));
                }

                cdsTarB.post();
                totalAmount += cdsTarB.getDouble("OriAmount_");

                // 添加净需求增减
                MrpNumStockData data = um.add(new MrpNumStockData());
                // Every copied line lowers net requirement by its Num_, because PurNo_ is not
                // copied.
                data.setDate(cdsTarH.getFastDate("TBDate_"));
                data.setCwCode(cdsTarB.getString("CWCode_"));
                data.setPartCode(cdsTarB.getString("PartCode_"));
                data.setPurNum(cdsTarB.getDouble("Num_") * -1);
            }
            um.execute();

            // 在已有合计上加上本次计算的金额
            cdsTarH.edit();
            // Totals are added to the target's existing values rather than recomputed. With the
            // currency menu, TOriAmount_ is derived from the Amount_ just written, so an old
            // Amount_ of 50 plus 27 at ExRate_ 7 gives 539.
            if (!isOrderMenu) {
                cdsTarH.setValue("Amount_", cdsTarH.getDouble("Amount_") + totalAmount);
                // 原币合计
                cdsTarH.setValue("TOriAmount_", cdsTarH.getDouble("TOriAmount_") + totalAmount);
            } else {
                cdsTarH.setValue("Amount_", currencyRate.formatAmount(this, tarCurrency, cdsTarH.getDouble("Amount_")+totalAmount));
                // 原币合计，按汇率换算为默认币别
                cdsTarH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), cdsTarH.getDouble("Amount_") * cdsTarH.getDouble("ExRate_")));
            }

            cdsTarH.post();

            tx.commit();
        }
        return true;
    }

    // 供应商关联原单价、折扣
    public boolean RepairTranBG_OriUP() throws SupNotFindException, PartNotFindException, WorkingException, DataValidateException {
        // Returns, for each input line, a suggested GoodUP_, OriUP_ and Discount_ from the
        // supplier's quotations, the part's InUP_ and the supplier discount, without writing to
        // any table.
        DataRow headIn = dataIn().head();
        DataSet dataIn = dataIn();
        String supCode = headIn.getString("SupCode_");

        // Collects a comma-separated list of quoted part codes for the IN clause. Single quotes
        // are doubled, so A'1 becomes 'A''1', and a code is added only when Utils.pos returns 0
        // for it in the list so far.
        StringBuffer partList = new StringBuffer();
        // 获取供应商信息
        SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                .orElseThrow(() -> new SupNotFindException(supCode));
        // 读取供应商折扣
        double discount = supInfo.getDiscount_();

        dataIn.first();
        while (!dataIn.eof()) {
            String partCode = dataIn.getString("PartCode_");
            // 拼接到SQL中，单引号需转义
            if ("".equals(partList.toString())) {
                partList.append(String.format("'%s'", partCode.replace("'", "''")));
            } else if (Utils.pos(String.format("'%s'", partCode.replace("'", "''")), partList.toString()) == 0) {
                partList.append(String.format(",'%s'", partCode.replace("'", "''")));
            }
            dataIn.next();
        }
        // With no input rows, the method returns true with empty output.
        if ("".equals(Utils.trim(partList.toString()))) {
            // 调用错误，没有设置传入partCode
            return true;
        }
        MysqlQuery cdsPartUP = new MysqlQuery(this);
        cdsPartUP.add("select Code_, InUP_ as OriUP_ from %s where CorpNo_='%s' and Code_ in (%s)",
                "PartInfo", getCorpNo(), partList);
        cdsPartUP.open();

        GetSupProductPrice price = new GetSupProductPrice(this, supCode);
        dataIn.forEach(row -> price.prepare(row.getString("PartCode_")));

        dataIn.first();
        while (!dataIn.eof()) {
            // A row is appended for every input line; lines whose part is not found in PartInfo
            // leave that row without values.
            dataOut().append();
            if (cdsPartUP.locate("Code_", dataIn.getString("PartCode_"))) {
                double inUP = price.of(dataIn.getString("PartCode_"))
                        .orGetCDPrice(0)
                        .orGetBasePrice()
                        .orElse(cdsPartUP.getDouble("OriUP_"));

                dataOut().setValue("It_", dataIn.getInt("It_"));
                dataOut().setValue("GoodUP_", inUP); // 报价
                // OriUP_ is the quotation or InUP_ times the supplier discount, rounded with
                // roundTo -4, so 12 at 0.5 gives 6.
                dataOut().setValue("OriUP_", Utils.roundTo(inUP * discount, -4)); // 单价
                dataOut().setValue("Discount_", discount); // 折扣
            }
            dataIn.next();
        }

        return true;
    }

    // 进货退出单对单身进行出入库扫码
    public boolean securityBG() throws DataValidateException {
        // Registers one scanned security code against a line of a return document. The code must
        // exist and have Status_ 1, must not already sit on a draft scan record, and its part must
        // appear in the document body. The chosen line is written to transecurity and to the
        // code's partsecurity row, and sent back as BGIt_.
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("防伪码不允许为空！", !headIn.hasValue("SecurityCode_"));
        String securityCode = headIn.getString("SecurityCode_");// 防伪码
        String bgNo = headIn.getString("BGNo_");// 退货单号
        String bgIt = headIn.getString("BGIt_");// 退货单项次
        // 查询防伪码是否存在
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", getCorpNo());
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();
        DataValidateException.stopRun("退回失败，不存在此防伪码！", ds.eof());
        DataValidateException.stopRun("退回失败，该防伪码未入库，请先入库再进行退回扫描！", ds.getInt("Status_") != 1);

        //查询是否有已扫草稿单
        MysqlQuery dsTran = new MysqlQuery(this);
        dsTran.add("select * from %s", "transecurity");
        // Any draft (Final_=0) scan record of this code, on any document, blocks a repeat scan.
        dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", getCorpNo(), securityCode);
        dsTran.setMaximum(1);
        dsTran.open();
        if (!dsTran.eof()) {
            throw new DataValidateException(String.format("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！", securityCode, dsTran.getString("TBNo_")));
        }

        /**
         * 判断此防伪码对应的商品，是否在此进货退货单里
         * */
        String partCode = ds.getString("PartCode_");
        MysqlQuery dsBG = new MysqlQuery(this);
        dsBG.add("select * from %s", "TranA2B");
        dsBG.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", getCorpNo(), bgNo, partCode);
        dsBG.open();
        // eof here means the part is on no body line of the given document.
        DataValidateException.stopRun(String.format("该防伪码 %s 对应商品不在此进货退货单中！", securityCode), dsBG.eof());
        //将防伪码分配到对应退货项次中
        String it = dsBG.getString("It_");
        while (dsBG.size() > 1 && dsBG.fetch()) {
            it = dsBG.getString("It_");
            //判断默认项次下已扫数量是否大于需出库的数量，若是，则将数据分配到另一个退货项次上（一个商品可能在多个项次中出现）
            MysqlQuery dsPart = new MysqlQuery(this);
            dsPart.add("select count(*) as ScanNum from %s", "transecurity");
            dsPart.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", getCorpNo(), bgNo, it);
            dsPart.open();
            if (dsPart.getDouble("ScanNum") >= dsBG.getDouble("Num_")) {
                continue;
            }
            break;
        }
        // The caller's BGIt_ is replaced by the line chosen here.
        bgIt = it;
        //增加防伪码扫描登记
        addTransecurity(bgNo, bgIt, securityCode, ds.getString("PartCode_"));
        // 将防伪码生效信息更新到防伪码表
        ds.edit();
        ds.setValue("BGNo_", bgNo);
        ds.setValue("BGIt_", bgIt);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        headIn = dataOut().head();
        headIn.setValue("BGIt_", bgIt);
        return true;
    }

    // 删除进货退出单单身的防伪码扫描登记
    public boolean deleteSecurityBG() throws DataValidateException {
        // Undoes a scan. The code must exist and be linked to a return document that exists and is
        // not confirmed. Its transecurity row is removed, and the link fields on partsecurity are
        // cleared.
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("防伪码不允许为空！", !headIn.hasValue("SecurityCode_"));
        String securityCode = headIn.getString("SecurityCode_");// 防伪码
        // 查询防伪码是否存在
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", getCorpNo());
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();
        DataValidateException.stopRun("退回失败，不存在此防伪码！", ds.eof());
        // The document and line are taken from the code's own partsecurity row, not from caller
        // input, and they also locate the scan record to delete.
        String bgNo = ds.getString("BGNo_");
        DataValidateException.stopRun("退回失败，请先扫描再进行退回操作！", "".equals(bgNo));

        /**
         * 判断此防伪码对应的单据，是否为未生效状态
         * */
        MysqlQuery dsBG = new MysqlQuery(this);
        dsBG.add("select Status_ from %s", "TranA2H");
        dsBG.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), bgNo);
        dsBG.open();
        DataValidateException.stopRun(String.format("进货退回单 %s 不存在，无法删除防伪码！", bgNo), dsBG.eof());
        DataValidateException.stopRun(String.format("进货退回单 %s 已生效，不允许删除防伪码！", bgNo), dsBG.getInt("Status_") == 1);

        //删除防伪码扫描登记
        deleteTransecurity(ds.getString("BGNo_"), ds.getString("BGIt_"), securityCode);
        // 清除防伪码表中的退货单信息
        ds.edit();
        ds.setValue("BGNo_", "");
        ds.setValue("BGIt_", 0);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    //分配赋码记录到单身赋码登记表
    private void addTransecurity(String bgNo, String bgIt, String securityCode, String partCode) {
        // Inserts a scan record for the code on the given document line, copying date, supplier
        // (as ObjCode_) and document type from the header.
        String corpNo = getCorpNo();
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranA2H", corpNo, bgNo);
        dsH.open();

        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", corpNo, bgNo);
        ds.add("and It_=%s and SecurityCode_='%s'", bgIt, securityCode);
        ds.open();
        // Nothing is written when the same code is already registered on that line, so repeated
        // calls add at most one row.
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", corpNo);
            ds.setValue("TBDate_", dsH.getString("TBDate_"));
            ds.setValue("ObjCode_", dsH.getString("SupCode_"));
            ds.setValue("TB_", dsH.getString("TB_"));
            ds.setValue("TBNo_", bgNo);
            ds.setValue("It_", bgIt);
            ds.setValue("PartCode_", partCode);
            ds.setValue("SecurityCode_", securityCode);
            ds.post();
        }
    }

    //删除单身赋码登记表里的赋码记录
    private void deleteTransecurity(String tbNo, String bgIt, String securityCode) {
        // Deletes every scan record matching the document, line and code.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "transecurity");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s' and SecurityCode_='%s'", getCorpNo(), tbNo, bgIt, securityCode);
        ds.open();
        while (ds.fetch()) {
            ds.delete();
        }
    }

    //单据作废，将商品赋码登记表中对应的退货单号清除
    private void changePartSecurity(String bGNo) {
        // Unlinks every security code that points at the voided document, clearing BGNo_ and BGIt_
        // and stamping the current user and time.
        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select * from %s", "partsecurity");
        dsPart.add("where CorpNo_='%s' and BGNo_='%s'", getCorpNo(), bGNo);
        dsPart.open();
        while (dsPart.fetch()) {
            dsPart.edit();
            dsPart.setValue("BGNo_", "");
            dsPart.setValue("BGIt_", 0);
            dsPart.setValue("UpdateUser_", this.getUserCode());
            dsPart.setValue("UpdateDate_", new Datetime());
            dsPart.post();
        }
    }
}
