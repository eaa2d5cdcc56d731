package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.PassportCheckException;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.services.TAppCusInfo;

@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-09")
public class TAppTranOD extends CustomService {

    /**
     * 订单明细转生产订单
     *
     * @return true
     * @throws ServiceException 异常
     */
    public boolean createMKByOD() throws ServiceException, DataException {
        final DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("转单记录不允许为空！", dataIn.eof());

        MysqlQuery dsB = new MysqlQuery(this);
        DataSet dataSet = new DataSet();
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            String it = dataIn.getString("It_");
            double num = dataIn.getDouble("Num_");

            dsB.clear();
            dsB.add("select * from %s", "OrdB");
            dsB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
            dsB.openReadonly();

            if (dsB.eof()) {
                throw new WorkingException(String.format("订单 %s 序 %s 不存在", tbNo, it));
            }
            double waitNum = dsB.getDouble("Num_") - dsB.getDouble("ODToMKNum_");

            //帐套 214011 不限制转单数量
            if (num >= waitNum && !"214011".equals(this.getCorpNo())) {
                num = waitNum;
            }

            //帐套 214011：相同产品编码只加入一笔
            if ("214011".equals(this.getCorpNo())) {
                if (!dataSet.locate("PartCode_", dsB.getString("PartCode_"))) {
                    dataSet.append();
                    dataSet.copyRecord(dsB.current());
                    dataSet.setValue("Num", num);
                }
            } else {//其他帐套逐笔加入
                dataSet.append();
                dataSet.copyRecord(dsB.current());
                dataSet.setValue("Num", num);
            }
        }

        try (Transaction tx = new Transaction(this)) {
            String mkNo = this.createMK(dataSet);
            dataIn.first();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                String it = dataIn.getString("It_");
                double num = dataIn.getDouble("Num_");

                dsB.clear();
                dsB.add("select * from %s", "OrdB");
                dsB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
                dsB.open();

                double waitNum = dsB.getDouble("Num_") - dsB.getDouble("ODToMKNum_");

                //帐套 214011 不限制转单数量
                if (num >= waitNum && !"214011".equals(this.getCorpNo())) {
                    num = waitNum;
                }

                dsB.edit();
                if (!"".equals(dsB.getString("MKNos_"))) {
                    dsB.setValue("MKNos_", dsB.getString("MKNos_") + "," + mkNo);
                } else {
                    dsB.setValue("MKNos_", mkNo);
                }
                dsB.setValue("ODToMKNum_", dsB.getDouble("ODToMKNum_") + num);

                dsB.post();
            }
            tx.commit();
            this.dataOut().head().setValue("MKNo_", mkNo);
        }
        return true;
    }

    /**
     * 待生产订单分析
     */
    public boolean searchODMakeAnalysis() throws DataException {
        searchOD();
        searchMakelistB();
        return true;
    }

    //复制销货订单
    public boolean copySaleOrder() throws ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            //参数
            DataRow headIn = this.dataIn().head();
            String tbNoH = headIn.getString("TBNoH_");

            if (!SecurityPolice.check(this, "sell.order.wholesale", "update")) {
                throw new PassportCheckException("对不起，您的操作权限不足，无法进行此作业！");
            }

            //订单子表
            MysqlQuery cdsOrdB = new MysqlQuery(this);
            DataSet dataSet = new DataSet();
            this.dataIn().first();
            while (this.dataIn().fetch()) {
                String tbNo = this.dataIn().getString("TBNo_");
                int it = this.dataIn().getInt("It_");
                cdsOrdB.clear();
                cdsOrdB.add("select * from %s", "OrdB");
                cdsOrdB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
                cdsOrdB.openReadonly();

                String errorMsg = String.format("订单 %s-%s 不存在", tbNo, it);
                DataValidateException.stopRun(errorMsg, cdsOrdB.eof());
                dataSet.append();
                dataSet.copyRecord(cdsOrdB.current());
            }

            //订单头表
            MysqlQuery cdsOrdH = new MysqlQuery(this);
            cdsOrdH.add("select * from %s", "OrdH");
            cdsOrdH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNoH).build();
            cdsOrdH.openReadonly();
            DataValidateException.stopRun(String.format("订单 %s 不存在", tbNoH), cdsOrdH.eof());
            DataRow head = cdsOrdH.current();

            //生成新订单
            String orderTBNo = this.createOD(this, dataSet, head);
            this.dataOut().head().setValue("TBNo_", orderTBNo);
            tx.commit();
        }
        return true;
    }

    //查询待生产的订单明细
    private void searchOD() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("TBDate_To"));

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byBetween("h.TBDate_", headIn.getString("TBDate_From"), headIn.getString("TBDate_To"));
        f.byField("h.TB_", TBType.OD.name());
        if (headIn.hasValue("ManageNo_")) {//订单号码
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("SearchText_")) {//产品编号，品名，规格
            f.byLink(new String[]{"b.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Class1_")) {//主类别
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {//次类别
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {//再次类别
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("PartSource_")) {//自制或委外
            f.byField("pi.PartSource_", headIn.getInt("PartSource_"));
        }
        f.byField("h.Status_", 1);//已审核
        f.byField("b.Final_", true);
        f.byParam("b.Num_<>b.MakeNum_ and b.ToMK_>0");//未全部生产且需转生产

        //以条件筛选出符合条件的数据
        f.add("select h.TBNo_,h.ManageNo_,h.CusCode_,b.PartCode_,pi.Desc_,pi.Spec_,b.Num_,b.MakeNum_,");
        f.add("c.ShortName_ as CusName_,ps.Stock_,pi.BomLevel_");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.add("inner join %s ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_", "PartStock");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_");
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
    }

    //得到待生产订单信息
    private void searchMakelistB() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("ml.CorpNo_", this.getCorpNo());
        f.byBetween("ml.TBDate_", headIn.getString("TBDate_From"), headIn.getString("TBDate_To"));
        f.byParam("ml.NeedNum_<>ml.ReqNum_ and ml.PurStatus_>0");
        if (headIn.hasValue("ManageNo_")) {//订单号码
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("SearchText_")) {//产品编号，品名，规格
            f.byLink(new String[]{"ml.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Class1_")) {//主类别
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {//次类别
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {//再次类别
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("PartSource_")) {//自制或委外
            f.byField("pi.PartSource_", headIn.getInt("PartSource_"));
        }

        //以条件筛选出符合条件的数据
        f.add("select ml.OrdNo_ as TBNo_,ml.PartCode_,pi.Desc_,pi.Spec_,ps.Stock_,ml.NeedNum_ as Num_,");
        f.add("ml.ReqNum_ as MakeNum_,c.ShortName_ as CusName_,h.CusCode_,h.ManageNo_,pi.BomLevel_");
        f.add("from %s ml", "MakeListB");
        f.add("inner join %s h on h.CorpNo_=ml.CorpNo_ and h.TBNo_=ml.OrdNo_", "OrdH");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=ml.CorpNo_ and pi.Code_=ml.PartCode_", "PartInfo");
        f.add("inner join %s ps on ps.CorpNo_=ml.CorpNo_ and ps.Code_=ml.PartCode_", "PartStock");
        f.setOrderText("order by ml.TBDate_");
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
    }

    //生成生产订单，返回单号
    private String createMK(final DataSet dataSet) throws ServiceException, DataException {
        List<TAppTranOD_createMKImpl> pluginsList = PluginsFactory.getPluginsList(this, TAppTranOD_createMKImpl.class);

        DataSet dataIn = new DataSet();
        createMKH(dataIn, dataSet, pluginsList);
        createMKB(dataIn, dataSet);
        TAppTranOD_append od = Application.getBean(this, TAppTranOD_append.class);
        DataSet dataOut = od.execute(this, dataIn);
        return dataOut.head().getString("TBNo_");
    }

    private void createMKH(DataSet dataIn, DataSet dataSet, List<TAppTranOD_createMKImpl> pluginsList) throws ServiceExecuteException, WorkingException, DataException {
        String whCode = DefaultCWCode.getString(this);
        DataRow head = dataIn.head();

        String cusCode = "";
        String cusName = "";
        //无插件时使用默认生产客户
        if (pluginsList.isEmpty()) {
            TAppCusInfo cusInfo = Application.getBean(this, TAppCusInfo.class);
            cusInfo.dataIn().head().setValue("CusName_", "生产客户");
            cusInfo.CusMKDefault();
            cusCode = cusInfo.dataOut().head().getString("CusCode_");
            cusName = cusInfo.dataOut().head().getString("CusName_");
        } else {
            for (TAppTranOD_createMKImpl plugin : pluginsList) {
                DataRow dataRow = plugin.createMKH_attachCusInfo(this, dataSet);
                cusCode = dataRow.getString("cusCode");
                cusName = dataRow.getString("cusName");
            }
        }


        head.setValue("CusCode_", cusCode);
        head.setValue("CusName_", cusName);
        head.setValue("RecCode_", cusCode);
        head.setValue("RecName_", cusName);
        head.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());

        // 默认负责部门
        DataRow headOut = AdminServices.TAppTBOptions.DeptDefault.callLocal(this,
                DataRow.of("TB_", TBType.MK.name(), "TBName_", "生产订单")
        ).getHeadOutElseThrow();

        head.setValue("DeptCode_", headOut.getValue("DeptCode_"));
        head.setValue("SalesCode_", this.getUserCode());
        head.setValue("SellsName_", this.getSession().getUserName());

        // 获取业务员职员号是否启用按客户
        if (SalesValueByCusInfo.isOn(this)) {
            var cus = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusInfoCode = cusCode;
            var code = cus.get(cusCode).orElseThrow(() -> new DataQueryException("没有找到客户代码：%s", cusInfoCode)).getSalesCode_();
            if (!Utils.isEmpty(code)) {
                head.setValue("SalesCode_", code);
                head.setValue("SellsName_", UserList.getName(code));
            }
        }

        //单头默认值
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
        pluginsList.forEach(item -> {
            item.createMKH_attachHead(head, dataSet);
        });
    }

    private void createMKB(DataSet dataIn, DataSet dataSet) {
        String[] sourceFields = {"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "Rate1_", "CWCode_", "CurStock_", "OutDate_", "TBNo_", "It_", "Remark_"};
        String[] targetFields = {"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "Rate1_", "CWCode_", "CurStock_", "OutDate_", "CusPurNo_", "CusPurIt_", "Remark_"};
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), sourceFields, targetFields);
            dataIn.setValue("MakeNum_", dataSet.getDouble("Num"));
            dataIn.setValue("SpareNum_", 0);
            dataIn.setValue("Discount_", 1);
            dataIn.setValue("OriAmount_", 0);
            dataIn.setValue("GoodUP_", 0);
            dataIn.setValue("OriUP_", 0);
            dataIn.setValue("InNum_", 0);
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("Final_", false);
            dataIn.setValue("IsFree_", false);
        }
    }

    private String getNewTBNo(String tbNo) throws WorkingException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s ", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_ like '%s%%' ", this.getCorpNo(), tbNo);
        ds.add("order by UID_ desc ");
        ds.open();

        if (ds.eof()) {
            throw new WorkingException("找不到单据编号：" + tbNo);
        }
        String[] arr = ds.getString("TBNo_").split("-");
        if (arr.length > 1) {
            return arr[0] + "-" + (Integer.parseInt(arr[1]) + 1);
        }
        return tbNo + "-1";
    }

    private double getWaitNum(String tbNo, int it) {
        double result = 0;
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.OrdNo_", tbNo);
        f.byField("b.OrdIt_", it);
        f.byParam("h.Status_=0 and h.Final_=0");
        f.add("select sum(b.Num_) as Num_ from %s b ", "TranB1B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            result = ds.getDouble("Num_");
        }
        return result;
    }

    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException {
        //打开订单头表
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "OrdH", this.getCorpNo(), ATBNo);
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(ATBNo);
        }

        //打开订单明细表
        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s'", "OrdB", cdsTranH.getString("CorpNo_"), ATBNo);
        cdsTranB.open();
    }

    public static interface TAppTranOD_createMKImpl extends PluginsImpl {
        void createMKH_attachHead(DataRow head, DataSet dataSet);

        DataRow createMKH_attachCusInfo(IHandle handle, DataSet dataSet) throws DataException;
    }
}
