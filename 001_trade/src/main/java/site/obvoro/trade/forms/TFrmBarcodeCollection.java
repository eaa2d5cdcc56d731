/*
 * Runs a phone-only barcode collection flow for one trade document type, where a subclass supplies
 * the document code (getTB) and its display name (getTBName). The entry page adds a temporary
 * customer record and lists existing ones. scan looks up each barcode among stock parts and saves
 * it against the record's uid. confirm lists the scanned lines with computed amounts and links to
 * deleteone and getScanDetail, which edit or remove one part's line. Each page reads uid, partCode
 * and similar values through its own MemoryBuffer keyed by user code and page route, and deleteone
 * hands its result message to confirm through the confirm page's buffer.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.phone.Block104;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * 智能终端，通用业务单据类，条码采集
 */
public abstract class TFrmBarcodeCollection extends CustomForm {

    /**
     * The desktop entry point builds no form or grid; it only shows a message telling the user to
     * switch to a phone, titled with the subclass's document name.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // 跳出提示
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(getTBName());
        jspPage.setMessage("智能终端扫描程式暂不支持在电脑上使用，请使用手机操作！");
        return jspPage;
    }

    /**
     * Phone entry page: on submit it first creates a temporary customer through
     * appendTempCustomer, then always loads and lists this document type's collection records
     * through getTempCustomers.
     */
    public IPage execute_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(getTBName());

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可新增或选择已有客户进行商品扫描");

        // The buffer is scoped to the current user and this page route, so the search form's
        // values persist between requests; try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TWebTran" + getTB()})) {

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TWebTran" + getTB()).dataRow(new DataRow()).strict(false);
            {// 表单
                SsrFormStyleDefault style = search.defaultStyle();
                search.templateId(getClass().getSimpleName() + "_execute_search");
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        style.getString("新增客户", "CusName_").autofocus(true)));
                // Only document types OD and BC offer a price choice, with key "0" for factory
                // price and "1" for wholesale price; other types show no Type_ field.
                if ("OD".equals(getTB())
                        || "BC".equals(getTB())) {
                    search.addBlock(style
                            .getString("取价设置", "Type_").toMap("0", "出厂价").toMap("1", "批发价"));
                    // Preselects wholesale price ("1") before the request is read, so an
                    // unsubmitted form starts on that option.
                    search.dataRow().setValue("Type_", "1");
                }
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                // The presence of the submit parameter, not its value, marks a posted form; a
                // plain page visit skips customer creation and goes straight to the list.
                String submit = getRequest().getParameter("submit");
                if (submit != null) {
                    String cusName = search.dataRow().getString("CusName_");
                    // An empty customer name stops the page here, so the collection list is not
                    // rendered on that request.
                    if ("".equals(cusName)) {
                        jspPage.setMessage("客户名称不允许为空！");
                        return jspPage;
                    }
                    LocalService svr = new LocalService(this,
                            TradeServices.TAppTranBE.appendTempCustomer.id());
                    svr.dataIn().head().setValue("CusName_", cusName);
                    svr.dataIn().head().setValue("TB_", getTB());
                    // Type_ sent to the service depends on the document type: AE sends -1, BE
                    // sends 2, and all others send the form's Type_, for example "1" for OD with
                    // the default wholesale choice.
                    if (getTB().equals(TBType.AE.name())) {
                        svr.dataIn().head().setValue("Type_", -1);
                    } else if (getTB().equals(TBType.BE.name())) {
                        svr.dataIn().head().setValue("Type_", 2);
                    } else {
                        svr.dataIn().head().setValue("Type_", search.dataRow().getString("Type_"));
                    }
                    // A failed create only shows the service message; the name is still cleared
                    // and the list below is still loaded.
                    if (!svr.exec()) {
                        jspPage.setMessage(svr.message());
                    }

                    // Clearing both the row and the buffer keeps the submitted name from
                    // reappearing in the field on this or the next render.
                    search.dataRow().setValue("CusName_", "");
                    search.buffer().setValue("CusName_", "");
                }
            }
            // 采集记录
            LocalService svr = new LocalService(this,
                    TradeServices.TAppTranBE.getTempCustomers.id());
            // Records are filtered by document type only; a failure here returns the page without
            // a grid.
            svr.dataIn().head().setValue("TB_", getTB());
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);

            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "客户名称", "CusName_", 6);
            col1.setShortName("");

            StringField col2 = new StringField(grid, "已扫描笔数", "Count", 6);
            // The scanned-count column links to the confirm page for that record's UID_.
            col2.createUrl((record, url) -> {
                url.setSite("TWebTran%s.confirm", getTB());
                url.putParam("uid", record.getString("UID_"));
            });

            OperaField opera = new OperaField(grid);
            opera.setShortName("").setValue("继续扫描");
            // The continue link passes both uid and the record's Type_, which scan reads back and
            // forwards with every saved barcode.
            opera.createUrl((record, url) -> {
                url.setSite("TWebTran%s.scan", getTB());
                url.putParam("uid", record.getString("UID_"));
                url.putParam("type", record.getString("Type_"));
            });

            // First grid line holds the index, customer name and continue link; the second shows
            // the scanned count as a table row.
            grid.addLine().addItem(it, col1, opera);
            grid.addLine().addItem(col2).setTable(true);
        }

        return jspPage;
    }

    /**
     * 客户扫描
     */
    public IPage scan() {
        // Scan page: on submit it validates and saves one barcode, then always reloads and lists
        // the scanned lines for the current uid.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebTran" + getTB(), getTBName());
        header.setPageTitle("商品扫描");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("请输入或扫描商品条码进行扫描，注意扫描距离要合适！");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TWebTran" + getTB() + ".scan"})) {

            // uid and type come from the request or this page's buffer, so they survive the form
            // post, which sends only Barcode_ and submit.
            String uid = jspPage.getValue(buff, "uid");
            String type = jspPage.getValue(buff, "type");

            UIFooter footer = jspPage.getFooter();
            // Settlement goes to confirm with the same uid; reselecting the customer returns to
            // the entry page.
            footer.addButton("进入结算", String.format("TWebTran%s.confirm?uid=%s", getTB(), uid));
            footer.addButton("重选客户", String.format("TWebTran%s", getTB()));

            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
            UIForm acform = new UIForm(box1);
            acform.setAction(String.format("TWebTran%s.scan", getTB()));
            acform.setId("form1");

            // The barcode is read before the input is built so the field re-displays what was last
            // entered.
            String barcode = jspPage.getValue(buff, "Barcode_");
            Block104 line1 = new Block104(acform);
            line1.getInput().setId("Barcode_");
            line1.getInput().setName("Barcode_");
            line1.getInput().setValue(barcode);
            line1.getInput().setAutofocus(true);
            line1.getInput().setPlaceholder("请扫描或输入商品条码");
            line1.getSubmit().setName("submit");
            line1.getSubmit().setValue("search");
            line1.getSubmit().setText("确定");

            // 处理
            String submit = getRequest().getParameter("submit");
            // As on the entry page, any submit parameter triggers processing; an empty barcode
            // returns with a message and no result list.
            if (submit != null) {
                if ("".equals(barcode)) {
                    jspPage.setMessage("商品条码不允许为空！");
                    return jspPage;
                }
                // The barcode is matched as search text against stock parts and must resolve to
                // exactly one part: 0 rows reports not found, 2 or more reports a shared barcode,
                // and only 1 row continues.
                LocalService svr1 = new LocalService(this,
                        StockServices.TAppPartStock.download.id());
                svr1.dataIn().head().setValue("SearchText_", barcode);
                if (!svr1.exec()) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }
                DataSet ds1 = svr1.dataOut();
                if (ds1.size() == 0) {
                    jspPage.setMessage(String.format("条码 %s没有找到！", barcode));
                    return jspPage;
                }
                if (ds1.size() > 1) {
                    jspPage.setMessage(String.format("条码 %s被多个商品共用，无法作业！", barcode));
                    return jspPage;
                }
                LocalService svr = new LocalService(this,
                        TradeServices.TAppTranBE.saveTempBarcode.id());
                DataRow headIn = svr.dataIn().head();
                headIn.setValue("UID_", uid);
                headIn.setValue("Barcode_", barcode);
                // With exactly one row, the dataset is positioned on that part, so its Code_ is
                // the part code saved with the barcode.
                headIn.setValue("PartCode_", ds1.getString("Code_"));
                // Each submission sends a quantity of 1 together with the document type and the
                // price type carried from the entry page.
                headIn.setValue("Num_", 1);
                headIn.setValue("TB_", getTB());
                headIn.setValue("Type_", type);
                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

            }

            // Runs on every visit, not only after a save, so the page always shows the current
            // scanned lines for this uid; a failure returns without the grid.
            ServiceSign svr2 = TradeServices.TAppTranBE.getScanOneDetail
                    .callLocal(this, DataRow.of("UID_", uid));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            DataSet dataOut = svr2.dataOut();
            // The result label and grid are only added when at least one scanned line exists.
            if (!dataOut.eof()) {
                UILabel lb1 = new UILabel(jspPage.getContent());
                lb1.setText("<b style=\"padding-left:1em\">扫描结果：</b>");

                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);

                ItField it = new ItField(grid);

                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, "单位", "Unit_", 4);
                DoubleField col3 = new DoubleField(grid, "售价", "OriUP_");

                DoubleField col4 = new DoubleField(grid, "数量", "Num_");
                // Tapping a quantity opens getScanDetail for that part so the quantity and price
                // can be edited by hand.
                col4.createUrl((record, url) -> {
                    url.setSite("TWebTran%s.getScanDetail", getTB());
                    url.putParam("uid", uid);
                    url.putParam("partCode", record.getString("PartCode_"));
                });

                grid.addLine().addItem(it, col1, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
            }

        }

        return jspPage;
    }

    /**
     * 删除扫描保存的临时资料
     */
    public IPage deleteone() {
        // Deletes one part's scanned line for a uid and then redirects to confirm instead of
        // rendering its own content.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TWebTran" + getTB() + ".confirm"})) {

            // Reads through the confirm page's buffer, so uid and partCode fall back to the values
            // confirm stored, and the result message written below is the one confirm displays.
            String uid = jspPage.getValue(buff, "uid");
            String partCode = jspPage.getValue(buff, "partCode");

            LocalService svr = new LocalService(this,
                    TradeServices.TAppTranBE.deleteScanOneDetail.id());
            DataRow head = svr.dataIn().head();
            // This service takes the keys UID and PartCode, without the trailing underscore used
            // by the scan and list services.
            head.setValue("UID", uid);
            head.setValue("PartCode", partCode);
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        // The redirect carries no uid; confirm recovers it from its own buffer.
        return new RedirectPage(this, "TWebTran" + getTB() + ".confirm");
    }

    /**
     * 扫描结算
     */
    public IPage confirm() {
        // Settlement page: lists every scanned line for the uid with amounts, links to edit or
        // delete each line, and shows any message left by deleteone.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebTran" + getTB(), getTBName());
        header.setPageTitle("扫描明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);

        UIFooter footer = jspPage.getFooter();
        footer.addButton("继续扫描", String.format("TWebTran%s.scan", getTB()));
        footer.addButton("重选客户", String.format("TWebTran%s", getTB()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TWebTran" + getTB() + ".confirm"})) {

            String uid = jspPage.getValue(buff, "uid");

            LocalService svr = new LocalService(this,
                    TradeServices.TAppTranBE.getTempScanDetail.id());
            DataRow head = svr.dataIn().head();
            head.setValue("UID_", uid);
            // A failed load sets the message but still renders the header and grid from whatever
            // dataOut holds.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            section.addLine("商品扫描明细");
            // 客户名称
            section.addLine("客户名称：" + dataOut.head().getString("CusName_"));

            // 计算金额
            while (dataOut.fetch()) {
                // Amount is computed per row on the page rather than by the service, for example
                // price 2.5 with quantity 4 gives 10.
                dataOut.setValue("OriAmount_",
                        dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_"));
            }
            // fetch leaves the cursor past the last row, so it is rewound before the grid reads
            // the dataset.
            dataOut.first();

            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);

            ItField it = new ItField(grid);

            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "单位", "Unit_", 4);
            DoubleField col3 = new DoubleField(grid, "售价", "OriUP_");
            DoubleField col4 = new DoubleField(grid, "数量", "Num_");
            // Quantity links to getScanDetail with this page's uid and the row's part code.
            col4.createUrl((record, url) -> {
                url.setSite("TWebTran%s.getScanDetail", getTB());
                url.putParam("uid", uid);
                url.putParam("partCode", record.getString("PartCode_"));
            });

            DoubleField col5 = new DoubleField(grid, "金额", "OriAmount_");

            OperaField opera = new OperaField(grid);
            opera.setShortName("").setValue("删除");
            // The delete link goes to deleteone with the same uid and part code, which returns
            // here after deleting.
            opera.createUrl((record, url) -> {
                url.setSite("TWebTran%s.deleteone", getTB());
                url.putParam("uid", uid);
                url.putParam("partCode", record.getString("PartCode_"));
            });

            grid.addLine().addItem(it, col1, col2);
            grid.addLine().addItem(col3, col4).setTable(true);
            grid.addLine().addItem(col5, opera).setTable(true);

            // A message left in the buffer by deleteone is shown once and then cleared, so a
            // refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 手动输入扫描商品的数量
     */
    public IPage getScanDetail() {
        // Edit page for one scanned part: it saves the posted quantity and price when asked, then
        // reloads and shows that part's stored details.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebTran" + getTB(), getTBName());
        header.addLeftMenu("TWebTran" + getTB() + ".scan", "商品扫描");
        header.setPageTitle("商品详情");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TWebTran" + getTB() + ".getScanDetail"})) {

            String uid = jspPage.getValue(buff, "uid");
            String partCode = jspPage.getValue(buff, "partCode");

            // 表单：表（不带按钮）
            UIFormVertical form = jspPage.createForm();
            form.setAction("TWebTran" + getTB() + ".getScanDetail");

            // 处理
            String submit = getRequest().getParameter("opera");
            // Saving is triggered by the presence of the opera parameter; the footer button calls
            // submitForm with this form's id and "modify".
            if (submit != null) {
                LocalService svr = new LocalService(this,
                        TradeServices.TAppTranBE.saveoneSeacDetail.id());
                DataRow headIn = svr.dataIn().head();
                headIn.setValue("UID", uid);
                // Num_ and OriUP_ are passed as the raw request strings, with no parsing or range
                // checks on the page.
                headIn.setValue("Num_", getRequest().getParameter("Num_"));
                headIn.setValue("OriUP_", getRequest().getParameter("OriUP_"));
                headIn.setValue("PartCode", partCode);

                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                } else {
                    jspPage.setMessage("保存成功！");
                }
            }

            // Loaded after any save so the form shows the stored values; this query narrows by
            // both uid and part code.
            LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getScanOneDetail.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("UID_", uid);
            headIn.setValue("PartCode_", partCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet ds = svr.dataOut();
            StringField fdCode = new StringField(form, "商品编号", "PartCode_");
            fdCode.setReadonly(true);
            // The part code shown is the one from the request or buffer, while description, spec
            // and unit come from the service's current row.
            form.current().setValue(fdCode.getField(), partCode);

            StringField fdDesc = new StringField(form, "商品品名", "Desc_");
            fdDesc.setReadonly(true);
            form.current().setValue(fdDesc.getField(), ds.getString("Desc_"));

            StringField fdSpec = new StringField(form, "商品规格", "Spec_");
            fdSpec.setReadonly(true);
            form.current().setValue(fdSpec.getField(), ds.getString("Spec_"));

            StringField fdUnit = new StringField(form, "商品单位", "Unit_");
            fdUnit.setReadonly(true);
            form.current().setValue(fdUnit.getField(), ds.getString("Unit_"));

            DoubleField fdNum = new DoubleField(form, "商品数量", "Num_");
            // Only quantity and price are left editable; the other fields above are read-only.
            form.current().setValue(fdNum.getField(), ds.getDouble("Num_"));

            DoubleField fdOriUP = new DoubleField(form, "商品售价", "OriUP_");
            form.current().setValue(fdOriUP.getField(), ds.getDouble("OriUP_"));

            form.readAll();

            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            // The footer save button submits this form through JavaScript rather than a form
            // submit button.
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

        }

        return jspPage;
    }


    /**
     * 取得业务单据编号，例：AI，OD
     *
     * @return 业务单据编号
     */
    public abstract String getTB();

    /**
     * 取得业务单据名称，例：退货入库，销售出库
     *
     * @return 业务单据名称
     */
    public abstract String getTBName();
}
