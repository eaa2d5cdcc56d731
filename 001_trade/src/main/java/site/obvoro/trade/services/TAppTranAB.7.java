package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIUrl;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CsmCommonTools;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableForecastTeamMode;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.csm.queue.QueueUpdatePartStock;
import site.obvoro.common.csm.queue.RemoteSyncQueueData;
import site.obvoro.common.finance.APAmountBook;
import site.obvoro.common.finance.BankBook;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.ap.APAmountData;
import site.obvoro.common.finance.services.BankData;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.ContrastStockcwEntity;
import site.obvoro.common.u8.SearchU8Impl;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_AB;

// 采购进货单列表
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-15")
public class TAppTranAB extends CustomService {
    // 扩展采购进货单撤销方法
    public interface TAppTranAB_UpdateStatus0Impl extends PluginsImpl {
        // 扩展采购进货单处理批号方法
        boolean UpdateStatus0_lotNo(IHandle handle, LotNo_AB partLotNo, MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataException;

        default void updateStatus0_verify(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataException {
        }
    }

    // 撤销采购单
    // 此方式只适用于单已经审核通过，后来发现有错误，要全部撤销（从应付款，银行帐，提供原料数，库存数全部清除）
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        Optional<TAppTranAB_UpdateStatus0Impl> plugin = PluginsFactory.getPluginsOne(this, TAppTranAB_UpdateStatus0Impl.class);

        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        boolean isAsync = dataIn().head().getBoolean("isAsync");
        int status = cdsTranH.getInt("Status_");
        boolean checkCwCodeRepair = ObvoroCommon.checkCwCodeRepair(this, cdsTranH.getString("WHCode_"));
        if (checkCwCodeRepair) {
            if (status == 1 && !isAsync) {
                throw new DataValidateException("云仓已入库，不允许撤销!");
            }
            if (status == 3) {
                String whCode = cdsTranH.getString("WHCode_");
                ContrastStockcwEntity contrast = CsmCommonTools.getContrastCW(this, whCode).orElseThrow(() -> new DataValidateException(String.format("找不到云仓%s", whCode)));
                CsmAccessEntity csmEntity = EntityOne.open(this, CsmAccessEntity.class, new String[]{contrast.getNet_corp_no_()}).isEmptyThrow(() -> new DataQueryException("请先接入云仓！")).get();
                String csmCorpNo = csmEntity.getCsm_corp_no_();
                cdsTranH.head().setValue("csmCorpNo", csmCorpNo);
                cdsTranH.head().setValue("net_corp_no_", getCorpNo());
                cdsTranH.head().setValue("src_no_", cdsTranH.getString("TBNo_"));
                cdsTranH.head().setValue("sales_code_", csmEntity.getSales_code_());
                cdsTranH.head().setValue("isAsyncTranIW", true);
            }
        }
        PassportRecord ps = new PassportRecord(this, "purchase.stock.in");
        DataValidateException.stopRun("您没有进货单撤销权限，不允许撤销单据！", !ps.isCancel() && !isAsync);

        ITransferAcc accBean = ITransferAcc.getBean(TBType.AB);
        if (accBean != null && accBean.isToAccAP(this, tbNo)) {
            throw new DataValidateException("此单已抛转至财务不允许撤销！");
        }
        // 处理插件
        if (plugin.isPresent()) {
            plugin.get().updateStatus0_verify(this, cdsTranH, cdsTranB);
        }
        // 如果单据已经被发票匹配过，就不允许撤销
        this.searchBA(this, tbNo);

        // 判断业务年月是否已经结账
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 检查是否已同步至u8
        Optional<SearchU8Impl> u8 = PluginsFactory.getPluginsOne(this, SearchU8Impl.class);
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("purchasein"));
        }

        // 判断单据是否已经是未审核状态
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException("不可以重复撤消单据！");
        }

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    cdsTranH.getDatetime("UpdateDate_"),
                    cdsTranH.getString("UpdateUser_")));
        }

        // 同步工作流状态
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                DataRow.of("tb", TBType.AB.name()
                )).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(this, tbNo);
        }

        // ERP同步
        boolean syncErp = EnableSyncERP.isOn(this);
        if (dataIn().head().exists("SyncERPToVine")) {
            syncErp = false;
        }
        if (syncErp) {
            if (cdsTranH.getBoolean("lock_")) {
                throw new DataValidateException("ERP中此进货单已抛转结账单，不允许撤销！");
            }
        }

        String billNo = cdsTranH.getString("BillNo_");
        FinanceTools.CreateType createType = IBillSource.verifyCP(this, billNo, tbNo,
                cdsTranH.getDouble("CashAmount_") >= cdsTranH.getDouble("Amount_"), cdsTranH.getString("SupCode_"));

        // 恢复物料采购锁定
        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
            updateTransecurity(tbNo);
            changePartSecurity(tbNo, false);
        }
        // 恢复OD状态
        if (!"".equals(cdsTranH.getString("ManageNo_")) && cdsTranH.getString("ManageNo_").startsWith(TBType.OD.name())) {
            updateODToAB(this, cdsTranH.getString("ManageNo_"), 0);
        }

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();
        // 获取批号维护类
        LotNo_AB bean = Application.getBean(this, LotNo_AB.class);
        // 批号来源
        int lotNoSource = AdminServices.TAppTBOptions.getLotNoSource.callLocal(this,
                DataRow.of("tb", TBType.AB.name()
                )).getHeadOutElseThrow().getInt("LotNoSource_");
        if (lotNoSource == 0) {
            lotNoSource = 1;
        }

        Set<String> bcNos = new HashSet<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            if (cdsTranB.current().hasValue("AdjustNo_")) {
                UIUrl url = new UIUrl();
                url.setText(cdsTranB.getString("AdjustNo_"))
                        .setSite("FrmTranGP.modify")
                        .putParam("tbNo", cdsTranB.getString("AdjustNo_"));
                throw new DataValidateException(String.format("当前单据存在调整记录 序%s, 如需撤销请先 撤销作废 进货调整单 %s", cdsTranB.getInt("It_"), url.toString()));
            }
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                if (!checkCwCodeRepair){
                    if (plugin.isPresent()) {
                        plugin.get().UpdateStatus0_lotNo(this, bean, cdsTranH, cdsTranB);
                    } else if (CusMenus.isOrderMenu(this, "FrmPartLotNo") && !"214021".equals(getCorpNo())) {
                        String purNo = cdsTranB.getString("PurNo_");
                        String purIt = cdsTranB.getString("PurIt_");
                        // 采购调整批号
                        MysqlQuery cdsTmp = new MysqlQuery(this);
                        cdsTmp.add("select LotNo_,Num_ from %s", "t_proday_detail");
                        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", escapeSqlValue(getCorpNo()), escapeSqlValue(tbNo),
                                escapeSqlValue(cdsTranB.getString("PartCode_")));
                        cdsTmp.add("and OrdNo_='%s' and OrdIt_='%s'", escapeSqlValue(purNo), escapeSqlValue(purIt));
                        cdsTmp.openReadonly();
                        if (cdsTmp.eof()) {
                            throw new DataValidateException(String.format("商品 %s,%s 启用批号管理，批号不允许为空，请先维护分箱数据，生成批号！", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                        }
                        try {
                            while (cdsTmp.fetch()) {
                                bean.updateNum_Status(tbNo, cdsTmp.getString("LotNo_"), cdsTranB.getString("PartCode_"), cdsTmp.getDouble("Num_"), -1);
                            }
                        } catch (Exception e) {
                            throw new DataValidateException(e.getMessage());
                        }
                    } else {
                        String lotNo;
                        if (lotNoSource == 1) {
                            lotNo = tbNo;
                        } else if (lotNoSource == 2) {
                            // 采购单号
                            lotNo = cdsTranB.getString("PurNo_");
                            if (Utils.isEmpty(lotNo)) {
                                throw new DataValidateException(String.format("商品 %s,%s 启用批号管理，且批号来源是采购单号，采购单号不允许为空！", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                            }
                        } else {
                            // 采购管理编号
                            lotNo = getPurManageNo(cdsTranB.getString("PurNo_"), cdsTranB.getString("PurIt_"));
                            if (Utils.isEmpty(lotNo)) {
                                throw new DataValidateException(String.format("商品 %s,%s 启用批号管理，且批号来源是采购单管理编号，采购单管理编号不允许为空！", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                            }
                        }
                        bean.updateNum_Status(tbNo, lotNo, cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"), -1);
                    }
                }
            }

            if (status == 1 || !checkCwCodeRepair) {
                double num = -cdsTranB.getDouble("Num_");
                double spareNum = -cdsTranB.getDouble("SpareNum_");
                double oriUP = cdsTranB.getDouble("OriUP_");

                if (!isAsync) {
                    StockData stockData = um.add(new StockData());
                    stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                    stockData.setPartCode(cdsTranB.getString("PartCode_"));
                    stockData.setCwCode(cdsTranB.getString("CWCode_"));
                    stockData.setStock(num);
                    stockData.setInUP(oriUP);
                    stockData.setInNum(num).setInAmount((num - spareNum) * oriUP);

                    stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                            cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);
                }

                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                data.setPurNum(cdsTranB.getDouble("Num_"));
            }

            // 抛转到采购订单，减少已匹配数
            if (cdsTranB.getString("PurNo_") != null && !"".equals(cdsTranB.getString("PurNo_"))) {
                UpdatePurB_InNum1(this, cdsTranH.getString("SupCode_"), cdsTranB.getString("PurNo_"), cdsTranB.getInt("PurIt_"), cdsTranB.getString("PartCode_"), -cdsTranB.getDouble("Num_"));

                // 委外供应商，同步减少已入库数
                if (cdsTranB.getString("PurNo_").startsWith(TBType.DB.name())) {
                    EntityOne<SupInfoEntity> entity = EntityOne.open(this, SupInfoEntity.class, cdsTranH.getString("SupCode_")).isEmptyThrow(() -> new DataValidateException("供应商不存在！"));
                    if (entity.get().getDepute_()) {
                        updateMKInNum(um, this, cdsTranB.getString("PurNo_"), cdsTranB.getInt("PurIt_"), cdsTranB.getString("PartCode_"), -cdsTranB.getDouble("Num_"));
                    }
                }
            }

            // 若收仓条码编码不为空，则删除相关记录-FrmSupBarcode
            if (!"".equals(cdsTranB.getString("SupBCNo_"))) {
                deleteBarcode(cdsTranB.getString("SupBCNo_"), cdsTranB.getInt("SupBCIt_"), cdsTranH.getString("SupCode_"));
                bcNos.add(cdsTranB.getString("SupBCNo_"));
            }
        }

        cdsTranH.edit();
        if (status == 1 && checkCwCodeRepair) {
            cdsTranH.setValue("Status_", 3);
        } else {
            cdsTranH.setValue("Status_", 0);
        }
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 云仓单据状态为3时只重置单据状态，没有后续步骤，因此返回
        if (status == 3 && checkCwCodeRepair) {
            return true;
        }

        if (cdsTranH.getInt("PayType_") != 0) {
            um.addBook(new APAmountBook());
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("SupCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setAddAmount(cdsTranH.getDouble("BoxAmount_") * -1);
            data.setTaxAmount(cdsTranH.getDouble("Tax_") * -1);
        }

        // 冲销银行及现金帐
        if (!Utils.isEmpty(cdsTranH.getString("BillNo_")) && cdsTranH.getString("BillNo_").contains(cdsTranH.getString("SupCode_"))) {
            um.addBook(new BankBook());

            if (cdsTranH.getInt("PayType_") == 0) {
                BankData data = um.add(new BankData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setBankCode("现金");
                data.setOutAmount(cdsTranH.getDouble("BoxAmount_") * -1);
            } else {
                // 结算,银行帐
                if (cdsTranH.getDouble("BankAmount_") != 0) {
                    BankData data = um.add(new BankData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setBankCode(cdsTranH.getString("BankName_"));
                    data.setOutAmount(cdsTranH.getDouble("BankAmount_") * -1);
                }
                // 结算,现金帐
                if (cdsTranH.getDouble("CashAmount_") != 0) {
                    BankData data = um.add(new BankData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setBankCode("现金");
                    data.setOutAmount(cdsTranH.getDouble("CashAmount_") * -1);
                }
            }
        }
        um.execute();

        if (checkCwCodeRepair && isAsync) {
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.AB);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Cancel);
            Application.getBean(QueueUpdatePartStock.class).appendToLocal(this, data);
        }

        // 删除FSN库存
        if (CusMenus.isOrderMenu(this, "FrmFurnitureBE")) {
            deleteScanbeserialnumber(cdsTranH);
        }

        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranAA", ds);

        // 更新供应商条码
        for (String bcNo : bcNos) {
            UpdateSupBC(cdsTranH.getString("SupCode_"), bcNo, false);
        }
        // 修改预售商品团队可用量
        if (EnableForecastTeamMode.isOn(this)) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(CrmServices.TAppTaskSaleForecast.updateAvailableNum);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("Status_", 0);
            svr.setSubject("进货单撤销更新预售商品团队可用量" + tbNo);
            svr.exec();
        }
        // 跨月撤销进货单时，对新的月份单据重新跑一遍月结
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("进货单跨月撤销库存回算" + tbNo);
            svr.exec();
        }

        // 更新库存区域
        updateStorageRegion(cdsTranH, cdsTranB);

        String tempStr = String.format("%s 撤消了已生效的进货单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        DataRow head = this.dataOut().head();
        head.setValue("CorpNo_", getCorpNo());
        head.setValue("TBNo_", billNo).setValue("SrcNo_", tbNo).setValue("createType", createType);
        head.setValue("TB_", cdsTranH.getString("TB_"));
        head.setValue("Amount_", cdsTranH.getDouble("BoxAmount_"));
        head.setValue("SupCode_", cdsTranH.getString("SupCode_"));
        head.setValue("PayAmount_", cdsTranH.getDouble("CashAmount_"));
        return true;
    }

    private static String escapeSqlValue(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
