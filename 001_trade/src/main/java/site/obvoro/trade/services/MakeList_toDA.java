/*
 * Turns chosen MRP requirement lines of one order into purchase bills, and turns semi-finished
 * parts into production orders, all in one database transaction held under a Redis lock per
 * company. execute joins the requested MakeListB rows with PartInfo and walks them in supplier and
 * lead-time order. It fills one TBStore bill per group of purchasable lines and gathers BOM-level
 * parts into a separate set. createMK turns each group of those parts into a production order,
 * using createMKH for the header and createMKB for the body. Last, updateMakelistB marks the lines
 * as transferred and recomputes the order's ToDA_ status, and the returned DataSet lists the bill
 * numbers made or reused.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.CountRecord;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.corp.DADefaultSupCode;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.OrdToPurFinal;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBStore;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.services.TAppCusInfo;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.plugins.MakeList_toDA_executeImpl;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.StockCWListEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.CreatePur;
import site.obvoro.common.utils.MRPAutoLocker;

/**
 * Instances are bound to a session handle; corp number, user code and name all come from that
 * session, and execute should run once per instance since OrdToPurFinal is sampled only at
 * construction.
 */
@LastModified(main = "张伟", name = "张伟", date = "2024-03-22")
public class MakeList_toDA extends Handle {
    /**
     * Read once from the company option in the constructor and used only by getExistsPurNo, to
     * skip purchase bills that still have unapproved body lines.
     */
    private boolean ordToPurFinal;

    public MakeList_toDA(IHandle sess) {
        super(sess);
        ordToPurFinal = OrdToPurFinal.isOn(sess);
    }

    /**
     * Builds a DataSet that carries only a message; String.format is applied only when arguments
     * are given, so a message holding a literal % with no arguments is kept as written.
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

    /**
     * Expects OrdNo_ and DeptCode_ (optionally Remark_) in the head and one PartCode_ per row;
     * returns the created bill numbers with state 1, or a fail message when nothing qualified.
     */
    public DataSet execute(DataSet dataIn) throws DataException, ServiceException, UserNotFindException {
        var currencyRate = new CurrencyRate();
        DataRow headIn = dataIn.head();
        DataSet dataOut = new DataSet();
        // The lock key is the company number plus "DA", so two runs for the same company never
        // overlap; both the lock and the transaction are closed on every exit path.
        try (Transaction tx = new Transaction(this);
             Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), this.getCorpNo() + "DA");) {
            // requestLock is given a 3000 timeout; when it cannot get the lock, the lock's own
            // message is raised as a validation error before any data is read.
            if (!lock.requestLock("生成采购订单", 3000)) {
                throw new DataValidateException(lock.message());
            }
            String ordNo = headIn.getString("OrdNo_");
            String deptCode = headIn.getString("DeptCode_");
            // Every input row adds its part code, even repeats; the code list only narrows the
            // MakeListB query through byRange.
            List<String> partCodes = new ArrayList<>();
            for (DataRow rs : dataIn) {
                partCodes.add(rs.getString("PartCode_"));
            }

            BuildQuery query = new BuildQuery(this);
            query.byField("mb.CorpNo_", this.getCorpNo());
            query.byField("mb.OrdNo_", ordNo);
            query.byRange("mb.PartCode_", partCodes.toArray(new String[]{}));

            query.add("select mb.*,pi.SupCode_,pi.LastSupCode_,pi.PurFrontDay_,pi.BomLevel_,pi.CWCode_,pi.DeptCode_,pi.PartSource_,");
            query.add("pi.Class1_,pi.Class2_");
            query.add("from %s mb", "MakeListB");
            query.add("inner join %s pi on pi.CorpNo_=mb.CorpNo_ and pi.Code_=mb.PartCode_", "PartInfo");
            // The sort puts rows that share a supplier and lead time next to each other, because
            // the grouping below compares each row only with the one before it.
            query.setOrderText("order by pi.SupCode_,pi.LastSupCode_,pi.PurFrontDay_,pi.BomLevel_");

            MysqlQuery cdsList = query.open();

            BuildQuery ordQuery = new BuildQuery(this);
            ordQuery.byField("CorpNo_", this.getCorpNo());
            ordQuery.byField("TBNo_", ordNo);
            ordQuery.add("select ManageNo_ from %s", "OrdH");
            MysqlQuery cdsOrd = ordQuery.open();
            // Missing order header stops the whole run before any bill is created.
            if (cdsOrd.eof())
                throw new TBNoNotFindException(ordNo);
            // An empty ManageNo_ on the order falls back to the order number, so each bill and
            // production order always gets a management number.
            String manageNo = "".equals(cdsOrd.getString("ManageNo_")) ? ordNo : cdsOrd.getString("ManageNo_");

            // 订单跟进备注
            MysqlQuery cdsOrdB = null;
            // The remark plugin is only checked for presence; when present, the order's OrdB rows
            // are loaded once here and searched for every purchase line in getMKRemark.
            Optional<MakeList_toDA_executeImpl> plugin = PluginsFactory.getPluginsOne(this,
                    MakeList_toDA_executeImpl.class);
            boolean getMKRemark = plugin.isPresent();
            if (getMKRemark) {
                BuildQuery ordBQuery = new BuildQuery(this);
                ordBQuery.byField("CorpNo_", this.getCorpNo());
                ordBQuery.byField("TBNo_", ordNo);
                ordBQuery.add("select * from %s", "OrdB");
                cdsOrdB = ordBQuery.open();
            }
            // 建立采购订单
            String whCode = DefaultCWCode.getString(this);
            CreatePur pur = new CreatePur(this);
            // The company default warehouse is replaced by the user's LocalDefaultWHIn option only
            // when the remote call succeeds, returns a row, and the value is non-empty.
            ServiceSign svr = AdminServices.SvrUserOption.DownloadOptions.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", this.getUserCode(), "Code_",
                            Application.getBean(LocalDefaultWHIn.class).getKey()));
            if (svr.isOk() && !svr.dataOut().eof()) {
                var value = svr.dataOut().getString("Value_");
                if (!Utils.isEmpty(value))
                    whCode = value;
            }
            // These three hold the grouping key of the bill now open in store; empty strings make
            // the first qualifying row always open a new bill.
            String lastSupCode = "";
            String lastPurFrontDay = "";
            String lastTB = "";
            TBStore store = null;
            // Collects semi-finished demand, one row per part code, for the production-order stage
            // after the purchase loop.
            DataSet items = new DataSet();

            // 检查是否存在外币功能
            var isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // 是否启用多单位报价
            var multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            cdsList.first();
            while (cdsList.fetch()) {
                // Only for company 222019, parts with PartSource_ 2 go to a DB-type bill; they
                // also skip the semi-finished branch and the last-supplier fallback.
                boolean isDB = "222019".equals(this.getCorpNo()) && cdsList.getInt("PartSource_") == 2;
                String partCode = cdsList.getString("PartCode_");
                // Lines already handled (PurStatus_ not 0) are skipped, so a rerun on the same
                // order does not buy twice.
                if (cdsList.getInt("PurStatus_") != 0) {
                    continue;

                }
                double reqNum = cdsList.getDouble("ReqNum_");
                // Zero or negative demand produces nothing.
                if (reqNum <= 0) {
                    continue;
                }

                // 半成品先汇总，同一商品合并需求数量，稍后转生产订单
                if (cdsList.getInt("BomLevel_") > 0 && cdsList.getInt("BomLevel_") < 10 && !isDB) {
                    if (items.locate("PartCode_", partCode)) {
                        items.setValue("ReqNum_", items.getDouble("ReqNum_") + reqNum);
                        continue;
                    }
                    items.append();
                    items.setValue("PartCode_", partCode);
                    items.setValue("ReqNum_", reqNum);
                    items.setValue("SupCode_", cdsList.getString("SupCode_"));
                    items.setValue("DeptCode_", cdsList.getString("DeptCode_"));
                    items.setValue("PurFrontDay_", cdsList.getString("PurFrontDay_"));
                    continue;
                }

                // The part's own warehouse is used for the body line later, and for company 214007
                // for the bill header too.
                String cwCode = cdsList.getString("CWCode_");
                // 分组条件
                String purFrontDay = cdsList.getString("PurFrontDay_");
                String curSupCode;
                // Supplier order: the part's SupCode_, then LastSupCode_ (not for DB lines), then
                // the company DADefaultSupCode option; an empty result stops the run.
                if (!"".equals(cdsList.getString("SupCode_")))
                    curSupCode = cdsList.getString("SupCode_");
                else if (!"".equals(cdsList.getString("LastSupCode_")) && !isDB)
                    // 没有默认供应商时取最近一次的供应商
                    curSupCode = cdsList.getString("LastSupCode_");
                else
                    curSupCode = Application.getBean(DADefaultSupCode.class).getValue(this);

                if ("".equals(curSupCode)) {
                    // 物料没有维护供应商代码时停止作业
                    throw new RuntimeException(String.format("商品编号 %s 没有找到可下单的供应商，作业停止！", partCode));
                }
                // 检查维护的供应商是否有效
                EntityQuery.findOne(this, SupInfoEntity.class, curSupCode)
                        .orElseThrow(() -> new SupNotFindException(curSupCode));

                String currency;
                // With the currency menu on, the bill uses the supplier's currency; otherwise the
                // session default; an empty result falls back to DefaultCurrency().
                if (isOrderMenu) {
                    var supInfo = EntityQuery.findOne(this, SupInfoEntity.class, curSupCode).orElseThrow(() -> new SupNotFindException(curSupCode));
                    currency = supInfo.getCurrency_();
                } else {
                    currency = currencyRate.getDefaultCurrency(this);
                }
                if (Utils.isEmpty(currency)) {
                    currency = currencyRate.DefaultCurrency();
                }

                // A currency with no CurrencyHead row gets an exchange rate of 1.0.
                var exRate = EntityQuery.findOne(this, CurrencyHeadEntity.class, currency)
                        .map(CurrencyHeadEntity::getNewRate_).orElse(1.0);
                String daNo = "";
                // Only company 222019 looks for an open purchase bill of the same supplier and
                // management number to add lines to instead of numbering a new one.
                if ("222019".equals(this.getCorpNo()))
                    daNo = getExistsPurNo(curSupCode, manageNo);
                // A change in supplier, lead time or bill type closes the current bill. For rows
                // (S1,3,DA), (S1,3,DA), (S2,3,DA) the first two share one bill and the third saves
                // it and opens a second.
                if (!lastSupCode.equals(curSupCode) || !lastPurFrontDay.equals(purFrontDay)
                        || !lastTB.equals(isDB ? TBType.DB.name() : TBType.DA.name())) {
                    if (store != null) {
                        // The previous bill is saved before store is replaced, since only the last
                        // one is saved after the loop.
                        store.save();
                    }
                    store = TBFactory.getBean(this, TBType.DA);

                    if (Utils.isEmpty(daNo)) {
                        String corpCode = ObvoroCommon.getBelongCorpCode(this);
                        var newTBNo = "";
                        // An empty belonging-company code numbers the bill with the plain
                        // sequence; otherwise the code is passed to CreateOfTB as well.
                        if ("".equals(corpCode)) {
                            newTBNo = BuildTBNo.CreateOfTB(this, isDB ? TBType.DB : TBType.DA);
                        } else {
                            newTBNo = BuildTBNo.CreateOfTB(this, isDB ? TBType.DB : TBType.DA, corpCode);
                        }
                        store.open(newTBNo);
                        MysqlQuery cdsTranH = store.getQuery(0);
                        pur.appendPurH(cdsTranH, newTBNo, curSupCode, manageNo, whCode);
                        cdsTranH.edit();
                        // Receive date is the bill date plus the lead time in days, so a lead time
                        // of 7 gives bill date + 7; Integer.parseInt throws on an empty or
                        // non-numeric PurFrontDay_.
                        cdsTranH.setValue("ReceiveDate_", cdsTranH.getFastDate("TBDate_")
                                .inc(Datetime.DateType.Day, Integer.parseInt(purFrontDay)).getDate());
                        if ("214007".equals(this.getCorpNo()))
                            cdsTranH.setValue("WHCode_", cwCode);
                        cdsTranH.setValue("Currency_", currency);
                        cdsTranH.setValue("ExRate_", exRate);

                        // 设置为由MRP运算转出
                        cdsTranH.setValue("MakeToDA_", true);
                        // 设置来源生产单号
                        cdsTranH.setValue("MakeNo_", ordNo);

                        if (headIn.hasValue("Remark_"))
                            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
                        cdsTranH.post();
                    } else {
                        store.open(daNo);
                        MysqlQuery cdsTranH = store.getQuery(0);
                        // A reused bill gets the order number appended to its comma-joined MakeNo_
                        // only when the text does not already contain it.
                        if (!cdsTranH.getString("MakeNo_").contains(ordNo)) {
                            cdsTranH.edit();
                            cdsTranH.setValue("MakeNo_", cdsTranH.getString("MakeNo_") + "," + ordNo);
                            cdsTranH.post();
                        }
                    }
                }
                // The key is updated for every purchased row, including rows that stayed on the
                // open bill.
                lastSupCode = curSupCode;
                lastPurFrontDay = purFrontDay;
                lastTB = isDB ? TBType.DB.name() : TBType.DA.name();
                // Starts at 0 so the default-currency chain ends at 0 when no supplier or base
                // price exists.
                double inUP = 0;
                // 是外币判断，如果是要取外币的单价
                var price = new GetSupProductPrice(this, lastSupCode);
                price.prepare(partCode);
                if (!currency.equals(currencyRate.DefaultCurrency())) {
                    // Foreign currency reads only the supplier's price in that currency; the
                    // default currency tries the supplier price for the quantity, then the base
                    // price.
                    inUP = price.of(partCode).orGetCDPrice(currency, reqNum, isDB).get();
                } else {
                    inUP = price.of(partCode).orGetCDPrice(reqNum, isDB).orGetBasePrice().orElse(inUP);
                }
                // 外币模式下，如果价格为0，不取商品的采购价，避免出现公式问题
                if (inUP == 0 && !isOrderMenu) {
                    PartinfoEntity part = new GetPartInfo(this).lookup(partCode);
                    inUP = part != null ? part.getInUP_() : 0;
                }
                // 更新库存
                UpdateManager updateManager = new UpdateManager(this);
                updateManager.setBookMonth(new Datetime().getYearMonth());
                updateManager.addBook(new StockTotalBook());
                // Bill number and receive date are read from the open header, so lines added to a
                // reused bill use that bill's values.
                String tbNo = store.getQuery(0).getString("TBNo_");
                FastDate receiveDate = store.getQuery(0).getFastDate("ReceiveDate_");
                MysqlQuery cdsTranB = store.getQuery(1);
                var entity = EntityQuery.findOne(this, StockCWListEntity.class, cwCode);
                // The part's warehouse is used only if it is non-empty and exists in StockCWList;
                // otherwise the user or company default warehouse.
                if (!"".equals(cwCode) && !entity.isEmpty())
                    pur.appendPurB(cdsTranB, updateManager, tbNo, partCode, reqNum, inUP, false, receiveDate,
                            "", cwCode, "", 0, true);
                else
                    pur.appendPurB(cdsTranB, updateManager, tbNo, partCode, reqNum, inUP, false, receiveDate,
                            "", whCode, "", 0, true);
                // 订单跟进备注
                if (getMKRemark) {
                    // The plugin remark replaces whatever Remark_ appendPurB set on the new line.
                    cdsTranB.edit();
                    cdsTranB.setValue("Remark_", getMKRemark(cdsOrdB, partCode));
                    cdsTranB.post();
                }
                // For company 240001, raw material kits with sales demand get a note; OrdNum_ 5 on
                // a line with remark R becomes "R，含销售订单数量5.0个", since %s prints the double as 5.0.
                if ("240001".equals(this.getCorpNo())) {
                    double ordNum = cdsList.getDouble("OrdNum_");
                    String class1 = cdsList.getString("Class1_");
                    String class2 = cdsList.getString("Class2_");
                    if (ordNum > 0 && "原材料".equals(class1) && "套件".equals(class2)) {
                        cdsTranB.edit();
                        String remark = "";
                        if (cdsTranB.current().hasValue("Remark_"))
                            remark = String.format("%s，含销售订单数量%s个", cdsTranB.getString("Remark_"), ordNum);
                        else
                            remark = String.format("含销售订单数量%s个", ordNum);
                        cdsTranB.setValue("Remark_", remark);
                        cdsTranB.post();
                    }
                }
                // 多单位报价时维护单箱单价与金额
                if (multiQuote) {
                    cdsTranB.edit();
                    // Box price is the supplier's price for the box unit Unit1_, else inUP times
                    // Rate1_: inUP 2.5 and Rate1_ 12 give 30 per box, and Num1_ 4 gives an amount
                    // of 120.
                    if (!currency.equals(currencyRate.DefaultCurrency())) {
                        cdsTranB.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCDPrice(currency, reqNum, cdsTranB.getString("Unit1_"), isDB)
                                .orElse(inUP * cdsTranB.getDouble("Rate1_")));
                        // Foreign amounts are rounded by the currency's rules through
                        // formatAmount; default-currency amounts go through Utils.roundTo with -2.
                        cdsTranB.setValue("BoxOriAmount_",
                                currencyRate.formatAmount(this, currency,
                                        cdsTranB.getDouble("BoxOriUP_") * cdsTranB.getDouble("Num1_")));
                    } else {
                        cdsTranB.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice(reqNum, cdsTranB.getString("Unit1_"), isDB).orElse(inUP * cdsTranB.getDouble("Rate1_")));
                        cdsTranB.setValue("BoxOriAmount_",
                                Utils.roundTo(cdsTranB.getDouble("BoxOriUP_") * cdsTranB.getDouble("Num1_"), -2));
                    }
                    cdsTranB.post();
                }
                // Stock is posted only after every edit to the body line is done.
                updateManager.execute();
                // A bill shared by several lines is listed once.
                if (!dataOut.locate("TBNo_", tbNo)) {
                    dataOut.append();
                    dataOut.setValue("TBNo_", tbNo);
                }
            }
            // With no purchase lines and no semi-finished parts, the message is returned without
            // commit, and no MakeListB status is changed.
            if (dataOut.size() == 0 && items.size() == 0) {
                if ("222019".equals(this.getCorpNo()))
                    return fail("没有可供生成的采购或者委外采购单内容！");
                else
                    return fail("没有可供生成的采购单内容！");
            }
            // Saves the last open bill; store is set whenever dataOut has rows, because each row
            // there came from an open store.
            if (dataOut.size() > 0)
                store.save();

            // 转生产单
            if (items.size() > 0) {
                DataSet newData = new DataSet();
                String lastPurDay = "";
                String lastPartDept = "";

                // Default department for production orders; getHeadOutElseThrow raises an error
                // when the local service fails.
                DataRow tbOptions = AdminServices.TAppTBOptions.DeptDefault.callLocal(this,
                        DataRow.of("TB_", TBType.MK.name(), "TBName_", "生产订单")).getHeadOutElseThrow();
                // Company 184022 makes one production order per semi-finished part, each with its
                // own lead time and the input department.
                if ("184022".equals(this.getCorpNo())) {
                    items.first();
                    while (items.fetch()) {
                        String partCode = items.getString("PartCode_");
                        double num = items.getDouble("ReqNum_");
                        String purFrontDay = items.getString("PurFrontDay_");
                        if (!newData.eof()) {
                            newData.clear();
                        }
                        newData.head().setValue("PurFrontDay_", purFrontDay);
                        newData.append();
                        newData.setValue("PartCode_", partCode);
                        newData.setValue("ReqNum_", num);
                        dataOut.append();
                        dataOut.setValue("TBNo_", createMK(newData, manageNo, deptCode, ordNo));
                    }
                } else {
                    // Sorting by department keeps each department's parts together so they group
                    // into one production order.
                    items.setSort("DeptCode_");
                    items.first();
                    while (items.fetch()) {
                        String supCode = items.getString("SupCode_");
                        String partCode = items.getString("PartCode_");
                        double num = items.getDouble("ReqNum_");
                        String purFrontDay = items.getString("PurFrontDay_");
                        String partDept = items.getString("DeptCode_");
                        // Company 164003 groups only by lead time, and createMK then uses the
                        // input department for every order.
                        if ("164003".equals(this.getCorpNo())) {
                            // 同一生产提前期的半成品合并到同一张生产订单
                            if (!lastPurDay.equals(purFrontDay)) {// 生产提前期
                                if (!newData.eof()) {
                                    dataOut.append();
                                    dataOut.setValue("TBNo_", createMK(newData, manageNo, deptCode, ordNo));
                                    newData.clear();
                                }
                                newData.head().setValue("PurFrontDay_", purFrontDay);
                            }
                        } else {
                            // 部门为空时，取生产订单的默认部门
                            // 最终为空时停止作业
                            if ("".equals(partDept))
                                partDept = tbOptions.getString("DeptCode_");
                            // 如果为外协委外，部门取厂商
                            boolean depute = getSupDepute(supCode);
                            if (depute) {
                                partDept = supCode;
                            }
                            if ("".equals(partDept)) {
                                throw new RuntimeException(String.format("商品编号 %s 没有找到可生成生产订单的部门，作业停止！", partCode));
                            }

                            // 按部门分组
                            if (!lastPartDept.equals(partDept) || !lastPurDay.equals(purFrontDay)) {
                                if (!newData.eof()) {
                                    dataOut.append();
                                    dataOut.setValue("TBNo_", createMK(newData, manageNo, partDept, ordNo));
                                    newData.clear();
                                }
                                newData.head().setValue("DeptCode_", partDept);
                                newData.head().setValue("PurFrontDay_", purFrontDay);
                            }
                        }
                        lastPurDay = purFrontDay;
                        lastPartDept = partDept;

                        // The current part always joins the group that is open after any flush
                        // above.
                        newData.append();
                        newData.setValue("PartCode_", partCode);
                        newData.setValue("ReqNum_", num);
                    }
                    // 最后一组单据
                    if (!newData.eof()) {
                        dataOut.append();
                        dataOut.setValue("TBNo_", createMK(newData, manageNo, deptCode, ordNo));
                        newData.clear();
                    }
                }
            }
            // Line statuses are updated after all bills exist, and commit is reached only when
            // every step succeeded.
            updateMakelistB(ordNo, dataIn);
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Finds final BOMs whose level-one table lists this part, and joins the remarks of those BOM
     * products found in the order body, each followed by "；". A part used in products A and B with
     * remarks x and y gives "x；y；"; no match gives "".
     */
    private String getMKRemark(MysqlQuery cdsOrdB, String partCode) {
        StringBuilder result = new StringBuilder();
        BuildQuery bomQuery = new BuildQuery(this);
        bomQuery.byField("b.CorpNo_", this.getCorpNo());
        bomQuery.byField("l1.PartCode_", partCode);
        bomQuery.byField("b.Final_", true);
        bomQuery.add("select b.PartCode_ from %s b", "BOMB");
        bomQuery.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        MysqlQuery dsBOM = bomQuery.open();
        while (dsBOM.fetch()) {
            if (cdsOrdB.locate("PartCode_", dsBOM.getString("PartCode_")))
                result.append(cdsOrdB.getString("Remark_")).append("；");
        }
        return result.toString();
    }

    /**
     * Returns false for an empty code, throws when the supplier does not exist, otherwise returns
     * the supplier's Depute_ flag.
     */
    private boolean getSupDepute(String supCode) {
        if ("".equals(supCode))
            return false;
        BuildQuery supQuery = new BuildQuery(this);
        supQuery.byField("CorpNo_", this.getCorpNo());
        supQuery.byField("Code_", supCode);
        supQuery.add("select * from %s ", "supinfo");
        MysqlQuery ds = supQuery.open();
        if (ds.eof())
            throw new RuntimeException(String.format("供应商代码 %s 不存在！", supCode));
        return ds.getBoolean("Depute_");
    }

    /**
     * Returns the newest open (Status_ 0, not final) purchase bill for the supplier and management
     * number, limited to today's bills for company 222019; "" when none.
     */
    public String getExistsPurNo(String supCode, String manageNo) {
        BuildQuery query = new BuildQuery(this);
        query.byField("CorpNo_", this.getCorpNo());
        if ("222019".equals(this.getCorpNo())) {
            query.byField("TBDate_", new FastDate());
        }
        query.byField("SupCode_", supCode);
        query.byField("ManageNo_", manageNo);
        query.byField("Status_", 0);
        query.byField("Final_", false);
        // 如果订单转采购是全部审核后生成，则要加此条件
        if (ordToPurFinal) {
            query.byParam(String.format("not exists(select TBNo_ from %s where CorpNo_='%s' and h.TBNo_=TBNo_ and Approval_=0)",
                    "PurB", getCorpNo()));
        }
        query.setMaximum(1);
        query.add("select TBNo_ from %s h", "PurH");
        query.setOrderText("order by TBDate_ desc");
        query.open();
        return !query.dataSet().eof() ? query.dataSet().getString("TBNo_") : "";
    }

    @Override
    public String getCorpNo() {
        // Session accessors below delegate to the wrapped session handle.
        return this.getSession().getCorpNo();
    }

    @Override
    public String getUserCode() {
        return this.getSession().getUserCode();
    }

    public String getUserName() {
        return this.getSession().getUserName();
    }

    public Object getProperty(String key) {
        return this.getSession().getProperty(key);
    }

    /**
     * Requires the order header and at least one MakeListB row; otherwise a validation error
     * aborts the transaction.
     */
    private void updateMakelistB(String ordNo, DataSet dataIn) throws DataValidateException {
        // 获取生产订单主档
        BuildQuery headQuery = new BuildQuery(this);
        headQuery.byField("CorpNo_", this.getCorpNo());
        headQuery.byField("TBNo_", ordNo);
        headQuery.add("select * from %s", "OrdH");
        MysqlQuery cdsOrdH = headQuery.open();
        DataValidateException.stopRun(String.format("没有找到生产订单：%s", ordNo), cdsOrdH.eof());

        // 获取生产明细
        BuildQuery query = new BuildQuery(this);
        query.byField("CorpNo_", this.getCorpNo());
        query.byField("OrdNo_", ordNo);
        query.add("select * from %s", "MakeListB");
        MysqlQuery cdsList = query.open();
        if (query.dataSet().eof())
            throw new DataValidateException("请先保存在进行审核/取消");

        BatchScript batchScript = new BatchScript(this);

        dataIn.first();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            // 更新库存中呆滞库存
            if (cdsList.locate("PartCode_", partCode)) {
                // 更新呆滞
                if (cdsList.getDouble("DullAdd_") - cdsList.getDouble("DullDel_") != 0) {
                    batchScript.clean();
                    batchScript.add("update %s set DullStock_=%f where CorpNo_='%s' and Code_='%s'",
                            new Object[]{"PartStock", cdsList.getDouble("DullAdd_") - cdsList.getDouble("DullDel_"),
                                    this.getCorpNo(), cdsList.getString("PartCode_")});
                    batchScript.exec();
                }
                // Every MakeListB row of this order and part is marked as transferred and final,
                // including rows skipped above for zero demand.
                EntityMany.open(this, Makelistb.class, where -> where.eq("OrdNo_", ordNo).eq("PartCode_", partCode))
                        .updateAll(item -> {
                            item.setPurStatus_(Makelistb.PurStatusEnum.已转采购);
                            item.setFinal_(true);
                        });
            }

        }

        // The list is reloaded with its own SQL so the status count sees the updates just written
        // through EntityMany.
        var sqlText = cdsList.sqlText();
        cdsList.clear();
        cdsList.attach(sqlText);
        // Lines are counted by PurStatus_: statuses {1,1,2} give no "0" but some "1", so ToDA_
        // becomes 1; all 2 gives 2.
        CountRecord count = new CountRecord(cdsList).run(rs -> rs.getString("PurStatus_"));
        cdsOrdH.edit();
        if (count.getCount("0") > 0) // 1.有未处理的--生产(进行中)
            cdsOrdH.setValue("ToDA_", 0);
        else if (count.getCount("1") > 0) // 2.全部转DA的--生产（部分完成）
            cdsOrdH.setValue("ToDA_", 1);
        else // 3.全部为转无需的--生产（完成）
            cdsOrdH.setValue("ToDA_", 2);
        cdsOrdH.post();

    }

    /**
     * Builds the header and body into one DataSet and posts it through the local TAppTranOD_append
     * service, returning the new TBNo_; a service failure throws and rolls back the transaction.
     */
    private String createMK(DataSet items, String manageNo, String deptCode, String ordNo)
            throws ServiceException, UserNotFindException, DataValidateException {
        DataSet dataIn = new DataSet();
        // Companies 164003 and 184022 use the passed department; others use DeptCode_ from the
        // group head set while grouping.
        if ("164003".equals(this.getCorpNo()) || "184022".equals(this.getCorpNo()))
            createMKH(dataIn, manageNo, deptCode, items.head().getInt("PurFrontDay_"), ordNo);
        else
            createMKH(dataIn, manageNo, items.head().getString("DeptCode_"), items.head().getInt("PurFrontDay_"), ordNo);

        createMKB(dataIn, items);

        return TradeServices.TAppTranOD_append.execute.callLocal(this, dataIn).getHeadOutElseThrow().getString("TBNo_");
    }

    /**
     * Fills the production-order header with defaults; the due date is today plus the group's lead
     * time.
     */
    private void createMKH(DataSet dataIn, String manageNo, String deptCode, int purFrontDay, String ordNo)
            throws CusNotFindException, UserNotFindException, WorkingException, ServiceExecuteException {

        // 获取默认仓库
        String whCode = DefaultCWCode.getString(this);

        DataRow head = dataIn.head();

        // 设置工单表头默认值
        // 创建默认客户
        TAppCusInfo cusInfo = Application.getBean(this, TAppCusInfo.class);
        cusInfo.dataIn().head().setValue("CusName_", "生产客户");
        // Gets or creates the default production customer and uses its code as both customer and
        // receiver.
        cusInfo.CusMKDefault();
        String cusCode = cusInfo.dataOut().head().getString("CusCode_");
        // For these companies the source order's own customer replaces the default when the order
        // is found.
        if ("184009".equals(getCorpNo()) || "204017".equals(getCorpNo()) || "204020".equals(getCorpNo())
                || "214021".equals(getCorpNo()) || "224023".equals(getCorpNo()) || "231185".equals(getCorpNo()))
            cusCode = getODCusCode(ordNo, cusCode);
        head.setValue("CusCode_", cusCode);
        head.setValue("RecCode_", cusCode);
        head.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, purFrontDay).getDate());

        head.setValue("DeptCode_", deptCode);
        head.setValue("SalesCode_", this.getUserCode());
        head.setValue("SellsName_", this.getSession().getUserName());

        // 是否根据客户维护找业务员
        if (SalesValueByCusInfo.isOn(this)) {
            var cus = EntityQuery.findBatch(this, CusInfoEntity.class);
            var tmpCusCode = cusCode;
            var code = cus.get(cusCode)
                    .orElseThrow(() -> new CusNotFindException(tmpCusCode))
                    .getSalesCode_();
            if (!Utils.isEmpty(code)) {
                head.setValue("SalesCode_", code);
                head.setValue("SellsName_", UserList.getName(code));
            }
        }
        // 单据主档其它默认值
        head.setValue("ID_", Utils.newGuid());
        head.setValue("TB_", TBType.MK.name());
        head.setValue("WHCode_", whCode);
        head.setValue("PayType_", 1);
        head.setValue("ExRate_", 1);
        head.setValue("Tax_", 0);
        head.setValue("Status_", 0);
        head.setValue("TBDate_", new FastDate());
        head.setValue("Currency_", "CNY");
        head.setValue("Final_", false);
        head.setValue("ManageNo_", manageNo);
        head.setValue("MakeToMK_", true);
        head.setValue("MakeNo_", ordNo);
    }

    /**
     * Returns the order header's customer, or the given default when the order is not found.
     */
    private String getODCusCode(String ordNo, String def) {
        BuildQuery cusQuery = new BuildQuery(this);
        cusQuery.byField("CorpNo_", this.getCorpNo());
        cusQuery.byField("TBNo_", ordNo);
        cusQuery.add("select CusCode_ from %s", "OrdH");
        MysqlQuery ds = cusQuery.open();
        return ds.eof() ? def : ds.getString("CusCode_");
    }

    private void createMKB(DataSet dataIn, DataSet items)
            throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        // Demand is keyed by part code, so a repeated code keeps the last quantity read.
        Map<String, Double> partCodes = new HashMap<>();
        while (items.fetch()) {
            partCodes.put(items.getString("PartCode_"), items.getDouble("ReqNum_"));
        }
        BuildQuery query = new BuildQuery(this);
        query.byField("pi.CorpNo_", this.getCorpNo());

        query.byRange("pi.Code_", partCodes.keySet().toArray(new String[0]));
        // Parts with Used_ of 2 or more are left out, so they get no body line even though they
        // were in the group.
        query.byParam("pi.Used_<2");
        query.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_,");
        query.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        query.add("pi.ListUP_,pi.SupCode_,pi.CWCode_,");
        query.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_,pi.AllowDiscount_ ");
        query.add("from %s pi", "PartInfo");
        // Converting to GBK sorts Chinese class, description and spec text by that encoding's
        // order.
        query.setOrderText(
                "order by convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");
        DataSet ds = query.open();

        String[] sourceFields = new String[]{"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "Rate1_"};
        String[] targetFields = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "Rate1_"};

        String tbNo = dataIn.head().getString("TBNo_");

        String cusCode = dataIn.head().getString("CusCode_");
        var price = new GetCusProductPrice(this, cusCode);
        // Every code is prepared in the price helper before any price is read in the loop.
        ds.forEach(row -> price.prepare(row.getString("Code_")));
        ds.first();
        while (ds.fetch()) {
            dataIn.append();
            dataIn.copyRecord(ds.current(), sourceFields, targetFields);
            dataIn.setValue("MakeNum_", partCodes.get(ds.getString("Code_")));
            dataIn.setValue("SpareNum_", 0);
            dataIn.setValue("Discount_", 1);
            dataIn.setValue("OriAmount_", 0);
            dataIn.setValue("InNum_", 0);
            // It_ is the row's position in the body, numbering lines from the first.
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("Final_", false);

            dataIn.setValue("IsFree_", false);

            // Line due date is the header's TBDate_ plus three days.
            dataIn.setValue("OutDate_", dataIn.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
            dataIn.setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), ds.getString("Code_")));
            // 价格,先获取客户商品价，再获取最后的售价，最后获取默认价
            var oriUP = price.of(ds.getString("Code_")).orGetCCPrice(0.0).orGetLastPrice().orGetBasePrice().get();
            dataIn.setValue("OriUP_", oriUP);
            dataIn.setValue("GoodUP_", oriUP);

            // 仓库
            String cwCode = ds.getString("CWCode_");
            var entity = EntityQuery.findOne(this, StockCWListEntity.class, cwCode);
            // Uses the part's warehouse when it exists in StockCWList, otherwise the header
            // warehouse.
            if (!"".equals(cwCode) && !entity.isEmpty())
                dataIn.setValue("CWCode_", cwCode);
            else
                dataIn.setValue("CWCode_", dataIn.head().getString("WHCode_"));
        }
    }

}
