package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.options.corp.OEDefaultBusiness;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.cache.UserTool;
import site.obvoro.common.core.entity.Purb;
import site.obvoro.common.core.entity.Purh;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.message.queue.MessageQueue;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.PurLog;
import site.obvoro.common.trade.purchase.PurLogType;
import site.obvoro.mis.other.HistoryLevel;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@LastModified(main = "张三", name = "王五", date = "2024-04-15")
public class TAppTranDA extends CustomService {

    // 作废订单时处理相关补货明细的插件
    public interface TAppTranDA_UpdateStatus3Impl extends PluginsImpl {
        void UpdateStatus3_deleteProdayDetail(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB);
    }

    private void checkFinalAB(String purNo) throws DataQueryException {
        BuildQuery f = new BuildQuery(this);
        f.setMaximum(1);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.PurNo_", purNo);
        f.byParam("b.Final_=0 and h.TB_='AB' and h.Status_=0 and h.Final_=0");
        f.add("select b.TBNo_ from %s b", "TranA2B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            throw new DataQueryException(String.format("如要撤销%s订单,请先将已生成的草稿进货单 %s 作废！",
                    purNo.startsWith(TBType.DA.name()) ? "采购" : "委外", ds.getString("TBNo_")));
        }
    }

    private void sendPushMsg(IHandle handle, MysqlQuery cdsTranH) throws DataQueryException {
        // 推送给供应商业务员
        String supCode = cdsTranH.getString("SupCode_");
        String supCorpNo = getSupCorpNo(handle, supCode);
        if ("".equals(supCorpNo)) {
            return;
        }

        // 发送消息，以供应商msgqueue
        String salesCode = getCusSalesCode(handle, supCorpNo);
        MessageQueue queue = new MessageQueue(salesCode);
        queue.setCorpNo(supCorpNo);
        queue.append("单据日期：%s ", cdsTranH.getFastDate("TBDate_"));
        queue.append("<br />");
        queue.append("采购单号：%s ", cdsTranH.getString("TBNo_"));
        queue.append("<br />");
        queue.append("管理编号：%s ", "".equals(cdsTranH.getString("ManageNo_")) ? "(空)"
                : cdsTranH.getString("ManageNo_"));
        queue.append("<br />");
        queue.append("采购说明：%s", "".equals(cdsTranH.getString("Remark_")) ? "(空)"
                : cdsTranH.getString("Remark_"));
        queue.append("<br />");
        UrlRecord url = new UrlRecord();
        url.setName("点击查看");
        url.setSite("FrmSearchCusDA.modify");
        url.putParam("tbNo", cdsTranH.getString("TBNo_"));
        url.putParam("cusCorpNo", getCorpNo());
        queue.append(String.format("采购明细：<a href=\"%s\">%s</a>", url.getUrl(), url.getName()));
        queue.setSubject("新的采购订单，下游帐套%s，单号%s", getCorpNo(), cdsTranH.getString("TBNo_"));
        queue.send(handle);
    }

    private String getCusSalesCode(IHandle handle, String supCorpNo) {
        // 增加crm接口判断客户业务员
        ServiceSign svr = CrmServices.ApiCusInfo.getCusSalesCode.callRemote(new RemoteToken(this, supCorpNo),
                DataRow.of("CusCorpNo_", handle.getCorpNo()));
        if (svr.isFail())
            throw new RuntimeException(svr.message());
        DataSet cdsTmp = svr.dataOut();
        if (!cdsTmp.eof() && !"".equals(cdsTmp.getString("SalesCode_"))) {
            return cdsTmp.getString("SalesCode_");
        }

        /* 获取上游默认业务员配置 */
        OEDefaultBusiness bean = Application.getBean(OEDefaultBusiness.class);
        String value = bean.getOtherValue(handle, supCorpNo);
        if (!Utils.isEmpty(value)) {
            return value;
        }

        return UserTool.getFirstUserCode(handle, supCorpNo);

    }

    private static String getSupCorpNo(IHandle handle, String supCode) throws DataQueryException {
        MysqlQuery cdsSup = new MysqlQuery(handle);
        cdsSup.add("select VineCorp_ from %s where CorpNo_='%s' and Code_='%s' and Disable_=0",
                "supinfo", handle.getCorpNo(), supCode);
        cdsSup.open();
        if (cdsSup.eof()) {
            throw new DataQueryException("找不到供应商代码：" + supCode);
        }
        return cdsSup.getString("VineCorp_");
    }

    private void UpdatePartInfoSupCode(String ATBNo, String ASupCode) {
        BatchScript bs = new BatchScript(this);

        // 更新商品档案中最后采购供应商
        bs.add(
                "update %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ set pi.LastSupCode_='%s' where h.CorpNo_='%s' and h.TBNo_='%s' and h.Final_=1",
                "PurH", "PurB", "PartInfo", ASupCode, this.getCorpNo(), ATBNo);
        bs.exec();
    }

    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        // 判断单据是否存在
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        String isDA = tbNo.startsWith(TBType.DA.name()) ? "采购" : "委外";

        boolean isAsync = dataIn().head().getBoolean("isAsync"); // 异步调用时不判断权限
        // 只有权限人员可以作废单据
        PassportRecord ps = new PassportRecord(this, "purchase.order");
        DataValidateException.stopRun(String.format("您没有%s订单作废权限，不允许作废单据！", isDA),
                (!ps.isRecycle() && !isAsync));

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataQueryException("不可以重复作废单据！");
        }

        if (cdsTranH.getBoolean("Final_")) {
            throw new DataQueryException("您不可以直接作废已生效的单据！");
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);// 作废后，要将同步状态设置为未同步
        cdsTranH.setValue("UpdateUser_", this.getUserCode()); // 存入最后更新人员代码
        cdsTranH.setValue("UpdateDate_", new Datetime()); // 存入最后更新日期
        cdsTranH.setValue("ERPControl_", 0);// 作废单据，将供应链接口标记设置为未执行
        cdsTranH.post();

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // 回冲在单量
            if (tbNo.startsWith(TBType.DA.name())
                    || (tbNo.startsWith(TBType.DB.name()) && cdsTranH.getBoolean("MakeToDA_"))) {
                MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                data.setPurNum(cdsTranB.getDouble("Num_") * -1D);
            }

            // 删除存跌价准备信息
            TradeServices.SvrTranFA.clearObj
                    .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", cdsTranB.getInt("It_"))).isOkElseThrow();
        }
        um.execute();

        // 作废删除相关补货明细
        PluginsFactory.<TAppTranDA_UpdateStatus3Impl>getPluginsList(this, TAppTranDA_UpdateStatus3Impl.class)
                .forEach(item -> item.UpdateStatus3_deleteProdayDetail(this, cdsTranH, cdsTranB));

        String tempStr = String.format("%s 作废了草稿状态的%s订单 %s", this.getUserCode(), isDA, tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException {
        // 操作详细单据
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "PurH", this.getCorpNo(),
                ATBNo);
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(ATBNo);
        }

        // 带入商品来源
        cdsTranB.clear();
        cdsTranB.add("select b.*,pi.PartSource_ from %s b", "PurB");
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", cdsTranH.getString("CorpNo_"), ATBNo);
        cdsTranB.open();
    }

    /**
     * 更新请购单明细的审核标记
     *
     * @param tbNo   单据编号
     * @param partCode 商品代码
     * @param it       ID号
     * @param newStatus    状态
     */
    private void UpdatePurB(String tbNo, String partCode, int it, int newStatus) {
        EntityOne<Purb> body = EntityOne.open(this, Purb.class, tbNo, String.valueOf(it));
        EntityOne<Purh> head = EntityOne.open(this, Purh.class, tbNo);
        if (head.isPresent() && newStatus == 1) {// 更新请购单单据日期、审核人员代码、需求日期
            head.update(item -> {
                FastDate date = new FastDate();
                item.setTBDate_(date);
                item.setSalesCode_(getUserCode());
                if (item.getReceiveDate_().before(date))
                    item.setReceiveDate_(date.inc(Datetime.DateType.Day, 3));
            });
        }
        if (body.isPresent()) {// 更新请购单
            body.update(item -> {
                item.setApproval_(newStatus == 1);// 设置审核标记
                if (newStatus == 1) {// 设置审核人代码与审核时间
                    item.setApprovalUser_(this.getUserCode());
                    item.setApprovalTime_(new Datetime());
                } else {
                    item.setApprovalUser_(null);
                    item.setApprovalTime_(null);
                }
            });
            Purb purb = body.get();
            String text = newStatus == 1 ? "已审核" : "未审核";
            PurLog.SavePurLog(this, PurLogType.请购审核, tbNo, partCode, purb.getNum_(), purb.getNum_(),
                    String.format("%s 将该商品设置为 %s", getSession().getUserName(), text));
        }
    }

    /**
     * 采购超下单量表
     */
    public boolean searchMorePurNum() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byParam("b.PurNo_<>'' and b.PurNo_ is not null");
        f.byField("b.Final_", true);
        if (headIn.exists("TBNo_"))//根据单号搜索
            f.byField("b.PurNo_", headIn.getString("TBNo_"));
        if (headIn.exists("SupCode_"))//根据供应商搜索
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        if (headIn.exists("SearchText_")) { //查询条件：商品代码、商品规格、商品名称
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.exists("MaxRecord_"))//最大显示行数
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_Begin"),headIn.getFastDate("TBDate_End")); //查询日期范围
        f.add("select h.SupCode_,b.PurNo_,b.PurIt_,b.Desc_,b.Spec_,b.PartCode_,b.Unit_,");
        f.add("sum(case when h.TB_='AB' then b.Num_ else -b.Num_ end) as Num_, da.Num_ as PurNum_");
        f.add("from %s b ", "TranA2B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
        f.add("inner join %s da on b.CorpNo_=da.CorpNo_ and b.PurNo_=da.TBNo_ and b.PurIt_=da.It_", "PurB");
        f.setOrderText("group by b.PartCode_,b.PurNo_ having sum(case when h.TB_='AB' then b.Num_ else -b.Num_ end)>da.Num_");
        MysqlQuery ds = f.open();
        DataSet dataOut = this.dataOut().appendDataSet(ds);
        //返回供应商名称、采购商品超出数量
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("SupName_", supList.getOrDefault(dt -> dt.getShortName_(), dataOut.getString("SupCode_")));
            dataOut.setValue("OverNum_",dataOut.getDouble("Num_")-dataOut.getDouble("PurNum_"));
        }
        return true;
    }

    public boolean showInNumDetail() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.PurNo_", headIn.getString("PurNo_"));
        f.byField("b.PartCode_", headIn.getString("PartCode_"));
        f.byField("b.Final_", true);
        f.add("select h.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        f.add("(case when h.TB_='AB' then b.Num_ else -b.Num_ end) as Num_");
        f.add("from %s b", "TranA2B");
        f.add("inner join %s h on h.TBNo_=b.TBNo_ and h.CorpNo_=b.CorpNo_", "TranA2H");
        MysqlQuery ds = f.open();
        this.dataOut().appendDataSet(ds);
        return true;
    }

    public boolean searchPurFront() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", true);
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("SupCode_"))
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        f.add("select h.*,pi.PurFrontDay_ from %s h ", "PurH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "PurB");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ", "PartInfo");
        f.setOrderText("order by h.TBNo_");
        MysqlQuery ds = f.open();
        DataSet dataOut = this.dataOut();
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (ds.fetch()) {
            int purFrontDay = ds.getInt("PurFrontDay_");
            Datetime tbDate = ds.getFastDate("TBDate_");
            Datetime receiveDate = ds.getFastDate("ReceiveDate_");
            if (tbDate.inc(Datetime.DateType.Day, purFrontDay).compareTo(receiveDate) < 0 && !dataOut.locate("TBNo_", ds.getString("TBNo_"))) {
                dataOut.append().copyRecord(ds.current(), new String[0]);
                dataOut.setValue("SupName_", supList.getOrDefault( dt ->  dt.getShortName_(), dataOut.getString("SupCode_")));
                String salesCode = dataOut.getString("SalesCode_");
                dataOut.setValue("SalesName_", UserList.getName(salesCode));
            }
        }
        return true;
    }

    public boolean searchPurFrontDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.TBNo_", tbNo);
        f.add("select h.TBDate_,h.ReceiveDate_,b.*,pi.PurFrontDay_ from %s b ", "PurB");
        f.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "PurH");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            int purFrontDay = ds.getInt("PurFrontDay_");
            Datetime tbDate = ds.getFastDate("TBDate_");
            Datetime receiveDate = ds.getFastDate("ReceiveDate_");
            if (tbDate.inc(Datetime.DateType.Day, purFrontDay).compareTo(receiveDate) < 0) {
                this.dataOut().append().copyRecord(ds.current(), new String[0]);
            }
        }
        return true;
    }

    /**
     * 查询同一商品重复采购的采购单
     */
    public boolean searchPurRepeat() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", true);
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("SupCode_"))
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"pi.Desc_", "pi.Spec_", "b.PartCode_"}, headIn.getString("SearchText_"));
        f.add("select h.SupCode_,count(b.PartCode_) as Num_,pi.Desc_,pi.Spec_,b.PartCode_ from %s h ", "PurH");
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "PurB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.setOrderText("group by h.SupCode_,b.PartCode_ having Num_>1 ");
        MysqlQuery ds = f.open();
        DataSet dataOut = this.dataOut();
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (ds.fetch()) {
            dataOut.append().copyRecord(ds.current(), new String[0]);
            dataOut.setValue("SupName_", supList.getOrDefault( dt ->  dt.getShortName_(), dataOut.getString("SupCode_")));
        }
        return true;
    }
}
