package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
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

import java.io.IOException;
import java.util.Arrays;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.PdmServices;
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
import site.obvoro.trade.services.TranAGRecord;

@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-03-18")
public class TFrmTranAG extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // Opens the same per-user "TFrmTranAG.modify" buffer that deleteBody, contentDeleteBody
        // and initFields read. The warehouse code stored in it under "cwCode" is written only at
        // the end, after the save response has already been printed.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            LocalService svr = new LocalService(this, TradeServices.TAppTranAG.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            // Header fields posted by the page replace the downloaded header values. The body rows
            // stay as the server returned them until each one is matched below.
            dataOut.head().copyValues(dataSet.head());

            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = dataOut.head().getString("Currency_");
            int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.AG);
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            // 只取以下字段
            FieldDefs defs = new FieldDefs();
            // Only these posted columns are copied onto the stored row. Any other column sent by
            // the page is ignored, except CWCode_ and SalesScale_, which are set on their own
            // below.
            for (String code : Arrays.asList("It_", "Num_", "Num1_", "Discount_", "OriUP_", "OriAmount_", "Rate1_", "Remark_", "IsFree_", "BoxOriUP_", "RDCode_")) {
                defs.add(code);
            }
            dataSet.first();
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            // The whole request is refused at the first bad row, so nothing is saved unless every
            // posted row passes the checks.
            while (dataSet.fetch()) {
                // Each posted row must match an existing line number on the stored document. New
                // lines cannot be added through this save.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // Num_ and OriUP_ are checked as text before copyRecord runs, so a non-numeric
                // entry is reported to the user instead of being stored.
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("Num_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataSet.getString("OriUP_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("OriUP_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);

                // CWCode_ is taken only when body warehouses are enabled and the page actually
                // sent the column. Otherwise the stored value is kept.
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }

                // 按原币小数位四舍五入
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                // A pack rate of 0 is stored as 1, so later per-pack arithmetic never works with a
                // zero rate.
                if (dataOut.getDouble("Rate1_") == 0)
                    dataOut.setValue("Rate1_", 1);

                // 提成比例
                dataOut.setValue("SalesScale_", dataSet.getDouble("SalesScale_"));

                // 计算赠品
                if (dataOut.getBoolean("IsFree_")) {
                    // For a free item the whole quantity counts as free, and both amounts are
                    // forced to zero.
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0);
                } else {
                    // 非赠品时赠品数量归零
                    dataOut.setValue("SpareNum_", 0);
                    // 计算非赠品单身金额
                    if (isOrderMenu) {
                        // For this account set OriAmount_ is never recomputed, so the amount the
                        // page posted through defs is kept as sent.
                        if (!"224023".equals(getCorpNo()))
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                        if (salesSlip)
                            dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                    } else {
                        if (!"224023".equals(getCorpNo()))
                            dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                        if (salesSlip)
                            dataOut.setValue("BoxOriAmount_", Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                    }
                }
            }

            // 保存资料
            ServiceSign svr1 = TradeServices.TAppTranAG.modify.callLocal(this, dataOut);
            if (svr1.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else
                rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            // The buffer key says cwCode, but the value written is the header's WHCode_.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
        }

        return null;
    }

    // 删除单身
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        // Returns null in every case, because the JSON result is written straight to the response.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify");
             TranAGRecord obj = new TranAGRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsAG = obj.open(tbNo);
            String[] its = getRequest().getParameterValues("it");
            // When no "it" parameter is sent, nothing is deleted, but the document is still saved
            // and a result is returned.
            if (its != null) {
                for (String it : its) {
                    // Line numbers that are not found are skipped without any message.
                    if (dsAG.locate("It_", it)) {
                        // Part-security records for the line are updated before the row is
                        // removed. A failure throws and stops the delete.
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity"))
                            PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AG.name())).isOkElseThrow();
                        dsAG.delete();
                    }
                }
            }
            ResultMessage rm = new ResultMessage();
            if (!obj.modify())
                rm.setMessage(obj.getMessage());
            else
                rm.setMessage("删除成功！");
            // The result is true even when modify fails. Only the message tells the two outcomes
            // apart.
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    // 修改页
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", "销售退货单");
        header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
        header.setPageTitle("修改销售退货单单身");

        ReportOptions report = new ReportOptions(this);
        // 包装单价显示权限
        TUserUPControl showInUP = report.getShowInUP();
        // 启用多单位报价
        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
        // 允许输入件数
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        // 单身启用仓别
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        // 启用外币
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        // 原币单价小数位
        int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.AG);
        // The service names passed to build() at the end decide where the rows are loaded from and
        // where they are saved.
        return new BuildModifyRecord() {

            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/ord/ag/TFrmTranAG_modifyBody-3.js");
                jspPage.addScriptCode(html -> {
                    // These header values are written straight into script as unquoted literals,
                    // so they must be numeric for the script to work.
                    html.println("Application.Rate1_=%s;", headIn.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", headIn.getString("GoodUP_"));
                    html.println("page_main(%s);", headIn.getString("Status_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) throws CusNotFindException {
                // cusCode is read from the shared modify buffer, which must already hold the
                // customer of the open document.
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, TFrmTranAG.this.getUserCode(), "TFrmTranAG.modify")) {

                    ReportOptions report = new ReportOptions(jspPage.getForm());
                    // 单价是否显示
                    // 取客户信息档,客户等级提成比例明细档抓"对外单价是否显示"
                    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(jspPage.getForm(), CusInfoEntity.class);
                    // A customer code that cannot be found throws CusNotFindException instead of
                    // falling back to a default price level.
                    CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(buff.getString("cusCode"))
                            .orElseThrow(() -> new CusNotFindException(buff.getString("cusCode")))
                            .getOutUPLevel_(); // 取得客户的档位
                    TUserUPControl upControl = report.getUpControl(outUPLevel);

                    if (isOrderMenu) {
                        // 原币小数位
                        new DoubleField(form, "原币小数位", "Point1_").setHidden(true);
                        // If the currency is not found, zero decimals are used.
                        int point1 = EntityQuery.findOne(jspPage.getForm(), CurrencyHeadEntity.class, record.getString("Currency_"))
                                .map(CurrencyHeadEntity::getPoint_)
                                .orElse(0);
                        form.current().setValue("Point1_", point1);
                    }

                    new StringField(form, "品名规格", "descSpec")
                            .createText((rs, html) -> {
                                String descSpec = rs.getString("Desc_");
                                String spec = rs.getString("Spec_");
                                // The spec is added only when it is non-empty, so the output never
                                // ends with a trailing separator.
                                if (!"".equals(spec))
                                    descSpec += "，" + spec;
                                html.println(descSpec);
                            }).setReadonly(true);

                    // 包装量
                    new StringField(form, "包装量", "Rate1_").setReadonly(true);
                    new DoubleField(form, "件数", "Num1_").setOninput("Num1_oninput()").setOnclick("this.select()").setReadonly(!showNum1);
                    new DoubleField(form, "数量", "Num_").setAutofocus(true).setOninput("Num_oninput()").setOnclick("this.select()");

                    // When the price level is upHide, the price, discount and amount fields are
                    // not created at all, not just hidden. When it is not upReadWrite, they are
                    // shown but read-only.
                    if (upControl != TUserUPControl.upHide) {
                        new DoubleField(form, "标准价", "GoodUP_").setReadonly(true);
                        new DoubleField(form, "折数", "Discount_").setFormat("0.##").setOninput("Discount_oninput()").setReadonly(upControl != TUserUPControl.upReadWrite);
                        new DoubleField(form, "销售价", "OriUP_").setOninput("OriUP_oninput()").setOnclick("this.select()").setReadonly(upControl != TUserUPControl.upReadWrite);
                        new DoubleField(form, "金额", "OriAmount_").setReadonly(true);
                    }

                    if (salesSlip) {
                        StringField fdUnit1 = new StringField(form, "包装单位", "Unit1_");
                        fdUnit1.setReadonly(true);
                        AbstractField fdBoxOriUP = new DoubleField(form, "包装单价", "BoxOriUP_").setOninput("BoxOriUP_oninput()").setOnclick("this.select()").setReadonly(showInUP != TUserUPControl.upReadWrite);
                        AbstractField fdBoxOriAmount = new DoubleField(form, "包装金额", "BoxOriAmount_").setReadonly(true);
                        // Pack prices follow the user's own showInUP setting, not the customer's
                        // price level.
                        if (showInUP == TUserUPControl.upHide) {
                            fdBoxOriUP.setHidden(true);
                            fdBoxOriAmount.setHidden(true);
                        }
                    }

                    new StringField(form, "仓别", "CWCode_").setReadonly(true)
                            .setDialog("showPartCodePartStockDialog", record.getString("PartCode_"))
                            .setHidden(!cwctrl);

                    new StringField(form, "备注", "Remark_");
                    new BooleanField(form, "赠品", "IsFree_").setOnclick("IsFree_onclick()");
                    new DoubleField(form, "赠品数量", "SpareNum_").setReadonly(true);
                    new DoubleField(form, "已出数量", "OutNum_").setReadonly(true);
                    new DoubleField(form, "已出赠品", "SpareOut_").setReadonly(true);
                    new StringField(form, "销售单号", "BCNo_").setReadonly(true);
                    new StringField(form, "销售序", "BCIt_").setReadonly(true);
                    new StringField(form, "促销包", "SPNo_").setReadonly(true);
                    // 指定帐套显示提成比例
                    if ("214001".equals(TFrmTranAG.this.getCorpNo()))
                        (new StringField(form, "提成比例", "SalesScale_"))
                                .setReadonly(upControl != TUserUPControl.upReadWrite);
                }
            }

            @Override
            public void beforePost(DataSet dataIn) {
                // 合计金额
                double tOriAmount = 0;
                dataIn.first();
                while (dataIn.fetch()) {
                    tOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("Amount_", tOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                PageHelp.get(toolbar, "TFrmTranAG.modifyBody");
            }
        }.build(jspPage, this, "TFrmTranAG", "TAppTranAG.download", "TAppTranAG.modify");
    }

    // 删除单身后返回修改页
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 取得单据资料
            ServiceSign svr1 = TradeServices.TAppTranAG.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                // Any message is passed through the buffer, because the redirect cannot carry it.
                return new RedirectPage(this, "TFrmTranAG.modify");
            }
            DataSet dataOut = svr1.dataOut();
            // Only one line number is handled here, unlike deleteBody, which takes several.
            String it = getRequest().getParameter("it");
            if (dataOut.locate("It_", it)) {
                if (CusMenus.isOrderMenu(this, "FrmPartSecurity"))
                    PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AG.name())).isOkElseThrow();
                dataOut.delete();
            }
            ServiceSign svr2 = TradeServices.TAppTranAG.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranAG.modify");
    }

    /* ------------------------------------------------------------------------
     * 增加单头
     * ------------------------------------------------------------------------ */
    public IPage appendStep1() {
        // 默认出货仓
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.appendHead")) {
            // The user's default outgoing warehouse is stored for appendHead. It may be blank, and
            // appendHead then falls back to the company default.
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            // These keys set up the shared customer picker, which returns to appendHead with the
            // chosen customer in "code".
            buff.setValue("salesMode", "0");
            buff.setValue("selectTitle", "选择客户");
            buff.setValue("proirPage", "TFrmTranAG");
            buff.setValue("selectTarget", "TFrmTranAG.appendHead");
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    public IPage appendHead() throws CusNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG")) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank or whitespace-only user warehouse falls back to the company default
            // warehouse code.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
            DataRow head = new DataRow();
            head.setValue("TB_", TBType.AG.name());
            head.setValue("WHCode_", whCode);
            head.setValue("CusCode_", cusCode);
            head.setValue("RecCode_", cusCode);
            boolean salesValueByCusInfo = SalesValueByCusInfo.isOn(this);
            // entity can be null here, and it is dereferenced below: for SalesCode_ when
            // salesValueByCusInfo is on, for Currency_ when foreign currency is enabled, and
            // always for TaxRate_.
            CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
            if (salesValueByCusInfo)
                head.setValue("SalesCode_", entity.getSalesCode_());
            else
                head.setValue("SalesCode_", getUserCode());
            // Must run after SalesCode_ is set, because the cost company comes from that
            // salesperson.
            head.setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(this, head.getString("SalesCode_")));
            head.setValue("PayType_", 1);
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate"))
                head.setValue("Currency_", entity.getCurrency_());
            else
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            // A currency that is not found gets an exchange rate of 1.0.
            head.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, head.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
            head.setValue("Tax_", 0);
            head.setValue("TOriAmount_", 0);
            head.setValue("Amount_", 0);
            head.setValue("CashAmount_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("Final_", false);
            head.setValue("TaxRate_", entity.getTaxRate_());
            ServiceSign svr = TradeServices.TAppTranAG.append.callLocal(this, head);
            // On failure the message is passed through the list page's buffer, and the user is
            // sent back there.
            if (svr.isFail()) {
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAG");
            } else {
                String tbNo = svr.dataOut().head().getString("TBNo_");
                return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s", tbNo));
            }
        }
    }
}
