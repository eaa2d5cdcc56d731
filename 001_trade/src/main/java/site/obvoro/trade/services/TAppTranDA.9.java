package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.OrdToPurFinal;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.manufacture.ManufactureTools;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.purchase.CustomCredential;
import site.obvoro.common.trade.purchase.PurLog;
import site.obvoro.common.trade.purchase.PurLogType;
import site.obvoro.mis.other.HistoryLevel;

@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵亮", date = "2024-04-15")
public class TAppTranDA extends CustomService {

    @Autowired
    public CurrencyRate currencyRate;

    //复制粘贴功能，支持DA,OD,BC~DA
    public boolean copyTicket() throws ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = this.dataIn().head();
            String srcTB = dataIn.getString("srcTB");
            DataValidateException.stopRun("暂只支持从DA、OD、BC单复制", !"DA,OD,BC".contains(srcTB));
            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun("暂只支持复制到DA单", !TBType.DA.name().equals(tarTB));

            TBType type = switch (TBType.of(srcTB)) {
                case OD -> TBType.OD;
                case BC -> TBType.BC;
                case BA -> TBType.BA;
                default -> TBType.DA;
            };
            CustomCredential source = new CustomCredential(this, type);
            source.open(dataIn.getString("srcTBNo"), true);
            DataValidateException.stopRun(String.format("单据编号 %s 单身为空，无法复制！", source.getTbNo()), source.getBody().size() == 0);

            CustomCredential target = new CustomCredential(this, TBType.DA);
            target.open(dataIn.getString("targetTBNo"), true);
            DataValidateException.stopRun("已确认的单据不可以进行修改保存！", target.head().getInt("Status_") == 1);
            DataValidateException.stopRun("调用错误，不允许修改已生效的单据！", target.head().getBoolean("Final_"));

            MysqlQuery cdsSrcH = source.head(), cdsSrcB = source.getBody(), cdsTarH = target.head(), cdsTarB = target.getBody();

            String tarCurrency = cdsTarH.getString("Currency_"), srcCurrency = cdsSrcH.getString("Currency_");
            DataValidateException.stopRun("调用错误，两张单据币别不同，不允许复制粘贴！", !tarCurrency.equals(srcCurrency));
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String defCurrency = currencyRate.getDefaultCurrency(this);

            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                String err = String.format("当前单据已经存在商品编号 %s 【%s,%s】，不允许重复添加！", partCode, cdsSrcB.getString("Desc_"),
                        cdsSrcB.getString("Spec_"));
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            TWHControl whs = TWHControl.getWHControl(this);
            String WHCode = cdsTarH.getString("WHCode_"), supCode = cdsTarH.getString("SupCode_");
            double totalAmount = 0;
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTarH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            cdsSrcB.forEach(row -> price.prepare(row.getString("PartCode_")));

            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                cdsTarB.append();
                initPurB(cdsTarB);
                cdsTarB.setValue("CorpNo_", getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                cdsTarB.setValue("It_", cdsTarB.recNo());
                cdsTarB.setValue("PartCode_", partCode);
                cdsTarB.setValue("Desc_", cdsSrcB.getString("Desc_"));
                cdsTarB.setValue("Spec_", cdsSrcB.getString("Spec_"));
                cdsTarB.setValue("Num_", cdsSrcB.getDouble("Num_"));
                cdsTarB.setValue("SpareNum_", cdsSrcB.getDouble("SpareNum_"));
                cdsTarB.setValue("Num1_", cdsSrcB.getDouble("Num1_"));
                cdsTarB.setValue("Remark_", cdsSrcB.getString("Remark_"));
                cdsTarB.setValue("Unit_", cdsSrcB.getString("Unit_"));
                cdsTarB.setValue("Rate1_", cdsSrcB.getDouble("Rate1_"));
                cdsTarB.setValue("Unit1_", cdsSrcB.getString("Unit1_"));
                if (cdsSrcB.exists("ReceiveDate_")) {
                    cdsTarB.setValue("ReceiveDate_", cdsSrcB.getDatetime("ReceiveDate_"));
                } else {
                    cdsTarB.setValue("ReceiveDate_", new FastDate().inc(Datetime.DateType.Day, 3));
                }

                //设置单身仓别
                String cwCode = whs.getBodyWH(cdsSrcB, WHCode);
                DataValidateException.stopRun("单身仓别不允许为空", "".equals(cwCode));
                //原币金额要根据币别计算
                MysqlQuery cdsPart = new MysqlQuery(this);
                cdsPart.add("select InUP_ as OriUP_,CWCode_ from %s", "PartInfo");
                cdsPart.add("where CorpNo_='%s' and Code_='%s'", getCorpNo(), partCode);
                cdsPart.add("and Used_<2");
                cdsPart.open();
                DataValidateException.stopRun(String.format("系统中不存在商品编号 %s【%s,%s】，无法添加！", partCode, cdsSrcB.getString("Desc_"),
                        cdsSrcB.getString("Spec_")), cdsPart.eof());
                if (cwctrl) {
                    cwCode = cdsPart.getString("CWCode_");
                }
                cdsTarB.setValue("CWCode_", cwCode);
                double oriUP = 0;
                //启用汇率且单据为非基准币别时，读取报价单
                if (isOrderMenu && !tarCurrency.equals(defCurrency)) {
                    oriUP = price.of(partCode).orGetCDPrice(tarCurrency, cdsTarB.getDouble("Num_")).get();
                    DataValidateException.stopRun(String.format("商品 %s,%s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！", cdsSrcB.getString("Desc_"), cdsSrcB.getString("Spec_"), partCode, tarCurrency),
                            oriUP == 0);
                    cdsTarB.setValue("OriUP_", oriUP);
                    cdsTarB.setValue("GoodUP_", oriUP);
                } else {
                    oriUP = price.of(partCode).orGetCDPrice(0D).orGetBasePrice().orElse(cdsPart.getDouble("OriUP_"));
                    cdsTarB.setValue("OriUP_", oriUP);
                    cdsTarB.setValue("GoodUP_", cdsPart.getDouble("OriUP_"));
                }

                if ((oriUP == 0) || (cdsTarB.getDouble("GoodUP_") == 0)) {
                    cdsTarB.setValue("Discount_", 1);
                } else {
                    cdsTarB.setValue("Discount_", Utils.formatFloat("0.##", oriUP / cdsTarB.getDouble("GoodUP_")));
                }

                // 采购单免审核
                if (!OrdToPurFinal.isOn(this)) {
                    cdsTarB.setValue("Approval_", true);
                }
                //启用汇率时按币别格式化原币金额
                if (isOrderMenu) {
                    cdsTarB.setValue("OriAmount_", currencyRate.formatAmount(this, tarCurrency,
                            cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_")));
                } else {
                    cdsTarB.setValue("OriAmount_", Utils.roundTo(cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_"), -2));
                }
                cdsTarB.post();
                totalAmount = totalAmount + cdsTarB.getDouble("OriAmount_");
                MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                data.setDate(cdsTarH.getFastDate("TBDate_"));
                data.setCwCode(cdsTarB.getString("CWCode_"));
                data.setPartCode(cdsTarB.getString("PartCode_"));
                data.setPurNum(cdsTarB.getDouble("Num_"));
            }
            um.execute();
            cdsTarH.edit();
            if (!isOrderMenu) {
                cdsTarH.setValue("Amount_", cdsTarH.getDouble("Amount_") + totalAmount);
                cdsTarH.setValue("TOriAmount_", cdsTarH.getDouble("TOriAmount_") + totalAmount);
            } else {
                cdsTarH.setValue("Amount_", currencyRate.formatAmount(this, tarCurrency, cdsTarH.getDouble("TOriAmount_") + totalAmount));
                cdsTarH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), cdsTarH.getDouble("Amount_") * cdsTarH.getDouble("ExRate_")));
            }
            cdsTarH.post();
            tx.commit();
            return true;
        }
    }

    //初始化PurB对象字段
    private void initPurB(MysqlQuery dsB) {
        dsB.setValue("InNum_", 0.0);
        dsB.setValue("SpareIn_", 0.0);
        dsB.setValue("RetNum_", 0.0);
        dsB.setValue("Finish_", 0);
        dsB.setValue("SupAccept_", 0);
        dsB.setValue("Final_", false);
        dsB.setValue("UPControl_", 0);
        dsB.setValue("UpdateKey_", Utils.newGuid());
        dsB.setValue("Approval_", false);
    }

    private void AppendPurB1(MysqlQuery cdsTranB, String ATBNo, String APartCode, Double ANum,
                             Double AInUP, boolean Approval, String ACWCode, double reqNum) throws DataQueryException {
        MysqlQuery cdsPartInfo = new MysqlQuery(this);
        cdsPartInfo.add("select * from %s where CorpNo_='%s' and Code_='%s'", "PartInfo", this.getCorpNo(), APartCode);
        cdsPartInfo.open();
        if (cdsPartInfo.eof()) {
            throw new DataQueryException(String.format(" %s 商品编号不存在,禁止作业！", APartCode));
        }

        PurLog.SavePurLog(this, PurLogType.拆分采购单, ATBNo, APartCode, 0.0, ANum, "拆分采购明细增加采购明细");

        cdsTranB.append();
        cdsTranB.setValue("CorpNo_", this.getCorpNo());
        cdsTranB.setValue("TBNo_", ATBNo);
        cdsTranB.setValue("It_", cdsTranB.size() + 1);
        cdsTranB.setValue("PartCode_", APartCode);
        cdsTranB.setValue("CWCode_", ACWCode);
        cdsTranB.setValue("Desc_", cdsPartInfo.getString("Desc_"));
        cdsTranB.setValue("Spec_", cdsPartInfo.getString("Spec_"));
        cdsTranB.setValue("Rate1_", cdsPartInfo.getDouble("BoxNum_"));
        cdsTranB.setValue("Unit1_", cdsPartInfo.getString("BoxUnit_"));
        cdsTranB.setValue("Num_", ANum);
        if (cdsTranB.getDouble("Rate1_") == 0) {
            cdsTranB.setValue("Rate1_", 1.0).setValue("Num1_", cdsTranB.getDouble("Num_"));
        } else {
            cdsTranB.setValue("Num1_", ANum / cdsPartInfo.getDouble("BoxNum_"));
        }
        cdsTranB.setValue("SpareNum_", 0);
        cdsTranB.setValue("Unit_", cdsPartInfo.getString("Unit_"));
        cdsTranB.setValue("GoodUP_", AInUP);
        cdsTranB.setValue("Discount_", 1);
        cdsTranB.setValue("OriUP_", AInUP);
        cdsTranB.setValue("OriAmount_", ANum * AInUP);
        cdsTranB.setValue("Remark_", "");
        cdsTranB.setValue("ReceiveDate_", new FastDate());
        cdsTranB.setValue("InNum_", 0.0);
        cdsTranB.setValue("SpareIn_", 0.0);
        if ((reqNum - ANum) > 0) {
            cdsTranB.setValue("RetNum_", reqNum - ANum);
        } else {
            cdsTranB.setValue("RetNum_", 0.0);
        }
        cdsTranB.setValue("Finish_", 0);
        cdsTranB.setValue("SupAccept_", 0);
        cdsTranB.setValue("Final_", false);
        cdsTranB.setValue("Approval_", Approval);
        cdsTranB.setValue("UPControl_", 0);
        if (cdsTranB.getDouble("Discount_") == 0) {
            cdsTranB.setValue("Discount_", 1.0).setValue("GoodUP_", cdsTranB.getDouble("OriUP_"));
        }
        cdsTranB.setValue("UpdateKey_", Utils.newGuid());

        String WHCode = DefaultCWCode.getString(this);
        cdsTranB.setValue("CWCode_", WHCode);
        cdsTranB.post();
    }

    /**
     * 采购单撤消
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException, DataValidateException, ServiceExecuteException, DataQueryException, WorkingException {
        String isDA = ATBNo.startsWith(TBType.DA.name()) ? "采购" : "委外";
        boolean isAsync = this.dataIn().head().getBoolean("isAsync");
        PassportRecord ps = new PassportRecord(this, "purchase.order");
        DataValidateException.stopRun(String.format("您没有%s订单撤销权限，不允许撤销！", isDA), !ps.isCancel() && !isAsync);
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataQueryException("不可以重复撤消单据！");
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataQueryException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"),
                    cdsTranH.getString("UpdateUser_")));
        }
        if (cdsTranH.getBoolean("IsReturn_")) {
            throw new DataQueryException(String.format("此%s单已被供应商确认，不允许撤消！", isDA));
        }

        //当单别设置为启用流程的时候，判断是否有审核流程
        DataRow result = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", cdsTranH.getString("TB_"))).getHeadOutElseThrow();
        boolean workFlowEnabled = result.getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(this, ATBNo);
        }

        // 检查关联单据是否已生效
        this.checkFinalAB(ATBNo);
        //生管系统检查
        if (ATBNo.startsWith(TBType.DB.name())) {
            this.checkMakelistb(cdsTranH.getString("ManageNo_"));
        }
        //检查进仓单有效性
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("PurNo_", ATBNo);
        f.byParam("Num_<>0 and Final_=1");
        f.setMaximum(1);
        f.add("select TBNo_ ");
        f.add("from %s ", "TranA2B");
        f.open();
        if (!f.dataSet().eof()) {
            throw new DataQueryException(String.format("该%s单%s:已存在进货单[%s],不允许撤消！", isDA, ATBNo,
                    f.dataSet().getString("TBNo_")));
        }

        // 循环更新单身
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // 云仓生成的单据不允许撤销
            if (cdsTranB.getString("ODNo_").startsWith(TBType.IW.name())) {
                if (!isAsync) {
                    throw new DataQueryException("此单由云仓生成，不允许撤销！");
                }
            }

            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
        }

        // 更新主档
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 生效后撤单，需同步资料到ERP
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(this.dataIn(), "TranDA", ds);

        // 记录营运日志
        String tempStr = String.format("%s 撤消了已生效的%s订单 %s", this.getUserCode(), isDA, ATBNo);
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    private void checkMakelistb(String ordNo) throws DataValidateException, WorkingException {
        EntityMany<Makelistb> makelistb = EntityMany.open(this, Makelistb.class, ordNo);
        List<String> partCodes = new ArrayList<>();
        for (Makelistb item : makelistb) {
            partCodes.add(item.getPartCode_());
            DataValidateException.stopRun("该委外订单已转采购，无法撤销！",
                    item.getPurStatus_() == Makelistb.PurStatusEnum.已转采购);
        }
        if (!Utils.isEmpty(partCodes)) {
            ManufactureTools.checkManageNo(this, ordNo, partCodes);
        }
        makelistb.deleteAll();
    }
}
