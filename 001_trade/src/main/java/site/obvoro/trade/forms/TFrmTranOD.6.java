package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIText;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-04-09")
public class TFrmTranOD extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmTranOD.class.getSimpleName() + ".modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }
            // 统一校验日期格式 yyyy-MM-dd
            if (!dataSet.head().getString("TBDate_").matches("\\d{4}-\\d{2}-\\d{2}")) {
                rm.setMessage("单据日期格式有误，请按yyyy-MM-dd格式修改！");
                this.getResponse().getWriter().print(rm);
                return null;
            }

            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());

            String currency = dataOut.head().getString("Currency_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            boolean cwCtrl = EnableTranDetailCW.isOn(this); // 是否启用明细仓别
            int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.OD);

            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "Num1_", "Discount_", "OriUP_", "OriAmount_", "Rate1_", "Remark_", "IsFree_", "BoxOriUP_")) {
                defs.add(code);
            }

            dataSet.first();
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("Num_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataSet.getString("OriUP_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("OriUP_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataSet.getString("Num1_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("Num1_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                if (cwCtrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
                // 统一销售单价处理小数位
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                if (dataOut.getDouble("Rate1_") == 0) {
                    dataOut.setValue("Rate1_", 1);
                }
                double num = dataOut.getDouble("Num_");
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", num);
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0);
                } else {
                    dataOut.setValue("SpareNum_", 0);
                    if (isOrderMenu) {
                        if (!"224023".equals(this.getCorpNo())) { // 224023 使用特殊算法
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("OriUP_") * num ));
                        }
                        if (salesSlip) {
                            dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                        }
                    } else {
                        if (!"224023".equals(this.getCorpNo())) { // 224023 使用特殊算法
                            dataOut.setValue("OriAmount_", Utils.roundTo(num * dataOut.getDouble("OriUP_"), -2));
                        }
                        if (salesSlip) {
                            dataOut.setValue("BoxOriAmount_", Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                        }
                    }
                }
            }
            if (Utils.isNotNumeric(dataOut.head().getString("TOriAmount_"))) {
                rm.setMessage(String.format("总金额%s传入错误,请校验并传入数字", dataOut.head().getString("TOriAmount_")));
                this.getResponse().getWriter().print(rm);
                return null;
            }

            ServiceSign svr = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            this.getResponse().getWriter().print(rm);
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    public String saveRemarkB() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmTranOD.class.getSimpleName() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = new DataSet();
            dataSet.first();
            while (dataSet.fetch()) {
                dataOut.append();
                dataOut.copyRecord(dataSet.current(), "It_", "Remark_");
            }
            dataOut.head().setValue("TBNo_", tbNo);
            ServiceSign svr = TradeServices.TAppTranOD.saveRemarkB.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            this.getResponse().getWriter().print(rm);
            return null;
        }
    }

    public IPage collectSpare() throws IOException {
        UICustomPage jspPage = new UICustomPage(this);
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmTranOD.class.getSimpleName() + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("缓存出错，找不到要修改的销售订单单号！");
                this.getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr = TradeServices.TAppTranOD.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            double freeNum = 0; //赠品数量
            double freeAmount = 0; //赠品金额
            while (dataOut.fetch()) {
                if (dataOut.getDouble("SpareNum_") > 0) {
                    freeNum += dataOut.getDouble("Num_");
                    freeAmount += dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_");
                }
            }
            rm.setMessage(String.format("赠品数量：%s，赠品金额：%s", Utils.roundTo(freeNum, -4), Utils.roundTo(freeAmount, -4)));
            this.getResponse().getWriter().print(rm);
        }
        return null;
    }

    public interface TFrmTranOD_deleteBodyImpl extends PluginsImpl {
        public void deleteBody_deleteOther(IHandle handle, String tbNo, String it);
    }

    public IPage deleteBody() throws IOException {
        Optional<TFrmTranOD_deleteBodyImpl> plugins = PluginsFactory.getPluginsOne(this, TFrmTranOD_deleteBodyImpl.class);
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmTranOD.class.getSimpleName() + ".modify");
             TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsOD = obj.open(tbNo);

            String[] its = this.getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsOD.locate("It_", it)) {
                        dsOD.delete();
                        plugins.ifPresent(item -> item.deleteBody_deleteOther(this, tbNo, it));
                    }
                }
            }

            ResultMessage rm = new ResultMessage();
            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage("删除成功！");
            }
            rm.setResult(true);
            this.getResponse().getWriter().print(rm);
        }
        return null;
    }

    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu(TFrmTranOD.class.getSimpleName() + ".modify", "修改销售订单");
        header.setPageTitle("修改销售订单单身");

        ReportOptions report = new ReportOptions(this);
        TUserUPControl showInUP = report.getShowInUP();
        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
        boolean showNum1 = EnablePackageNumInput.isOn(this);

        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.OD);

        boolean cwCtrl = EnableTranDetailCW.isOn(this); // 是否启用明细仓别

        return new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/ord/od/TFrmTranOD_modifyBody-3.js");
                jspPage.addScriptCode(html -> {
                    html.println("Application.Rate1_=%s;", headIn.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", headIn.getString("GoodUP_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    html.println("page_main(%s);", headIn.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) throws CusNotFindException, WorkingException {
                ReportOptions report = new ReportOptions(jspPage.getForm());
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(jspPage.getForm(), CusInfoEntity.class);
                String cusCode = record.dataSet().head().getString("CusCode_");
                CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
                TUserUPControl upControl = report.getUpControl(outUPLevel);
                if (isOrderMenu) { /* 启用了报价币别 */
                    new DoubleField(form, "原币小数位", "Point1_")
                            .setHidden(true);
                    int point = EntityQuery.findOne(jspPage.getForm(), CurrencyHeadEntity.class, record.getString("Currency_")).map(CurrencyHeadEntity::getPoint_).orElse(0);
                    form.current().setValue("Point1_", point);
                }
                new StringField(form, "品名规格", "descSpec") //
                        .createText((rs, html) -> {
                            String descSpec = rs.getString("Desc_");
                            String spec = rs.getString("Spec_");
                            if (!"".equals(spec)) {
                                descSpec = descSpec + "，" + spec;
                            }
                            html.println(descSpec);
                        }) //
                        .setReadonly(true);
                new DoubleField(form, "数量", "Num_") //
                        .setAutofocus(true) //
                        .setOninput("Num_oninput()") //
                        .setOnclick("this.select()");
                new StringField(form, "包装量", "Rate1_") //
                        .setReadonly(true);
                new DoubleField(form, "件数", "Num1_") //
                        .setOninput("Num1_oninput()") //
                        .setOnclick("this.select()") //
                        .setReadonly(!showNum1);
                if (upControl != TUserUPControl.upHide) { // 标准价是否可见
                    new DoubleField(form, "标准价", "GoodUP_") //
                            .setReadonly(true);
                }
                // 读取商品是否允许打折
                GetPartInfo partInfo = new GetPartInfo(jspPage.getForm());
                try {
                    record.setValue("AllowDiscount_", partInfo.lookup(record.getString("PartCode_")).getAllowDiscount_());
                } catch (PartNotFindException | DataValidateException e) {
                    throw new WorkingException(e.getMessage());
                }
                int allowDiscount = record.getInt("AllowDiscount_");
                if (upControl != TUserUPControl.upHide) { // 销售单价是否可见
                    AbstractField discount = new DoubleField(form, "折数", "Discount_") //
                            .setFormat("0.##") //
                            .setOninput("Discount_oninput()")
                            .setReadonly(upControl != TUserUPControl.upReadWrite);
                    if (allowDiscount == 1) {
                        discount.setOnclick("this.select()");
                    } else {
                        discount.setReadonly(true);
                        discount.setMark(new UIText().setText("当前商品不允许打折！"));
                    }
                }
                StringField col1 = new StringField(form, "打折信息", "DiscountInfo", 5);
                col1.createText((re, html) -> {
                    if (re.getInt("AllowDiscount_") == 0) {
                        html.print("不允许打折");
                    } else {
                        html.print("允许打折");
                    }
                }).setReadonly(true);
                if (upControl != TUserUPControl.upHide) { // 销售单价是否可见
                    new DoubleField(form, "销售价", "OriUP_") //
                            .setOninput("OriUP_oninput()") //
                            .setOnclick("this.select()") //
                            .setReadonly(upControl != TUserUPControl.upReadWrite);
                    new DoubleField(form, "金额", "OriAmount_") //
                            .setReadonly(true);
                }
                if (salesSlip) {
                    StringField fdUnit1 = new StringField(form, "包装单位", "Unit1_");
                    fdUnit1.setReadonly(true);

                    AbstractField fdBoxOriUP = new DoubleField(form, "包装单价", "BoxOriUP_")
                            .setOninput("BoxOriUP_oninput()")
                            .setOnclick("this.select()")
                            .setReadonly(showInUP != TUserUPControl.upReadWrite);

                    AbstractField fdBoxOriAmount = new DoubleField(form, "包装金额", "BoxOriAmount_")//
                            .setReadonly(true);

                    if (showInUP == TUserUPControl.upHide) {
                        fdBoxOriUP.setHidden(true);
                        fdBoxOriAmount.setHidden(true);
                    }
                }

                new StringField(form, "仓别", "CWCode_")
                        .setReadonly(true)
                        .setDialog("showPartCodePartStockDialog", record.getString("PartCode_"))
                        .setHidden(!cwCtrl);

                new StringField(form, "备注", "Remark_");
                new BooleanField(form, "赠品", "IsFree_").setOnclick("IsFree_onclick()");
                new DoubleField(form, "赠品数量", "SpareNum_").setReadonly(true);
                new StringField(form, "计划交期", "OutDate_")
                        .setReadonly(true)
                        .createText((data, html) -> {
                            html.print(record.getFastDate("OutDate_").getDate());
                        });
                new DoubleField(form, "已出数量", "OutNum_").setReadonly(true);
                new DoubleField(form, "已出赠品", "SpareOut_").setReadonly(true);
                StringField finish = new StringField(form, "结案否", "IsFinish");
                finish.setReadonly(true);
                finish.createText((rs, html) -> {
                    int fin = record.getInt("Finish_");
                    switch (fin) {
                        case 0:
                            html.print("未完成");
                            break;
                        case 1:
                            html.print("已完成");
                            break;
                        case 2:
                            html.print("已结案");
                            break;
                        default:
                            html.print(fin + "");
                            break;
                    }
                });

                new StringField(form, "客户订单号", "CusPurNo_").setReadonly(true);
                new StringField(form, "订序", "CusPurIt_").setReadonly(true);
                new StringField(form, "促销包", "SPNo_").setReadonly(true);
            }

            @Override
            public void beforePost(DataSet dataIn) {
                double tOriAmount = 0;
                dataIn.first();
                while (dataIn.fetch()) {
                    tOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("Amount_", tOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                PageHelp.get(toolbar, "TFrmTranOD.modifyBody");
            }
        }.build(jspPage, this, "TFrmTranOD", "TAppTranOD.download", "TAppTranOD_modify");
    }
}
