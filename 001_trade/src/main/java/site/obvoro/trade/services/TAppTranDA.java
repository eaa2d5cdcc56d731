package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.SecurityPolice;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Purh;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.purchase.PurLog;
import site.obvoro.common.trade.purchase.PurLogType;
import site.obvoro.common.utils.MRPAutoLocker;

@Component
@Scope("prototype")
@LastModified(main = "王明", name = "陈刚", date = "2024-04-15")
public class TAppTranDA extends CustomService {

    @Autowired
    public CurrencyRate currencyRate;

    @Description("添加采购订单单身记录")
    public boolean append() throws ServiceException, DataException {
        if (!SecurityPolice.check(this, "purchase.order", "insert")
                && !dataIn().head().getBoolean("isAsync"))
            return this.fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "append"));

        try (Transaction tx = new Transaction(this);
             Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), this.getCorpNo() + "DA")) {
            // 保存前自动核定锁
            if (!lock.requestLock("采购订单添加单身", 3000))
                throw new WorkingException(lock.message());

            DataRow headIn = this.dataIn().head();
            if(headIn.getBoolean("Final_")){
                throw new DataQueryException("调用错误，不能保存已生效的数据！");
            }

            if(headIn.getInt("PayType_") != 1){
                throw new DataQueryException("收款方式错误，系统只支持月结收款方式！");
            }

            TWHControl whs = TWHControl.getWHControl(this);
            String corpNo = headIn.hasValue("CostCorpNo_") ? headIn.getString("CostCorpNo_") : ObvoroCommon.getBelongCorpCode(this);
            String tbNo = headIn.getString("TBNo_");
            TBType tb = TBType.ofElse(headIn.getString("TB_"), TBType.DA);
            // 保存前检查是否有单号，没有则自动生产
            if ("".equals(tbNo)) {
                if ("".equals(corpNo)) {
                    tbNo = BuildTBNo.CreateOfTB(this, tb);
                } else {
                    tbNo = BuildTBNo.CreateOfTB(this, tb, corpNo);
                }
            }
            BuildQuery headQuery = new BuildQuery(this);
            headQuery.setMaximum(0);
            headQuery.add("select * ");
            headQuery.add("from %s ", "PurH");
            headQuery.open();

            BuildQuery bodyQuery = new BuildQuery(this);
            bodyQuery.setMaximum(0);
            bodyQuery.add("select * ");
            bodyQuery.add("from %s ", "PurB");
            bodyQuery.open();

            MysqlQuery dsH = headQuery.dataSet();
            dsH.append();
            dsH.setValue("ID_", Utils.newGuid());
            dsH.setValue("CorpNo_", this.getCorpNo());
            dsH.setValue("TB_", tb.name());
            dsH.setValue("TBNo_", tbNo);
            dsH.setValue("TBDate_", headIn.exists("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            dsH.setValue("PayType_", headIn.getInt("PayType_"));
            dsH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
            dsH.setValue("Tax_", headIn.getDouble("Tax_"));
            dsH.setValue("SupCode_", headIn.getString("SupCode_"));
            if (headIn.exists("RecCode_")) {
                headQuery.dataSet().copyRecord(headIn, new String[]{"RecCode_"});
                if ("".equals(Utils.trim(dsH.getString("RecCode_"))))
                    dsH.setValue("RecCode_", dsH.getString("SupCode_"));
            }
            dsH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            dsH.setValue("SalesCode_", headIn.getString("SalesCode_"));
            dsH.setValue("Remark_", headIn.getString("Remark_"));
            dsH.setValue("Currency_", headIn.getString("Currency_"));
            dsH.setValue("ExRate_", headIn.getDouble("ExRate_"));
            dsH.setValue("Status_", 0);
            dsH.setValue("Final_", false);
            dsH.setValue("ReceiveDate_", headIn.hasValue("ReceiveDate_") ? headIn.getFastDate("ReceiveDate_")
                        : dsH.getFastDate("TBDate_").inc(Datetime.DateType.Day, 7));
            dsH.setValue("IsReturn_", false);

            dsH.setValue("ERPControl_", 0);
            dsH.setValue("UpdateUser_", getUserCode())
                    .setValue("UpdateDate_", new Datetime());
            dsH.setValue("AppUser_", headIn.hasValue("AppUser_") ? headIn.getString("AppUser_") : getUserCode())
                    .setValue("AppDate_", new Datetime());
            dsH.setValue("UpdateKey_", Utils.newGuid());
            dsH.setValue("WHCode_", headIn.getString("WHCode_"));//所有单据均要自带仓别进来，不局限于母件或单身仓库管控
            dsH.setValue("MakeToDA_", headIn.getBoolean("MakeToDA_"));
            
            if(headIn.hasValue("MakeNo_")){
                dsH.setValue("MakeNo_", headIn.getString("MakeNo_"));
            }
            
            dsH.setValue("CostCorpNo_", corpNo);

            if (whs == TWHControl.whcNone)
                dsH.setValue("WHCode_", "仓库");

            String whCode = dsH.getString("WHCode_");
            if ("".equals(whCode)) {
                throw new DataValidateException("仓别不允许为空");
            }
            dsH.post();

            MysqlQuery dsB = bodyQuery.dataSet();
            dsB.first();
            while (!dsB.eof()){
                dsB.delete();
            }

            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(dsH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            //检测数据
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn().size() > 500);
            //需要服务端重新对采购订单单身单价和采购单位率进行赋值已免出错

            //优化每笔记录都要搜索一次保存或回写的情况
            String supCode = headIn.getString("SupCode_");
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            this.dataIn().forEach(row -> {
                price.prepare(row.getString("PartCode_"));
            });

            // 单头金额合计
            double toriAmount = 0;
            double tboxAmount = 0;
            for (dataIn().first(); dataIn().fetch(); ) {
                DataRow dataRow = this.dataIn().current();
                dsB.append();
                this.initPurB(dsB);
                dsB.setValue("CorpNo_", getCorpNo());
                dsB.setValue("TBNo_", tbNo);
                dsB.setValue("It_", dataRow.exists("It_") ? dataRow.getInt("It_") : dsB.recNo());
                dsB.setValue("PartCode_", dataRow.getString("PartCode_"));
                dsB.setValue("Desc_", dataRow.getString("Desc_"));
                dsB.setValue("Spec_", dataRow.getString("Spec_"));
                dsB.setValue("Num_", dataRow.getDouble("Num_"));
                dsB.setValue("Unit1_", dataRow.getString("Unit1_"));
                dsB.setValue("Rate1_", dataRow.getDouble("Rate1_"));
                dsB.setValue("Num1_", dataRow.getDouble("Num1_"));
                dsB.setValue("ReqNum_", dataRow.exists("ReqNum_") ? dataRow.getDouble("ReqNum_") : 0);
                dsB.setValue("SpareNum_", dataRow.exists("SpareNum_") ? dataRow.getDouble("SpareNum_") : 0);
                dsB.setValue("ODNo_", dataRow.getString("ODNo_"));//跟踪单号
                dsB.setValue("ODIt_", dataRow.getInt("ODIt_"));
                dsB.setValue("Unit_", dataRow.getString("Unit_"));
                dsB.setValue("OriUP_", dataRow.getDouble("OriUP_"));
                dsB.setValue("GoodUP_", dataRow.exists("GoodUP_") ? dataRow.getDouble("GoodUP_") : dataRow.getDouble("OriUP_"));
                dsB.setValue("Discount_", dataRow.exists("Discount_") ? dataRow.getDouble("Discount_") : 1);
                if (dataRow.exists("OriAmount_"))
                    dsB.setValue("OriAmount_", dataRow.getDouble("OriAmount_"));
                else
                    dsB.setValue("OriAmount_", Utils.roundTo(dsB.getDouble("OriUP_") * dsB.getDouble("Num_"), -2));
                if (dataRow.exists("BoxOriAmount_"))
                    dsB.setValue("BoxOriAmount_", dataRow.getDouble("BoxOriAmount_"));
                else
                    dsB.setValue("BoxOriAmount_", Utils.roundTo(dsB.getDouble("Num1_") * dsB.getDouble("BoxOriUP_"), -2));
                dsB.setValue("Remark_", dataRow.getString("Remark_"));
                dsB.setValue("Approval_", !dataRow.exists("Approval_") || dataRow.getBoolean("Approval_"));
                if (dataRow.exists("ReceiveDate_")) {
                    dsB.setValue("ReceiveDate_", dataRow.getFastDate("ReceiveDate_"));
                    if (dataIn().recNo() == 1) {
                        dsH.edit();
                        dsH.setValue("ReceiveDate_", dataRow.getFastDate("ReceiveDate_"));
                        dsH.post();
                    }
                } else
                    dsB.setValue("ReceiveDate_", dsH.getFastDate("ReceiveDate_"));
                if (dsB.getDouble("Num_") < 0)
                    throw new DataValidateException(String.format("%s数量不允许小于0", tb.equals(TBType.DA) ? "采购" : "委外"));

                // 修正采购率及数量
                if (dataRow.getDouble("Rate1_") == 0)
                    dsB.setValue("Rate1_", 1.0).setValue("Num1_", dataRow.getDouble("Num_"));
                // 修正单身折扣及货品单价
                if (dsB.getDouble("Discount_") == 0)
                    dsB.setValue("Discount_", 1.0).setValue("GoodUP_", dataRow.getDouble("OriUP_"));
                // 自动将货品单价修正为阶梯报价金额
                if(SupplyQuotationGrade.isOn(this) && !this.dataIn().head().getBoolean("isAsync")){
                    String partCode = this.dataIn().getString("PartCode_");
                    double oriUP = 0;
                    oriUP = price.of(partCode)
                            .orGetCDPrice(this.dataIn().getDouble("Num_"), tbNo.startsWith(TBType.DB.name()))
                            .orGetBasePrice()
                            .orElse(this.dataIn().getDouble("OriUP_"));
                    double goodUP = dsB.getDouble("GoodUP_");
                    dsB.setValue("OriUP_", Utils.formatFloat("0.##", oriUP));
                    if (oriUP != 0 && goodUP != 0) {
                        dsB.setValue("Discount_", Utils.formatFloat("0.##", oriUP / goodUP));
                    } else {
                        dsB.setValue("Discount_", 1);
                    }
                    dsB.setValue("OriAmount_", dsB.getDouble("SpareNum_") > 0 ? 0 : (dsB.getDouble("Num_") * dsB.getDouble("OriUP_")));
                }

                //根据当前营运组织仓库操控方式，给CWCode_赋值
                switch (whs) {
                    case whcNone: //没有启动仓别管理，单身使用母件仓别
                    case whcHead: //按单头仓别管控
                        dsB.setValue("CWCode_", whCode);
                        break;
                    case whcBody: //按单身仓别管控
                        if (!"".equals(Utils.trim(dataRow.getString("CWCode_"))))
                            dsB.setValue("CWCode_", dataRow.getString("CWCode_"));
                        else
                            throw new DataValidateException("单身仓别不允许为空");
                        break;
                }

                if (tb.equals(TBType.DA)) {
                    // 登记MRP采购数量
                    MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                    data.setDate(dsH.getFastDate("TBDate_"));
                    data.setCwCode(dsB.getString("CWCode_"));
                    data.setPartCode(dsB.getString("PartCode_"));
                    data.setPurNum(dsB.getDouble("Num_"));
                }

                dsB.post();
                //计算单身金额合计
                toriAmount += dsB.getDouble("OriAmount_");
                //计算单身箱装金额合计
                tboxAmount += dsB.getDouble("BoxOriAmount_");
                if (tb.equals(TBType.DA))
                    PurLog.SavePurLog(this, PurLogType.采购单, tbNo, dsB.getString("PartCode_"), 0, dsB.getDouble("Num_"),
                            "增加采购明细");
                else
                    PurLog.SavePurLog(this, PurLogType.委外采购订单, tbNo, dsB.getString("PartCode_"), 0, dsB.getDouble("Num_"),
                            "增加委外明细");
            }
            um.execute();

            if(toriAmount > 0){
                // 保存采购单主档的订单金额（原币）
                String daNo = tbNo;
                EntityOne<Purh> one = EntityOne.open(this, Purh.class, new String[]{daNo}).isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", new Object[]{daNo}));
                Purh item = one.get();
                if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    item.setAmount_(toriAmount);
                    item.setTOriAmount_(toriAmount);
                } else {
                    item.setAmount_(currencyRate.formatAmount(this, dsH.getString("Currency_"), toriAmount));
                    item.setTOriAmount_(currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), toriAmount*dsH.getDouble("ExRate_")));
                }
                item.setBoxAmount_(tboxAmount);
                one.post(item);
            }
            this.dataOut().head().copyValues(headQuery.dataSet().current());
            this.dataOut().appendDataSet(bodyQuery.dataSet());

            // 提交事务
            tx.commit();
            return true;
        }
    }
}
