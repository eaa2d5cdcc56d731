package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.core.UrlRecord;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Partbarcode;
import site.obvoro.common.core.entity.Trana2b;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.SupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;

@Component
@Scope("prototype")
@LastModified(main = "王明", name = "刘强", date = "2024-04-15")
public class TAppTranAB extends CustomService {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * body额外服务，带出历史进货单依据
     *
     */
    public boolean CopyFromHistoryAB() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        ReportOptions options = new ReportOptions(this);
        BuildQuery bq = new BuildQuery(this);

        String TBNo_ = headIn.getString("TBNo_");
        DataValidateException.stopRun("历史进货单号不允许为空！", TBNo_, "");
        boolean show = (options.getShowInUP() != TUserUPControl.upHide);

        bq.byField("b.CorpNo_", this.getCorpNo());
        bq.byField("b.TBNo_", TBNo_);
        bq.add("select b.PartCode_,b.SupPart_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.LastUP_,");
        bq.add("b.OriUP_,b.OriAmount_,b.UPControl_,b.Unit1_,b.Rate1_,b.Num1_,");
        bq.add("b.GoodUP_,b.Discount_,pi.CWCode_");
        bq.add("from %s b", "TranA2B");
        bq.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");

        MysqlQuery ds = bq.open();// 带出进货单依据

        while (ds.fetch()) {
            dataOut().append();
            dataOut().current().copyValues(ds.current());
            if (show) {
                dataOut().setValue("GoodUP_", ds.getDouble("OriUP_"));
                dataOut().setValue("OriUP_", Utils.roundTo(ds.getDouble("OriUP_") * ds.getDouble("Discount_"), -4));
                dataOut().setValue("Discount_", ds.getDouble("Discount_"));
            } else {
                dataOut().setValue("GoodUP_", 0);
                dataOut().setValue("OriUP_", 0);
                dataOut().setValue("Discount_", 0);
            }
        }
        return true;
    }

    public boolean incNegative() throws ServiceException, DataException {
        DataRow headIn = dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("调用错误，进货单号不允许为空", "".equals(tbNo));
        MysqlQuery cdsNega = new MysqlQuery(this);
        //取出库存为负的商品
        cdsNega.add("select pi.Code_ as PartCode_,pi.Desc_,pi.Spec_,-(ps.Stock_) as Num_,pi.InUP_ as GoodUP_,pi.CWCode_,");
        cdsNega.add("pi.Unit_,pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,pi.UPControl_");
        cdsNega.add("from %s ps", "PartStock");
        cdsNega.add("inner join %s pi on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_", "PartInfo");
        cdsNega.add("where pi.CorpNo_='%s' and ps.Stock_<0 and pi.Status_<>2 ", this.getCorpNo());
        cdsNega.setMaximum(501);
        cdsNega.open();
        DataValidateException.stopRun("不存在库存为负的商品", cdsNega.eof());
        DataSet cdsNega_All = new DataSet();
        cdsNega_All.appendDataSet(cdsNega);
        //超过500笔时提示继续导入，并去掉多取的一笔
        if (cdsNega_All.size() > 500) {
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmTranAB.reIncNegative");
            String message = String.format("库存为负的商品超过500笔记录，<a " + "href=\"%s\">继续导入</a> " +
                    "将建立新的进货单并继续导入余下商品", url.getSite());
            dataOut().head().setValue("Message_", message);

            cdsNega_All.last();
            cdsNega_All.delete();
        }

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        String supCode = cdsTranH.getString("SupCode_");
        boolean isMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");   // 此功能表示启用了多币别，是否启用了多币别 和用户选中的币别
        String currency_ = cdsTranH.getString("Currency_");
        String bandingCurrency_ = this.currencyRate.getDefaultCurrency(this);

        DataSet dataSet = new DataSet();
        dataSet.appendDataSet(cdsTranB);
        //取原进货单明细，再追加库存为负的商品
        StringBuilder msg = new StringBuilder();

        GetSupProductPrice supPrice = new GetSupProductPrice(this, supCode);
        cdsNega_All.forEach((row) -> supPrice.prepare(row.getString("PartCode_")));
        cdsNega_All.first();


        while (cdsNega_All.fetch()) {
            // 商品编号
            String partCode = cdsNega_All.getString("PartCode_");
            dataSet.append();
            dataSet.setValue("It_", dataSet.recNo());
            dataSet.setValue("TBNo_", tbNo);
            dataSet.setValue("Num_", cdsNega_All.getDouble("Num_"));    // 取负库存的数量
            dataSet.setValue("CWCode_", cdsNega_All.getString("CWCode_"));// 取货仓
            dataSet.setValue("Final_", false);
            dataSet.setValue("PartCode_", partCode);
            dataSet.setValue("Desc_", cdsNega_All.getString("Desc_"));
            dataSet.setValue("Spec_", cdsNega_All.getString("Spec_"));
            dataSet.setValue("Unit_", cdsNega_All.getString("Unit_"));
            dataSet.setValue("Unit1_", cdsNega_All.getString("Unit1_"));
            dataSet.setValue("Rate1_", cdsNega_All.getString("Rate1_"));
            dataSet.setValue("UPControl_", cdsNega_All.getString("UPControl_"));
            dataSet.setValue("GoodUP_", cdsNega_All.getString("GoodUP_"));

            // 判断依据：是否启用了多币别，是否启用了多币别 和用户选中的币别
            if (isMenu && !currency_.equals(bandingCurrency_)) {
                // 以当前采购方式取采购价
                double _UP = supPrice.of(partCode).orGetCDPrice(currency_, dataSet.getDouble("Num_")).get();
                if (_UP == 0) {
                    msg.append(String.format("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！<br/>", dataSet.getString("Desc_") + "," + dataSet.getString("Spec_"), partCode, currency_));
                    continue;
                }
                dataSet.setValue("GoodUP_", _UP);
                dataSet.setValue("OriUP_", _UP);
            } else {
                double oriUP = supPrice.of(partCode).orGetCDPrice(0).orGetBasePrice().orElse(dataSet.getDouble("OriUP_"));
                dataSet.setValue("OriUP_", oriUP);
            }
            if (dataSet.getDouble("OriUP_") != 0 && dataSet.getDouble("GoodUP_") != 0) {
                dataSet.setValue("Discount_", Utils.formatFloat("0.##", dataSet.getDouble("OriUP_") / dataSet.getDouble("GoodUP_")));
            } else
                dataSet.setValue("Discount_", 1);
            dataSet.setValue("SpareNum_", 0);
            dataSet.setValue("IsFree_", false);
            // 记录金额ds.OriUP_*ds.Num_
            dataSet.setValue("OriAmount_", dataSet.getDouble("OriUP_") * dataSet.getDouble("Num_"));
            // 求包装数量.ds.Num1_
            if (dataSet.getDouble("Rate1_") != 0)
                dataSet.setValue("Num1_", dataSet.getDouble("Num_") / dataSet.getDouble("Rate1_"));
            else
                dataSet.setValue("Num1_", 0);
        }
        DataValidateException.stopRun(msg.toString(), !"".equals(msg.toString()));

        //保存进货单
        dataIn().clear();
        dataIn().head().copyValues(cdsTranH.current());
        dataIn().appendDataSet(dataSet);

        //写进货单
        Save();

        //更新进货单状态
        TAppTranAB obj = (TAppTranAB) Application.getBean(this, TAppTranAB.class);
        obj.dataIn().clear();
        obj.dataIn().head().setValue("TBNo_", tbNo);
        obj.dataIn().head().setValue("Status_", 1);
        obj.update_status();
        return true;
    }


    /**
     * body 额外服务，按供应商报价重新取明细的原价、标准价与折扣
     *
     */
    public boolean RepairTranAB_OriUP() throws SupNotFindException, PartNotFindException, WorkingException, DataValidateException {
        DataRow headIn = dataIn().head();
        String supCode = headIn.getString("SupCode_");

        GetSupProductPrice price = new GetSupProductPrice(this, supCode);
        dataIn().forEach((row) -> price.prepare(row.getString("PartCode_")));
        dataIn().first();

        while (dataIn().fetch()) {
            dataOut().append();
            String partCode = dataIn().getString("PartCode_");
            SupProductPrice productPrice = price.of(partCode);
            double oriUP = productPrice.orGetCDPrice(0).orGetBasePrice().get();

            dataOut().setValue("It_", dataIn().getInt("It_"));
            dataOut().setValue("OriUP_", oriUP);
            dataOut().setValue("GoodUP_", productPrice.getGoodPrice());
            if (oriUP != 0 && dataOut().getDouble("GoodUP_") != 0) {
                dataOut().setValue("Discount_", oriUP / dataOut().getDouble("GoodUP_"));
            } else {
                dataOut().setValue("Discount_", 1);
            }
        }
        return true;
    }


    /**
     * 写入防伪资料
     */
    public boolean appendSecurityAB() throws WorkingException, DataException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("防伪码不允许为空！", !headIn.hasValue("SecurityCode_"));
        DataValidateException.stopRun("防伪码过长！", headIn.getString("SecurityCode_").length() > 20);
        DataValidateException.stopRun("进货单号不允许为空！", !headIn.hasValue("ABNo_"));
        DataValidateException.stopRun("进货单序不允许为空！", !headIn.hasValue("ABIt_"));
        DataValidateException.stopRun("商品编号不允许为空！", !headIn.hasValue("PartCode_"));

        String securityCode = headIn.getString("SecurityCode_");
        String outBoxCode = headIn.getString("OutBoxCode_");

        if(securityCode.contains("&") || securityCode.contains("^") || securityCode.contains("\\")
                || securityCode.contains("%") || securityCode.contains("\ufffd") || securityCode.contains(",")
                || securityCode.contains("'")) {
            throw new DataValidateException("防伪码包含特殊符号，请重新扫描！");
        }
        if("212025".equals(getCorpNo())) {
            if(outBoxCode.contains("&") || outBoxCode.contains("^") || outBoxCode.contains("\\")
                    || outBoxCode.contains("%") || outBoxCode.contains("\ufffd") || outBoxCode.contains(",")
                    || outBoxCode.contains("'")) {
                throw new DataValidateException("外箱箱码包含特殊符号，请重新扫描！");
            }
        }

        String abNo = headIn.getString("ABNo_");
        String abIt = headIn.getString("ABIt_");
        String partCode = headIn.getString("PartCode_");

        String corpNo = this.getCorpNo();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", corpNo);
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();

        if("212025".equals(getCorpNo()) && !Utils.isEmpty(outBoxCode)) {
            MysqlQuery rate1 = new MysqlQuery(this);
            rate1.add("select Rate1_ from %s", "TranA2B");
            rate1.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", corpNo, abNo, abIt);
            rate1.openReadonly();
            MysqlQuery count = new MysqlQuery(this);
            count.add("select count(*) as count from %s", "partsecurity");
            count.add("where CorpNo_='%s' and ABNo_='%s' and ABIt_='%s' and OutBoxCode_='%s'", corpNo, abNo, abIt, outBoxCode);
            count.openReadonly();
            if ((count.getDouble("count") + 1) > rate1.getDouble("Rate1_")) {
                throw new DataValidateException(String.format("此外箱箱码 %s 的防伪码已被扫完，请换一个外箱箱码扫描！", outBoxCode, abNo));
            }
        }

        /**
         * 状态：0-入库后入伪码；1-销售出库，码已被销售使用；3-码报废；
         **/
        if (!ds.eof()) {
            DataValidateException.stopRun("此防伪码已扫描，不允许重复扫描！", ds.getInt("Status_") == 1);
            DataValidateException.stopRun("此防伪码已报废，不允许扫描！", ds.getInt("Status_") == 3);

            //判断单据的状态是否是关闭，如果为否，则不允许二次操作。
            // 已记录该防伪码，若防伪码对应的单据未结束，则不允许覆盖。
            MysqlQuery dsTran = new MysqlQuery(this);
            dsTran.add("select * from %s", "transecurity");
            dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(),
                    securityCode);
            dsTran.setMaximum(1);
            dsTran.open();

            boolean hasAB = true;
            if("212025".equals(getCorpNo())) {
                // 未绑定进货单的防伪码不受草稿单据限制
                hasAB = !Utils.isEmpty(ds.getString("ABNo_"));
            }
            if (!dsTran.eof() && hasAB) {
                throw new DataValidateException(String.format("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！", securityCode, dsTran.getString("TBNo_")));
            }

            if (!"".equals(ds.getString("PartCode_")) && !partCode.equals(ds.getString("PartCode_"))) {
                throw new DataValidateException(String.format("该条码已绑定商品编号%s，不允许扫描！", ds.getString("PartCode_")));
            }

            ds.edit();
            ds.setValue("PartCode_", partCode);
            if("212025".equals(corpNo)) {
                ds.setValue("OutBoxCode_", outBoxCode);
            }
            ds.setValue("ABNo_", abNo);
            ds.setValue("ABIt_", abIt);
            ds.setValue("Status_", 0);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

            // 写进货防伪明细
            addTransecurity(abNo, abIt, securityCode, partCode);

            // 防伪码带有批次码时写入商品条码
            if (ds.current().hasValue("LotNo_")) {
                addPartBarcode(abNo, abIt, securityCode);
            }
        }
        // 防伪码第一次登记
        else {
            ds.append();
            ds.setValue("CorpNo_", corpNo);
            ds.setValue("PartCode_", partCode);
            ds.setValue("SecurityCode_", securityCode);
            if("212025".equals(corpNo)) {
                ds.setValue("OutBoxCode_", outBoxCode);
            }
            ds.setValue("ABNo_", abNo);
            ds.setValue("ABIt_", abIt);
            ds.setValue("Status_", 0);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.post();

            // 写进货防伪明细
            addTransecurity(abNo, abIt, securityCode, partCode);
        }
        return true;
    }

    // 依进货单明细写入商品条码
    private void addPartBarcode(String abNo, String abIt, String securityCode) throws DataException {
        var data = EntityOne.open(this, Trana2b.class, abNo, abIt)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s-%s", abNo, abIt)).get();
        EntityOne.open(this, Partbarcode.class, securityCode)
                .orElseInsert(row -> {
                    row.setBarcode_(securityCode);
                    row.setTBNo_(abNo);
                    row.setIt_(Integer.parseInt(abIt));
                    row.setPartCode_(data.getPartCode_());
                    row.setDesc_(data.getDesc_());
                    row.setSpec_(data.getSpec_());
                    row.setUnit_(data.getUnit_());
                });
    }

    // 写进货防伪明细
    private void addTransecurity(String abNo, String abIt, String securityCode, String partCode) {
        String corpNo = this.getCorpNo();
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranA2H", corpNo, abNo);
        dsH.open();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", corpNo, abNo);
        ds.add("and It_='%s' and SecurityCode_='%s'", abIt, securityCode);
        ds.setMaximum(1);
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", corpNo);
            ds.setValue("TBDate_", dsH.getString("TBDate_"));
            ds.setValue("ObjCode_", dsH.getString("SupCode_"));
            ds.setValue("TB_", dsH.getString("TB_"));
            ds.setValue("TBNo_", abNo);
            ds.setValue("It_", abIt);
            ds.setValue("PartCode_", partCode);
            ds.setValue("SecurityCode_", securityCode);
            ds.post();
        }
    }
}
