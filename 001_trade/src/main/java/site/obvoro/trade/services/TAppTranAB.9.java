package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;

@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵强", date = "2024-04-15")
public class TAppTranAB extends CustomService {
    public interface TAppTranAB_searchProdayDetailImpl extends PluginsImpl {
        DataSet prodayDetail_cusSearch(IHandle handle, DataRow headIn) throws DataException;
    }

    //建立并返回进货单的生产明细数据
    public DataSet searchProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException, DataException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("进货单号不允许为空！", "".equals(tbNo));
        Optional<TAppTranAB_searchProdayDetailImpl> cusSearch = PluginsFactory.getPluginsOne(handle, TAppTranAB_searchProdayDetailImpl.class);
        if (cusSearch.isPresent()) {
            return cusSearch.get().prodayDetail_cusSearch(handle, headIn);
        } else {
            MysqlQuery dsB = new MysqlQuery(handle);
            dsB.add("select b.PartCode_,b.TBNo_,b.It_,b.PurNo_,b.PurIt_,b.Num_,p.BoxNum_,p.EnDesc_");
            dsB.add("from %s b", "TranA2B");
            dsB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
            dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s' and p.UseLotNumber_=1", handle.getCorpNo(), tbNo);
            dsB.openReadonly();

            MysqlQuery dsH = new MysqlQuery(handle);
            dsH.add("select ManageNo_ from %s", "TranA2H");
            dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
            dsH.openReadonly();

            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select * from %s", "t_proday_detail");
            cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
            cdsTmp.open();
            String manageNo = "";
            if (!Utils.isEmpty(dsH.getString("ManageNo_"))) {
                manageNo = dsH.getString("ManageNo_");
            } else {
                manageNo = new Datetime().format("yyMMdd");
            }
            MysqlQuery max = new MysqlQuery(handle);
            max.add("select BoxNo_ from %s", "t_proday_detail");
            max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(), new FastDate(), manageNo);
            max.add("order by BoxNo_ desc");
            max.setMaximum(1);
            max.open();
            int lastNo = 0;
            if (!max.eof()) {
                lastNo = Integer.parseInt(max.getString("BoxNo_"));
            }
            String no = "000";
            while (dsB.fetch()) {
                //按包装量拆分箱
                if ("224023".equals(getCorpNo())) {
                    if (!cdsTmp.locate("OrdNo_;OrdIt_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                        int size = (int) (dsB.getDouble("Num_") / dsB.getDouble("BoxNum_"));
                        double remainder = Utils.roundTo(dsB.getDouble("Num_") % dsB.getDouble("BoxNum_"), -2);
                        if (remainder > 0) {
                            size = size + 1;
                        }
                        for (int i = 1; i <= size; i++) {
                            cdsTmp.append();
                            cdsTmp.setValue("CorpNo_", handle.getCorpNo());
                            cdsTmp.setValue("TBNo_", tbNo);
                            cdsTmp.setValue("PartCode_", dsB.getString("PartCode_"));
                            cdsTmp.setValue("EnDesc_", dsB.getString("EnDesc_"));
                            cdsTmp.setValue("OrdNo_", dsB.getString("TBNo_"));
                            cdsTmp.setValue("OrdIt_", dsB.getString("It_"));
                            String tmpString;
                            String newBoxNo;
                            lastNo = lastNo + 1;
                            tmpString = no + lastNo;
                            newBoxNo = tmpString.substring(tmpString.length() - 3);
                            cdsTmp.setValue("BoxNo_", newBoxNo);
                            cdsTmp.setValue("LotNo_", manageNo + cdsTmp.getString("BoxNo_"));

                            if (i == size && remainder > 0) {
                                cdsTmp.setValue("Num_", remainder);
                            } else {
                                cdsTmp.setValue("Num_", dsB.getDouble("BoxNum_"));
                            }
                            cdsTmp.setValue("AppDate_", new Datetime());
                            cdsTmp.setValue("AppUser_", handle.getUserCode());
                            cdsTmp.setValue("UpdateDate_", new Datetime());
                            cdsTmp.setValue("UpdateUser_", handle.getUserCode());
                            cdsTmp.post();
                        }
                    }
                } else {
                    if (Utils.isEmpty(dsB.getString("PurNo_"))) {
                        throw new DataValidateException(String.format("进货单%s存在采购单号为空的单身！", tbNo));
                    }
                    if (!cdsTmp.locate("OrdNo_;OrdIt_", dsB.getString("PurNo_"), dsB.getString("PurIt_"))) {
                        cdsTmp.append();
                        cdsTmp.setValue("CorpNo_", handle.getCorpNo());
                        cdsTmp.setValue("TBNo_", tbNo);
                        cdsTmp.setValue("PartCode_", dsB.getString("PartCode_"));
                        cdsTmp.setValue("EnDesc_", dsB.getString("EnDesc_"));
                        cdsTmp.setValue("OrdNo_", dsB.getString("PurNo_"));
                        cdsTmp.setValue("OrdIt_", dsB.getString("PurIt_"));
                        String tmpString;
                        String newBoxNo;
                        lastNo = lastNo + 1;
                        tmpString = no + lastNo;
                        newBoxNo = tmpString.substring(tmpString.length() - 3);
                        cdsTmp.setValue("BoxNo_", newBoxNo);
                        cdsTmp.setValue("LotNo_", manageNo + cdsTmp.getString("BoxNo_"));
                        cdsTmp.setValue("Num_", dsB.getDouble("Num_"));
                        cdsTmp.setValue("AppDate_", new Datetime());
                        cdsTmp.setValue("AppUser_", handle.getUserCode());
                        cdsTmp.setValue("UpdateDate_", new Datetime());
                        cdsTmp.setValue("UpdateUser_", handle.getUserCode());
                        cdsTmp.post();
                    }
                }
            }
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select d.UID_,d.PartCode_,d.TBNo_,d.OrdNo_,d.OrdIt_,d.BoxNo_,d.LotNo_,d.Num_,d.RC_,d.FK_,d.FAW_,");
            query.add("d.JTS_,p.Desc_,p.Spec_,d.EnDesc_,d.GrossWeight_,d.NetWeight_,d.Remark_,");
            query.add("OrdNo_,OrdIt_ from %s d", "t_proday_detail");
            query.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
            query.add("where d.CorpNo_='%s' and d.TBNo_='%s'", handle.getCorpNo(), tbNo);
            query.add("order by d.PartCode_,d.BoxNo_");
            query.open();
            return query.setState(1).disableStorage();
        }
    }

    public DataSet GetDetailDataBox(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        DataValidateException.stopRun("进货单号不允许为空！", Utils.isEmpty(headIn.getString("TBNo_")));

        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.Spec_,b.Desc_,");
        dsB.add("b.Num1_,b.Rate1_,b.Unit_");
        dsB.add("from %s b", "TranA2B");
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), headIn.getString("TBNo_"));
        dsB.open();

        DataSet dataSet = new DataSet();
        String boxNo = "";
        while (dsB.fetch()) {
            dsB.setValue("Num1_", Utils.ceil(dsB.getDouble("Num1_")));
            for (int i = dsB.getInt("Num1_"); i > 0; i--) {
                dataSet.append();
                dataSet.copyRecord(dsB.current());

                //每箱一条记录，箱码为当前时间加10位随机数
                boxNo = new Datetime().format("s") + Utils.getNumRandom(10);
                dataSet.setValue("BoxNo", boxNo);
                dataSet.setValue("Num1_", 1);
            }
        }
        return dataSet.setState(1).disableStorage();
    }

    //查询已生效的进货单明细
    public boolean SearchABToBO() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byParam("h.TB_='AB'");
        f.byParam("h.Status_=1");
        if (headIn.hasValue("TBNo_")) {
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("PartType_")) {
            f.byField("pi.PartType_", headIn.getString("PartType_"));
        }
        if (headIn.hasValue("SupCode_")) {
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
        }
        f.add("select b.TBNo_,h.TBDate_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,pi.PartType_,");
        f.add("b.GoodUP_,b.OriUP_,b.Unit1_,b.Rate1_,b.UPControl_,pi.CostUP_,pi.Code_,h.SupCode_,");
        f.add("b.SpareNum_,b.CWCode_,b.OriAmount_,st.Stock_,");
        f.add("b.Num_ from %s b", "TranA2B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.add("inner join %s st on b.CorpNo_=st.CorpNo_ and b.PartCode_=st.Code_ ", "PartStock");
        f.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery cdsTmp = f.open();
        DataValidateException.stopRun("找不到进货订单", cdsTmp.eof());
        DataSet dataOut = dataOut();
        dataOut.appendDataSet(cdsTmp);

        //返回供应商名称
        BatchCache<SupInfoEntity> findSupBatch = EntityQuery.findBatch(this, SupInfoEntity.class);
        for (dataOut.first(); dataOut.fetch(); ) {
            String supName = findSupBatch.getOrDefault(SupInfoEntity::getName_, dataOut.getString("SupCode_"));
            dataOut.setValue("SupName_", supName);
        }
        return true;
    }


    public DataSet asyncSupInfo(IHandle handle, DataSet headIn) throws DataException, ServiceExecuteException {
        String csmCorpNo = headIn.getString("CorpNo_");

        //根据csm云仓账号获取相应的业务角色
        EntityOne<CsmAccessEntity> csmAccessEntity = EntityOne.open(handle, CsmAccessEntity.class, where -> {
                    where.eq("csm_corp_no_", csmCorpNo);
                    where.eq("status_", 2);
                })
                .isEmptyThrow(() -> new DataQueryException("该企业未接入云仓！"));

        EntityOne<SupInfoEntity> sup = EntityOne.open(handle, SupInfoEntity.class, where -> {
            where.eq("ShortName_", Utils.safeString(headIn.getString("ShortName_")));
        });

        //设置登陆用户为云仓绑定的业务员
        handle.getSession().setProperty("user_code", csmAccessEntity.dataSet().getString("sales_code_"));

        //查询供应商是否存在
        if (sup.isEmpty()) {
            DataRow row = new DataRow();
            row.copyValues(headIn.current());
            row.setValue("VineCorp_", null);
            row.setValue("isAsync", true);
            row.remove("EntrustCode_");

            //新增供应商
            DataSet dataOut = ScmServices.TAppSupInfo.Append.callLocal(handle, row).getDataOutElseThrow();
            String supCode = dataOut.head().getString("Code_");

            //调用企业云仓建立供应商对照关系
            CsmServices.SvrTranIS.updateContrastSup.callRemote(
                    new RemoteToken(handle, csmCorpNo),
                    DataRow.of("netCorpNo", handle.getCorpNo(), "netSupCode", supCode, "supCode", headIn.getString("Code_")));

            //返回结果
            return dataOut.setOk();
        } else {
            String supCode = sup.dataSet().getString("Code_");
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("Code_", supCode);
            return dataSet.setOk();
        }

    }

    public DataSet asyncPartInfo(IHandle handle, DataSet headIn) throws DataQueryException, ServiceExecuteException {
        String csmCorpNo = headIn.getString("CorpNo_");

        //查询企业云仓账号与仓库的对应关系
        DataSet csmDataSet = EntityOne.open(handle, CsmAccessEntity.class, where -> {
                    where.eq("csm_corp_no_", csmCorpNo);
                    where.eq("status_", 2);
                })
                .isEmptyThrow(() -> new DataQueryException("该企业未接入云仓！"))
                .dataSet();

        String whCode = csmDataSet.getString("wh_code_");

        //设置登陆用户为云仓绑定的业务员
        handle.getSession().setProperty("user_code", csmDataSet.getString("sales_code_"));

        //判断是否存在此品牌
        DataSet brandData = ScmServices.TAppSCMBrand.Search.callLocal(handle, DataRow.of("Brand", headIn.getString("Brand_"))).getDataOutElseThrow();
        //不存在则新增品牌
        if (brandData.eof()) {
            ScmServices.TAppSCMBrand.Append.callLocal(handle, DataRow.of("Brand_", headIn.getString("Brand_")));
        }

        //查询商品是否存在
        EntityOne<PartinfoEntity> part = EntityOne.open(handle, PartinfoEntity.class, where -> {
            where.eq("Brand_", headIn.getString("Brand_"));
            where.eq("Desc_", headIn.getString("Desc_"));
            where.eq("Spec_", headIn.getString("Spec_"));
        });


        //若不存在则新增商品信息
        if (part.isEmpty()) {
            DataRow partRow = new DataRow();
            partRow.copyValues(headIn.current());
            partRow.setValue("CWCode_", whCode);

            DataRow headOut = StockServices.TAppPartStock.Append.callLocal(handle, partRow).getHeadOutElseThrow();
            DataSet partData = EntityOne
                    .open(handle, PartinfoEntity.class, headOut.getString("Code_"))
                    .dataSet();

            //建立对照
            CsmServices.SvrTranIS.updateContrastPart.callRemote(new RemoteToken(handle, csmCorpNo),
                    DataRow.of("netCorpNo", handle.getCorpNo(), "netPartCode", partData.getString("Code_"), "partCode", headIn.getString("Code_")));

            return partData.setOk();
        } else {
            return part.dataSet().setOk();
        }

    }

    //根据条形码打开进货单
    public DataSet scanBarcode(IHandle handle, DataRow headIn) throws TBNoNotFindException, PartNotFindException, DataException {
        DataSet dataOut = new DataSet();
        String barCode = headIn.getString("barcode");
        if(Utils.isEmpty(barCode)){
            throw new DataValidateException("条形码失效，未找到对应的进货单号！");
        }

        MysqlQuery cdsTranH = new MysqlQuery(handle);
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        OpenTranDetail(cdsTranH, cdsTranB,barCode,false);

        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        cdsTranH.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("SupCode_")));
        dataOut.head().copyValues(cdsTranH.current(), "TB_", "TBNo_", "TBDate_", "Status_", "Remark_", "SupCode_", "SupName_", "WHCode_");

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            PartinfoEntity partinfoEntity = EntityOne.open(handle, PartinfoEntity.class, cdsTranB.getString("PartCode_"))
                    .isEmptyThrow(()->new PartNotFindException(cdsTranB.getString("PartCode_"))).get();
            MysqlQuery dataDetail = new MysqlQuery(handle);
            dataDetail.add("select sum(num_) as Num from %s","t_part_region_detail");
            dataDetail.add("where corp_no_='%s' and tb_no_='%s' and part_code_='%s'",handle.getCorpNo(),barCode,cdsTranB.getString("PartCode_"));
            dataDetail.open();
            String scanCode;
            //扫描码优先级 条形码 > 追码 > 箱码 > 上一条形码
            if (!Utils.isEmpty(partinfoEntity.getBarcode_())) {
                scanCode = partinfoEntity.getBarcode_();
            } else if (!Utils.isEmpty(partinfoEntity.getIDCode_())) {
                scanCode = partinfoEntity.getIDCode_();
            } else if (!Utils.isEmpty(partinfoEntity.getBoxCode_())) {
                scanCode = partinfoEntity.getBoxCode_();
            } else if (!Utils.isEmpty(partinfoEntity.getOldBarcode_())) {
                scanCode = partinfoEntity.getOldBarcode_();
            } else {
                scanCode = "";
            }
            //扣除已理货的数量,避免重复理货
            cdsTranB.setValue("Barcode_", scanCode);
            cdsTranB.setValue("DescSpec_", cdsTranB.getString("Desc_") + "，" + cdsTranB.getString("Spec_"));
            cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") - dataDetail.getDouble("Num"));
            dataOut.append();
            dataOut.copyRecord(cdsTranB.current(), "TBNo_", "It_", "PartCode_", "DescSpec_", "Num_", "OriUP_", "OriAmount_", "Rate1_", "Num1_", "CWCode_", "Barcode_");
        }
        return dataOut.setOk();
    }
}
