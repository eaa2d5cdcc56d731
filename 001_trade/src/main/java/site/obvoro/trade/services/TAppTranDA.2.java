package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.SecurityPolice;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.purchase.PurLog;
import site.obvoro.common.trade.purchase.PurLogType;
import site.obvoro.common.utils.MRPAutoLocker;
import site.obvoro.task.vine.queue.CheckPartMRPData;
import site.obvoro.task.vine.queue.QueueCheckPartMRPNum;

@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-04-15")
public class TAppTranDA extends CustomService {
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * 将当前的dataIn保存到数据库但不过帐
     */
    public boolean modify() throws ServiceException, DataException {
        if (!SecurityPolice.check(this, "purchase.order", "update"))
            return fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "modify"));

        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if ("".equals(tbNo)) {
            throw new DataQueryException("单据编号不允许为空！");
        }
        if (headIn.getBoolean("Final_") && !headIn.getBoolean("isAync")) {
            throw new DataQueryException("调用错误，不能保存已生效的数据！");
        }
        Set<String> partCodes = new HashSet<>();

        TWHControl whs = TWHControl.getWHControl(this);
        try (Transaction tx = new Transaction(this);
             Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), this.getCorpNo() + "DA")) {
            if (!lock.requestLock("采购订单增加/修改/删除", 3000)) {
                throw new WorkingException(lock.message());
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "PurH", this.getCorpNo(), tbNo);
            cdsTranH.open();
            if (cdsTranH.eof()) {
                throw new TBNoNotFindException(tbNo);
            }
            // 判断状态，若已经确认则不让保存
            if (!cdsTranH.eof()) {
                if (!headIn.getBoolean("isAync")) {
                    if (cdsTranH.getInt("Status_") == 1) {
                        throw new DataQueryException("已确认的单据不可以进行修改保存！");
                    } else if (cdsTranH.getInt("Status_") == 2) {
                        throw new DataQueryException("该单据在签核中，不允许修改，请刷新页面");
                    }
                }
            }
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "PurB", cdsTranH.getString("CorpNo_"), tbNo);
            cdsTranB.add("order by It_");
            cdsTranB.open();
            cdsTranH.edit();
            if (headIn.hasValue("TBDate_")) {
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            }

            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
            cdsTranH.setValue("BoxAmount_", headIn.getDouble("BoxAmount_"));
            cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
            cdsTranH.setValue("SupCode_", headIn.getString("SupCode_"));

            if (headIn.hasValue("RecCode_")) {
                cdsTranH.copyRecord(headIn, "RecCode_");
                if ("".equals(Utils.trim(cdsTranH.getString("RecCode_")))) {
                    cdsTranH.setValue("RecCode_", cdsTranH.getString("SupCode_"));
                }
            }
            if (headIn.hasValue("ReceiveDate_")) {
                if (headIn.getFastDate("ReceiveDate_").compareTo(cdsTranH.getFastDate("TBDate_")) < 0) {
                    throw new DataValidateException("订单交期小于此单的单据日期，不允许执行！");
                }
                cdsTranH.setValue("ReceiveDate_", headIn.getString("ReceiveDate_"));
            } else {
                cdsTranH.setValue("ReceiveDate_", headIn.getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
            }
            if (headIn.hasValue("ManageNo_") && headIn.getString("ManageNo_").length() > 30) {
                throw new DataValidateException("管理编号长度不允许超过30！");
            } else {
                cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            }
            cdsTranH.setValue("SalesCode_", headIn.getString("SalesCode_"));
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
            if (whs == TWHControl.whcNone) {
                cdsTranH.setValue("WHCode_", "仓库");
            }
            cdsTranH.post();

            String whCode = cdsTranH.getString("WHCode_");
            if ("".equals(whCode)) {
                throw new DataValidateException("仓别不允许为空");
            }

            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook()); // 预计增加对应的仓库的新增数量

            // 决定写入到分类日志中的分类编号
            PurLogType logType = tbNo.startsWith(TBType.DA.name()) ? PurLogType.采购单 : PurLogType.委外采购订单;

            //如果单身记录不在dataIn，就删除单身记录
            cdsTranB.first();
            dataIn().first();
            while (cdsTranB.fetch()) {
                if (!dataIn().locate("It_", cdsTranB.getInt("It_"))) {
                    if (tbNo.startsWith(TBType.DA.name())) {
                        // 处理库存变化
                        MrpNumStockData data = um.add(new MrpNumStockData());
                        data.setDate(cdsTranH.getFastDate("TBDate_"));
                        data.setCwCode(cdsTranB.getString("CWCode_"));
                        data.setPartCode(cdsTranB.getString("PartCode_"));
                        data.setPurNum(cdsTranB.getDouble("Num_") * -1d);
                    }
                    PurLog.SavePurLog(this, logType, tbNo, cdsTranB.getString("PartCode_"),
                            cdsTranB.getDouble("Num_"), 0, String.format("修改时删除%s明细", logType.name()));

                    cdsTranB.delete();
                }
            }

            // 检查单身记录数量
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", this.dataIn().size() > 500
                    && !CustomerList.skip500BodyVerify(this));
            //批量获取供应商价格
            String supCode = headIn.getString("SupCode_");
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            dataIn().forEach(row -> price.prepare(row.getString("PartCode_")));
            double toriAmount = 0, tboxAmount = 0;

            dataIn().first();
            while (dataIn().fetch()) {
                double num = dataIn().getDouble("Num_");
                int it = dataIn().getInt("It_");
                if (cdsTranB.locate("It_", it)) {
                    if (num != cdsTranB.getDouble("Num_")) {
                        PurLog.SavePurLog(this, logType, tbNo, dataIn().getString("PartCode_"),
                                cdsTranB.getDouble("Num_"), dataIn().getDouble("Num_"),
                                String.format("修改%s明细", logType.name()));
                        partCodes.add(dataIn().getString("PartCode_"));
                    }
                    // 补库存时-变量里面记录差值
                    num -= cdsTranB.getDouble("Num_");
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.copyRecord(cdsTranH.current(), "CorpNo_", "TBNo_", "Final_");
                    cdsTranB.setValue("SupAccept_", dataIn().getInt("SupAccept_"));
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());

                    PurLog.SavePurLog(this, logType, tbNo, dataIn().getString("PartCode_"), 0,
                            dataIn().getDouble("Num_"), String.format("修改时增加%s明细", logType.name()));
                    partCodes.add(dataIn().getString("PartCode_"));
                }

                if (SupplyQuotationGrade.isOn(this) && cdsTranB.getDouble("Num_") != dataIn().getDouble("Num_") && !isOrderMenu) {
                    String partCode = dataIn().getString("PartCode_");
                    double oriUP = 0;
                    oriUP = price.of(partCode)
                            .orGetCDPrice(dataIn().getDouble("Num_"), tbNo.startsWith(TBType.DB.name()))
                            .orGetBasePrice()
                            .orElse(dataIn().getDouble("OriUP_"));
                    double goodUP = dataIn().getDouble("GoodUP_");
                    dataIn().setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                    if (oriUP == 0 || goodUP == 0) {
                        dataIn().setValue("Discount_", 1);
                    } else {
                        dataIn().setValue("Discount_", Utils.roundTo(oriUP / goodUP, -2));
                    }
                    dataIn().setValue("OriAmount_", dataIn().getDouble("SpareNum_") > 0 ? 0 : dataIn().getDouble("Num_") * dataIn().getDouble("OriUP_"));
                }

                cdsTranB.setValue("PartCode_", dataIn().getString("PartCode_"));
                cdsTranB.setValue("Desc_", dataIn().getString("Desc_"));
                cdsTranB.setValue("Spec_", dataIn().getString("Spec_"));
                cdsTranB.setValue("Unit_", dataIn().getString("Unit_"));
                cdsTranB.setValue("Rate1_", dataIn().getDouble("Rate1_"));
                cdsTranB.setValue("Num1_", dataIn().getDouble("Num1_"));
                cdsTranB.setValue("Unit1_", dataIn().getString("Unit1_"));
                cdsTranB.setValue("Num_", dataIn().getDouble("Num_"));
                cdsTranB.setValue("SpareNum_", dataIn().getDouble("SpareNum_"));
                //原材料0元 增值0元
                if ((dataIn().getDouble("OriUP_") == 0) && ("204017".equals(this.getCorpNo()))) {
                    cdsTranB.setValue("GoodUP_", 0);
                } else {
                    cdsTranB.setValue("GoodUP_", dataIn().getDouble("GoodUP_"));
                }
                cdsTranB.setValue("Discount_", dataIn().getDouble("Discount_"));
                cdsTranB.setValue("OriUP_", dataIn().getDouble("OriUP_"));
                cdsTranB.setValue("OriAmount_", dataIn().getDouble("OriAmount_"));
                cdsTranB.setValue("BoxOriUP_", dataIn().getDouble("BoxOriUP_"));

                cdsTranB.setValue("Remark_", dataIn().getString("Remark_"));
                cdsTranB.setValue("ODNo_", dataIn().getString("ODNo_"));
                cdsTranB.setValue("ODIt_", dataIn().getInt("ODIt_"));

                if (headIn.hasValue("ReceiveDate_")) {
                    cdsTranB.setValue("ReceiveDate_", cdsTranH.getFastDate("ReceiveDate_"));
                } else if (dataIn().fields().exists("ReceiveDate_")) {
                    if (dataIn().getFastDate("ReceiveDate_").compareTo(cdsTranH.getFastDate("TBDate_")) < 0) {
                        throw new DataValidateException("订单交期小于此单的单据日期，不允许执行！");
                    }
                    cdsTranB.setValue("ReceiveDate_", dataIn().getFastDate("ReceiveDate_"));
                } else {
                    cdsTranB.setValue("ReceiveDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());
                }
                if (headIn.hasValue("ReceiveDate_")) {
                    cdsTranB.setValue("ReceiveDate_", cdsTranH.getDatetime("ReceiveDate_"));
                }
                if (dataIn().fields().exists("Approval_")) {
                    cdsTranB.setValue("Approval_", dataIn().getBoolean("Approval_"));
                }
                if (cdsTranB.getDouble("Num_") < 0) {
                    throw new DataValidateException(String.format("%s数量不允许小于0", tbNo.startsWith(TBType.DA.name()) ? "采购" : "委外"));
                }

                cdsTranB.setValue("InNum_", dataIn().getDouble("InNum_"));
                cdsTranB.setValue("SpareIn_", dataIn().getDouble("SpareIn_"));
                cdsTranB.setValue("RetNum_", dataIn().getDouble("RetNum_"));
                cdsTranB.setValue("Finish_", 0);
                cdsTranB.setValue("Final_", false);
                cdsTranB.setValue("UPControl_", 0);
                cdsTranB.setValue("ODManageNo_", dataIn().getString("ODManageNo_"));
                if (dataIn().getDouble("Rate1_") == 0) {
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Num1_", dataIn().getDouble("Num_"));
                }
                cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"), -2));
                if (cdsTranB.getDouble("Discount_") == 0) {
                    cdsTranB.setValue("Discount_", 1);
                    cdsTranB.setValue("GoodUP_", dataIn().getDouble("OriUP_"));
                }
                switch (whs) {
                    case whcNone:
                    case whcHead:
                        cdsTranB.setValue("CWCode_", whCode);
                        break;
                    case whcBody:
                        if (!"".equals(Utils.trim(dataIn().getString("CWCode_")))) {
                            cdsTranB.setValue("CWCode_", dataIn().getString("CWCode_"));
                        } else {
                            throw new DataValidateException("单身仓别不允许为空");
                        }
                        break;
                    default:
                        break;
                }
                // 若是采购单（DA开头）则需要返写到物料需求表中
                if (tbNo.startsWith(TBType.DA.name())) {
                    // 处理库存变化
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setPurNum(num); // 修改后与修改前之间的差额
                }
                toriAmount += cdsTranB.getDouble("OriAmount_");
                tboxAmount += cdsTranB.getDouble("BoxOriAmount_");

                cdsTranB.post();
            }
            um.execute();
            // 给表头交期赋值为第一笔单身的交期
            cdsTranB.first();
            if (!headIn.hasValue("ReceiveDate_") && !cdsTranB.eof()
                    && cdsTranH.getDatetime("ReceiveDate_").compareTo(cdsTranB.getDatetime("ReceiveDate_")) != 0) {
                cdsTranH.edit();
                cdsTranH.setValue("ReceiveDate_", cdsTranB.getString("ReceiveDate_"));
                cdsTranH.post();
            }

            cdsTranH.edit();
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                cdsTranH.setValue("Amount_", toriAmount);
                cdsTranH.setValue("TOriAmount_", toriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), toriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), toriAmount * cdsTranH.getDouble("ExRate_")));
            }

            cdsTranH.setValue("BoxAmount_", tboxAmount);
            cdsTranH.post();
            setBodyReindex(cdsTranB);
            this.dataOut().head().copyValues(cdsTranH.current());
            this.dataOut().appendDataSet(cdsTranB);
            tx.commit();
        }

        if ("240001".equals(this.getCorpNo())) {
            partCodes.forEach(code -> new QueueCheckPartMRPNum()
                    .appendToLocal(this, new CheckPartMRPData(code, tbNo)));
        }

        return true;
    }

    // 给单身的It_序号重新进行赋值
    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * 从采购单指定明细中拆分出指定数量，另存为一笔新的明细
     */
    @Deprecated
    public boolean Split_DA() throws DataQueryException {
        try (Transaction tx = new Transaction(this);) {
            DataRow headIn = this.dataIn().head();
            String ACWCode = "";
            MysqlQuery cdsTranB = new MysqlQuery(this);
            String ATBNo = headIn.getString("TBNo_");
            int AIt = headIn.getInt("It_");
            double ANum = headIn.getDouble("Num_");
            boolean Approval = headIn.getBoolean("Approval_");

            cdsTranB.clear();
            cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", "PurB", this.getCorpNo(), ATBNo);
            cdsTranB.open();

            if (cdsTranB.locate("It_", AIt)) {
                PurLog.SavePurLog(this, PurLogType.拆分采购单, ATBNo, cdsTranB.getString("PartCode_"),
                        cdsTranB.getDouble("Num_"), cdsTranB.getDouble("Num_") - ANum, "拆分采购明细修改采购明细");
                double reqNum = cdsTranB.getDouble("ReqNum_");
                cdsTranB.edit();
                if ((cdsTranB.getDouble("ReqNum_") - ANum) > 0) {
                    cdsTranB.setValue("ReqNum_", (cdsTranB.getDouble("ReqNum_") - ANum));
                }
                cdsTranB.setValue("Num_", (cdsTranB.getDouble("Num_") - ANum));
                cdsTranB.post();

                if (!"".equals(cdsTranB.getString("CWCode_"))) {
                    ACWCode = cdsTranB.getString("CWCode_");
                } else {
                    MysqlQuery cdsTranH = new MysqlQuery(this);
                    cdsTranH.clear();
                    cdsTranH.add("select WHCode_ from %s where CorpNo_='%s' and TBNo_='%s'", "PurH", this.getCorpNo(), ATBNo);
                    cdsTranH.open();
                    if (!cdsTranH.eof()) {
                        ACWCode = cdsTranH.getString("WHCode_");
                    }
                }

                AppendPurB1(cdsTranB, cdsTranB.getString("TBNo_"), cdsTranB.getString("PartCode_"), ANum,
                        cdsTranB.getDouble("OriUp_"), Approval, ACWCode, reqNum);
            }

            tx.commit();
        }
        return true;
    }

}
