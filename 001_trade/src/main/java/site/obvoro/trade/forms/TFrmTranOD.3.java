package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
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
import cn.cerc.ui.core.UrlRecord;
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
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.CusQuotationGrade;
import site.obvoro.common.admin.options.corp.EanbleSalesPromotion;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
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
import site.obvoro.common.mall.ShoppingImpl;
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
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-09")
public class TFrmTranOD extends CustomForm implements ShoppingForm {
    @Autowired
    public CurrencyRate currencyRate;

    public interface TFrmTranOD_modifyImpl extends PluginsImpl {

        void modify_phone_attachColumn(DataGrid grid, List<StringField> fdList);

        void modify_addGridColumn(DataGrid grid, TUserUPControl upControl);

        void modify_attachPrintReport(UISheetUrl section3, DataRow head, ExportFile export);

        default void modify_attachUrl(UISheetUrl section3, DataSet dataOut) {
        }
    }

    public IPage modify() throws WorkingException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.setPageTitle("修改销售订单");
        List<TFrmTranOD_modifyImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmTranOD_modifyImpl.class);

        // 临时订单复制
        if ("1".equals(getRequest().getParameter("ticket"))) {
            try {
                TicketFactory.copyTicket(this, getCorpNo(), "TAppTranOD.copyTicket", TBType.OD.name(), getRequest().getParameter("tbNo"));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }
        // 是否多单位报价类别
        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

        UICustomPage page;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty order number means neither the request nor the user buffer supplied one.
            // The message is formatted with that same empty value.
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的%s单号！", tbNo));
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle("单据内容");
            jspPage.setSearchWaitingId(search.getId());

            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            ReportOptions report = new ReportOptions(this);
            // 判断客户是否开启获取严格单价等级 true=启用 false=不启用
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusCode = dataOut.head().getString("CusCode_");
            // A missing customer stops the page with CusNotFindException, because the price level
            // and the quote control are both taken from the customer.
            CusInfoEntity cusInfo = cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
            // When quote control is on for the customer, the discount, unit-price and
            // package-price cells are read-only even for a user with read-write price rights. A
            // null value here would throw when it is unboxed further down.
            Boolean enableQuoteControl = cusInfo.getEnableQuoteControl_();
            CusInfoEntity.OutUPLevelEnum outUpLevel = cusInfo.getOutUPLevel_();
            // 明细行金额权限
            TUserUPControl upControl = report.getUpControl(outUpLevel);

            new StringField(search, "单据状态", "Status_").setHidden(true);
            new StringField(search, "订单编号", "TBNo_").setReadonly(true);
            new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            new StringField(search, "发货仓别", "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            CodeNameField fdCusCode = new CodeNameField(search, "付款客户", "CusCode_");
            fdCusCode.setNameField("CusName_");
            fdCusCode.setDialog(DialogConfig.showCusDialog());
            CodeNameField fdRecCode = new CodeNameField(search, "收货客户", "RecCode_");
            fdRecCode.setNameField("RecName_");
            fdRecCode.setDialog(DialogConfig.showCusDialog());
            CodeNameField fdSalesCode = new CodeNameField(search, "业务人员", "SalesCode_");
            fdSalesCode.setNameField("SalesName_");
            fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());

            // 隐藏金额权限
            if (upControl != TUserUPControl.upHide) {
                new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true).setId("TOriAmount_");
                if (salesSlip) {
                    new DoubleField(search, "包装金额", "BoxAmount_").setReadonly(true);
                }

                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(search, "币别", "Currency_").setReadonly(true);
                    new DoubleField(search, "汇率", "ExRate_").setReadonly(true);
                    new DoubleField(search, "原币金额", "Amount_").setReadonly(true);
                    new DoubleField(search, "原币小数位", "Point1_").setHidden(true);
                    // The decimal places of the order currency and of the default currency are
                    // stored in hidden fields for the client script. A currency that cannot be
                    // found gives 0 places.
                    int point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_")).map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point1_", point1);
                    new DoubleField(search, "母币小数位", "Point2_").setHidden(true);
                    int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this)).map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point2_", point2);
                    new StringField(search, "默认币别", "DefCurrency_").setHidden(true);
                    search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(this));
                }
            }

            new DateField(search, "计划交期", "OutDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new StringField(search, "备注", "Remark_");
            new StringField(search, "<a href=\"TFrmTranOD.selectLogistics\">物流信息</a>", "Logistics_").setReadonly(true);
            new StringField(search, "管理编号", "ManageNo_");

            if ("214001".equals(getCorpNo()))
                new DoubleField(search, "提成比例", "SalesScale_").setReadonly(upControl != TUserUPControl.upReadWrite);

            if ("224023".equals(getCorpNo()) || "231185".equals(getCorpNo())) {
                CodeNameField rdCodeField = new CodeNameField(search, "出库类别", "RDCode_");
                rdCodeField.setNameField("RDName_");
                rdCodeField.setDialog("showReceiveDispatchDialog", new String[]{"1"});
            }

            new ExpendField(search, "其他内容", "other");

            // 增加税金字段
            new DoubleField(search.getExpender(), "税金", "Tax_");

            new UserField(search.getExpender(), "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search.getExpender(), "建档人员", "AppUser_", "AppName").setReadonly(true);

            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            if (getClient().isPhone()) {
                bt0.setType("button").setOnclick("saveTran_phone('TFrmTranOD.saveData',this)");
            } else {
                bt0.setType("button").setOnclick("saveTran('TFrmTranOD.saveData',this)");
            }
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3;
            // While the order is in sign-off (status 2), revoke sends 2, which is routed to the
            // workflow service. Otherwise it sends 0 to return the order to draft.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll loads the posted form into the search fields and returns the button that was
            // pressed, or null on a plain page load. The buttons must all exist before this call.
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The submitted value is one of the button values "save", "1", "-1", "0" or "2".
                // Integer.parseInt throws on anything that is not a number.
                int status = Integer.parseInt(submit.getData());
                // Status 2 comes only from the revoke button shown while the order is waiting for
                // sign-off. That case goes to updateFlowH_B. Every other status goes to
                // update_status.
                if (status == 2) {
                    LocalService svr = new LocalService(this, TradeServices.TAppTranOD.updateFlowH_B.id());
                    svr.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr.exec()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    }
                } else {
                    LocalService svr = new LocalService(this, TradeServices.TAppTranOD.update_status.id());
                    if (!svr.exec("Status_", status, "TBNo_", tbNo)) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr.message()));
                    } else {
                        // A WorkFlow_ value in the reply means the order was sent for sign-off
                        // instead of taking effect. The message is parked in the buffer and the
                        // browser is redirected, so a refresh does not post the status again. The
                        // message is shown and cleared after the redirect.
                        if (svr.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", "单据送签成功！");
                            return new RedirectPage(this, "TFrmTranOD.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                            // The status is written into the first copy only so that it matches.
                            // That copy is replaced by the second download that follows.
                            dataOut.head().setValue("Status_", status);
                        }
                    }
                }
            }

            // The order is downloaded a second time after any status change above. The page then
            // shows the stored state rather than the copy taken before the update. If this call
            // fails, the page stops here with the service message.
            LocalService svr3 = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr3.dataIn().head().setValue("TBNo_", tbNo);
            if (svr3.exec()) {
                dataOut = svr3.dataOut();
                search.setRecord(dataOut.head());
            } else {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }

            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ord/od/TFrmTranOD_modify-3.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("page_main(%s,%s);", status, getCorpNo());
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                // 单价权限
                boolean cusGrade = CusQuotationGrade.isOn(this);
                html.println("Application.CusQuotationGrade=%s;", cusGrade);
                html.println("Application.oriUPPoint=%s;", AdminTools.getTBOriUPPoint(this, TBType.OD));
                // 备注是否可换行及备注文本域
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
                html.println("<button onclick='submitCheck(\"TFrmTranOD.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });
            // If the buffer holds a workflow alert, that page is returned in place of the order.
            page = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (page != null) {
                return page;
            }

            // 修改标头名称
            if (status == 0) {
                header.setPageTitle("修改销售订单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看销售订单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction("TFrmTranOD.deleteBody");
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");

            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // The page size is set large enough that all lines of one order fit on one page, with
            // no paging.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            var col14 = new StringField(grid, "商品编号", "PartCode_", 6);
            if (CorpConfig.showPartImage(this)) {
                var col17 = new StringField(grid, "商品图片", "ImgUrl_", 5);
                col17.createText((record, html) -> {
                    var url = record.getString("ImgUrl_");
                    if (!"".equals(url)) {
                        UIImage image = new UIImage();
                        image.setSrc(url)
                                .setWidth("100")
                                .setHeight("100");
                        image.output(html);
                    } else {
                        html.print("");
                    }
                });
            }
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col33 = new StringField(grid, "单位", "Unit_", 3);
            StringField col13 = new StringField(grid, "英文名称", "EnDescSpec", 8);
            col13.createText((record, html) -> {
                if (!Utils.isEmpty(record.getString("EnSpec_"))) {
                    html.print(encodeHtml(record.getString("EnDesc_")) + "，" + encodeHtml(record.getString("EnSpec_")));
                } else {
                    html.print(encodeHtml(record.getString("EnDesc_")));
                }
            });
            StringField col19 = null;
            if ("224023".equals(getCorpNo())) {
                col19 = new StringField(grid, "客户型号", "cusModel_", 6);
                col19.setReadonly(true);
                StringField col19_1 = new StringField(grid, "客户料号", "CusPartCode_", 6);
                col19_1.setReadonly(true);
            }
            StringField col2 = new StringField(grid, "仓别", "CWCode_", 5);
            col2.setOnclick("selectCWCode(this)");
            // Adds PartCode_ to the warehouse cell's editor data, so the stock picker knows which
            // product the row is for.
            col2.getEditor().getDataField().add("PartCode_");
            col2.setReadonly(status != 0);
            var col10 = new DoubleField(grid, "仓存量", "CurStock_", 4);
            new DoubleField(grid, "包装量", "Rate1_", 3);
            boolean showNum1 = EnablePackageNumInput.isOn(this);
            DoubleField col11 = new DoubleField(grid, "件数", "Num1_", 3);
            col11.getEditor().setOnUpdate("onGridEdit()");
            col11.setReadonly(status != 0 || !showNum1);

            DoubleField col3 = new DoubleField(grid, "数量", "Num_", 3);
            col3.getEditor().setOnUpdate("onGridEdit()");
            col3.setReadonly(status != 0);
            var col4 = new DoubleField(grid, "标准价", "GoodUP_", 3);
            DoubleField col5 = new DoubleField(grid, "折数", "Discount_", 3);
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite || enableQuoteControl);

            col5.setFormat("0.##");
            var col6 = new DoubleField(grid, "单价", "OriUP_", 4);
            col6.getEditor().setOnUpdate("onGridEdit()");
            col6.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite || enableQuoteControl);

            var col7 = new DoubleField(grid, "金额", "OriAmount_", 3);
            if ("224023".equals(getCorpNo())) {
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite);
            }

            // 是否赠品功能
            BooleanField col9 = new BooleanField(grid, "赠品", "IsFree_", 2);
            col9.getEditor().setOnUpdate("onGridEdit()");
            col9.setReadonly(status != 0);

            // 隐藏单价金额权限
            if (upControl == TUserUPControl.upHide) {
                col4.setWidth(0);
                col5.setWidth(0);
                col6.setWidth(0);
                col7.setWidth(0);
            }
            // 包装单位及包装金额
            StringField col31 = new StringField(grid, "包装单位", "Unit1_", 3);
            col31.setAlign("center");
            DoubleField col32 = new DoubleField(grid, "包装单价", "BoxOriUP_", 5);
            col32.getEditor().setOnUpdate("onGridEdit()");
            col32.setReadonly(status != 0 || enableQuoteControl);
            DoubleField col33_1 = new DoubleField(grid, "包装金额", "BoxOriAmount_", 5);

            if (!salesSlip) {
                col31.setWidth(0);
                col32.setWidth(0);
                col33_1.setWidth(0);
            }
            StringField col17 = new StringField(grid, "客户订单", "CusPurNo_", 5);
            StringField col18 = new StringField(grid, "订序", "CusPurIt_", 3);
            var col15 = new DoubleField(grid, "体积", "Volume_", 4);
            var col16 = new DoubleField(grid, "重量", "Weight_", 4);
            pluginsList.forEach(item -> item.modify_addGridColumn(grid, upControl));
            StringField col20 = null;
            if ("224023".equals(getCorpNo())) {
                col20 = new StringField(grid, "标签备注", "remark_", 5);
                col20.setReadonly(true);
            }

            var opera = new OperaField(grid);
            opera.setName("查看").setField("opera");
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranOD.modifyBody");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("it", record.getString("It_"));
            });

            OperaField fdDelete = null;
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("删除");
                fdDelete.setShortName("");
                // The row number, status and corp number are passed to the client confirmation
                // script, which posts to deleteBody.
                fdDelete.createUrl((record, url) -> url.setSite(String.format("javascript:deleteRowAlter('TFrmTranOD.deleteBody',%s, '%s', '%s')",
                        record.getInt("It_"), status, getCorpNo())));
            }

            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue("备注");
            opera2.setName("备注").setShortName("");
            // Toggles the remark line of this row. The id is built from the row's record number,
            // so it must follow the same id scheme the grid uses for its second line.
            opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            if (!cwCtrl) {
                col2.setWidth(0);
            }
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            var col12 = new StringField(line1, "备注", "Remark_", 2);
            // 指定帐套的备注不启用只读
            if ("164003".equals(getCorpNo()) || "204008".equals(getCorpNo()) || "214015".equals(getCorpNo())) {
                col12.setReadonly(false);
            } else {
                col12.setReadonly(status != 0);
            }
            // The remark sits on a second line of each row. It spans every master column except
            // the one taken by the blank cell.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (getClient().isPhone()) {
                col3.createText((dataSet, html) -> {
                    String input = "<input type='text' role='Num_' value='%s' data-num_='%s'  style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                    Map<String, Object> map = new HashMap<>();
                    map.put("It_", dataSet.getString("It_"));
                    map.put("PartCode_", dataSet.getString("PartCode_"));
                    map.put("ImgUrl_", dataSet.getString("ImgUrl_"));
                    map.put("EnDescSpec", dataSet.getString("EnDescSpec"));
                    map.put("CWCode_", dataSet.getString("CWCode_"));
                    map.put("CurStock_", dataSet.getString("CurStock_"));
                    map.put("Num1_", dataSet.getString("Num1_"));
                    map.put("Num_", dataSet.getString("Num_"));
                    map.put("GoodUP_", dataSet.getString("GoodUP_"));
                    map.put("Discount_", dataSet.getString("Discount_"));
                    map.put("OriUP_", dataSet.getString("OriUP_"));
                    map.put("OriAmount_", dataSet.getString("OriAmount_"));
                    map.put("IsFree_", dataSet.getBoolean("IsFree_"));
                    map.put("Volume_", dataSet.getString("Volume_"));
                    map.put("Weight_", dataSet.getString("Weight_"));
                    map.put("Rate1_", dataSet.getString("Rate1_"));

                    // The whole row is serialised to JSON and escaped before it goes into the
                    // single-quoted data-num_ attribute. Without the escaping, a quote in a part
                    // code or remark would end the attribute early.
                    html.println(input, encodeHtml(dataSet.getString("Num_")), encodeHtml(new Gson().toJson(map)));
                });
                col6.createText((dataSet, html) -> {
                    if (upControl == TUserUPControl.upReadWrite) {
                        String input = "<input type='text' role='OriUP_' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                        html.println(input, encodeHtml(dataSet.getString("OriUP_")));
                    } else {
                        html.println("<span role='OriUP_'>%s</span>", encodeHtml(dataSet.getString("OriUP_")));
                    }
                });
                // On phones the remark input is drawn only when the column is editable. Otherwise
                // the default read-only text is kept.
                if (!col12.readonly()) {
                    col12.createText((dataSet, html) -> {
                        String input = "<input type='text' role='Remark_' value='%s' style='width: 10em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                        html.println(input, encodeHtml(dataSet.getString("Remark_")));
                    });
                }
                col9.createText((dataSet, html) -> {
                    String input = "<input type='checkbox' role='IsFree_' value='true' %s style='width: 10em' onchange='onGridEdit_phone(this)'/>";
                    html.println(input, dataSet.getBoolean("IsFree_") ? "checked" : "");
                });
                // The delete link exists only for drafts. It is added to the phone line only in
                // that case, because fdDelete is null otherwise.
                if (status == 0) {
                    grid.addLine().addItem(it, col1, opera, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1, opera);
                }

                PhoneLine line = grid.addLine();
                if (cwCtrl) {
                    line.addItem(col2);
                }
                col7.createText((dataSet, html) -> html.println("<span role='OriAmount_'>%s</span>", encodeHtml(dataSet.getString("OriAmount_"))));
                col5.createText((dataSet, html) -> html.println("<span role='Discount_'>%s</span>", encodeHtml(dataSet.getString("Discount_"))));
                line.addItem(col33, col10).setTable(true);
                if (upControl != TUserUPControl.upHide) {
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                }
                grid.addLine().addItem(col3, col9).setTable(true);
                for (TFrmTranOD_modifyImpl item : pluginsList) {
                    List<StringField> list = new ArrayList<>();
                    if (col19 != null) {
                        list.add(col19);
                    }
                    if (col20 != null) {
                        list.add(col20);
                    }
                    item.modify_phone_attachColumn(grid, list);
                }
                grid.addLine().addItem(col12);
            } else {
                List<AbstractField> items = new ArrayList<>();
                items.add(col2);
                items.add(col14);
                items.add(col15);
                items.add(col16);
                items.add(col13);
                items.add(col17);
                items.add(col18);
                // On desktop, the remark line is shown only for rows with a non-empty remark.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Column order and visibility come from the saved layout under this page key. The
                // last argument marks the grid as editable only for drafts.
                gcm.loadFromMongo("TFrmTranOD.modify", items, status == 0);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            // 数据合计
            if (dataOut.size() > 0) {
                var section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");
                initDataTotal(section3, dataOut, upControl);
            }
            // 如何出货单识别为真，则不会生成出货单了，都已经执行了
            boolean exist = false;
            if (status == 1) {
                var svr = TradeServices.TAppTranOD.search_ExistBC.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    throw new WorkingException(svr.message());
                }
                exist = svr.dataOut().head().getBoolean("Exist");
            }

            UIFooter footer = jspPage.getFooter();

            this.initLinkOpera(jspPage, dataOut, exist, footer, pluginsList);

            // 打印报表
            if (dataOut.size() > 0) {
                var section3 = new UISheetUrl(toolbar);
                section3.setCaption("打印报表");
                // The export key comes from the first download call, so print and export use that
                // service session.
                this.initPrintReport(section3, dataOut.head(), tbNo, new ExportFile(svr1.service(), svr1.getExportKey()));
            }

            if (status == 0) {
                header.setPageTitle("修改销售订单");
                footer.addButton("增加", "TFrmTranOD.selectProduct");
                boolean enableSales = EanbleSalesPromotion.isOn(this);
                if (enableSales) {
                    footer.addButton("促销", "TFrmTranOD.selectSP?cusCode=" + cusCode);
                }
                if (!getClient().isPhone()) {
                    footer.addButton("快录", String.format("javascript:showRapidInput('%s', 'OD')", cusCode));
                }
                footer.addButton("扫描", "TWebScanBarcode");
            }

            String flowIt = getRequest().getParameter("flowIt");
            // 增加审核功能
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "TFrmTranOD.check");
            }

            // 保存单身备注
            if (status == 1 && ("164003".equals(getCorpNo())
                    || "204008".equals(getCorpNo())
                    || "214015".equals(getCorpNo()))
                    && !getClient().isPhone()) {
                footer.addButton("保存单身备注", "javascript:saveTran('TFrmTranOD.saveRemarkB',this)");
            }

            // 登记新单
            if (status == 1 && getClient().isPhone()) {
                footer.addButton("登记新单", "TFrmTranOD.appendStep1");
                UrlRecord url = new UrlRecord();
                url.setSite("javascript:createBC(%s,'%s')", exist, tbNo);
                footer.addButton("生成销售单", url.getUrl());
            }

            // 进货单，购物车
            DataRow head = dataOut.head();
            ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
            // The shopping cart tracks the order only while it is a draft, with its line count.
            // Once the order leaves draft, it is removed from the cart.
            if (status == 0) {
                shop.write(TBType.OD, tbNo, dataOut.size());
            } else {
                if (shop.read(TBType.OD) != null) {
                    shop.delete(TBType.OD, tbNo);
                }
            }
            // The warehouse and customer are stored in the user buffer for the product selection
            // pages reached from the footer.
            buff.setValue("cwCode", head.getString("WHCode_"));
            buff.setValue("cusCode", head.getString("CusCode_"));
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Escapes the five characters that can break out of HTML text or a quoted attribute, so values
     * from the order can be put into cell markup and into the single-quoted value='...'
     * attributes. A null input gives an empty string, so no cell prints "null". For example,
     * O'Neil <A&B> becomes O&#39;Neil &lt;A&amp;B&gt;.
     */
    private static String encodeHtml(String text) {
        if (text == null)
            return "";
        // The output is at least as long as the input, so the input length is used as the starting
        // capacity. Each escaped character only makes it grow.
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

}
