/*
 * Saves a wholesale sales document of type BC as one header row in TranB1H and its lines in
 * TranB1B, all inside one database transaction. append creates a new document and modify rewrites
 * an existing one. ready must run first, because it fills the request dataset, option flags,
 * warehouse mode and customer cache that the validation and save steps read. Both paths validate
 * the input, write the header, write each line while queuing stock changes in an UpdateManager and
 * change logs, update the prepared quantities of linked orders, recompute totals and tax, and copy
 * the saved rows into dataOut. modify also locks the document, reverses the stock of existing
 * lines, deletes lines missing from the input, renumbers lines and inspection rows, and pushes
 * logistics changes to DE-type purchase documents.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.PassportCheckException;
import cn.cerc.ui.core.UrlRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.options.corp.CusQuotationGrade;
import site.obvoro.common.admin.options.corp.EnableNotODToBC;
import site.obvoro.common.admin.options.user.AllowBCCouponInput;
import site.obvoro.common.admin.options.user.AllowBCMaxDiscount;
import site.obvoro.common.admin.options.user.AllowMaxDiscountPrice;
import site.obvoro.common.admin.options.user.SetTBSortAgain;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.TStringList;
import site.obvoro.common.core.cache.UserTool;
import site.obvoro.common.core.entity.Partbarcode;
import site.obvoro.common.core.entity.Tranbarcode;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.message.queue.MessageQueue;
import site.obvoro.common.pdm.bo.TVirtualProduct;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.TBChangeLog;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype scope gives each bean lookup its own instance, so the per-request fields filled by
 * ready are not shared between calls.
 */
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "李华", date = "2024-04-23")
public class TranBCSave extends CustomService {
    /**
     * Warehouse control mode. whcBody means each line carries its own CWCode_, which must be
     * non-blank. whcNone makes modify use a fixed placeholder warehouse name instead of the
     * header's WHCode_.
     */
    private TWHControl whs;
    /**
     * Request dataset cached by ready. append, modify, validateDiscount and appendBody walk its
     * cursor, so any method that moves it changes which row the others see as current.
     */
    private DataSet dataIn;
    private boolean allowBCCouponInput;// 允许轻易送优惠券，即不判断券是否够
    /**
     * Kept as -1 when the option is missing or not numeric; validateDiscount only checks the
     * running total of {03} discount lines when this is above -1.
     */
    private double allowMaxDiscountPrice;// 允许批发销售时所给与客户临时优惠的最大总金额，原参数为AllowMaxDiscountPrice，默认-1时不控制
    /**
     * When false, appendBody and saveBody reject any non-virtual line that has no OrdNo_.
     */
    private boolean enableNotODToBC;
    /**
     * Login user code captured once; validateDiscount compares it to one fixed code to skip
     * checks, and saveHead writes it into the history text.
     */
    private String userCode;
    /**
     * Defaults to 0, which turns the minimum-discount check in validateDiscount off; a positive
     * value is the lowest Discount_ a line may carry without a special price or the customer's own
     * discount.
     */
    private double allowBCMaxDiscount;
    /**
     * When true, line and header amounts are formatted in the header's Currency_, TOriAmount_ is
     * converted with ExRate_, and lines are never re-priced from quotations.
     */
    private boolean isOrderCurrency;
    /**
     * Together with isOrderCurrency being false, this enables re-pricing of lines that have no
     * OrdNo_ from the customer's quotation data.
     */
    private boolean allowCusQuotationGrade;
    /**
     * Customer cache used by append, modify and validateDiscount to look up CusCode_.
     */
    private BatchCache<CusInfoEntity> cusBatch;

    /**
     * Injected currency helper; it supplies the default currency and rounds amounts per currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Must be called before append or modify. It binds this service to the owner's context and
     * caches every option these paths read, so later option changes do not affect a running save.
     */
    public void ready(CustomService owner) {
        super.init(owner, true);
        dataIn = dataIn();
        allowBCCouponInput = AllowBCCouponInput.isOn(this);
        // A missing or non-numeric AllowMaxDiscountPrice value becomes -1, meaning no cap on the
        // total discount.
        allowMaxDiscountPrice = Utils.strToDoubleDef(
                Application.getBean(AllowMaxDiscountPrice.class).getValue(this), -1);
        allowBCMaxDiscount = Utils.strToDoubleDef(Application.getBean(AllowBCMaxDiscount.class).getValue(this), 0);
        enableNotODToBC = EnableNotODToBC.isOn(this);
        isOrderCurrency = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        allowCusQuotationGrade = CusQuotationGrade.isOn(this);
        whs = TWHControl.getWHControl(this);
        userCode = getUserCode();
        cusBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
    }

    /**
     * Creates a new BC document from dataIn. It validates first, then writes the header and lines
     * in one transaction, and returns true only after commit. Any exception leaves before
     * tx.commit().
     */
    public boolean append() throws ServiceException, DataException {
        DataRow head = dataIn().head();
        // Input that is already marked final is rejected, because only drafts may be saved here.
        if (head.getBoolean("Final_")) {
            throw new DataValidateException("调用错误，不能保存已生效的数据！");
        }

        validateCusCode(head.getString("CusCode_"));
        validateFastCorpNo(head.getString("FastCorpNo_"));
        validateDiscount();
        validateBoxSales(this, dataIn);
        // The receiver-versus-payer check for B-level customers applies only to corp 131001.
        if ("131001".equals(getCorpNo())) { // 当客户为B级客户且收货客户与付款客户不一致时，报错
            checkCus(this, dataIn);
        }

        // A fresh lookup that shadows the field. This local value decides below whether each line
        // uses its own CWCode_.
        TWHControl whs = TWHControl.getWHControl(this);
        String whCode = whs.getHeadWH(head);
        if ("".equals(whCode)) {
            throw new DataValidateException("仓别不允许为空");
        }

        // Defaults to 500 lines when the caller sends no MaxBodySize_. For example, 501 lines with
        // no limit given stop the save with the "split into several documents" message.
        int maxRecord = head.hasValue("MaxBodySize_") ? head.getInt("MaxBodySize_") : 500;
        DataValidateException.stopRun(
                String.format("单身记录超过%s笔，不允许保存，请您分多张单据保存！", maxRecord),
                dataIn.size() > maxRecord);

        // 数据表存取资料
        try (Transaction tx = new Transaction(this)) {
            // The cost corp comes from the input when present, otherwise from the belonging corp;
            // it also picks the numbering series below and is stored as CostCorpNo_.
            String corpCode = head.hasValue("CostCorpNo_") ? head.getString("CostCorpNo_") //
                                                           : ObvoroCommon.getBelongCorpCode(this);
            String tbNo = head.getString("TBNo_");
            // A document number is generated only when none was supplied; an empty corpCode uses
            // the default series.
            if ("".equals(tbNo)) {
                if ("".equals(corpCode)) {
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.BC);
                } else {
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.BC, corpCode);
                }
            }
            // 保存表头
            MysqlQuery cdsTranH = new MysqlQuery(this);
            // Caps the rows loaded at 0, so the query is opened only to serve as an append target
            // with the table's columns.
            cdsTranH.setMaximum(0);
            cdsTranH.add("select * from %s ", "TranB1H");
            cdsTranH.open();
            // The header must be written before the lines, because the stock book month and the
            // line dates are read from cdsTranH's TBDate_.
            appendHead(head, whCode, tbNo, cdsTranH, corpCode);

            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.setMaximum(0);
            cdsTranB.add("select * from %s ", "TranB1B");
            cdsTranB.open();

            // 遍历明细行，并且缓存
            dataIn.first();
            String corpNo = getCorpNo();
            // Sorting happens before the lines are written because appendBody sets It_ from the
            // record position, so the sort decides the final line numbers for these corps.
            if ("143004".equals(corpNo) || "142027".equals(corpNo)) {
                // 为了方便打印，特殊客户需要根据特殊条件排序
                dataIn.setSort(new String[]{"Desc_", "Spec_"});
            }
            if ("131001".equals(corpNo)) {
                // 为了方便打印，特殊客户需要根据特殊条件排序
                dataIn.setSort(new String[]{"PartCode_"});
            }
            // 新增盘点库存
            var um = new UpdateManager(this);
            // Stock changes are booked in the month of the document date, not the current month.
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth()); // 销售当月
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook()//
                    .setEnableCWAccessCheck(CorpConfig.enableWHAccess(this))//
            );

            // 缓存物流来源轻巧订单号
            var ordNoList = new TStringList();
            // 获取构建缓存
            var vp = new TVirtualProduct();
            // 获取客户报价数据
            String cusCode = head.getString("CusCode_");
            var cusInfoEntity = cusBatch.get(cusCode).get();
            if (cusInfoEntity == null) {
                throw new CusNotFindException(cusCode);
            }
            // Customers without a common customer code fall back to their own code for the shared
            // price lookups.
            String commonCusCode = cusInfoEntity.getCommonCusCode_();
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            var price = new GetCusProductPrice(this, cusCode, commonCusCode);
            // Prepares price lookups in one pass for just the rows the loop below will re-price:
            // rows without an order, when quotations apply.
            dataIn.forEach((row) -> {
                if ("".equals(row.getString("OrdNo_"))) {
                    if (!isOrderCurrency && allowCusQuotationGrade) {
                        price.prepare(row.getString("PartCode_"));
                    }
                }
            });

            // 常见问题单头和单身仓别不一致分析
            boolean isCsmCW = ObvoroCommon.checkCwCodeRepair(this, whCode);
            // 用于后期更新金额使用
            double toriAmount = 0;
            double boxOriAmount = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                // 获取客户最新报价
                if ("".equals(dataIn.getString("OrdNo_"))) {
                    if (!isOrderCurrency && allowCusQuotationGrade) {
                        String partCode = dataIn.getString("PartCode_");
                        // Price fallback order: the customer's quantity price, then the common
                        // customer's quantity price, then the last price, then the base price, and
                        // finally the OriUP_ already sent by the caller.
                        double oriUP = price.of(partCode)//
                                .orGetCCPrice(dataIn.getDouble("Num_"))//
                                .orGetCommonCCPrice(dataIn.getDouble("Num_"))//
                                .orGetLastPrice()//
                                .orGetBasePrice()//
                                .orElse(dataIn.getDouble("OriUP_"));
                        double goodUP = dataIn.getDouble("GoodUP_");
                        dataIn.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                        // Discount_ is the sale price over the retail price, for example 80 / 100
                        // = 0.8. A zero on either side stores 1, which also avoids dividing by
                        // zero.
                        if (oriUP == 0 || goodUP == 0) {
                            dataIn.setValue("Discount_", 1);//如果零售价为零，则优惠折扣给1，不然打印折扣时出现报错
                        } else {
                            dataIn.setValue("Discount_", Utils.formatFloat("0.##", oriUP / goodUP));
                        }
                        // Gift lines, with SpareNum_ > 0, carry no amount; otherwise the amount is
                        // Num_ × OriUP_, for example 4 × 12.5 = 50.
                        dataIn.setValue("OriAmount_", dataIn.getDouble("SpareNum_") > 0 ? 0 : dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
                    }
                }
                // 日志
                TBChangeLog obj = new TBChangeLog();
                obj.setTb(TBType.BC.name());
                obj.setTbNo(tbNo);
                obj.setIt(dataIn.getInt("It_"));
                obj.setLog("销售单新增商品`" + dataIn.getString("PartCode_"));
                obj.setField("Num_");
                obj.setFieldName("销售数量");
                obj.setOldValue(String.valueOf(0));
                obj.setNewValue(String.valueOf(dataIn.getDouble("Num_")));
                obj.save(this);

                if (whs == TWHControl.whcBody) {
                    String str = dataIn.getString("CWCode_").trim();
                    if ("".equals(str)) {
                        throw new DataValidateException("单身仓别不允许为空");
                    }
                    // 只做本地仓和云仓分析判断，不做普通分仓分析
                    if (isCsmCW || ObvoroCommon.checkCwCodeRepair(this, str)) {
                        if (!whCode.equals(str)) {
                            throw new DataValidateException(String.format(
                                    "单身序%s与单头仓别不一致，无法保存！", dataIn.recNo()));
                        }
                    }
                    appendBody(um, str, tbNo, cdsTranB, cdsTranH, vp);
                } else {
                    appendBody(um, whCode, tbNo, cdsTranB, cdsTranH, vp);
                }
                // 累计销售合计金额
                toriAmount += cdsTranB.getDouble("OriAmount_");
                boxOriAmount += cdsTranB.getDouble("BoxOriAmount_");
                // Only lines linked to an order update that order line's prepared quantity.
                if (!"".equals(cdsTranB.getString("OrdNo_"))) {
                    // 更新订单的已备货数量
                    ordNoList.add(cdsTranB.getString("OrdNo_"));
                    // 更新订单单号及备货，出货，验货数量
                    UpdateOrd.updatePrepareNum(this, cdsTranB.getString("OrdNo_"),
                            cdsTranB.getInt("OrdIt_"));
                }
            }
            if (ordNoList.count() > 0) {
                UpdateOrd.updatePrepareStatus(this, ordNoList);
            }
            // 更新仓库包含定单数量
            um.execute();

            // 相应更新单头的数量,金额及重量
            cdsTranH.edit();
            // 系统参数不开启“门店引用订单流程输出币别显示”，或者客户非订单流程，原金额仍存币别金额
            if (!isOrderCurrency) {
                cdsTranH.setValue("Amount_", toriAmount);
                cdsTranH.setValue("TOriAmount_", toriAmount);
            } else {
                // 币别与母单同步
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), toriAmount));
                // TOriAmount_ is the line total converted to the default currency, for example 100
                // at ExRate_ 7 gives 700, rounded by the default currency's format.
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), toriAmount * cdsTranH.getDouble("ExRate_")));
            }
            //重新计算单据税额，由于数据库保存不会进行四舍五入，因此在此处进行保留两位小数
            String tax = Utils.formatFloat("0.##", cdsTranH.getDouble("TOriAmount_") / (1 + cdsTranH.getDouble("TaxRate_")) * cdsTranH.getDouble("TaxRate_"));
            cdsTranH.setValue("Tax_", tax);

            cdsTranH.setValue("BoxAmount_", boxOriAmount);
            cdsTranH.post();
            // 写入输出行
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
            return true;
        }
    }

    /**
     * An empty collecting corp skips the check. An unknown code throws, and any SalesMode_ other
     * than 0 (retail) is rejected.
     */
    private void validateFastCorpNo(String fastCorpNo) throws DataValidateException, CusNotFindException {
        if ("".equals(fastCorpNo)) {
            return;
        }
        // 判断代收企业的销售模式
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        int salesMode = cl.get(fastCorpNo).orElseThrow(() -> new CusNotFindException(fastCorpNo)).getSalesMode_();
        // 若为零售模式，则提示
        if (salesMode != 0) {
            throw new DataValidateException(String.format("代收企业 %s 为零售流程，请您选择批发流程的代收企业！",
                    cl.getOrDefault(CusInfoEntity::getShortName_, fastCorpNo)));
        }
    }

    /**
     * Rewrites an existing BC document. The input holds the full intended list of lines, and any
     * stored line whose It_ is missing from it is deleted.
     */
    public boolean modify() throws ServiceException, DataException {
        DataRow head = dataIn().head();
        String tbNo = head.getString("TBNo_"); // 销售单号
        TWHControl whs = TWHControl.getWHControl(this);
        // In whcNone mode a fixed warehouse name stands in, so the empty-warehouse check below
        // only applies to the other modes.
        String whCode = (whs == TWHControl.whcNone ? "仓库" : head.getString("WHCode_"));
        if (null == whCode || "".equals(whCode)) {
            throw new DataValidateException("仓别不允许为空");
        }
        if (head.getBoolean("Final_")) {
            throw new DataValidateException("调用错误，不能保存已生效的数据！");
        }

        if (head.getString("FastCorpNo_").equals(head.getString("CusCode_"))) {
            throw new DataValidateException("代收企业不能与客户代码相同");
        }
        // 不允许保存单据日期晚于当天的单据
        if ("161017".equals(getCorpNo())
                && (new Datetime().subtract(Datetime.DateType.Day, head.getDatetime("TBDate_")) < 0)) {
            throw new DataValidateException("单据日期不允许大于当天，保存失败");
        }

        if ("".equals(tbNo)) {
            throw new DataValidateException("单据编号不允许为空！");
        }
        validateCusCode(head.getString("CusCode_"));
        validateFastCorpNo(head.getString("FastCorpNo_"));
        validateDiscount();
        validateBoxSales(this, dataIn);
        if ("131001".equals(getCorpNo())) { // 当客户为B级客户且收货客户与付款客户不一致时，报错
            checkCus(this, dataIn);
        }

        // Line numbers must be unique, because the existing lines are matched to input rows by
        // It_. For example, two rows with It_ 3 fail on the second one.
        List<Integer> args = new ArrayList<Integer>();
        dataIn.first();
        while (dataIn.fetch()) {
            Integer it = dataIn.getInt("It_");
            if (args.contains(it)) {
                throw new DataValidateException("单据序号不允许重复：" + it);
            }
            args.add(it);
        }

        int maxRecord = head.hasValue("MaxBodySize_") ? head.getInt("MaxBodySize_") : 500;
        DataValidateException.stopRun(
                String.format("单身记录超过%s笔，不允许保存，请您分多张单据保存！", maxRecord),
                dataIn.size() > maxRecord);

        // The lock key is corp and document number joined by a dot, so concurrent saves of the
        // same document block each other while other documents are unaffected.
        String key = String.join(".", getCorpNo(), tbNo);
        try (Locker lock = new Locker(TranBCSave.class.getSimpleName(), key);
             Transaction tx = new Transaction(this)) {
            // If the lock cannot be obtained within the 5000 wait passed here, the save stops with
            // a network error message instead of writing.
            if (!lock.requestLock("advanceRollback", 5000)) {
                throw new DataValidateException("网络异常，请重新操作");
            }
            // 数据表存取资料
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s ", "TranB1H");
            cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
            cdsTranH.open();

            if (cdsTranH.eof()) {
                throw new DataQueryException(String.format("传入之销售单号 %s 不存在！", tbNo));
            }
            // 若单据已经确认，不可进行保存
            if (cdsTranH.getInt("Status_") == 1) {
                throw new DataValidateException("已确认的单据不可以进行修改保存！");
            }

            saveHead(head, whCode, cdsTranH);
            // For corps 164003 and 214015, the address is checked after saveHead, so an address
            // filled in from a changed receiving customer also counts.
            if ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo())) {
                if (Utils.isEmpty(cdsTranH.getString("Address_"))) {
                    throw new DataValidateException("收货地址为空，不允许保存，请先填写收货地址！");
                }
            }

            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s ", "TranB1B");
            cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
            cdsTranB.open();

            // 新增盘点库存
            var um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth()); // 销售当月
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook()//
                    .setEnableCWAccessCheck(CorpConfig.enableWHAccess(this))//
            );
            // 当存在保密配件管控时，需同步更新保密配件表和保密同行配件明细表的数据
            boolean isSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
            MysqlQuery ds = null;
            MysqlQuery ds2 = null;
            if (isSecurity) {
                ds = new MysqlQuery(this);
                ds2 = new MysqlQuery(this);
            }
            // 缓存物流来源轻巧订单号
            var ordNoList = new TStringList();
            // It_ values of lines already removed in this pass, used to work out where later
            // removed lines sit after the earlier shifts.
            List<Integer> removedIts = new ArrayList<>();
            // 冲销原明细的库存数量，并删除已移除的明细
            cdsTranB.first();
            // Every stored line is reversed in the stock book with a negative quantity, and
            // saveBody later books the new quantity, so the net change is the difference. For
            // example, old 5 and new 3 give -5 + 3 = -2.
            while (cdsTranB.fetch()) {
                var data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setSurNum(cdsTranB.getDouble("Num_") * -1);
                // Only lines without an order also reverse the order-quantity figure, mirroring
                // appendBody and saveBody.
                if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_"))) {
                    data.setOrdNum(cdsTranB.getDouble("Num_") * -1);
                }

                // A stored line that is not in the input has been removed by the user.
                if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    // 保存物流来源轻巧订单同步
                    String ordNo = cdsTranB.getString("OrdNo_");
                    int ordIt = cdsTranB.getInt("OrdIt_");
                    // 当存在保密配件管控时，需同步更新保密配件表和保密同行配件明细表的数据
                    if (isSecurity) {
                        int removedIt = cdsTranB.getInt("It_");
                        int shiftedIt = removedIt - (int) removedIts.stream().filter(i -> i < removedIt).count();
                        removedIts.add(removedIt);
                        changePartSecurity(ds, ds2, tbNo, String.valueOf(shiftedIt));
                    }
                    // 日志
                    TBChangeLog obj = new TBChangeLog();
                    obj.setTb(TBType.BC.name());
                    obj.setTbNo(tbNo);
                    obj.setIt(cdsTranB.getInt("It_"));
                    obj.setLog("销售单删除商品`" + cdsTranB.getString("PartCode_"));
                    obj.setField("Num_");
                    obj.setFieldName("销售数量");
                    obj.setOldValue(cdsTranB.getString("Num_"));
                    obj.setNewValue(String.valueOf(0));
                    obj.save(this);

                    // 删掉已被点掉的rows
                    cdsTranB.delete();

                    // 更新订单单号，备货数量
                    if (!"".equals(ordNo)) {
                        ordNoList.add(ordNo);
                        UpdateOrd.updatePrepareNum(this, ordNo, ordIt);
                    }
                }
            }
            // 获取客户报价数据
            String cusCode = head.getString("CusCode_");
            var cusInfoEntity = cusBatch.get(cusCode).get();
            if (cusInfoEntity == null) {
                throw new CusNotFindException(cusCode);
            }
            String commonCusCode = cusInfoEntity.getCommonCusCode_();
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            var price = new GetCusProductPrice(this, cusCode, commonCusCode);
            // All input rows are prepared here, not just the re-priced ones, so every lookup in
            // the next loop is batched.
            dataIn.forEach((row) -> {
                price.prepare(row.getString("PartCode_"));
            });

            // 数量有变化时，获取客户最新报价
            dataIn.first();
            while (dataIn.fetch()) {
                // A line is re-priced only if it already existed, its quantity changed, it has no
                // order, and quotations apply. New lines and unchanged quantities keep the
                // caller's prices.
                if (cdsTranB.locate("It_", dataIn.getInt("It_"))
                        && cdsTranB.getDouble("Num_") != dataIn.getDouble("Num_")
                        && "".equals(dataIn.getString("OrdNo_")) && !isOrderCurrency && allowCusQuotationGrade) {
                    String partCode = dataIn.getString("PartCode_");
                    double oriUP = price.of(partCode)//
                            .orGetCCPrice(dataIn.getDouble("Num_"))//
                            .orGetCommonCCPrice(dataIn.getDouble("Num_"))//
                            .orGetLastPrice()//
                            .orGetBasePrice()//
                            .orElse(dataIn.getDouble("OriUP_"));
                    double goodUP = dataIn.getDouble("GoodUP_");
                    dataIn.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                    if (oriUP == 0 || goodUP == 0) {
                        //如果零售价为零，则优惠折扣给1，不然打印折扣时出现报错
                        dataIn.setValue("Discount_", 1);
                    } else {
                        dataIn.setValue("Discount_", Utils.formatFloat("0.##", oriUP / goodUP));
                    }
                    dataIn.setValue("OriAmount_", dataIn.getDouble("SpareNum_") > 0 ? 0 : dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
                }
            }

            // Shared by every saveBody call of this save, so a customer's delivery addresses are
            // loaded from Mongo once instead of once per line.
            DataSet cusAddressInfo = new DataSet();
            // 記錄上一單位是否爲云仓
            boolean bodyIsCsm = false;
            var vp = new TVirtualProduct();
            // 用于后期更新金额使用
            double toriAmount = 0;
            double boxOriAmount = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                // Lines may not arrive already final; finalising happens outside this save.
                if (dataIn.getBoolean("Final_")) {
                    throw new DataValidateException("不允许直接生效单据内容！");
                }
                if (whs == TWHControl.whcBody) {
                    String cwCdoe = dataIn.getString("CWCode_").trim();
                    if ("".equals(cwCdoe)) {
                        throw new DataValidateException("单身仓别不允许为空");
                    }
                    boolean checkCwCodeRepair = ObvoroCommon.checkCwCodeRepair(this, cwCdoe);
                    // For the first record the previous value is not compared, because recNo() is
                    // 1 and the check needs a record number above 1.
                    if (checkCwCodeRepair != bodyIsCsm && dataIn.recNo() > 1) {
                        throw new DataValidateException(String.format("不允许一张出货单，同时本地出货与云仓出货，请分成两单出货！"));
                    }
                    bodyIsCsm = checkCwCodeRepair;
                    saveBody(um, cwCdoe, cdsTranH, cdsTranB, vp, cusAddressInfo);
                } else {
                    saveBody(um, whCode, cdsTranH, cdsTranB, vp, cusAddressInfo);
                }
                // 累计销售合计金额
                toriAmount += cdsTranB.getDouble("OriAmount_");
                boxOriAmount += cdsTranB.getDouble("BoxOriAmount_");
                if (!"".equals(cdsTranB.getString("OrdNo_"))) {
                    // 保存物流来源轻巧订单同步
                    ordNoList.add(cdsTranB.getString("OrdNo_"));
                    // 更新订单单号及备货数量
                    UpdateOrd.updatePrepareNum(this, cdsTranB.getString("OrdNo_"),
                            cdsTranB.getInt("OrdIt_"));
                }
            }

            // 更新仓库包含定单数量
            um.execute();
            if (ordNoList.count() > 0) {
                UpdateOrd.updatePrepareStatus(this, ordNoList);
            }

            // 相应更新单头的数量,金额及重量
            cdsTranH.edit();
            // 系统参数不开启“门店引用订单流程输出币别显示”，或者客户非订单流程，原金额仍存币别金额
            if (!isOrderCurrency) {
                cdsTranH.setValue("Amount_", toriAmount);
                cdsTranH.setValue("TOriAmount_", toriAmount);
            } else {
                // 币别与母单同步
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), toriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), toriAmount * cdsTranH.getDouble("ExRate_")));
            }

            cdsTranH.setValue("BoxAmount_", boxOriAmount);
            //重新计算单据税额，由于数据库保存不会进行四舍五入，因此在此处进行保留两位小数
            Double taxRate = cdsTranH.getDouble("TaxRate_");
            // Tax is recomputed from the new TOriAmount_ the same way as in append, for example
            // 226 / 1.13 × 0.13 = 26.
            String tax = Utils.formatFloat("0.##", cdsTranH.getDouble("TOriAmount_") / (1 + taxRate) * taxRate);
            //如果单据成本税额未进行修改直接使用重新计算的税额，如果进行修改使用修改之后的成本税额
            if (cdsTranH.getDouble("Tax_") == head.getDouble("Tax_")) {
                cdsTranH.setValue("Tax_", tax);
            } else {
                cdsTranH.setValue("Tax_", head.getDouble("Tax_"));
            }

            // Profit_ is zeroed when the line query reports eof after the save loop.
            if (cdsTranB.eof()) {
                cdsTranH.setValue("Profit_", 0);//销售单明细为无明细时，毛利数重置为0；
            }

            cdsTranH.post();
            //调用方法将明细序号重更
            setBodyReindex(cdsTranB);
            //调用方法与德易物流产生关联
            setLogisticsToDE(cdsTranH, cdsTranB);

            // 写入输出行
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            // Closing the try block releases the lock after the commit; on any exception neither
            // the commit nor the writes stand.
            tx.commit();
        }
        return true;
    }

    // 当存在保密配件管控时，需同步更新保密配件表和保密同行配件明细表的数据
    private void changePartSecurity(MysqlQuery ds, MysqlQuery ds2, String bcNo, String bcIt) {
        // Rewrites the links to one removed line in both secured tables, closing the gap so line
        // numbers match the renumbered document. For example, with bcIt "3", links to 3 are
        // cleared, 4 becomes 3 and 5 becomes 4.
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BCNo_='%s'", getCorpNo(), bcNo);
        ds.add("order by BCIt_");
        ds.open();
        // 数据同步更新
        while (ds.fetch()) {
            ds.edit();
            // 表示库存明细数据已先行删除，需对数据进行清空
            if (bcIt.equals(ds.getString("BCIt_"))) {
                ds.setValue("BCNo_", "");
                ds.setValue("BCIt_", 0);
            } else if (ds.getInt("BCIt_") > Integer.parseInt(bcIt)) {
                // 已删除明细序之下的数据需往上移
                ds.setValue("BCIt_", ds.getInt("BCIt_") - 1);
            }
            // Every secured part row of the document is stamped with the editor, including rows
            // whose line number did not move.
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        // 保密同行配件明细表
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), bcNo);
        ds2.add("order by It_");
        ds2.open();
        // 数据同步更新
        while (ds2.fetch()) {
            // 表示库存明细数据已先行删除，需对数据进行清空
            if (bcIt.equals(ds2.getString("It_"))) {
                ds2.delete();
            } else if (ds2.getInt("It_") > Integer.parseInt(bcIt)) {
                // 已删除明细序之下的数据需往上移
                ds2.edit();
                ds2.setValue("It_", ds2.getInt("It_") - 1);
                ds2.post();
            }
        }

    }

    private void checkCus(IHandle handle, DataSet dataIn) throws DataValidateException, CusNotFindException {
        // Rejects a B-level (OutUP2_) customer whose receiving customer differs from the paying
        // customer, unless the head flags the input with isOtherSrc. An unknown customer throws
        // CusNotFindException.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusCode = dataIn.head().getString("CusCode_");
        String recCode = dataIn.head().getString("RecCode_");
        CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cusCode)
                .orElseThrow(() -> new CusNotFindException(cusCode))
                .getOutUPLevel_();
        if (CusInfoEntity.OutUPLevelEnum.OutUP2_.equals(outUPLevel) && !cusCode.equals(recCode) && !dataIn.head().getBoolean("isOtherSrc")) {
            throw new DataValidateException(String.format("该客户 %s（%s）为B级客户，收货客户与付款客户必须一致！", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode), cusCode));
        }
    }

    //验证是否需要和更新德易物流的关联单据的物流信息
    public void setLogisticsToDE(MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataValidateException, ServiceExecuteException {

        //取出销售单身订单单号是去重
        Set<String> items = new HashSet<>();
        // Collects the distinct order numbers of the saved lines, so each order is checked once,
        // even when several lines share it.
        cdsTranB.first();
        while (cdsTranB.fetch())
            items.add(cdsTranB.getString("OrdNo_"));

        String logistics = cdsTranH.getString("Logistics_");
        String fastMail = cdsTranH.getString("FastMail_");

        //遍历销售单订单单号，继续查询是否是由德易物流生成的销售单
        for (String tbNo : items) {
            // Lines without an order are skipped.
            if (tbNo == null || "".equals(tbNo)) continue;
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", getCorpNo(), tbNo);
            cdsTmp.open();
            if (cdsTmp.eof()) continue;
            String cusOrdNo = cdsTmp.getString("CusOrdNo_");
            // Only orders whose customer order number starts with the DE type name are linked to a
            // DE document, and that number is used as the DE document number.
            if (!cusOrdNo.startsWith(TBType.DE.name())) continue;

            // 查询德易物流单据 TranDEH
            MysqlQuery cdsdeh = new MysqlQuery(this);
            cdsdeh.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranDEH", getCorpNo(), cusOrdNo);
            cdsdeh.open();
            if (cdsdeh.eof()) continue;

            // 查询德易物流单据MongoDB的备注信息
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getTranDEH());
            mongo.add("where corpNo_='%s' and tbNo_='%s'", getCorpNo(), cusOrdNo);
            mongo.open();

            // 如果物流单号和快递单号与上次记录相同或者都未填写，不进行操作
            if (("".equals(fastMail) && "".equals(logistics)) || (mongo.getString("logistics_").equals(logistics) && mongo.getString("fastMail_").equals(fastMail)))
                continue;

            //将变更记录添加到日志中
            DataSet dataLog = new DataSet();

            // 如果mongo不存在，需要新建，如果存在编辑
            if (mongo.eof()) {
                mongo.append();
                mongo.setValue("corpNo_", getCorpNo());
                mongo.setValue("tbNo_", cusOrdNo);
            } else {
                mongo.edit();
                dataLog.appendDataSet(mongo.getChildDataSet("message_"));
            }

            // 更新更新物流单号和快递单号，并且插入这笔变更记录
            mongo.setValue("logistics_", logistics);
            mongo.setValue("fastMail_", fastMail);
            // Each change adds one message entry with time, user and the supplier's short name,
            // and the whole list is written back as message_.
            dataLog.append();
            dataLog.setValue("time_", new Datetime());
            dataLog.setValue("userCode_", getUserCode());
            dataLog.setValue("userName_", getSession().getUserName());
            String shortName = OurInfoList.getShortName(getCorpNo());
            dataLog.setValue("content_", String.format("上游供应商 %s 变更了物流信息", shortName));
            mongo.setChildDataSet("message_", dataLog);
            mongo.post();

            // 给采购员发送本次物流变更通知
            // 若申请人属于本机构，则消息发给客户机构的第一个人员
            String userCode = cdsdeh.getString("AppUser_");
            String cusCorpNo = cdsdeh.getString("CusCorpNo_");
            String tempCorp = userCode.substring(0, 6);
            if (tempCorp.equals(getCorpNo())) {
                userCode = UserTool.getFirstUserCode(this, cusCorpNo);
            }

            MessageQueue queue = new MessageQueue(userCode);
            queue.setCorpNo(cusCorpNo);
            String corpNo = cdsdeh.getString("CorpNo_");
            queue.setSubject("在线采购单【%s】物流信息有变更", cusOrdNo);
            queue.append("单据日期：%s ", cdsdeh.getFastDate("TBDate_"));
            queue.append("<br />");
            queue.append("订货单号：%s ", cusOrdNo);
            queue.append("<br />");
            String remark = cdsdeh.getString("Remark_");
            queue.append("订货说明：%s", "".equals(remark) ? "(空)" : remark);
            queue.append("<br />");
            queue.append("物流公司：%s", "".equals(logistics) ? "(空)" : logistics);
            queue.append("<br />");
            queue.append("物流单号：%s", "".equals(fastMail) ? "(空)" : fastMail);
            queue.append("<br />");
            // The message links to the DE document's edit page, passing its number and the corp
            // that owns it.
            UrlRecord url = new UrlRecord();
            url.setName("点击查看");
            url.setSite("TFrmTranDE.modify");
            url.putParam("tbNo", cusOrdNo);
            url.putParam("corpNo", corpNo);

            queue.append(String.format("订货明细：<a href=\"%s\">%s</a>", url.getUrl(), url.getName()));
            queue.send(this);
        }
    }

    //将销售单身的序号重新排序，并同步验货明细的序号
    private void setBodyReindex(MysqlQuery cdsTranB) {
        // The corp-specific sorts repeat those used in append, so renumbering after an edit keeps
        // the same print order.
        String corpNo = getCorpNo();
        if ("143004".equals(corpNo) || "142027".equals(corpNo)) {
            // 为了方便打印，特殊客户需要根据特殊条件排序
            cdsTranB.setSort(new String[]{"Desc_", "Spec_"});
        }
        if ("131001".equals(corpNo)) {
            // 为了方便打印，特殊客户需要根据特殊条件排序
            cdsTranB.setSort(new String[]{"PartCode_"});
        }

        // When this option is on, its sort by UID_ descending replaces any corp-specific sort set
        // above.
        boolean setTBSortAgain = SetTBSortAgain.isOn(this);
        if (setTBSortAgain) {
            cdsTranB.setSort(new String[]{"UID_ DESC"});
        }
        MysqlQuery deleteIt = null;
        // Inspection rows are loaded only when the caller passes deleteIts; without it, inspection
        // line numbers are not remapped below.
        if (dataIn().head().hasValue("deleteIts")) {
            String tbNo = dataIn().head().getString("TBNo_");
            deleteIt = new MysqlQuery(this);
            deleteIt.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "inspection", getCorpNo(), tbNo);
            deleteIt.open();
            if (!deleteIt.eof()) {
                // deleteIts is a comma-separated list of old line numbers, for example "2,5",
                // whose inspection rows and barcode links are removed.
                String[] its = dataIn().head().getString("deleteIts").split(",");
                for (String it : its) {
                    if (deleteIt.locate("It_", it)) {
                        String partCode = deleteIt.getString("PartCode_");
                        // For corps 224023 and 214021, the lot detail rows of the removed part on
                        // this document are deleted as well.
                        if ("224023".equals(getCorpNo()) || "214021".equals(getCorpNo())) {
                            EntityMany.open(this, LotNoDetailEntity.class, (Consumer<SqlWhere>) where -> where.eq("PartCode_", partCode).eq("TBNo_", tbNo)).deleteAll();
                        }
                        BatchCache<Partbarcode> batch = EntityQuery.findBatch(this, Partbarcode.class);
                        // Barcodes of this document whose part code equals the removed line's part
                        // lose their BCNo_ link; other barcodes keep it.
                        EntityMany.open(this, Tranbarcode.class, (Consumer<SqlWhere>) where -> where.eq("BCNo_", tbNo)).updateAll(item -> {
                            Optional<Partbarcode> partOp = batch.get(item.getBarcode_());
                            if (partOp.stream().map(Partbarcode::getPartCode_).anyMatch(partCode::equals)) {
                                item.setBCNo_(null);
                            }
                        });
                        deleteIt.delete();
                    }
                }
            }
        }
        Map<String, Integer> newIts = new HashMap<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            newIts.put(cdsTranB.getString("It_"), cdsTranB.recNo());
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
        // Inspection rows whose old number is not in the map keep their It_.
        if (deleteIt != null) {
            deleteIt.first();
            while (deleteIt.fetch()) {
                Integer newIt = newIts.get(deleteIt.getString("It_"));
                if (newIt != null) {
                    deleteIt.edit();
                    deleteIt.setValue("It_", newIt);
                    deleteIt.post();
                }
            }
        }
    }

    //保存表头
    private void appendHead(DataRow headIn, String WHCode, String TBNo, MysqlQuery cdsTranH, String corpCode) throws CusNotFindException, DataValidateException {
        // Fills a new header row from the input. Most amounts come straight from the input; append
        // recomputes the totals and tax after the lines are written.
        cdsTranH.append();
        cdsTranH.copyRecord(headIn, new String[]{"CusCode_", "SalesCode_", "ManageNo_", "Remark_",
                "Logistics_", "FreightWay_", "FastMail_",
                "BankName_", "Area1_", "Area2_", "Area3_", "Area4_", "Area5_",
                "Address_", "Tel_", "Contact_", "TaxRate_"});
        // A caller-supplied ID_ is kept; otherwise a new GUID is used, and TBDate_ defaults to
        // today.
        cdsTranH.setValue("ID_", headIn.hasValue("ID_") ? headIn.getString("ID_") : Utils.newGuid());
        cdsTranH.setValue("TBDate_", headIn.hasValue("TBDate_") ? headIn.getDatetime("TBDate_") : new FastDate());
        // Tax_ is reset to 0.0 further down, so the value stored here is replaced; append writes
        // the final tax after the lines.
        cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
        cdsTranH.setValue("Currency_", headIn.getString("Currency_"));
        cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_"));
        cdsTranH.setValue("PayType_", 1);// 不处理

        // A blank receiving customer defaults to the paying customer; if RecCode_ is absent from
        // the input, the column is not set at all.
        if (headIn.hasValue("RecCode_")) {
            String recCode = headIn.getString("RecCode_").trim();
            if ("".equals(recCode)) {
                recCode = cdsTranH.getString("CusCode_");
            }
            cdsTranH.setValue("RecCode_", recCode);
        }

        if (headIn.hasValue("RDCode_")) {
            cdsTranH.setValue("RDCode_", headIn.getString("RDCode_"));
        }

        cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_"));
        cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
        cdsTranH.setValue("Amount_", headIn.getDouble("Amount_"));
        cdsTranH.setValue("BoxAmount_", headIn.getDouble("BoxAmount_"));
        // The collecting corp code is stored in upper case, so later comparisons see one form.
        cdsTranH.setValue("FastCorpNo_", headIn.getString("FastCorpNo_").toUpperCase());
        cdsTranH.setValue("CorpNo_", getCorpNo());
        cdsTranH.setValue("TB_", TBType.BC.name());
        cdsTranH.setValue("TBNo_", TBNo);// 销售单号
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("IsReturn_", false);
        cdsTranH.setValue("ERPControl_", 0);
        cdsTranH.setValue("ERPID_", Utils.newGuid());
        cdsTranH.setValue("HistAmount_", headIn.getDouble("HistAmount_"));
        cdsTranH.setValue("BankAmount_", headIn.getDouble("BankAmount_"));
        cdsTranH.setValue("FastAmount_", headIn.getDouble("FastAmount_"));
        cdsTranH.setValue("ScanStatus_", 0);
        cdsTranH.setValue("Integral_", 0.0);
        cdsTranH.setValue("Profit_", 0.0);
        cdsTranH.setValue("Tax_", 0.0);
        cdsTranH.setValue("PayForFast_", false);

        cdsTranH.setValue("UpdateUser_", headIn.hasValue("UpdateUser_") ? headIn.getString("UpdateUser_") : getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("AppUser_", headIn.hasValue("AppUser_") ? headIn.getString("AppUser_") : getUserCode());
        cdsTranH.setValue("AppDate_", new Datetime());
        cdsTranH.setValue("UpdateKey_", Utils.newGuid());
        cdsTranH.setValue("WHCode_", WHCode);
        cdsTranH.setValue("CostCorpNo_", corpCode);
        cdsTranH.setValue("BillNo_", "");
        // New documents start unconfirmed, not final, with scan status 0 and marked as waiting to
        // be transferred.
        cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
        cdsTranH.post();
    }

    /**
     * 保存销售单头
     */
    private void saveHead(DataRow headIn, String WHCode, MysqlQuery cdsTranH) throws CusNotFindException, DataValidateException {
        // Applies the input to the existing header row. Payment fields are checked to be numeric
        // before they are stored, and each failed check stops the save with its own message.
        DataValidateException.stopRun("【税率】只能是数值类型", headIn.hasValue("TaxRate_") && Utils.isNotNumeric(headIn.getString("TaxRate_")));
        cdsTranH.edit();
        cdsTranH.copyRecord(headIn,
                new String[]{"CusCode_", "SalesCode_", "ManageNo_", "Remark_",
                        "Logistics_", "FreightWay_", "FastMail_",
                        "BankName_", "Area1_", "Area2_", "Area3_", "Area4_", "Area5_",
                        "Address_", "Tel_", "Contact_", "RDCode_"});

        cdsTranH.setValue("FastCorpNo_", headIn.getString("FastCorpNo_").toUpperCase());
        // TBDate_ is updated only when the input carries it; otherwise the stored date stays, and
        // the stock book month follows the stored date.
        cdsTranH.setValue("TaxRate_", headIn.getDouble("TaxRate_"));
        if (headIn.hasValue("TBDate_")) {
            cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
        }

        // 收货客户
        if (headIn.hasValue("RecCode_")) {
            String recCode = headIn.getString("RecCode_").trim();
            if ("".equals(recCode)) {
                recCode = cdsTranH.getString("CusCode_");
            }

            // 由于收货客户变更了，因此收货地址等也需要变更
            if (!recCode.equals(cdsTranH.getString("RecCode_"))) {
                MysqlQuery cdsCus = new MysqlQuery(this);
                cdsCus.add("select * from %s where CorpNo_='%s' and Code_='%s'", "cusinfo", getCorpNo(), recCode);
                cdsCus.open();
                DataValidateException.stopRun("收货客户的客户代码不存在", cdsCus.eof());

                cdsTranH.setValue("Address_", cdsCus.getString("Address_"));
                cdsTranH.setValue("Contact_", cdsCus.getString("Contact_"));
                String tel = cdsCus.getString("Tel1_");
                String mobile = cdsCus.getString("Mobile_");
                // The phone field takes whichever of Tel1_ and Mobile_ is filled; when both are,
                // it stores "tel/mobile".
                cdsTranH.setValue("Tel_", "".equals(tel) ? mobile : tel);
                if (!"".equals(tel) && !"".equals(mobile)) {
                    cdsTranH.setValue("Tel_", tel + "/" + mobile);
                }

                // Each change of receiving customer is written to the history log, kept for the
                // Year1 level.
                String tempStr = String.format("%s 将销售单 %s 的收货客户变更为 %s", userCode, headIn.getString("TBNo_"), recCode);
                HistoryLevel.Year1.append(this, tempStr);
            }

            cdsTranH.setValue("RecCode_", recCode);
        }

        cdsTranH.setValue("WHCode_", WHCode);

        // 记录合计金额
        cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
        // 收取现金
        DataValidateException.stopRun("请输入正确的现金金额！", headIn.hasValue("CashAmount_") && Utils.isNotNumeric(headIn.getString("CashAmount_")));
        cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_"));
        // 记录定金
        cdsTranH.setValue("HistAmount_", headIn.getDouble("HistAmount_"));
        // 记录刷卡金额
        DataValidateException.stopRun("请输入正确的刷卡金额！", headIn.hasValue("BankAmount_") && Utils.isNotNumeric(headIn.getString("BankAmount_")));
        cdsTranH.setValue("BankAmount_", headIn.getDouble("BankAmount_"));
        // 代收金额
        DataValidateException.stopRun("请输入正确的代收金额！", headIn.hasValue("FastAmount_") && Utils.isNotNumeric(headIn.getString("FastAmount_")));
        cdsTranH.setValue("FastAmount_", headIn.getDouble("FastAmount_"));

        // 更新人员
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());

        cdsTranH.post();
    }

    /**
     * 追加销售单身
     */
    private void appendBody(UpdateManager um, String WHCode, String TBNo, MysqlQuery cdsTranB, MysqlQuery cdsTranH, TVirtualProduct vp) throws DataValidateException {
        // Writes one input row as a new line and queues its stock booking. It_ is the record
        // position in cdsTranB, so lines are numbered 1, 2, 3 in the order of the sorted input.
        String corpNo = getCorpNo();

        cdsTranB.append();
        cdsTranB.setValue("CorpNo_", corpNo);
        cdsTranB.setValue("TBNo_", TBNo);

        cdsTranB.copyRecord(dataIn().current(), new String[]{
                "PartCode_", "CusPart_", "Desc_", "Spec_",
                "Unit_", "Unit1_", "Discount_", "OriUP_", "OriAmount_",
                "OrdNo_", "OrdIt_", "Remark_", "Final_", "OldPartCode_", "ManageNo_"});
        cdsTranB.setValue("It_", cdsTranB.recNo());
        cdsTranB.setValue("SPNo_", dataIn().getString("SPNo_"));
        cdsTranB.setValue("Num_", dataIn().getDouble("Num_"));

        // 定单明细的当地或总部控价标志
        cdsTranB.setValue("UPControl_", dataIn().getInt("UPControl_"));

        cdsTranB.setValue("SpareNum_", dataIn().getDouble("SpareNum_"));// 当赠品数量

        cdsTranB.setValue("BoxOriUP_", dataIn().getDouble("BoxOriUP_")); //箱销售单价
        cdsTranB.setValue("GoodUP_", dataIn().getDouble("GoodUP_"));//零售价

        // A zero Rate1_ means no second unit, so the rate is 1 and Num1_ copies Num_.
        if (dataIn().getDouble("Rate1_") != 0) {
            cdsTranB.setValue("Rate1_", dataIn().getDouble("Rate1_"));
            cdsTranB.setValue("Num1_", dataIn().getDouble("Num1_"));
        } else {
            cdsTranB.setValue("Rate1_", 1.0);
            cdsTranB.setValue("Num1_", dataIn().getDouble("Num_"));
        }

        //赠品不计箱销售金额
        cdsTranB.setValue("BoxOriAmount_", dataIn().getDouble("SpareNum_") > 0 ? 0 : cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"));
        cdsTranB.setValue("CWCode_", WHCode);
        // CurStock_ is stored only when the input carries a non-blank value.
        if (dataIn().current().exists("CurStock_") && !"".equals(dataIn().getString("CurStock_"))) {
            cdsTranB.setValue("CurStock_", dataIn().getDouble("CurStock_"));
        }
        cdsTranB.setValue("SalesScale_", dataIn().getDouble("SalesScale_"));//取出分仓部门占比赋给下级单
        cdsTranB.setValue("UpdateKey_", Utils.newGuid());
        // 若轻巧开关参数“门店引用订单流程输出币别显示”，且为订单流程客户则币别与母单同步
        if (isOrderCurrency) {
            cdsTranB.setValue("OriAmount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), cdsTranB.getDouble("OriAmount_")));
        }
        cdsTranB.post();

        // Books the sold quantity for this part and warehouse in the UpdateManager; it is applied
        // when append calls execute.
        var data = um.add(new MrpNumStockData());
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setPartCode(cdsTranB.getString("PartCode_"));
        data.setCwCode(cdsTranB.getString("CWCode_"));
        data.setSurNum(cdsTranB.getDouble("Num_"));
        if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_"))) {
            data.setOrdNum(cdsTranB.getDouble("Num_"));
        }

        // 未启用无订单出货模式时，非虚拟商品必须来自订单
        if (!enableNotODToBC) {
            if (!vp.IsVirtual(cdsTranB.getString("PartCode_"))) {
                // 若订单号为空时，则提示
                if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_"))) {
                    throw new DataValidateException("您未启用无订单出货模式，不允许直接添加商品，请确认！");
                }
            }
        }
    }

    /**
     * 保存销售单身
     */
    private void saveBody(UpdateManager um, String WHCode, MysqlQuery cdsTranH, MysqlQuery cdsTranB, TVirtualProduct vp, DataSet cusAddressInfo) throws DataException {
        // 输入行资料
        DataSet dataIn = dataIn();
        // Updates or inserts one line matched by the input It_, logs quantity changes, and queues
        // the new quantity in the stock book, which modify has already reversed for the old lines.
        int It = dataIn.getInt("It_");
        TBChangeLog obj = new TBChangeLog();
        obj.setTb(TBType.BC.name());
        obj.setTbNo(cdsTranH.getString("TBNo_"));
        obj.setField("Num_");
        obj.setFieldName("销售数量");
        obj.setNewValue(dataIn.getString("Num_"));

        if (cdsTranB.locate("It_", It)) {
            // 判断数量是否发生变化
            cdsTranB.edit();
            // An existing line is logged only when its quantity differs from the stored one.
            if (cdsTranB.getDouble("Num_") != dataIn.getDouble("Num_")) {
                obj.setIt(cdsTranB.getInt("It_"));
                obj.setOldValue(cdsTranB.getString("Num_"));
                obj.setLog("销售单修改商品数量`" + dataIn.getString("PartCode_"));
                obj.save(this);
            }
        } else {
            cdsTranB.append();
            cdsTranB.setValue("It_", It);
            // A new line takes corp, document number and Final_ from the header.
            cdsTranB.copyRecord(cdsTranH.current(), new String[]{"CorpNo_", "TBNo_", "Final_"});

            // 检查销售档与销货单的资料是否一致
            if (dataIn.current().hasValue("OrdNo_")) {
                // 检查收发类别是否一致
                if (cdsTranH.current().hasValue("RDCode_")) {
                    if (!cdsTranH.getString("RDCode_").equals(dataIn.getString("RDCode_"))) {
                        throw new DataValidateException(String.format("销售订单 %s-%s 的收发类别和销售单的收发类别不一致，添加失败",
                                dataIn.getString("OrdNo_"), dataIn.getString("OrdIt_")));
                    }
                }
            }
            // 单头未设收发类别时，取单身的收发类别
            if (!cdsTranH.current().hasValue("RDCode_")) {
                cdsTranH.edit();
                cdsTranH.setValue("RDCode_", dataIn.getString("RDCode_"));
                cdsTranH.post();
            }
            // 检查收货地址是否一致
            if (dataIn.current().hasValue("OrdNo_") && dataIn.current().hasValue("AddressCode_")) {
                String addressCode = dataIn.getString("AddressCode_");
                // 从Mongo接口中，获取本客户的所有收货信息（从内存变量中找，如果没有就从接口找）
                DataRow address = getCusAddressInfo(cusAddressInfo, cdsTranH.getString("CusCode_"),
                        addressCode);
                if (cdsTranH.current().hasValue("Address_")) {
                    // If the code is not in the customer's list, the row is empty and its blank
                    // address_ is compared, so a header with an address fails here.
                    if (!cdsTranH.getString("Address_").equals(address.getString("address_"))) {
                        throw new DataValidateException(String.format("销售订单 %s-%s 的收货地址和销售单的收货地址不一致，添加失败",
                                dataIn.getString("OrdNo_"), dataIn.getString("OrdIt_")));
                    }
                } else {
                    // 把mongo的收货地址填写给销售单上
                    if (address.hasValue("address_")) {
                        cdsTranH.edit();
                        cdsTranH.setValue("Area1_", address.getString("Area1_"));
                        cdsTranH.setValue("Area2_", address.getString("Area2_"));
                        cdsTranH.setValue("Area3_", address.getString("Area3_"));
                        cdsTranH.setValue("Area4_", address.getString("Area4_"));
                        cdsTranH.setValue("Area5_", address.getString("Area5_"));
                        cdsTranH.setValue("Address_", address.getString("address_"));
                        cdsTranH.setValue("Contact_", address.getString("contact_"));
                        cdsTranH.setValue("Tel_", address.getString("mobile_"));
                        cdsTranH.post();
                    }
                }
            }

            // 日志
            obj.setOldValue("0");
            obj.setIt(It);
            obj.setLog("销售单新增商品`" + dataIn.getString("PartCode_"));
            obj.save(this);
        }
        // OriUP_ and OriAmount_ are not copied; they are set below from the checked values.
        cdsTranB.copyRecord(dataIn.current(), new String[]{
                "PartCode_", "CusPart_", "Desc_", "Spec_",
                "Unit_", "Unit1_", "Discount_", "OrdNo_",
                "Remark_", "OldPartCode_", "ManageNo_"});
        cdsTranB.setValue("OrdIt_", dataIn.getInt("OrdIt_"));
        cdsTranB.setValue("UPControl_", dataIn.getInt("UPControl_"));
        cdsTranB.setValue("SPNo_", dataIn.getString("SPNo_"));
        cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_")); //零售价

        // 取出单身的数据
        double num = dataIn.getDouble("Num_"); //数量
        double spareNum = dataIn.getDouble("SpareNum_");// 赠品数量
        double oriAmount = dataIn.getDouble("OriAmount_");// 金额
        double oriUP = dataIn.getDouble("OriUP_");// 单价
        double boxOriUP = dataIn.getDouble("BoxOriUP_");// 箱单价

        // Gifts are all or nothing. For example, Num_ 5 allows SpareNum_ 0 or 5, but 2 is
        // rejected.
        if (spareNum != 0 && spareNum != num) {
            throw new DataValidateException("调用错误，赠品数量要么等于0，要么等于全部赠送");
        }
        String defaultCurrency = currencyRate.getDefaultCurrency(this);
        String cusCode = cdsTranH.getString("CusCode_");
        // The customer is reloaded for every line, and a missing customer raises a query error.
        CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElseThrow(() -> new DataQueryException("没有找到客户代码：%s", cusCode));
        String currency = cdsTranH.getString("Currency_");

        // A non-gift line with a quantity must carry an amount. The foreign-currency message is
        // chosen when the customer has no quote control, order currency is on and the header
        // currency is not the default.
        if (num != 0
                && spareNum == 0
                && oriAmount == 0) {
            // 检查客户到未启用报价且不是默认币别时，外币要报错
            if (!cusInfo.getEnableQuoteControl_() && isOrderCurrency && !currency.equals(defaultCurrency)) {
                throw new DataValidateException(String.format("当前客户未启用报价，商品 %s,%s(%s) 没有对应币别 %s 的报价单，单价金额为0，不允许添加", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_"), cdsTranB.getString("PartCode_"), currency));
            } else {
                throw new DataValidateException("非赠品项，金额不允许为0");
            }
        }

        cdsTranB.setValue("Num_", num);
        cdsTranB.setValue("BoxOriUP_", boxOriUP);// 箱销售单价
        cdsTranB.setValue("SpareNum_", spareNum);// 当赠品数量
        // 特定帐套直接使用传入的金额，其余按数量与单价重算金额
        if ("224023".equals(getCorpNo())) {
            cdsTranB.setValue("OriAmount_", oriAmount);
            cdsTranB.setValue("OriUP_", oriUP);
        } else {
            cdsTranB.setValue("OriUP_", oriUP);

            if (isOrderCurrency) {
                cdsTranB.setValue("OriAmount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), (num - spareNum) * oriUP));
            } else {
                // The amount covers only the non-gift quantity, which is 0 for a full gift line,
                // for example (3 - 0) × 12.5 = 37.5, rounded by Utils.roundTo with -2.
                cdsTranB.setValue("OriAmount_", Utils.roundTo((num - spareNum) * oriUP, -2));
            }
        }
        cdsTranB.setValue("SalesScale_", dataIn().getDouble("SalesScale_"));//取出分仓部门占比赋给下级单
        if (dataIn.getDouble("Rate1_") != 0) {
            cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
        } else {
            cdsTranB.setValue("Rate1_", 1.0);
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
        }

        //赠品不计箱销售金额
        cdsTranB.setValue("BoxOriAmount_", dataIn.getDouble("SpareNum_") > 0 ? 0 : cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"));

        cdsTranB.setValue("CWCode_", WHCode);
        // Unlike appendBody, CurStock_ is stored whenever the column exists, even if blank.
        if (dataIn.current().exists("CurStock_")) {
            cdsTranB.setValue("CurStock_", dataIn.getDouble("CurStock_"));
        }
        cdsTranB.setValue("UpdateKey_", Utils.newGuid());
        cdsTranB.post();

        // The booking pairs with the negative entry from modify's reversal loop, so an unchanged
        // quantity nets to zero.
        var data2 = um.add(new MrpNumStockData());
        data2.setDate(cdsTranH.getFastDate("TBDate_"));
        data2.setPartCode(cdsTranB.getString("PartCode_"));
        data2.setCwCode(cdsTranB.getString("CWCode_"));
        data2.setSurNum(cdsTranB.getDouble("Num_"));
        if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_"))) {
            data2.setOrdNum(cdsTranB.getDouble("Num_"));
        }

        // 未启用无订单出货模式时，非虚拟商品必须来自订单
        if (!enableNotODToBC) {
            if (!vp.IsVirtual(cdsTranB.getString("PartCode_"))) {
                // 若订单号为空时，则提示
                if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_"))) {
                    throw new DataValidateException("您未启用无订单出货模式，不允许直接添加商品，请确认！");
                }
            }
        }
    }

    /**
     * Checks every input line's discount against the user's rights and the configured limits, and
     * may set a missing Discount_ to 1 in dataIn before the lines are saved.
     */
    private void validateDiscount() throws ServiceException, DataException {
        double total = 0.0;
        var vp = new TVirtualProduct();
        // 获取客户档案里面的折扣，初始化查询的参数
        String cusCode = dataIn.head().getString("CusCode_");
        var entity = cusBatch.get(cusCode).get();
        if (entity == null) {
            throw new CusNotFindException(cusCode);
        }
        double discount = entity.getDiscount_();
        String currency = dataIn.head().getString("Currency_");
        String defCurrency = currencyRate.getDefaultCurrency(this);

        // Prices here use only the customer's own quantity prices, without a common customer
        // fallback; a part with no quote yields 0.
        var price = new GetCusProductPrice(this, cusCode);
        dataIn.forEach(row -> price.prepare(row.getString("PartCode_")));

        dataIn.first();
        while (dataIn.fetch()) {
            // 验证折扣是否输入的为数字
            DataValidateException.stopRun("【优惠折扣】只能是数值类型",
                    !Utils.isEmpty(dataIn.getString("Discount_"))
                            && Utils.isNotNumeric(dataIn.getString("Discount_")));

            // 如果单身的仓库是本地出货，必须注明本地的仓库名称
            if (whs == TWHControl.whcBody && "".equals(dataIn.getString("CWCode_").trim())) {
                throw new DataValidateException("单身仓别不允许为空");
            }

            // 虚拟商品（{03}除外）及指定用户不做验证
            if ((vp.IsVirtual(dataIn.getString("PartCode_")) && !"{03}".equals(dataIn.getString("PartCode_")))
                    || "15202510".equals(userCode)) {
                continue;
            }

            // 获取单价，先本客户的再通用的
            double value;
            // 启用币别且页面币别不等于默认币别时，取对应币别的报价
            if (isOrderCurrency && !currency.equals(defCurrency)) {
                value = price.of(dataIn.getString("PartCode_")).orGetCCPrice(currency, 0d).get();
            } else {
                value = price.of(dataIn.getString("PartCode_")).orGetCCPrice(0d).get();
            }
            // A line with neither discount nor retail price is given Discount_ 1 before the
            // permission checks, so it passes them.
            if (dataIn.getDouble("Discount_") == 0 && dataIn.getDouble("GoodUP_") == 0) {
                // 在未填写折扣，未填写零售价的时候,直接将折扣给为1，免得在复制销售单的时打印报错
                dataIn.setValue("Discount_", 1);
            }
            // 未授权临时优惠时，低于1的折扣需与客户档案的折扣一致
            if (!allowBCCouponInput && dataIn.getDouble("Discount_") < 1 && value == 0 && "".equals(dataIn.getString("SPNo_"))) //写销售单时，判断是否有足够的权限给优惠，
                if (discount != dataIn.getDouble("Discount_")) //与客户档案折扣一致时不受限制
                    throw new PassportCheckException("您没有批发销售时给与客户临时优惠的权限，不允许执行！");
            // 判断是否超出系统允许给予的最多优惠总金额
            if (allowBCCouponInput && allowMaxDiscountPrice > -1 && "{03}".equals(dataIn.getString("PartCode_"))) {
                total -= dataIn.getDouble("OriAmount_");
                if (total > allowMaxDiscountPrice) {
                    throw new DataValidateException(String.format("您当前的优惠累计金额%s已超出系统设置的最大允许优惠金额 %s，不允许执行！", total, allowMaxDiscountPrice));
                }
            }
            // 验证最低优惠折扣
            if (allowBCMaxDiscount > 0 && allowBCMaxDiscount > dataIn.getDouble("Discount_")) {
                if (value == 0 || value > 0 && value != dataIn.getDouble("OriUP_")) {
                    if ("".equals(dataIn.getString("SPNo_"))) {
                        if (discount != dataIn.getDouble("Discount_")) {
                            throw new DataValidateException(String.format("您当前的打折率 %s 低于系统设置的最大打折率，不允许执行！",
                                    dataIn.getString("Discount_")));
                        }
                    }
                }
            }
        }
    }

    //验证客户代码
    private void validateCusCode(String cusCode) throws DataValidateException {
        // The customer must exist in this corp and have SalesMode_ 0, which the message treats as
        // wholesale; otherwise the save stops before any write.
        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select Code_,SalesMode_ from %s where CorpNo_=N'%s' and Code_=N'%s'", "cusinfo", getCorpNo(), cusCode);
        cdsCus.open();

        DataValidateException.stopRun("客户代码不存在，请检查您的输入或退出系统再试一次！", cdsCus.eof());
        DataValidateException.stopRun("该客户不是批发客户，不允许执行！", cdsCus.getInt("SalesMode_") != 0);
    }

    //验证箱销售数量
    public static void validateBoxSales(IHandle handle, DataSet dataIn) throws DataValidateException {
        // An empty input has nothing to check, so no part query is run.
        dataIn.first();
        if (dataIn.eof()) {
            return;
        }
        List<String> partCode = new ArrayList<>();
        dataIn.first();
        while (dataIn.fetch())
            partCode.add(dataIn.getString("PartCode_"));
        // All parts of the document are fetched in one query by code range and then looked up per
        // line.
        BuildQuery bq = new BuildQuery(handle);
        bq.byField("CorpNo_", handle.getCorpNo());
        bq.byRange("Code_", partCode.toArray(new String[partCode.size()]));
        bq.add("select * from %s", "PartInfo");
        MysqlQuery cdsTmp = bq.open();
        StringBuilder msg = new StringBuilder();
        dataIn.first();
        while (dataIn.fetch()) {
            if (cdsTmp.locate("Code_", dataIn.getString("PartCode_"))) {
                if (cdsTmp.getBoolean("BoxSales_")) {
                    // 如果数量不是包装量的倍数，就抛错
                    if (dataIn.getDouble("Num_") % cdsTmp.getDouble("BoxNum_") != 0) {
                        msg.append(String.format("商品[%s,%s]已开启按单位包装量倍数销售，数量修改有误，必须为包装量 %s 的倍数！<br/>",
                                dataIn.getString("Desc_"), dataIn.getString("Spec_"), cdsTmp.getDouble("BoxNum_")));
                    }
                }
            }
        }
        // Every failing line is gathered first, so one exception reports them all.
        DataValidateException.stopRun(msg.toString(), !"".equals(msg.toString()));
    }

    /**
     * 功能说明：从Mongo接口中，获取本客户的所有收货信息（需要将收货信息保存在内存变量中，避免每扫描一次都查询一次）
     *
     * @param dataSet     收货地址的集合
     * @param cusCode     客户代码
     * @param addressCode 编码
     */
    private DataRow getCusAddressInfo(DataSet dataSet, String cusCode, String addressCode) {
        // Loads the customer's delivery list into the shared dataSet only while its head holds a
        // different customer code and is not yet marked loaded; afterwards the head records the
        // code and the loaded flag.
        DataRow head = dataSet.head();
        if (!head.getString("CusCode_").equals(cusCode) && !head.getBoolean("loaded")) {
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getCusInfo());
            mongo.add("where corpNo_='%s'", getCorpNo());
            mongo.add("and cusCode_='%s'", cusCode);
            mongo.open();

            if (!mongo.eof()) {
                if (mongo.current().hasValue("receiving_")) {
                    dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
                }
            }
            head.setValue("CusCode_", cusCode);
            head.setValue("loaded", true);
        }

        // Looks up the address code in the loaded list and copies the match into a new row.
        dataSet.first();
        DataRow row = new DataRow();
        if (dataSet.locate("code_", addressCode)) {
            row.copyValues(dataSet.current());
        }

        // When the code is not found, the returned row is empty, so callers see blank address
        // fields rather than null.
        return row;
    }
}
