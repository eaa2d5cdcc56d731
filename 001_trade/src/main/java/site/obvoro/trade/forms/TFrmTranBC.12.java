package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIText;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.options.user.AllowExportCusInfo;
import site.obvoro.common.admin.options.user.AllowUpdateBCLogistics;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.custom.CustomServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.NumBadgeItem;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "陈华", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    public IPage selectLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置页头大标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("修改物流信息");
        // 设置页尾工具栏
        UIFooter footer = jspPage.getFooter();
        //工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        //帮助说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("如果收货信息为空，则默认取客户资料中的联络人、电话、联系地址");
        section.addLine("如果收货地址为空，可前往【客户资料修改】->【收货地址管理】进行维护");

        //初始化记录
        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            // The buffer is shared with the modify page under the same key. It supplies the order
            // number being edited and carries the one-shot result message back from setLogistics.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                // Without an order number from the buffer, nothing can be loaded, so only the
                // error message is shown.
                if ("".equals(tbNo)) {
                    jspPage.setMessage("缓存出错，找不到要修改的销售单单号！");
                    return jspPage;
                }

                // 添加脚本文件
                jspPage.addScriptFile("js/ord/bc/TFrmTranBC_logistics.js");

                // 填充弹框签核备注内容div
                jspPage.appendContent((html) -> {
                    html.println("<div id='checkRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                    html.println("placeholder='在此输入签核备注'/>");
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='checkMsg'></p>");
                    html.println("<button onclick='submitCheck()'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });

                if ("131001".equals(getCorpNo())) {
                    jspPage.addScriptCode((html) -> {
                        // 设置样式
                        html.println("$('#BehalfIdentity_').parents('li').css('width','80%');");
                        html.println("$('#BehalfShop_').parents('li').css('width','80%');");
                        html.println("$('#BehalfReason_').parents('li').css('width','80%');");
                        html.println("$('#FareSettle_').parents('li').css('width','80%');");
                        html.println("$('#FareReason_').prev('label').css('max-width','9em');");
                        html.println("$('#FareReason_').parents('li').css('width','80%');");
                    });
                }

                DataRow record = obj.open(tbNo).head();
                //搜索表单
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction("TFrmTranBC.setLogistics");
                search.setId("logisticsForm");
                search.setRecord(record);

                //是否为特定客户帐套
                boolean isCustomer = "171003".equals(getCorpNo());
                boolean enableUpdateBCLogistics = AllowUpdateBCLogistics.isOn(this);

                int status = record.getInt("Status_");
                // Status -1 is a voided order. Every field is shown read-only and the method
                // returns before any buttons, hidden flow fields or address grid are added, so
                // nothing can be submitted from this page.
                if (status == -1) {
                    //作废状态禁止修改物流及收货信息
                    new StringField(search, "物流公司", "Logistics_").setReadonly(true);
                    new StringField(search, "运单号码", "FastMail_").setReadonly(true);
                    new StringField(search, "货运方式", "FreightWay_").setReadonly(true);
                    new StringField(search, "收货地址", "Address_").setReadonly(true);
                    new StringField(search, "收货人员", "Contact_").setReadonly(true);
                    new StringField(search, "收货电话", "Tel_").setReadonly(true);
                    // For this corp the freight is stored in the other-discount column, so it is
                    // shown read-only and never entered here.
                    if ("212025".equals(getCorpNo())) {
                        new StringField(search, "运费", "OtherDiscount_").setReadonly(true);//其他优惠字段用来存放运费
                    }
                    if ("131001".equals(getCorpNo())) {
                        new OptionField(search, "代发人身份", "BehalfIdentity_").put("1", "钓友")
                                .put("2", "预选店").put("3", "其他店家").setReadonly(true);
                        new StringField(search, "店名", "BehalfShop_").setReadonly(true);
                        new StringField(search, "代发原因", "BehalfReason_").setReadonly(true);
                        new OptionField(search, "运费承担", "FareSettle_").put("1", "1.客户承担-并此单结算")
                                .put("2", "2.客户承担-月结结算").put("3", "3.属飞鹰总部责任").setReadonly(true);
                        new OptionField(search, "运费飞鹰承担原因", "FareReason_")
                                .put("1", "1.客户前期订单缺货").put("2", "2.质量不良紧急补发货")
                                .put("3", "3.物流遗失补发").put("4", "4.运费客户承担").setReadonly(true);
                    }
                    return jspPage;
                }

                String subject = "";
                String flowIt = getRequest().getParameter("flowIt");
                // Receiving and agent fields become read-only only for this corp when the order
                // status is 1. Other statuses leave them editable, subject to the permission check
                // further down.
                boolean is131001 = "131001".equals(getCorpNo()) && status == 1;
                // A flowIt parameter means the page was opened from an approval task. The buttons
                // then call approve or reject with escaped IDs instead of plain save.
                if (!Utils.isEmpty(flowIt)) {
                    footer.addButton("核准", String.format("javascript:agree('%s', '%s')", jsString(flowIt),
                            jsString(tbNo)));
                    footer.addButton("拒签", String.format("javascript:disAgree('%s', '%s')", jsString(flowIt),
                            jsString(tbNo)));

                    // 下载审批任务表明细
                    LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
                    svr.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr.exec()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    DataSet dataSet = svr.dataOut();
                    // Only the first row with a non-empty Data_ sets the subject. If no row has
                    // one, the subject stays empty and the approval info block and the address
                    // list rules below act as if there were no approval.
                    while (dataSet.fetch()) {
                        if (!Utils.isEmpty(dataSet.getString("Data_"))) {
                            subject = dataSet.getString("Subject_");
                            break;
                        }
                    }
                } else {
                    //保存按钮
                    footer.addButton("保存", "javascript:submitForm('logisticsForm','modify')");
                }

                // 设置超链接
                footer.addButton("保存", "javascript:submitForm('logisticsForm','modify')");
                UISheetUrl sections = new UISheetUrl(toolbar);
                UrlRecord urlCus = sections.addUrl();
                urlCus.setName("客户资料修改");
                urlCus.setSite("TFrmCusInfo.modify");
                urlCus.putParam("code", record.getString("RecCode_"));

                if ("131001".equals(getCorpNo()) && status != -1) {
                    sections.addUrl(NumBadgeItem.get(jspPage, "夹带附档", "TFrmTranBC.uploadFile", tbNo))
                            .putParam("status", "0");
                }

                // Hidden fields are filled by the approval script before the form is posted.
                new StringField(search, "flowIt", "flowIt").setHidden(true);
                new StringField(search, "flowTBNo", "flowTBNo").setHidden(true);
                new StringField(search, "isAgree", "isAgree").setHidden(true);
                new StringField(search, "flowRemark", "flowRemark").setHidden(true);
                StringField Logistics_ = new StringField(search, "物流公司", "Logistics_");
                Logistics_.setDialog("showLogisticsDialog");
                Logistics_.setPlaceholder("请选择合适的物流公司");
                new StringField(search, "运单号码", "FastMail_");
                if ("212025".equals(getCorpNo())) {
                    new StringField(search, "运费", "OtherDiscount_").setReadonly(true);//其他优惠字段用来存放运费
                }
                new StringField(search, "货运方式", "FreightWay_");
                StringField Address_ = new StringField(search, "收货地址", "Address_");
                Address_.setReadonly(is131001);
                StringField Contact_ = new StringField(search, "收货人员", "Contact_");
                Contact_.setReadonly(is131001);
                StringField Tel_ = new StringField(search, "收货电话", "Tel_");
                Tel_.setReadonly(is131001);

                if ("131001".equals(getCorpNo())) {
                    new OptionField(search, "代发人身份", "BehalfIdentity_").put("1", "钓友")
                            .put("2", "预选店").put("3", "其他店家").setReadonly(is131001);
                    new StringField(search, "店名", "BehalfShop_").setReadonly(is131001);
                    new StringField(search, "代发原因", "BehalfReason_").setReadonly(is131001);
                    new OptionField(search, "运费承担", "FareSettle_").put("1", "1.客户承担-并此单结算")
                            .put("2", "2.客户承担-月结结算").put("3", "3.属飞鹰总部责任").setReadonly(is131001);
                    new OptionField(search, "运费飞鹰承担原因", "FareReason_").put("1", "1.客户前期订单缺货")
                            .put("2", "2.质量不良紧急补发货").put("3", "3.物流遗失补发")
                            .put("4", "4.运费客户承担").setReadonly(is131001);

                    //审批流新增显示物流信息
                    if (!Utils.isEmpty(subject)) {
                        UISheetLine sheet = new UISheetLine(jspPage.getContent());
                        // The title runs up to and including the marker text "物流信息", whose length
                        // is 4 chars, so the +4 keeps the marker in the title. If the marker is
                        // absent, indexOf returns -1 and the title is the first 3 chars of the
                        // subject.
                        String title = subject.substring(0, subject.indexOf("物流信息") + 4);
                        sheet.setCaption(title + "：");
                        // The rest after the marker is split on the full-width comma, and each
                        // piece becomes one text line. With no marker present this drops the first
                        // 3 chars of the subject.
                        subject = subject.substring(subject.indexOf("物流信息") + 4);
                        String[] arr = subject.split("，");
                        for (String item : arr) {
                            UIComponent general = new UIComponent(sheet);
                            new UIText(general).setText(item.trim());
                        }
                    }
                }

                //未开启修改物流信息，则禁止修改收货信息
                if (!enableUpdateBCLogistics) {
                    Address_.setReadonly(true);
                    Contact_.setReadonly(true);
                    Tel_.setReadonly(true);

                    //特定客户帐套
                    if (isCustomer) {
                        //是否允许导出客户资料
                        boolean showAddress = AllowExportCusInfo.isOn(this);
                        // For this one customer corp, the address is hidden only when both the
                        // logistics option and the export option are off.
                        if (!showAddress) {
                            Address_.setHidden(true);
                        }
                    }
                }

                // Must run after all fields exist, so each one is filled from the record set
                // above, or the buffer, before rendering.
                search.readAll();

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    // The message is shown once and then cleared, so a reload does not repeat the
                    // result left by setLogistics.
                    buff.setValue("msg", "");
                }

                // 允许修改物流且无审批信息
                if (enableUpdateBCLogistics && Utils.isEmpty(subject)) {
                    //显示收货地址列表
                    String cusCode = record.getString("RecCode_");

                    MongoQuery mongo = new MongoQuery(this);
                    mongo.add("select * from %s", MongoTable.getCusInfo());
                    mongo.add("where corpNo_='%s'", getCorpNo());
                    mongo.add("and cusCode_='%s'", cusCode);
                    mongo.open();

                    DataSet dataSet = new DataSet();
                    // The grid appears only when a customer document exists. Otherwise nothing is
                    // shown, not even the clear row.
                    if (!mongo.eof()) {
                        if (mongo.current().hasValue("receiving_")) {
                            dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
                        }

                        //添加一行清空
                        dataSet.append().setValue("address_", "(空)").setValue("contact_", "(空)")
                                .setValue("mobile_", "(空)");

                        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);

                        ItField it = new ItField(grid);
                        StringField address = new StringField(grid, "收货地址", "address_", 12);
                        address.setShortName("");
                        StringField contact = new StringField(grid, "收货人员", "contact_", 6);
                        StringField mobile = new StringField(grid, "收货电话", "mobile_", 7);

                        OperaField opera = new OperaField(grid);
                        opera.setValue("选择");
                        opera.setShortName("");
                        opera.createUrl((ds, url) -> {
                            // Saved addresses carry code_ and fill all three fields. A row without
                            // it only gets the fixed link that empties them.
                            if (ds.hasValue("code_")) {
                                url.setSite(String.format("javascript:selectLogistics('%s','%s','%s')",
                                        jsString(ds.getString("address_")), jsString(ds.getString("contact_")),
                                        jsString(ds.getString("mobile_"))));
                            } else {
                                opera.createText((item, html) -> {
                                    html.println(
                                            "<a href=\"javascript:selectLogistics('','','')\">清空地址</a>");
                                });
                            }
                        });

                        // Only phone clients get the stacked two-line layout. Other clients keep
                        // the grid's default column layout.
                        if (getClient().isPhone()) {
                            grid.addLine().addItem(it, address, opera);
                            grid.addLine().addItem(contact, mobile).setTable(true);
                        }
                    }
                }
                return jspPage;
            }
        }
    }

    public IPage setLogistics() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The message is set on a page that is not returned, so the user only sees the
            // redirect back to the form.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售单单号！");
                return new RedirectPage(this, "TFrmTranBC.selectLogistics");
            }

            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("Logistics_", getRequest().getParameter("Logistics_"));
            headIn.setValue("FastMail_", getRequest().getParameter("FastMail_"));
            headIn.setValue("FreightWay_", getRequest().getParameter("FreightWay_"));
            headIn.setValue("Contact_", getRequest().getParameter("Contact_"));
            headIn.setValue("Tel_", getRequest().getParameter("Tel_"));
            headIn.setValue("Address_", getRequest().getParameter("Address_"));
            headIn.setValue("Remark_", getRequest().getParameter("Remark_"));
            headIn.setValue("BehalfReason_", getRequest().getParameter("BehalfReason_"));
            headIn.setValue("FareSettle_", getRequest().getParameter("FareSettle_"));
            headIn.setValue("FareReason_", getRequest().getParameter("FareReason_"));
            headIn.setValue("BehalfIdentity_", getRequest().getParameter("BehalfIdentity_"));
            headIn.setValue("BehalfShop_", getRequest().getParameter("BehalfShop_"));

            // This corp saves through its own custom service. All others use the standard trade
            // service with the same input row.
            ServiceSign svr;
            if ("131001".equals(getCorpNo())) {
                svr = CustomServices.TApp131001.setLogistics.callLocal(this, headIn);
            } else {
                svr = TradeServices.TAppTranBC.setLogistics.callLocal(this, headIn);
            }
            // On failure the error is stored in the shared buffer and the user goes back to the
            // edit form, where selectLogistics shows it once.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBC.selectLogistics");
            }

            // Success sends the user on to the order modify page with a confirmation message held
            // in the same buffer.
            buff.setValue("msg", "物流信息修改成功，请您注意核查！");
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    private static String jsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

}
