package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Partbarcode;
import site.obvoro.common.core.entity.PurReceiptBEntity;
import site.obvoro.common.core.entity.TotalSecurityEntity;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.PartRegionDetailEntity;
import site.obvoro.common.stock.entity.PartRegionSummaryEntity;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_AB;

@Component
@Scope("prototype")
@LastModified(main = "张伟", name = "李明", date = "2024-04-15")
public class TAppTranAB extends CustomService {

    /**
     * 批量更新库位库存数量
     *
     * @param cdsTranH
     * @param cdsTranB
     */
    private void updateStorageRegion(MysqlQuery cdsTranH, MysqlQuery cdsTranB) {
        String tbNo = cdsTranH.getString("TBNo_");
        EntityMany<PartRegionDetailEntity> entityDetail = EntityMany.open(this, PartRegionDetailEntity.class,
                where -> where.eq("tb_no_", tbNo));
        if (entityDetail.isEmpty()) {
            return;
        }
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String partCode = cdsTranB.getString("PartCode_");
            EntityMany<PartRegionDetailEntity> detailEntity = EntityMany.open(this, PartRegionDetailEntity.class,
                    where -> {
                        where.eq("tb_no_", tbNo);
                        where.eq("part_code_", partCode);
                    });
            SqlQuery dataDetail = detailEntity.dataSet();
            EntityMany<PartRegionSummaryEntity> summaryEntity = EntityMany.open(this, PartRegionSummaryEntity.class,
                    where -> {
                        where.eq("cw_code_",
                                cdsTranH.getString("WHCode_"));
                        where.eq("part_code_", partCode);
                    });
            SqlQuery dataSummary = summaryEntity.dataSet();
            dataDetail.first();
            while (dataDetail.fetch()) {
                String stCode = dataDetail.getString("st_code_");
                double num = dataDetail.getDouble("num_");
                if (dataSummary.locate("st_code_;cw_code_;part_code_",
                        new Object[]{stCode, cdsTranH.getString("WHCode_"), partCode})) {
                    PartRegionSummaryEntity partRegionSummaryEntity = summaryEntity
                            .get(dataSummary.recNo() - 1);
                    partRegionSummaryEntity.setNum_(partRegionSummaryEntity.getNum_() - num);
                    partRegionSummaryEntity.post();
                }
                PartRegionDetailEntity partRegionDetailEntity = detailEntity
                        .get(dataDetail.recNo() - 1);
                partRegionDetailEntity.setNum_(0.0);
                partRegionDetailEntity.post();
            }
        }
    }

    /**
     * @param purNo：采购单号
     * @param purIt：采购单项次
     * @return
     */
    private String getPurManageNo(String purNo, String purIt) {
        if (Utils.isEmpty(purNo)) {
            return "";
        }
        MysqlQuery ds = new MysqlQuery(this);
        if ("214021".equals(getCorpNo())) {
            ds.add("select ODManageNo_ as ManageNo_ from %s", "PurB");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", getCorpNo(), purNo, purIt);
        } else {
            ds.add("select ManageNo_ from %s", "PurH");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), purNo);
        }
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    private void deleteBarcode(String supBCNo, int supBCIt, String supCode) throws SupNotFindException {
        String supCorpNo = getSupVineCorp(supCode);
        if ("".equals(supCorpNo)) {
            return;
        }
        if (!CusMenus.isOrderMenu(this, supCorpNo, "FrmPartBarcode"))
            return;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select pb.Barcode_,pc.CusPart_ from %s b", "TranB1B");
        ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.CusPurNo_ and b.OrdIt_=ob.CusPurIt_", "OrdB");
        ds.add("inner join %s pb on ob.CorpNo_=pb.CorpNo_ and pb.TBNo_=ob.TBNo_ and pb.It_=ob.It_",
                "partbarcode");
        ds.add("inner join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_='%s' and pc.PartCode_=b.PartCode_",
                "part_cus", supCorpNo, getCorpNo());
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s'", supCorpNo, supBCNo, supBCIt);
        ds.open();

        BatchScript bs = new BatchScript(this);
        while (ds.fetch()) {
            String serialNumber = ds.getString("Barcode_");
            bs.clean();
            bs.add("delete from %s where CorpNo_='%s' and SerialNumber_='%s'", "partserialnumber", getCorpNo(),
                    serialNumber);
            bs.exec();
        }
    }

    private void deleteScanbeserialnumber(MysqlQuery cdsTranH)
            throws SupNotFindException {
        String supCode = cdsTranH.getString("SupCode_");
        String tbNo = cdsTranH.getString("TBNo_");
        String supCorpNo = getSupVineCorp(supCode);
        if ("".equals(supCorpNo)) {
            return;
        }

        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select SupBCNo_ from %s ", "TranA2B");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranB.add("group by SupBCNo_");
        cdsTranB.open();

        while (cdsTranB.fetch()) {
            String bcNo = cdsTranB.getString("SupBCNo_");
            if ("".equals(bcNo)) {
                continue;
            }
            MysqlQuery ds1 = new MysqlQuery(this);
            ds1.add("select * from %s ", "scanbeserialnumber");
            ds1.add("where CorpNo_='%s' and SupCorpNo_='%s' and BCNo_='%s'", getCorpNo(), supCorpNo, bcNo);
            ds1.open();
            while (ds1.fetch()) {
                ds1.delete();
            }
        }
    }

    /**
     * @param supCode：供应商代码
     * @return 返回绑定供应商的ERPCorp代码
     */
    private String getSupVineCorp(String supCode) throws SupNotFindException {
        MysqlQuery cdsSup = new MysqlQuery(this);
        cdsSup.add("select VineCorp_ from %s where CorpNo_='%s' and Code_='%s' and Disable_=0", "supinfo",
                getCorpNo(), supCode);
        cdsSup.open();
        if (cdsSup.eof()) {
            throw new SupNotFindException(supCode);
        }
        return cdsSup.getString("VineCorp_");
    }

    public interface TAppTranAB_UpdateStatus3Impl extends PluginsImpl {
        /**
         * 作废时批量删除该单据的 t_proday_detail 记录
         *
         * @param self
         * @param cdsTranH
         * @param cdsTranB
         */
        default void UpdateStatus3_deleteProdayDetail(IHandle self, MysqlQuery cdsTranH, MysqlQuery cdsTranB) {
            String tbNo = cdsTranH.getString("TBNo_");
            BatchScript bs = new BatchScript(self);
            bs.add("delete from %s where CorpNo_='%s' and TBNo_='%s'", "t_proday_detail", self.getCorpNo(), tbNo);
            bs.exec();
        }
    }

    public interface TAppTranAB_searchProdayDetailImpl extends PluginsImpl {
        DataSet prodayDetail_cusSearch(IHandle self, DataRow headIn) throws DataException;
    }

    /**
     * 作废草稿状态的进货单
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws ServiceException, DataException {
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        PassportRecord ps = new PassportRecord(this, "purchase.stock.in");
        DataValidateException.stopRun("您没有进货单作废权限，不允许作废单据！", !ps.isRecycle() && !isAsync);

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("ERPControl_", 0);
        cdsTranH.post();

        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
            changePartSecurity(ATBNo, true);
        }

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        while (cdsTranB.fetch()) {
            if (cdsTranB.getString("PurNo_") == null || "".equals(cdsTranB.getString("PurNo_"))) {
                // 回冲“采购未发量”
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                data.setPurNum(cdsTranB.getDouble("Num_") * -1);
            }

            if (CusMenus.isOrderMenu(this, "FrmPartSecurity") && !"212025".equals(getCorpNo())) {
                // 删除单身对应的防伪码记录
                deleteTransecurity(ATBNo, cdsTranB.getString("It_"), "");
            }
            // 清除与采购收货单的关系
            EntityMany.open(this, PurReceiptBEntity.class,
                            where -> where.eq("src_no_", cdsTranB.getString("PurNo_"))
                                    .eq("src_it_", cdsTranB.getString("PurIt_"))
                                    .eq("do_no_", ATBNo))
                    .updateAll(item -> item.setDo_no_(null));

        }
        // 清除绑定关系！
        deleteTranBarcode(ATBNo);
        // 删除该单的批号记录
        ((LotNo_AB) Application.getBean(this, LotNo_AB.class)).delete(this, ATBNo);

        um.execute();

        PluginsFactory.getPluginsList(this, TAppTranAB_UpdateStatus3Impl.class)
                .forEach(item -> item.UpdateStatus3_deleteProdayDetail(this, cdsTranH, cdsTranB));

        // 删除进货单数量为零的库位记录
        deleteStorageRegion(cdsTranH, cdsTranB);

        String tempStr = String.format("%s 作废了草稿状态的进货单 %s", this.getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * 作废时删除进货单数量为零的库位明细及库位汇总
     *
     * @param cdsTranH：进货单头信息
     * @param cdsTranB：进货单身信息
     */
    private void deleteStorageRegion(MysqlQuery cdsTranH, MysqlQuery cdsTranB) {
        String tbNo = cdsTranH.getString("TBNo_");
        EntityMany<PartRegionDetailEntity> entityDetail = EntityMany.open(this, PartRegionDetailEntity.class,
                where -> where.eq("tb_no_", tbNo));
        if (entityDetail.isEmpty()) {
            return;
        }
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String partCode = cdsTranB.getString("PartCode_");
            EntityMany<PartRegionDetailEntity> detailEntity = EntityMany.open(this, PartRegionDetailEntity.class,
                    where -> {
                        where.eq("tb_no_", tbNo);
                        where.eq("part_code_", partCode);
                    });
            SqlQuery dataDetail = detailEntity.dataSet();
            dataDetail.first();
            while (dataDetail.fetch()) {
                String stCode = dataDetail.getString("st_code_");
                // 库位汇总数量为零则删除
                EntityMany<PartRegionSummaryEntity> summaryEntity = EntityMany.open(this,
                        PartRegionSummaryEntity.class, where -> {
                            where.eq("st_code_", stCode);
                            where.eq("part_code_", partCode);
                            where.eq("num_", 0);
                        });

                if (summaryEntity.isPresent()) {
                    summaryEntity.deleteAll();
                }
                detailEntity.deleteIf(item -> item.getNum_() == 0);
            }

        }
    }

    /**
     * 作废变更防伪码的库存状态
     *
     * @param abNo：进货单号
     * @param differentiate：是否解除入库绑定
     */
    private void changePartSecurity(String abNo, boolean differentiate) {
        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select * from %s", "partsecurity");
        dsPart.add("where CorpNo_='%s' and ABNo_='%s'", getCorpNo(), quoteText(abNo));
        dsPart.open();

        MysqlQuery ds = new MysqlQuery(this);
        while (dsPart.fetch()) {
            dsPart.edit();
            String securityCode = dsPart.getString("SecurityCode_");

            if (differentiate) {
                dsPart.setValue("PartCode_", "");
                dsPart.setValue("CWCode_", "");
                dsPart.setValue("ABNo_", "");
                dsPart.setValue("ABIt_", 0);

                // 如果是入库解绑 绑定表里 清掉
                EntityOne<Partbarcode> one = EntityOne.open(this, Partbarcode.class, securityCode);
                if (one.isPresent()) {
                    one.delete();
                }
            } else {
                boolean notExistOtherScan = isExistOtherScan(ds, securityCode, abNo);
                if (notExistOtherScan) {
                    dsPart.setValue("Status_", 0);
                    TotalSecurityEntity.updateTotalSecurity(this, dsPart.getString("LotNo_"),
                            -1);
                }
            }
            dsPart.setValue("UpdateUser_", this.getUserCode());
            dsPart.setValue("UpdateDate_", new Datetime());
            dsPart.post();
        }
    }

    /**
     * 判断是否不存在其他单据的后续扫码记录
     *
     * @param ds2
     * @param securityCode：标签条码
     */
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        // 查询本次传入的tbNo的扫码记录，取其UID_
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", getCorpNo(), quoteText(securityCode));
        ds2.add("and TBNo_='%s'", quoteText(tbNo));
        ds2.open();
        if (ds2.eof()) {
            return true;
        }
        String uid = ds2.getString("UID_");

        // 查找本单之后其他单据的同一标签码记录
        ds2.clear();
        ds2.add("select * from %s where CorpNo_='%s' and UID_>%s ", "transecurity", getCorpNo(), uid);
        ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", quoteText(securityCode), quoteText(tbNo));
        ds2.open();
        return ds2.eof();
    }

    /**
     * @param tbNo：需要删除绑定关系关联的进货单号ABNo_
     */
    private void deleteTranBarcode(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "tranbarcode");
        ds.add("where CorpNo_='%s' and ABNo_='%s'", getCorpNo(), quoteText(tbNo));
        ds.open();
        if (ds.eof()) {
            return;
        }
        while (ds.fetch()) {
            ds.delete();
        }
    }

    /**
     * 更新订单单头的 ToAB_ 标记
     *
     * @param handle：user
     * @param toAB
     */
    public static void updateODToAB(IHandle handle, String odNo, int toAB) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), quoteText(odNo));
        ds.open();
        if (ds.eof()) {
            return;
        }
        ds.edit();
        ds.setValue("ToAB_", toAB);
        ds.post();
    }

    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException {
        DataRow headIn = dataIn().head();

        // 取单据号
        String tbNo = headIn.getString("TBNo_");

        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号不允许为空");
        }

        WorkflowConfig.updateFlowH_B(this, tbNo);

        // 开始进行数据处理
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "TranA2H");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), quoteText(tbNo));
        dsH.open();
        if (dsH.eof())
            throw new TBNoNotFindException(tbNo);

        if (dsH.getInt("Status_") == 1) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        }

        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();

        return true;
    }

    private static String quoteText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
