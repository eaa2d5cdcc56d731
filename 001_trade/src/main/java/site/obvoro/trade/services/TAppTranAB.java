package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.SecurityPolice;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.CustomerList;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Trana2h;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.ReceiveDispatchEntity;
import site.obvoro.common.stock.entity.StockCWListEntity;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.stock.entity.Tranc2hEntity;
import site.obvoro.stock.lotNo.LotNo_AB;

@Component
@Scope("prototype")
@LastModified(name = "李华", main = "王明", date = "2024-04-15")
public class TAppTranAB extends CustomService {
    private static final int MAX_SCALE = 500;
    @Autowired
    public CurrencyRate currencyRate;


    /**
     * Insert and update share Save; they differ only in the permission checked.
     */
    public boolean append() throws ServiceException, DataException {
        if (!SecurityPolice.check(this, "purchase.stock.in", "insert"))
            return fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "append"));
        return Save();
    }

    public boolean modify() throws ServiceException, DataException {
        if (!SecurityPolice.check(this, "purchase.stock.in", "update"))
            return fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "modify"));
        return Save();
    }

    public boolean download() throws TBNoNotFindException, DataException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // Loads an existing bill with its supplier, user and logistics names for display.
        String tbNo = dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号为空，请重新进入单据！");
        }
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        //供应商信息
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        //单头
        dataOut().head().copyValues(cdsTranH.current());
        //收货/供应商名称
        dataOut().head().setValue("RecName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("RecCode_")));
        dataOut().head().setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("SupCode_")));
        // Depute_ is read back as a boolean from the supplier's delegate flag, text-converted.
        dataOut().head().setValue("Depute_", supList.getOrDefault(s -> String.valueOf(s.getDepute_()), cdsTranH.getString("SupCode_")));
        //委托供应商时返回关联单据单号
        if (dataOut().head().getBoolean("Depute_")) {
            var entityBA = EntityOne.open(this, Tranc2hEntity.class, where -> {
                where.eq("ManageNo_", tbNo);
                where.gt("Status_", -1);
            });

            // With a delegated supplier, the linked receipt is the first non-voided one whose
            // ManageNo_ is this bill's number.
            dataOut().head().setValue("BANo_", entityBA.isEmpty() ? "" : entityBA.get().getTBNo_());

        }
        //制单人员姓名
        String appUser = cdsTranH.getString("AppUser_");
        dataOut().head().setValue("AppName", UserList.getName(appUser));
        //编辑人员姓名
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));

        //物流信息
        if (dataOut().head().hasValue("RDCode_")) {
            BatchCache<ReceiveDispatchEntity> findBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
            dataOut().head().setValue("RDName_", findBatch.getOrDefault(ReceiveDispatchEntity::getName_, dataOut().head().getString("RDCode_")));
        }

        cdsTranB.fields().copyTo(dataOut().fields());
        cdsTranB.moveTo(dataOut(), item -> {
            // A line counts as free whenever it has any spare quantity.
            item.setValue("IsFree_", item.getDouble("SpareNum_") > 0);
            if (!item.hasValue("DefaultCW_"))
                item.setValue("DefaultCW_", item.getString("PartDefaultCW"));
        });
        getODManageNo();
        return true;
    }

    private void getODManageNo() {
        dataOut().first();

        // Collects the quoted purchase order numbers of the lines for an IN filter; lines without
        // one are skipped.
        String purNos = dataOut().records().stream().filter(d -> !Utils.isEmpty(d.getString("PurNo_"))).map(d -> String.format("'%s'", d.getString("PurNo_"))).collect(Collectors.joining(","));

        var cdsPurb = new MysqlQuery(this);
        cdsPurb.add("select TBNo_,It_,ODManageNo_ from %s", "PurB");
        SqlWhere where = cdsPurb.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.in("TBNo_", purNos).build();
        cdsPurb.openReadonly();
        while (dataOut().fetch()) {
            String purNo = dataOut().getString("PurNo_");
            // Each line is matched to its purchase order line by number and PurIt_ to show the
            // order's manage number.
            if (cdsPurb.locate("TBNo_;It_", purNo, dataOut().getInt("PurIt_"))) {
                dataOut().setValue("BManageNo", cdsPurb.getString("ODManageNo_"));
            }
        }
    }


    public boolean Save() throws ServiceException, DataException {

        // TODO: 代码需重构

        DataSet dataIn = dataIn();
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");

        //加锁
        String key = String.join(".", this.getCorpNo(), tbNo);
        // The lock key is corp plus bill number and lasts for the whole transaction, so two saves
        // of one bill cannot interleave; a new bill has an empty number here, so all new bills of
        // a corp share one key.
        try (Locker lock = new Locker(Trana2h.class.getSimpleName(), key); Transaction tx = new Transaction(this)) {
            // Waits up to 3000 ms for the lock and gives up with the lock's message.
            if (!lock.requestLock("进货单修改作业", 3000))
                throw new DataValidateException(lock.message());

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            String corpCode = headIn.hasValue("CostCorpNo_") ? headIn.getString("CostCorpNo_") : ObvoroCommon.getBelongCorpCode(this);
            // An empty bill number means a new bill; the number is generated for the cost corp
            // when one is known.
            if ("".equals(tbNo)) {
                if ("".equals(corpCode))
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.AB);
                else
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.AB, corpCode);
            }
            TWHControl whs = TWHControl.getWHControl(this);

            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

            // Confirmed bills (Status_ 1) are read-only; any other status may be resaved and is
            // reset to 0 below.
            if (!cdsTranH.eof() && cdsTranH.getInt("Status_") == 1) {
                throw new DataValidateException("已确认的单据不可以进行修改保存！");
            }
            // Fields set only on first insert: ids, creator, cost corp, tax 0 and the pending
            // transfer state.
            if (cdsTranH.eof()) {
                cdsTranH.append();
                cdsTranH.setValue("ID_", Utils.newGuid());
                cdsTranH.setValue("UpdateKey_", Utils.newGuid());
                cdsTranH.setValue("AppUser_", headIn.hasValue("AppUser_") ? headIn.getString("AppUser_") : this.getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
                cdsTranH.setValue("CostCorpNo_", corpCode);
                cdsTranH.setValue("Tax_", 0);
                cdsTranH.setValue("BillNo_", "");
                cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
            } else {
                cdsTranH.edit();
            }
            cdsTranH.copyRecord(headIn,
                    "SupCode_",
                    "SalesCode_",
                    "ManageNo_",
                    "Remark_",
                    "RecCode_",
                    "SupBCNo_",
                    "FastMail_",
                    "Logistics_",
                    "TaxRate_",
                    "RDCode_");
            cdsTranH.setValue("BankName_", headIn.getString("BankName_"));
            cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_"));
            // This value is overwritten by the PayType_ from the input a few lines below.
            cdsTranH.setValue("PayType_", 1);
            // Payment and gift amounts change only when the client sends PayAmount_; gift amount
            // is rounded to 4 decimals.
            if (headIn.exists("PayAmount_")) {
                cdsTranH.setValue("PayAmount_", headIn.getDouble("PayAmount_"));
                cdsTranH.setValue("GiveAmount_", Utils.roundTo(headIn.getDouble("GiveAmount_"), -4));
            }
            cdsTranH.setValue("TBDate_", headIn.exists("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            cdsTranH.setValue("TB_", TBType.AB.name());
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
            cdsTranH.setValue("BoxAmount_", headIn.getDouble("BoxAmount_"));
            //金额
            cdsTranH.setValue("Amount_", headIn.getDouble("Amount_"));
            //币种
            cdsTranH.setValue("Currency_", headIn.getString("Currency_"));
            //汇率
            cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_"));
            //结付方式
            cdsTranH.setValue("PayType_", headIn.getInt("PayType_"));

            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("IsReturn_", headIn.getBoolean("IsReturn_"));
            // With no receiver given, the supplier is the receiver.
            if ("".equals(Utils.trim(cdsTranH.getString("RecCode_")))) {
                cdsTranH.setValue("RecCode_", cdsTranH.getString("SupCode_"));
            }
            cdsTranH.setValue("ERPControl_", 0);
            cdsTranH.setValue("UpdateUser_", headIn.hasValue("UpdateUser_") ? headIn.getString("UpdateUser_") : this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());

            if (headIn.exists("WHCode_")) {
                cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
            }
            // Without warehouse control a fixed head warehouse is used, so the empty check below
            // cannot fail in that mode.
            if (whs.equals(TWHControl.whcNone)) {
                cdsTranH.setValue("WHCode_", "仓库");
            }
            // The head is posted before the warehouse checks so whCode is read from the final
            // stored value.
            cdsTranH.post();
            String whCode = cdsTranH.getString("WHCode_");
            if ("".equals(whCode)) {
                throw new DataValidateException("仓别不允许为空");
            }
            // 检查单头仓别
            StockCWListEntity item = EntityQuery
                    .findOne(this, StockCWListEntity.class, whCode)
                    .orElseThrow(() -> new DataQueryException(String.format("单头仓别 %s 不存在，不允许作业！", whCode)));

            if (item.getDisable_()) {
                throw new DataValidateException(String.format("单头仓别 %s 已停用，不允许作业！", whCode));
            }


            UpdateManager um = new UpdateManager(this);
            // Stock changes are booked to the month of the bill date.
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            var isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // 供货档次
            boolean useSupplyQuotationGrade = SupplyQuotationGrade.isOn(this);
            if (useSupplyQuotationGrade && !isOrderMenu) {
                // 非采购来源的单身修改数量时，按供货档次重新取价
                String supCode = headIn.getString("SupCode_");
                GetSupProductPrice price = new GetSupProductPrice(this, supCode);
                dataIn.forEach(row -> price.prepare(row.getString("PartCode_")));
                dataIn.first();
                while (dataIn.fetch()) {
                    // Rows with no saved line of the same It_, an unchanged quantity, or a
                    // purchase order number keep the client's prices; only a changed quantity on a
                    // line not sourced from a purchase order is repriced by supply grade.
                    if (!cdsTranB.locate("It_", dataIn.getInt("It_")) || cdsTranB.getDouble("Num_") == dataIn.getDouble("Num_") || !"".equals(dataIn.getString("PurNo_"))) {
                        continue;
                    }
                    String partCode = dataIn.getString("PartCode_");
                    // Price falls back in order: grade price for this quantity, then base price,
                    // then the unit price the client sent.
                    double oriUP = price.of(partCode).orGetCDPrice(dataIn.getDouble("Num_")).orGetBasePrice().orElse(dataIn.getDouble("OriUP_"));
                    double goodUP = dataIn.getDouble("GoodUP_");
                    dataIn.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                    // A zero price on either side would make the ratio zero or divide by zero, so
                    // the discount is forced to 1.
                    if (oriUP == 0 || goodUP == 0) {
                        dataIn.setValue("Discount_", 1);
                    } else {
                        dataIn.setValue("Discount_", Utils.formatFloat("0.##", oriUP / goodUP));
                    }
                    // Lines with spare (free) quantity carry no amount; otherwise amount is Num_
                    // times the repriced OriUP_, e.g. 10 × 2.5 = 25.
                    dataIn.setValue("OriAmount_", dataIn.getDouble("SpareNum_") > 0 ? 0 : dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
                }
            }
            // 先清空原有资料
            cdsTranB.first();
            // Every saved body line is deleted and rebuilt from the input, so the stock effect of
            // the old lines is reversed first with a negative PurNum on the same date, warehouse
            // and part.
            while (cdsTranB.fetch()) {
                //叫补处理
                if (cdsTranB.getString("PurNo_") == null || "".equals(cdsTranB.getString("PurNo_"))) {
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setPurNum(cdsTranB.getDouble("Num_") * -1);
                }
                cdsTranB.delete();
            }
            // 处理单身资料
            var bean = Application.getBean(this, LotNo_AB.class);
            // More than MAX_SCALE input rows stops the save unless the customer is on the skip
            // list.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > MAX_SCALE && !CustomerList.skip500BodyVerify(this));
            double toriAmount = 0, tboxAmount = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                // Body rows are recreated from the input in order; It_ comes from the client and
                // is renumbered after the head is posted.
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.copyRecord(dataIn.current(), "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "SupBCNo_", "PurNo_", "Remark_", "DefaultCW_");
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("QCRetNum_", dataIn.getDouble("QCRetNum_"));
                cdsTranB.setValue("Quality_", dataIn.getString("Quality_"));
                cdsTranB.setValue("SpareNum_", dataIn.getDouble("SpareNum_"));
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                cdsTranB.setValue("OriAmount_", dataIn.getDouble("OriAmount_"));
                cdsTranB.setValue("BoxOriUP_", dataIn.getDouble("BoxOriUP_"));
                cdsTranB.setValue("Final_", false);
                cdsTranB.setValue("UPControl_", dataIn.getInt("UPControl_"));
                cdsTranB.setValue("SupBCIt_", dataIn.getInt("SupBCIt_"));
                cdsTranB.setValue("PurIt_", dataIn.getInt("PurIt_"));

                String productionDate = dataIn.getString("ProductionDate_");
                if (bean.isUseLotNo(this, dataIn.getString("PartCode_"))) {
                    if (!"".equals(productionDate)) {
                        if (!productionDate.matches("^(\\d{4})-(\\d{2})-(\\d{2})")) { // 日期格式
                            throw new DataValidateException("日期格式错误！");
                        }
                        cdsTranB.setValue("ProductionDate_", productionDate);
                    }
                }

                // A zero Rate1_ means no secondary unit: rate becomes 1 and Num1_ mirrors Num_, so
                // BoxOriAmount_ below is always computable.
                if (dataIn.getDouble("Rate1_") != 0) {
                    cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
                } else {
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
                }
                // BoxOriAmount_ uses Num1_ from the row just set, e.g. Num1_ 4 × BoxOriUP_ 12 =
                // 48, and is 0 for lines with spare quantity.
                cdsTranB.setValue("BoxOriAmount_", dataIn().getDouble("SpareNum_") > 0 ? 0 : cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"));

                if (dataIn.current().exists("GoodUP_")) {
                    cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_"));
                } else {
                    cdsTranB.setValue("GoodUP_", 0);
                }

                if (dataIn.current().exists("Discount_")) {
                    cdsTranB.setValue("Discount_", dataIn.getDouble("Discount_"));
                } else {
                    cdsTranB.setValue("Discount_", 1);
                }

                if (cdsTranB.isNull("OriUP_")) {
                    cdsTranB.setValue("OriUP_", 0);
                }
                // The warehouse rule decides the line warehouse: none or head mode takes the head
                // warehouse, body mode requires one per line.
                switch (whs) {
                    case whcNone:
                    case whcHead:
                        cdsTranB.setValue("CWCode_", whCode);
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
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                // 处理叫补
                if (cdsTranB.getString("PurNo_") == null || "".equals(cdsTranB.getString("PurNo_"))) {
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setPurNum(cdsTranB.getDouble("Num_"));
                }
                cdsTranB.post();

                // 金额累加
                toriAmount += cdsTranB.getDouble("OriAmount_");
                tboxAmount += cdsTranB.getDouble("BoxOriAmount_");
            }
            // 写入库存册
            um.execute();
            // 修改金额
            cdsTranH.edit();
            // Without the currency-rate menu the totals are taken as is; with it Amount_ is
            // rounded in the bill currency and TOriAmount_ is converted by ExRate_ into the
            // default currency, e.g. 100 × 7.1 = 710.
            if (!isOrderMenu) {
                cdsTranH.setValue("Amount_", toriAmount);
                cdsTranH.setValue("TOriAmount_", toriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), toriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), toriAmount * cdsTranH.getDouble("ExRate_")));

            }
            cdsTranH.setValue("BoxAmount_", tboxAmount);

            // 更新税金
            Double taxRate = cdsTranH.getDouble("TaxRate_");
            // Tax is taken out of a tax-inclusive total: 113 / (1 + 0.13) × 0.13 = 13.
            String tax = Utils.formatFloat("0.##", cdsTranH.getDouble("TOriAmount_") / (1 + taxRate) * taxRate);
            // If the stored tax still equals the tax the client sent, the recalculated figure
            // replaces it; a differing client value is kept as a manual entry.
            if (cdsTranH.getDouble("Tax_") == headIn.getDouble("Tax_")) {
                cdsTranH.setValue("Tax_", tax);
            } else {
                cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
            }
            cdsTranH.post();
            // 重建ID号
            this.setBodyReindex(cdsTranB);

            // 填写返回资料
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
            return true;
        }
    }


}
