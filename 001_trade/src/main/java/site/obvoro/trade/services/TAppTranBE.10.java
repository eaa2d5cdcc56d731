package site.obvoro.trade.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.PushMallB2C;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.CrmTools;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.entity.VipCardEntity;
import site.obvoro.common.mall.diaoyou.MimrcMall;
import site.obvoro.common.mall.diaoyou.integral.IntegralQueue;
import site.obvoro.common.mall.diaoyou.material.MaterialQueue;
import site.obvoro.common.message.queue.MessageQueue;
import site.obvoro.common.taobao.qimen.QimenOrderAction;
import site.obvoro.logistics.ILogisticsRequest;
import site.obvoro.logistics.LogisticsFactoryImpl;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_BE;

@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {

    private boolean existsScan(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and PartCode_='%s'", "partsecurity", getCorpNo(), partCode);
        ds.open();
        return !ds.eof();
    }

    private void sendMessage(String tbNo) {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s ", "TranDEH");
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranH.open();
        if (cdsTranH.eof())
            return;
        cdsTranH.edit();
        cdsTranH.setValue("Process_", 3);
        cdsTranH.post();

        String cusCorpNo = cdsTranH.getString("CusCorpNo_");
        String userCode = cdsTranH.getString("AppUser_");

        MessageQueue queue = new MessageQueue(userCode);
        queue.setCorpNo(cusCorpNo);
        queue.setSubject("您的在线采购单【%s】已经开始出货", tbNo);
        queue.append("单据日期：%s ", cdsTranH.getFastDate("TBDate_"));
        queue.append("<br />");
        queue.append("订货单号：%s ", tbNo);
        queue.append("<br />");
        String remark = cdsTranH.getString("Remark_");
        queue.append("订货说明：%s", "".equals(remark) ? "(空)" : remark);
        queue.append("<br />");
        UrlRecord url = new UrlRecord();
        url.setName("点击查看").setSite("TFrmTranDE.modify").putParam("tbNo", tbNo);
        queue.append(String.format("订货明细：<a href=\"%s\">%s</a>", url.getUrl(), url.getName()));
        queue.send(this);

        MongoQuery mongo = new MongoQuery(this);
        mongo.add("select * from %s", MongoTable.getTranDEH());
        mongo.add("where corpNo_='%s' and tbNo_='%s' ", getCorpNo(), tbNo);
        mongo.open();
        DataSet dataLog = new DataSet();
        if (mongo.eof()) {
            mongo.append();
            mongo.setValue("corpNo_", getCorpNo());
            mongo.setValue("tbNo_", tbNo);
        } else {
            mongo.edit();
            dataLog.appendDataSet(mongo.getChildDataSet("message_"));
        }
        dataLog.append();
        dataLog.setValue("time_", new Datetime());
        dataLog.setValue("userCode_", getUserCode());
        dataLog.setValue("userName_", getSession().getUserName());
        dataLog.setValue("content_", "订单已备货完成，正在出库，请注意查收");
        mongo.setChildDataSet("message_", dataLog);
        mongo.post();
    }

    private void validateCusVip(String cusCode, String cardNo) throws DataValidateException {
        DataValidateException.stopRun("调用错误，客户代码不允许为空！", "".equals(cusCode));
        DataValidateException.stopRun("调用错误，会员代码不允许为空！", "".equals(cardNo));
        CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
        DataValidateException.stopRun(String.format("当前客户%s不是零售客户，零售单无法生效！", cusCode), cusInfo == null);
        DataValidateException.stopRun("该客户不是零售客户，不允许执行！", cusInfo.getSalesMode_() != 1);
        VipCardEntity vipcard = EntityQuery.findOne(this, VipCardEntity.class, cardNo).orElse(null);
        if (vipcard == null || !cusCode.equals(vipcard.getCusCode_())) {
            DataValidateException.stopRun(String.format("当前客户 %s 与会员 %s 不匹配，零售单无法生效！", cusCode, cardNo), true);
        }
        DataValidateException.stopRun(String.format("当前会员%s已停用，零售单无法生效！", cardNo), vipcard.getStatus_() == 2);
    }

    // 作废零售单
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataValidateException, TBNoNotFindException, CusNotFindException {
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }
        //处理整单标记作废
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("ERPControl_", 0);
        try {
            //如果有快递单号需要取消
            cancelWaybill(cdsTranH);
            String fastMail = cdsTranH.getString("FastMail_");
            if (!Utils.isEmpty(fastMail)) {
                cdsTranH.setValue("LogisticsNotice_", "快递单号已取消，尽快联系发货人员确认包裹是否已发出。");
            }
        } catch (Exception e) {
            this.setMessage(e.getMessage());
            cdsTranH.setValue("LogisticsNotice_", e.getMessage());

        }
        cdsTranH.post();
        //生成机器可以执行的删除语句
        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
			BatchScript bs = new BatchScript(this);
			bs.add("update %s set BCNo_='',BCIt_=0,UpdateUser_='%s',UpdateDate_='%s'", "partsecurity", getUserCode(), new Datetime());
			bs.add("where CorpNo_='%s' and BCNo_='%s'", getCorpNo(), tbNo);
			bs.addSemicolon();
			if (!cdsTranB.eof()) {
				bs.add("delete from %s where CorpNo_='%s' and (", "transecurity", getCorpNo());
				while (cdsTranB.fetch()) {
					bs.add("(TBNo_='%s' and It_='%s')", tbNo, cdsTranB.getString("It_"));
					if (cdsTranB.recNo() != cdsTranB.size())
						bs.add(" or ");
				}
				bs.add(")");
				bs.addSemicolon();
			}
			bs.exec();
		}
        // 删除会员流水信息
        CrmTools.vipCardDeleteRecord(this, cdsTranH.getString("TBNo_"));
        String tempStr = String.format("%s 作废了草稿状态的零售单 %s", getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        // 记录奇门订单作废历史
        String manageNo = cdsTranH.getString("ManageNo_");
        if (!Utils.isEmpty(manageNo)) {
            QimenOrderAction.订单作废.appendHistory(this, manageNo, String.format("零售单 %s 作废成功", tbNo));
        }
        if (MimrcMall.isOpen(this)) {
            MaterialQueue.recycle.push(this, tbNo);
            IntegralQueue.recycle.push(this, tbNo);
        }
        PushMallB2C.updateTranB2H(getSession(), cdsTranH.current());
        // 删除该单据已扫码的批号信息
        Application.getBean(this, LotNo_BE.class).delete(this, tbNo);
        return true;
    }

    private void cancelWaybill(MysqlQuery cdsTranH) throws ServiceException {
        String logistics = cdsTranH.getString("Logistics_");
        if (Utils.isEmpty(logistics)) {
            return;
        }
        String fastMail = cdsTranH.getString("FastMail_");
        if (Utils.isEmpty(fastMail)) {
            return;
        }
        MysqlQuery cdsTmp = new MysqlQuery(this);
        //根据名称查询物流类型
        cdsTmp.add("select ol.LogisticsCode_,ol.CustomerName_,ol.CustomerPwd_ from %s ol", "t_o2o_logistics");
        cdsTmp.add("left join %s lu on lu.CorpNo_='%s' and lu.CorpNo_=ol.CorpNo_ and lu.FastCode_=ol.FastCode_",
                "LogisticsUsed", getCorpNo());
        cdsTmp.add("where ol.CorpNo_='%s' and ol.Status_=1", getCorpNo());
        cdsTmp.add("and lu.Name_='%s'", logistics);
        cdsTmp.open();
        if (cdsTmp.eof()) {
            return;
        }
        String logisticsCode = cdsTmp.getString("LogisticsCode_");
        if (Utils.isEmpty(logisticsCode)) {
            return;
        }
        DataRow record = new DataRow();
        record.setValue("CustomerName_", cdsTmp.getString("CustomerName_"));
        record.setValue("CustomerPwd_", cdsTmp.getString("CustomerPwd_"));
        record.setValue("LogisticsCode_", logisticsCode);
        record.setValue("FastMail_", fastMail);
        String shopCode = cdsTranH.getString("ShopCode_");

        ILogisticsRequest logisticsRequest = Application.getBean(LogisticsFactoryImpl.class).get(this, logisticsCode,
                shopCode);
        if (!logisticsRequest.cancel(record)) {
            throw new WorkingException("电子面单取消失败，" + logisticsRequest.getMessage());
        }
    }

    /**
     * 导出完成业绩
     */
    private void downloadDetail_VipSalesTotal(boolean allowViewProfit) {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byParam("H.TB_='BE' or H.TB_='AI'");
        // 判断是否可以查看所有客户
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", getUserCode());
        }
        if (headIn.hasValue("Phone_"))
            f.byField("v.Phone_", headIn.getString("Phone_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"v.Name_", "v.Phone_", "v.Remark_", "h.TBNo_"}, headIn.getString("SearchText_"));
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        f.byField("B.Final_", true);
        f.add("select H.CardNo_ as Code_,v.Name_,(v.Values_-v.UseValues_) as EffectValues_,");
        if (allowViewProfit) {
            f.add("sum(case when H.TB_='AI' then -B.Num_*B.CostUP_ ");
            f.add("else B.Num_*B.CostUP_ end) as CostAmount_,");
        }
        f.add("sum(case when H.TB_='AI' then 0 else B.Num_-B.SpareNum_ end) as Num_,");
        f.add("sum(case when H.TB_='AI' then B.Num_-B.SpareNum_ else 0 end) as BackNum_,");
        f.add("sum(case when H.TB_='AI' then 0 else (B.Num_-B.SpareNum_)*B.OriUP_ end) as Amount_,");
        f.add("sum(case when H.TB_='AI' then (B.Num_-B.SpareNum_)*B.OriUP_ else 0 end) as BackAmount_");
        f.add("from %s H inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", "TranB2H", "TranB2B");
        f.add("inner join %s v on v.CorpNo_=H.CorpNo_ and v.Code_=H.CardNo_ and v.CusCode_=H.CusCode_ ", "vipcard");
        f.setOrderText("group by H.CardNo_,v.Name_");
        MysqlQuery cdsAmount = f.open();
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            if (!dataOut().locate("Code_", cdsAmount.getString("Code_"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));//销售
                dataOut().setValue("BackNum_", dataOut().getDouble("BackNum_") + cdsAmount.getDouble("BackNum_"));//退货
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));//售价
                dataOut().setValue("BackAmount_", dataOut().getDouble("BackAmount_") + cdsAmount.getDouble("BackAmount_"));//退货
                if (allowViewProfit) {
                    dataOut().setValue("CostAmount_",
                            Utils.roundTo(
                                    dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_"), -2));//成本
                }
            }
            // 计算利润
            if (allowViewProfit) {
                double amount = dataOut().getDouble("Amount_") - dataOut().getDouble("BackAmount_");
                dataOut().setValue("Profit_",
                        Utils.roundTo(amount - dataOut().getDouble("CostAmount_"), -2));//利润
                if (amount != 0)
                    dataOut().setValue("ProfitRate_",
                            Utils.roundTo(dataOut().getDouble("Profit_") / amount * 100, -1));//利润率
            }
            dataOut().setValue("is_total", -1);
        }
    }

    /**
     * 保存备注
     */
    public boolean saveRemark() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("零售单号不允许为空！", Utils.isEmpty(tbNo));
        String remark = headIn.getString("Remark_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TBNo_", tbNo);
        f.add("select * from %s", "TranB2H");
        MysqlQuery ds = f.open();
        DataValidateException.stopRun("零售单不存在！" + tbNo, ds.eof());
        ds.edit();
        ds.setValue("Remark_", remark);
        ds.post();
        // 备注不为空时记录历史备注
        if (!Utils.isEmpty(remark)) {
            HistoryRemark.save(this, tbNo, remark);
        }
        return true;
    }

    /**
     * 获取历史改备注内容
     */
    public boolean getHistoryRemark() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("零售单号不允许为空！", Utils.isEmpty(tbNo));

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TBNo_", tbNo);
        f.add("select * from %s", "t_oc_history_remark");
        MysqlQuery ds = f.open();
        dataOut().appendDataSet(ds);
        while (dataOut().fetch()) {
            String appUser = dataOut().getString("AppUser_");
            dataOut().setValue("AppName_", UserList.getName(appUser));
        }
        return true;
    }

    /**
     * 获取多张零售单合并后的打印信息
     */
    public boolean getMergePrintData() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("打印数据为空！", dataIn.eof());

        List<String> items = new ArrayList<>();
        while (dataIn.fetch()) {
            items.add(dataIn.getString("TBNo_"));
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byRange("b.TBNo_", items.toArray(new String[0]));
        f.add("select b.PartCode_,b.Desc_,b.Spec_,sum(b.Num_) as Num_,group_concat(b.TBNo_) as Remark_,p.Stock_");
        f.add("from %s b", "TranB2B");
        f.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartStock");
        f.setOrderText("group by b.PartCode_ order by b.Desc_,b.Spec_");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        while (dataOut().fetch()) {
            dataOut().setValue("It_", dataOut().recNo());
            dataOut().setValue("OweNum", dataOut().getDouble("Num_") - dataOut().getDouble("Stock_"));
            if (dataOut().getDouble("OweNum") < 0) {
                dataOut().setValue("OweNum", 0);
            }
        }
        // 抬头公司名称
        ReportOptions app = new ReportOptions(this);
        dataOut().head().setValue("CorpName_", app.getCorpName());
        return true;
    }

}
