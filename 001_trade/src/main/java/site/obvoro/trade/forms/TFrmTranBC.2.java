package site.obvoro.trade.forms;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.AliyunOssProcess;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.CusQuotationGrade;
import site.obvoro.common.admin.options.corp.EanbleSalesPromotion;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnableNotODToBC;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.logistics.LogisticsTools;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "陈亮", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    public IPage modify() throws WorkingException,
            CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        String source = getRequest().getParameter("source");
        UIHeader header = jspPage.getHeader();
        if ("tranSN".equals(source)) {
            header.addLeftMenu("TFrmTranSN", "备货单");
            header.addLeftMenu("TFrmTranSN.appendTranSN", "登记备货单");
            header.setPageTitle("销售单明细");
        } else {
            header.addLeftMenu("TFrmTranBC", "销售单");
            header.setPageTitle("修改销售单");
        }

        // ticket=1 asks for a copy of the ticket for the bill given by the tbNo parameter. A
        // failure only shows its message and the page still renders.
        if ("1".equals(getRequest().getParameter("ticket"))) {
            try {
                TicketFactory.copyTicket(this, getCorpNo(), "TAppTranBC.copyTicket", TBType.BC.name(),
                        getRequest().getParameter("tbNo"));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
        // The buffer holds per-user state for this page: the current bill number and any pending
        // message. It is closed when the try block ends, after updateBuffer has written back the
        // final data.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            // getValue takes the bill number from the request or, when none is given, from the
            // buffer; an empty result means neither is available, so nothing can be loaded.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号缓存为空，请重新进入单据详情页面！");
                return jspPage;
            }

            /**
             * Search
             */
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle("单据内容");
            jspPage.setSearchWaitingId(search.getId());

            LocalService svr = new LocalService(this, TradeServices.TAppTranBC.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            /**
             * 取得客户上游及类型
             */
            ReportOptions report = new ReportOptions(this);
            // The batch cache loads customer records on demand by code; only the bill's customer
            // is read here.
            BatchCache<CusInfoEntity> CusList = EntityQuery.findBatch(this, CusInfoEntity.class);

            String cusCode = dataOut.head().getString("CusCode_");
            // A bill whose customer is missing from the cache aborts the whole page with
            // CusNotFindException rather than rendering without price controls.
            CusInfoEntity cusInfo = CusList.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
            CusInfoEntity.OutUPLevelEnum outUPLevel = cusInfo.getOutUPLevel_();
            Boolean enableQuoteControl = cusInfo.getEnableQuoteControl_();

            // The price-visibility level comes from the customer's upstream level. upHide removes
            // price fields from the head and zeroes the width of price columns; only upReadWrite
            // lets discount, unit price and commission be edited.
            TUserUPControl upControl = report.getUpControl(outUPLevel);
            new StringField(search, "单别", "TB_").setHidden(true);
            new StringField(search, "销售单号", "TBNo_").setReadonly(true);
            new StringField(search, "单据状态", "Status_").setHidden(true);
            new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            new StringField(search, "发货仓别", "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            new CodeNameField(search, "付款客户", "CusCode_").setNameField("CusName_").setReadonly(true);
            CodeNameField fdRecCode = new CodeNameField(search, "收货客户", "RecCode_").setNameField("RecName_");
            fdRecCode.setDialog(DialogConfig.showCusDialog());
            fdRecCode.setReadonly(true);
            new CodeNameField(search, "业务人员", "SalesCode_").setNameField("SalesName_")
                    .setDialog(DialogConfig.showsalesmanDialog()).setReadonly(true);
            if (upControl != TUserUPControl.upHide) {
                new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true);
                if (salesSlip) {
                    new DoubleField(search, "包装金额", "BoxAmount_").setReadonly(true);
                }
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(search, "币别", "Currency_").setReadonly(true);
                    new DoubleField(search, "汇率", "ExRate_").setReadonly(true);
                    new DoubleField(search, "原币金额", "Amount_").setReadonly(true);
                    new DoubleField(search, "原币小数位", "Point1_").setHidden(true);
                    // Decimal places of the bill currency and of the home currency are kept in
                    // hidden fields for the page script; a currency with no head record falls back
                    // to 0 places.
                    int point1 = EntityQuery
                            .findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_"))
                            .map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point1_", point1);
                    new DoubleField(search, "母币小数位", "Point2_").setHidden(true);
                    int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this))
                            .map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point2_", point2);
                    new StringField(search, "默认币别", "DefCurrency_").setHidden(true);
                    search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(this));
                }
                new DoubleField(search, "税金", "Tax_");
                new DoubleField(search, "税率", "TaxRate_").setOninput("onThEdit(this)");
            }

            /**
             * 如果管理编号以OC开始，则备注和管理编号不能修改
             */
            String manageNo = dataOut.head().getString("ManageNo_");
            AbstractField colRemark = new StringField(search, "备注", "Remark_");
            AbstractField colManageNo = new StringField(search, "管理编号", "ManageNo_");
            // Bills whose management number starts with OC come from an order, so remark and
            // management number are locked here and the order remark is shown in the toolbar
            // below.
            if (manageNo.startsWith("OC")) {
                colRemark.setReadonly(true);
                colManageNo.setReadonly(true);
            }
            if (LogisticsTools.isPrintLogisticsTemplate(this) || CusMenus.isOrderMenu(this, "FrmLogisticsQuote")) {
                new StringField(search, "<a href=\"TFrmTranBC.modifyLogistics\">物流公司</a>", "Logistics_")
                        .setReadonly(true).setDialog("showLogisticsDialog");
            } else {
                new StringField(search, "<a href=\"TFrmTranBC.selectLogistics\">物流公司</a>", "Logistics_")
                        .setReadonly(true).setDialog("showLogisticsDialog");
            }
            new StringField(search, "物流单号", "FastMail_").setReadonly(true);
            new StringField(search, "对账单号", "BillNo_").setReadonly(true);

            if ("224023".equals(getCorpNo()) || "231185".equals(getCorpNo())) {
                CodeNameField rdCodeField = new CodeNameField(search, "出库类别", "RDCode_");
                rdCodeField.setNameField("RDName_");
                rdCodeField.setDialog("showReceiveDispatchDialog", new String[]{"1"});
            }

            new ExpendField(search, "其他内容", "other");
            new UserField(search.getExpender(), "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search.getExpender(), "建档人员", "AppUser_", "AppName").setReadonly(true);

            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmTranBC.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3;
            // On a bill awaiting sign-off, revoke sends 2 so that it goes through the workflow
            // service; in any other state it sends 0 and returns the bill to draft.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the button that was pressed, or null on a plain page view; its data
            // string is the target status ("save" never reaches here because that button runs a
            // script instead of submitting).
            ButtonField submit = search.readAll();
            if (submit != null) {
                // Status 2 means send for sign-off, so it goes to the workflow service; every
                // other value (1 take effect, -1 void, 0 revoke) goes to the plain status update.
                int updateStatus = Integer.parseInt(submit.getData());
                if (updateStatus == 2) {
                    LocalService svr2 = new LocalService(this, TradeServices.TAppTranBC.updateFlowH_B.id());
                    svr2.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr2.exec()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    }
                } else {
                    LocalService svr2 = new LocalService(this, TradeServices.TAppTranBC.update_status.id());
                    svr2.dataIn().head().setValue("Status_", updateStatus);
                    svr2.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr2.exec()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                    } else {
                        // A WorkFlow_ value in the reply means the change went into an approval
                        // flow rather than applying at once, so the page redirects and carries the
                        // message through the buffer, which is shown and cleared at the end of the
                        // next render.
                        if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", "单据送签成功！");
                            return new RedirectPage(this, "TFrmTranBC.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                            // The local head copy is updated so that it reflects the new status
                            // even before the reload below.
                            dataOut.head().setValue("Status_", updateStatus);
                            if (updateStatus == 0 && "171005".equals(getCorpNo())
                                    || "201006".equals(getCorpNo())) {
                                try (MemoryBuffer buffScan = new MemoryBuffer(
                                        BufferType.getUserForm, getUserCode(),
                                        "TWebTranBCConfig")) {
                                    buffScan.clear();
                                }
                            }
                        }
                    }
                }

            }

            // The bill is downloaded a second time because a status change submitted above may
            // have altered it on the server; rendering from the first download would show the old
            // status, buttons and lines.
            LocalService svr3 = new LocalService(this, TradeServices.TAppTranBC.download.id());
            svr3.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr3.exec()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            } else
                dataOut = svr3.dataOut();

            // Binding the head only after the reload keeps the form fields in step with the
            // refreshed data rather than the copy read before the submit was handled.
            search.setRecord(dataOut.head());

            /**
             * 特定企业不让修改上游客户
             */
            if (CustomerList.langWangCsmCorpNos().contains(getCorpNo()) &&
                    CusInfoEntity.OutUPLevelEnum.OutUP2_.equals(outUPLevel)) {
                // For these companies, a customer at upstream level OutUP2_ cannot pick a
                // different receiving customer, so the dialog is closed.
                fdRecCode.getDialog().close();
            }

            /**
             * Grid
             */
            final int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ord/bc/TFrmTranBC_modify.js");
            // page_main gets the status and company number so that the script can apply the same
            // editable or read-only rules on the client.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s,'%s');", status, getCorpNo());
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                boolean cusGrade = CusQuotationGrade.isOn(this);
                html.println("Application.CusQuotationGrade=%s;", cusGrade);
                html.println("Application.oriUPPoint=%s;", AdminTools.getTBOriUPPoint(this, TBType.BC));
                // When enabled, this turns each grid remark input into a three-row textarea
                // carrying the same value; the span padding is cleared so that the wider box fits.
                if (CorpConfig.changeRemarkInputToTextArea(this)) {
                    html.println("$('table.dbgrid tr td span').css('padding-right','0');");
                    html.println("$('table.dbgrid tr td[role=\"Remark_\"] input').each(function(){");
                    html.println("    var textarea = $($(\"<p/>\").append($(this).clone()).html().replace('input','textarea')");
                    html.println("    +$(this).val()+'</textarea>');");
                    html.println("    textarea.attr('rows',3);");
                    html.println("    $(this).replaceWith(textarea);");
                    html.println("});");
                }
            });
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"TFrmTranBC.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // When a workflow alert page is returned it replaces this page entirely, so nothing
            // after this point is rendered.
            UICustomPage flowAlertPage = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (flowAlertPage != null) {
                return flowAlertPage;
            }

            // Draft bills keep save, take effect and void and lose revoke; other bills keep only
            // revoke, and voided bills (-1) keep no buttons at all.
            if (status == 0) {
                header.setPageTitle("修改销售单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看销售单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            /**
             * Body
             */
            UIForm acform = new UIForm(jspPage.getDocument().getContent());
            acform.setId("deleteBody");
            acform.setAction("TFrmTranBC.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 in effect shows every line on one page, which the line totals
            // and the client-side editing rely on.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            StringField col14 = new StringField(grid, "商品编号", "PartCode_", 6);
            if (CorpConfig.showPartImage(this)) {
                StringField col17 = new StringField(grid, "商品图片", "ImgUrl_", 5);
                AliyunOssProcess process = new AliyunOssProcess().setWidth(200).setQuality(80);
                col17.createText((record, html) -> {
                    String url = record.getString("ImgUrl_");
                    if (!"".equals(url)) {
                        UIImage image = new UIImage();
                        image.setProcess(process);
                        image.setSrc(url).setWidth("100").setHeight("100");
                        image.output(html);
                    } else {
                        html.print("");
                    }
                });
            }
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col33 = new StringField(grid, "单位", "Unit_", 3);
            StringField col22 = new StringField(grid, "英文名称", "EnDescSpec", 8);
            col22.createText((record, html) -> {
                if (!Utils.isEmpty(record.getString("EnSpec_"))) {
                    html.print(record.getString("EnDesc_") + "，" + record.getString("EnSpec_"));
                } else {
                    html.print(record.getString("EnDesc_"));
                }
            });

            StringField col2 = new StringField(grid, "仓别", "CWCode_", 4);
            col2.setOnclick("selectCWCode(this)");
            // PartCode_ is sent along with the warehouse so that the stock lookup knows which item
            // it applies to.
            col2.getEditor().getDataField().add("PartCode_");
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(status != 0);
            StringField col2_1 = new StringField(grid, "仓别备注", "CWRemark", 5);
            DoubleField col10 = new DoubleField(grid, "仓存量", "CurStock_", 4);
            if (CorpConfig.showPartDefaultCW(this)) {
                new StringField(grid, "储位", "DefaultCW_", 6);
            }

            // For most companies the package rate is display-only; only the listed companies may
            // edit it, and then only on a draft.
            if (!"204008".equals(getCorpNo()) && !"164003".equals(getCorpNo())
                    && !"214009".equals(getCorpNo()) && !"214015".equals(getCorpNo())) {
                new DoubleField(grid, "包装量", "Rate1_", 3);
            } else {
                DoubleField rate = new DoubleField(grid, "包装量", "Rate1_", 3);
                rate.getEditor().setOnUpdate("onGridEdit()");
                rate.setReadonly(status != 0);
            }
            boolean showNum1 = EnablePackageNumInput.isOn(this);
            DoubleField col11 = new DoubleField(grid, "件数", "Num1_", 3);
            col11.getEditor().setOnUpdate("onGridEdit()");
            // Package count is editable only on a draft and only when package-count input is
            // switched on.
            col11.setReadonly(status != 0 || !showNum1);

            DoubleField col23 = null;
            if ("214001".equals(getCorpNo())) {
                col23 = new DoubleField(grid, "提成比例", "SalesScale_", 3);
                col23.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite);
            }

            DoubleField col3 = new DoubleField(grid, "数量", "Num_", 3);
            col3.getEditor().setOnUpdate("onGridEdit()");
            col3.setReadonly(status != 0);
            DoubleField col4 = new DoubleField(grid, "标准价", "GoodUP_", 3);
            DoubleField col5 = new DoubleField(grid, "折数", "Discount_", 3);
            col5.getEditor().setOnUpdate("onGridEdit()");
            // Discount and unit price are locked when the bill is not a draft, when the user lacks
            // read-write price rights, or when the customer has quote control enabled.
            col5.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite || enableQuoteControl);
            col5.setFormat("0.##");
            DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
            col6.getEditor().setOnUpdate("onGridEdit()");
            col6.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite || enableQuoteControl);
            DoubleField col7 = new DoubleField(grid, "金额", "OriAmount_", 3);
            if ("224023".equals(getCorpNo())) {
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite);
            }
            BooleanField col9 = new BooleanField(grid, "赠品", "IsFree_", 2);
            col9.getEditor().setOnUpdate("onGridEdit()");
            col9.setReadonly(status != 0);

            /**
             * 隐藏价格信息
             */
            if (upControl == TUserUPControl.upHide) {
                col4.setWidth(0);
                col5.setWidth(0);
                col6.setWidth(0);
                col7.setWidth(0);
            }

            StringField col30 = new StringField(grid, "包装单位", "Unit1_", 3);
            col30.setAlign("center");
            DoubleField col31 = new DoubleField(grid, "包装单价", "BoxOriUP_", 5);
            col31.getEditor().setOnUpdate("onGridEdit()");
            col31.setReadonly(status != 0 || enableQuoteControl);
            DoubleField col32 = new DoubleField(grid, "包装金额", "BoxOriAmount_", 5);
            // Package unit, package price and package amount are kept in the grid but shown at
            // zero width unless multi-unit quoting is on, so the data is still there for the
            // script.
            if (!salesSlip) {
                col30.setWidth(0);
                col31.setWidth(0);
                col32.setWidth(0);
            }
            AbstractField col13 = new DoubleField(grid, "已出数量", "OutNum_", 4);
            AbstractField col19 = new DoubleField(grid, "待出数量", "NotFNum", 4);
            AbstractField col15 = new StringField(grid, "订单单号", "OrdNo_", 6);
            AbstractField col16 = new StringField(grid, "订序", "OrdIt_", 2);
            AbstractField col18 = new StringField(grid, "管理编号", "ManageNo_", 6);
            AbstractField col17 = new StringField(grid, "促销包", "SPNo_", 6);
            DoubleField col20 = new DoubleField(grid, "体积", "Volume_", 4);
            DoubleField col21 = new DoubleField(grid, "重量", "Weight_", 4);

            OperaField opera = new OperaField(grid);
            opera.setName("查看");
            opera.setWidth(3);
            opera.setField("opera1");
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranBC.modifyBody");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("it", record.getString("It_"));
            });

            OperaField fdDelete = null;
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3).setField("fdDelete").setValue("删除");
                fdDelete.setShortName("");
                // The row number, status and company number are passed to the delete script so
                // that it can confirm the action and post the row to deleteBody.
                fdDelete.createUrl((record, url) -> url.setSite(String.format(
                        "javascript:deleteRowAlter('TFrmTranBC.deleteBody',%s, '%s', '%s')",
                        record.getInt("It_"), status, getCorpNo())));
            }

            boolean isPartSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
            OperaField fdScan = null;
            if (isPartSecurity) {
                fdScan = new OperaField(grid);
                fdScan.setField("scan").setName("扫描").setValue("扫描").setShortName("");
                fdScan.createUrl((record, url) -> url.setSite(
                        "javascript:scanSecurityCode('TFrmTranBC.securityCode','%s','%s','%s','','%s','%s')", tbNo,
                        record.getString("It_"), status, record.getString("PartCode_"),
                        record.getString("CWCode_")));
            }

            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3).setField("opera2").setValue("备注").setName("备注");
            opera2.setShortName("");
            // recNo gives the position of the row in the data set; the script uses it to toggle
            // that row's remark line, whose id has the form tr<recNo>_1.
            opera2.createUrl((record, url) -> url.setSite(
                    String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            OperaField operaCopy = null;
            if (status == 0) {
                operaCopy = new OperaField(grid);
                // Copy starts at width 0 and is shown (width 3) only on desktop when bills may be
                // made without an order.
                operaCopy.setShortName("").setValue("复制").setWidth(0);
                operaCopy.createUrl((ds, url) -> {
                    url.setSite("TFrmTranBC.copyItem");
                    url.putParam("tbNo", ds.getString("TBNo_"));
                    url.putParam("it", ds.getString("It_"));
                });
            }

            if (!cwctrl) {
                col2.setWidth(0);
            }

            // Line 1 is the second row drawn under each item and holds the remark; its cell spans
            // every master column except the first, which is the blank cell.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col12 = new StringField(line1, "备注", "Remark_", 2);
            col12.createText((record, html) -> {
                if (status == 0) {
                    // The remark cell id includes the row position so that the remark picker link
                    // can target that row's input.
                    col12.setId(String.format("Remark_%s", record.dataSet().recNo()));
                    String remarkTitle = "备注";
                    if (CustomerList.langWangCsmCorpNos().contains(getCorpNo())) {
                        remarkTitle = String.format("<a href=\"javascript:selectRemark('%s')\">备注</a>", col12.getId());
                    }
                    col12.setName(remarkTitle);
                }
                html.print(record.getString("Remark_"));
            });
            col12.setReadonly(status != 0);
            // 备注列宽
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            boolean enableNotODToBC = EnableNotODToBC.isOn(this);
            // 是否显示自定义列
            if (getClient().isPhone()) {
                // On phones the grid becomes stacked lines and custom columns are not used; the
                // delete and scan actions appear only on drafts.
                if (status == 0)
                    grid.addLine().addItem(it, col1, opera, fdDelete, fdScan);
                else
                    grid.addLine().addItem(it, col1, opera);
                PhoneLine line = grid.addLine();
                if (cwctrl) {
                    line.addItem(col2);
                }
                line.addItem(col33, col10).setTable(true);
                if (upControl != TUserUPControl.upHide) {
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                }
                grid.addLine().addItem(col3, col9).setTable(true);
            } else {
                // These columns may be shown or hidden by the user; the saved layout is loaded
                // under the key TFrmTranBC.modify, and the last argument says whether the bill is
                // editable.
                List<AbstractField> items = new ArrayList<>();
                items.add(col2);
                items.add(col2_1);
                items.add(col13);
                items.add(col14);
                items.add(col15);
                items.add(col16);
                items.add(col17);
                items.add(col18);
                items.add(col19);
                items.add(col20);
                items.add(col21);
                items.add(col22);
                // col23 is null unless the commission column was created for its one company; it
                // is still added to the list as it is.
                items.add(col23);
                if (enableNotODToBC && operaCopy != null) {
                    operaCopy.setWidth(3);
                    items.add(operaCopy);
                }

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmTranBC.modify", items, (status == 0));

                boolean custom = "164003".equals(getCorpNo()) || "214015".equals(getCorpNo());
                // 特定企业之外，隐藏无备注的备注行
                if (!custom) {
                    // Except for the two custom companies, a remark line is drawn only when that
                    // item has a remark.
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }
            }

            /**
             * Footer、Toolbar
             */
            UIFooter footer = jspPage.getFooter();
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 数据合计
            if (dataOut.size() > 0) {
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption("数据合计");
                initDataTotal(jspPage, section, dataOut, upControl);
            }

            initLinkOpera(jspPage, dataOut, enableNotODToBC);

            // 打印报表
            if (dataOut.size() > 0) {
                UISheetUrl section = new UISheetUrl(toolbar);
                section.setCaption("打印报表");
                // The print count is put into the download service's input so that the export key
                // made from it carries the count to the printed report.
                svr.dataIn().head().setValue("PrintTimes_", dataOut.head().getInt("PrintTimes_"));
                initPrintReport(section, dataOut.head(), tbNo, new ExportFile(svr.service(), svr.getExportKey()));
            }

            // 如果存在对应订单，那么在单据内显示订单信息
            if (manageNo.startsWith("OC")) {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.setCaption("订单信息");
                section.addLine(dataOut.head().getString("Remark_"));
            }

            // Adding items is offered only on a draft and only when bills may be made without an
            // order; promotion packs also need the sales promotion option, and quick entry is
            // offered on desktop only.
            if (status == 0 && enableNotODToBC) {
                footer.addButton("增加", "TFrmTranBC.selectProduct");

                boolean enableSales = EanbleSalesPromotion.isOn(this);
                if (enableSales) {
                    footer.addButton("促销", "TFrmTranBC.selectSP?cusCode=" + cusCode);
                }
                if (!getClient().isPhone()) {
                    footer.addButton("快录", String.format("javascript:showRapidInput('%s', 'BC')", cusCode));
                }
                footer.addButton("扫描", "TWebScanBarcode");
            }
            /**
             * 送审驳回
             */
            String flowIt = getRequest().getParameter("flowIt");
            // Bills awaiting sign-off get the signature script and the approve or reject buttons,
            // which post to TFrmTranBC.check.
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "TFrmTranBC.check");
            }

            if (status == 1 && getClient().isPhone()) {
                footer.addButton("登记新单", "TFrmTranBC.appendStep1");
                footer.addButton("返回查询", "TFrmTranBC");
            }

            // The refreshed data is written back to the buffer so that later actions on this bill
            // work from the current state.
            updateBuffer(buff, dataOut);

            // This shows a message left by a previous request, such as the sign-off notice before
            // the redirect, and clears it so that it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }
}
