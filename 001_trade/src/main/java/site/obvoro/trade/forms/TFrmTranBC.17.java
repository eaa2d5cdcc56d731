package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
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
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.user.AllowUpdateBCLogistics;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.BatchGetCusLastUP;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.ProductPrice;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "王华", name = "赵强", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    // 检查单据价格
    public IPage checkOriUP() throws WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("单据价格检查");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            LocalService svr = new LocalService(this, TradeServices.TAppTranBC.download.id());
            if (!svr.exec("TBNo_", tbNo)) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIFormHorizontal form = jspPage.createSearch(buff);
            new StringField(form, "销售单号", "TBNo_").setReadonly(true);
            new CodeNameField(form, "客户", "CusCode_").setNameField("CusName_").setReadonly(true);
            form.setRecord(dataOut.head());
            form.getButtons();
            form.readAll();

            String cusCode = dataOut.head().getString("CusCode_");
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
            // All part codes are registered with prepare first, so the later price.of calls in the
            // loop can look up prices for every row together.
            dataOut.forEach(row -> {
                price.prepare(row.getString("PartCode_"));
            });
            // forEach leaves the cursor at the end of the data set, so it is reset before the
            // fetch loop that writes OldOriUP and NewPrice on each row.
            dataOut.first();
            while (dataOut.fetch()) {
                ProductPrice productPrice = price.of(dataOut.getString("PartCode_"));
                dataOut.setValue("OldOriUP", BatchGetCusLastUP.getCusLastUP(this, cusCode, dataOut.getString("PartCode_")).getOriUP());
                // NewPrice depends on the row quantity, because orGetCCPrice is given Num_.
                dataOut.setValue("NewPrice", productPrice.orGetCCPrice(dataOut.getDouble("Num_")).get());
            }
            // The cursor is reset again so the grid starts rendering from the first row.
            dataOut.first();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.setId("grid");
            // The page size is set high enough that all lines of the document fit on one page for
            // the check.
            grid.getPages().setPageSize(10000);
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            AbstractField col2 = new DoubleField(grid, "标准价", "GoodUP_", 4);
            DoubleField col3 = new DoubleField(grid, "上次交易价", "OldOriUP", 4);
            col3.createText((record, html) -> {
                // 上次交易价 大于 标准价 the color font is '#47ae54';
                // 上次交易价 小于 标准价 the color font is 'red';
                // 上次交易价 等于 标准价 the color font is '#000';
                String color = "#000";
                // Same colour rule as the unit price column below: green above the standard price
                // GoodUP_, red below it, black when equal. Example: GoodUP_ 10 with OldOriUP 12
                // shows green "12".
                if (record.getDouble("OldOriUP") > record.getDouble("GoodUP_")) {
                    color = "#47ae54";
                } else if (record.getDouble("OldOriUP") < record.getDouble("GoodUP_")) {
                    color = "red";
                }
                html.print("<font style='color: %s'>%s</font>", color, Utils.formatFloat("0.##", record.getDouble("OldOriUP")));
            });
            DoubleField col7 = new DoubleField(grid, "最新报价", "NewPrice", 4);
            DoubleField col4 = new DoubleField(grid, "单价", "OriUP_", 4);
            col4.createText((rs, num) -> {
                // 单价 大于 标准价 the color font is '#47ae54';
                // 单价 小于 标准价 the color font is 'red';
                // 单价 等于 标准价 the color font is '#000';
                String color = "#000";
                if (rs.getDouble("OriUP_") > rs.getDouble("GoodUP_")) {
                    color = "#47ae54";
                } else if (rs.getDouble("OriUP_") < rs.getDouble("GoodUP_")) {
                    color = "red";
                }
                num.print("<font style='color: %s'>%s</font>", color, Utils.formatFloat("0.##", rs.getDouble("OriUP_")));
            });
            DoubleField col5 = new DoubleField(grid, "数量", "Num_", 4);
            DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_", 4);

            // Only phone clients get the custom multi-line layout; other clients show the columns
            // in the order they were created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col7).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }
            jspPage.add("grid", grid);

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("单据价格检查");
        }
        return jspPage;
    }

    private static String jsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (char ch : value.toCharArray()) {
            // Character.isLetterOrDigit accepts any Unicode letter, so Chinese place names pass
            // through unescaped and only punctuation, spaces and symbols are encoded.
            if (Character.isLetterOrDigit(ch))
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    /**
     * A draft document (Status_ 0) is written to the shopping cart with its line count; any other
     * status removes it from the cart. The warehouse and customer are then stored for later pages,
     * and ordNo is cleared.
     */
    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        if (status == 0)
            shop.write(TBType.BC, tbNo, dataOut.size());
        else
            shop.delete(TBType.BC, tbNo);

        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("cusCode", head.getString("CusCode_"));
        buff.setValue("ordNo", "");
    }

    // 发送单据打印
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String isExport = getRequest().getParameter("isExport");
            String url = String.format("TFrmTranBC.modify?tbNo=%s", tbNo);
            // For this one corp number, status 2 also counts as not yet in effect when deciding
            // whether printing is allowed.
            boolean isCus = "204017".equals(getCorpNo());
            // 单据未生效情况
            if (("0".equals(status) || (isCus && "2".equals(status))) && Utils.isEmpty(isExport)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }

                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.BC.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }

                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                }
            }

            // These buffer values are what FrmSendPrint reads after the redirect. lastUrl sends
            // the user back to this document.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BC.name());
            buff.setValue("tableName", "TranB1H");
            buff.setValue("lastUrl", url);
            buff.setValue("type", "");

            DataSet ds = obj.open(tbNo);
            String logistics = ds.head().getString("Logistics_");
            String recCode = ds.head().getString("RecCode_");

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name from the request is used as a JSON key whose value is the print
            // type.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("type", getRequest().getParameter("type"));
            params.put("status", status);
            params.put("logistics", logistics);
            params.put("recCode", recCode);
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage sendPrintBarcode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("tb", "");

            String type = getRequest().getParameter("type");
            // "idCode" selects the inner-box barcode report with type idCode1. Any other or
            // missing type falls back to the outer-box report with idCode3.
            if ("idCode".equals(type)) {
                buff.setValue("printClassName", "TRptInBoxBarcode");
                type = "idCode1";
            } else {
                buff.setValue("printClassName", "TRptOutBoxBarcode");
                type = "idCode3";
            }
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("exportKey"));
            params.put(buff.getString("printClassName"), type);
            params.put("type", type);
            params.put("className", getRequest().getParameter("class"));
            // The code list is passed with a "List:" prefix in params, and is also stored
            // unprefixed as codeAndNum.
            params.put("code", "List:" + getRequest().getParameter("code"));
            buff.setValue("params", params.toString());
            buff.setValue("lastUrl", "TFrmTranBC.printPartBarCode");
            buff.setValue("codeAndNum", getRequest().getParameter("code"));
            buff.setValue("codes", "");
            buff.setValue("type", type);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 修改物流信息
    public IPage modifyLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("修改物流信息");

        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("如果收货信息为空，则默认取客户资料中的联络人、电话、联系地址");
        section1.addLine("如果收货地址为空，可前往【客户资料修改】->【收货地址管理】进行维护");

        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                // tbNo comes from the modify form buffer, so an empty value means the user did not
                // arrive here from the modify page.
                if ("".equals(tbNo)) {
                    jspPage.setMessage("缓存出错，找不到要修改的销售单单号！");
                    return jspPage;
                }
                jspPage.addScriptFunction(html -> {
                    // selectLogistics fills the form from a chosen grid row. The cascading area
                    // selects are replaced with a single option holding the chosen value, because
                    // their option lists are filled only on the server for the current record.
                    html.println("function selectLogistics(area1, area2, area3, area4, area5, contact, tel) {");
                    html.println("    $('#Area1_').val(area1);");
                    html.println("    $('#Area2_').empty().append($('<option>').val(area2).text(area2));");
                    html.println("    $('#Area3_').empty().append($('<option>').val(area3).text(area3));");
                    html.println("    $('#Area4_').empty().append($('<option>').val(area4).text(area4));");
                    html.println("    $('#Area5_').val(area5);");
                    html.println("    $('#Contact_').val(contact);");
                    html.println("    $('#Tel_').val(tel);");
                    html.println("}");
                });
                DataRow record = obj.open(tbNo).head();
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction("TFrmTranBC.setLogisticsTemplate");
                search.setId("logisticsForm");
                search.setRecord(record);
                boolean enableUpdateBCLogistics = AllowUpdateBCLogistics.isOn(this);
                int status = record.getInt("Status_");
                // Status -1 shows all logistics fields read-only, with no save button and no
                // address picker.
                if (status == -1) {
                    new StringField(search, "物流公司", "Logistics_").setReadonly(true);
                    new StringField(search, "运单号码", "FastMail_").setReadonly(true);
                    new StringField(search, "货运方式", "FreightWay_").setReadonly(true);
                    new StringField(search, "收货地址", "Address_").setReadonly(true);
                    new StringField(search, "收货人员", "Contact_").setReadonly(true);
                    new StringField(search, "收货电话", "Tel_").setReadonly(true);
                } else {
                    footer.addButton("保存", "javascript:submitForm('logisticsForm','modify')");
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    UrlRecord url1 = section2.addUrl();
                    url1.setName("客户资料修改");
                    url1.setSite("TFrmCusInfo.modify");
                    url1.putParam("code", record.getString("RecCode_"));

                    if (!Utils.isEmpty(record.getString("Logistics_")))
                        section2.addUrl().setName("打印快递单").setSite("TFrmTranBC.printLogistics").putParam("logistics", record.getString("Logistics_")).putParam("tbNo", tbNo);

                    StringField col1 = new StringField(search, "物流公司", "Logistics_");
                    col1.setDialog("showLogisticsDialog");
                    col1.setPlaceholder("请选择合适的物流公司");
                    new StringField(search, "物流单号", "FastMail_").setHidden(true);
                    new StringField(search, "货运方式", "FreightWay_");
                    BaseArea base = Application.getBean(BaseArea.class);
                    List<String> area1List = base.getBaseArea("Area1_");
                    OptionField fdArea1 = new OptionField(search, "省份", "Area1_");
                    for (String area : area1List) {
                        fdArea1.put(area, area);
                    }
                    OptionField fdArea2 = new OptionField(search, "城市", "Area2_");
                    OptionField fdArea3 = new OptionField(search, "县区", "Area3_");
                    OptionField fdArea4 = new OptionField(search, "街道", "Area4_");
                    new StringField(search, "详细地址", "Area5_").setPlaceholder("请输入收货人地址");
                    new StringField(search, "收货人员", "Contact_").setPlaceholder("请输入收货人姓名");
                    new StringField(search, "收货电话", "Tel_").setPlaceholder("请输入收货人电话");

                    // The form is read once here so the province value is available to fill the
                    // city list. It is read again after the city, district and street options are
                    // added, so each select keeps its stored value.
                    search.readAll();
                    jspPage.addScriptFile("js/area/BaseArea.js");
                    jspPage.addScriptCode(html -> {
                        html.println("page_main();");
                    });

                    if (!"".equals(fdArea1.getString())) {
                        List<String> area2 = base.getBaseArea(fdArea1.getString());
                        for (String area : area2) {
                            fdArea2.put(area, area);
                        }
                    }
                    if (!"".equals(fdArea2.getString())) {
                        // Lower area levels are looked up by joining the parent names with a
                        // backtick, for example "province`city" for the district list.
                        List<String> area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
                        for (String area : area3) {
                            fdArea3.put(area, area);
                        }
                    }
                    if (!"".equals(fdArea3.getString())) {
                        List<String> area4 = base.getBaseArea(String.format("%s`%s`%s", fdArea1.getString(), fdArea2.getString(), fdArea3.getString()));
                        for (String area : area4) {
                            fdArea4.put(area, area);
                        }
                    }
                    search.readAll();
                    //获取mongoDB该客户的其他收货信息
                    if (enableUpdateBCLogistics) {
                        String cusCode = record.getString("RecCode_");
                        MongoQuery mongo = new MongoQuery(this);
                        mongo.add("select * from %s", MongoTable.getCusInfo());
                        mongo.add("where corpNo_='%s'", getCorpNo());
                        mongo.add("and cusCode_='%s'", cusCode);
                        mongo.open();
                        DataSet dataSet = new DataSet();
                        // When the customer has no record in the collection, the page returns
                        // early with a message, so a pending msg in the buffer is neither shown
                        // nor cleared on this request.
                        if (mongo.eof()) {
                            jspPage.setMessage("当前客户暂时没有可用的收货地址");
                            return jspPage;
                        }
                        if (mongo.current().hasValue("receiving_")) {
                            dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
                        }
                        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
                        ItField it = new ItField(grid);
                        new StringField(grid, "省", "Area1_", 5);
                        new StringField(grid, "市", "Area2_", 5);
                        new StringField(grid, "县", "Area3_", 5);
                        new StringField(grid, "镇", "Area4_", 5);
                        new StringField(grid, "详细地址", "Area5_", 8);

                        StringField col5 = new StringField(grid, "收货地址", "address_", 12);
                        col5.setShortName("");
                        StringField col6 = new StringField(grid, "收货人员", "contact_", 6);
                        StringField col7 = new StringField(grid, "收货电话", "mobile_", 7);
                        OperaField opera = new OperaField(grid);
                        opera.setValue("选择");
                        opera.setShortName("");
                        opera.createUrl((rs, url) -> {
                            // Every field goes through jsString because the values come from
                            // stored customer data and are placed inside a quoted JavaScript call.
                            url.setSite(String.format("javascript:selectLogistics('%s','%s','%s','%s','%s','%s','%s')", jsString(rs.getString("Area1_")), jsString(rs.getString("Area2_")),
                                    jsString(rs.getString("Area3_")), jsString(rs.getString("Area4_")), jsString(rs.getString("Area5_")), jsString(rs.getString("contact_")), jsString(rs.getString("mobile_"))));
                        });
                        if (getClient().isPhone()) {
                            grid.addLine().addItem(it, col5, opera);
                            grid.addLine().addItem(col6, col7).setTable(true);
                        }
                    }
                }
                // The message is shown once and then cleared from the buffer, so it does not
                // appear again on the next visit.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }
}
