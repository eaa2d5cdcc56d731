package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.vcl.UIForm;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 采购进货单
 *
 */
@Component
@Scope("prototype")
@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@LastModified(main = "王明", name = "刘强", date = "2024-04-10")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Imports the chosen lines of an upstream sales order into the current purchase receipt. Every
     * failure writes its message into the searchBCToAB buffer and sends the user back to the
     * getBCDetail page. Only a full success saves the receipt and returns to the modify page.
     */
    private IPage appendBC(AbstractPage jspPage, String[] partCodes)
            throws WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        // 读取进货单头暂存
        try (MemoryBuffer bufModify = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranAB.modify"});
             MemoryBuffer bufSearch = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{this.getUserCode(), "TFrmTranAB.searchBCToAB"});
             TranABRecord abRecord = new TranABRecord(this);
        ) {
            // 读取销售单号，用来判断是否输入了上游销售单号
            String tbNo_BC = jspPage.getValue(bufSearch, "tbNo");
            // A value made only of whitespace counts as no upstream order number.
            if (tbNo_BC.trim().isEmpty()) {
                bufSearch.setValue("msg", "找不到上游销售单号，无法导入上游销售单！");
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }

            // 读取进货单号
            String tbNo_AB = bufModify.getString("tbNo").replace("{}", "");
            // The stored number has "{}" removed before the empty check, so a value made only of
            // that text also counts as empty.
            if ("".equals(tbNo_AB)) {
                bufSearch.setValue("msg", "缓存出错，进货单号为空！");
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }

            // 读取进货单资料
            DataSet dsAB = abRecord.open(tbNo_AB);
            DataRow headAB = dsAB.head();
            // 读取当前的供应商代码
            String supCode = headAB.getString("SupCode_");

            // 是否开启外币权限
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // 是否启用单身仓别
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            // 单据币别
            String currency = headAB.getString("Currency_");
            // 默认币别
            String defCurrency = this.currencyRate.getDefaultCurrency(this);
            StringBuilder msg = new StringBuilder();

            /* 提取上游供应商商品信息开始 */
            // 提取上游销售单数据到 dsBC
            String supCorpNo = getSupCorpNo(supCode);
            // 读取上游销售单
            var svrImport = StockServices.TAppTranAB.Search_ImportFromSupBC.callLocal(
                    this, DataRow.of(
                            "SupCode_", supCode,
                            "CorpNo_", supCorpNo,
                            "TBNo_", tbNo_BC));
            if (svrImport.isFail()) {
                bufSearch.setValue("msg", svrImport.message());
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }
            DataSet dsBC = svrImport.dataOut();
            // 检查是否有未对照商品
            String partError = dsBC.head().getString("PartError");
            // Any text in PartError means some upstream part is unmatched. Its CRLF line breaks
            // become HTML breaks for display.
            if (!partError.trim().isEmpty()) {
                bufSearch.setValue("msg", partError.replaceAll("\r\n", "<br/>"));
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }
            dsBC.first();
            /* 提取上游供应商商品信息结束 */

            /* 即将导入上游销售单商品开始 */
            // 临时资料集
            DataSet cdsTmp = new DataSet();
            for (String item : partCodes) {
                // Each entry holds four backtick-separated fields: supplier part, local part code,
                // upstream sales order number and upstream line number. An entry with fewer than
                // four fields throws an exception.
                String[] arr = item.split("`");
                String supPart = arr[0];
                String partCode = arr[1];
                String supBCNo = arr[2];
                String supBCIt = arr[3];
                // 如果没有找到此商品就跳出
                if (!dsBC.locate("SupBCPartCode_;SupBCNo_;SupBCIt_", supPart, supBCNo, supBCIt)
                        || "".equals(partCode)) {
                    // This check is reached when the upstream line is not found in dsBC or when
                    // the supplier part has no local part code. The whole import stops on the
                    // first such entry.
                    bufSearch.setValue("msg", "存在未对照商品，不允许直接添加");
                    return new RedirectPage(this, "TFrmTranAB.getBCDetail");
                }
                cdsTmp.append();
                cdsTmp.copyRecord(dsBC.current());
            }
            // 定义两个数组，一个是临时表的栏位，一个是进货单的栏位，需要对应
            var memory = new String[]{"PartCode_", "SupBCPartCode_",
                    "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_",
                    "Rate1_", "Num1_", "Unit1_", "GoodUP_",
                    "Discount_", "OriUP_", "UPControl_", "Remark_", "SupBCNo_", "SupBCIt_", "PurNo_", "PurIt_"};
            // memory and defilm are matched by position: memory[i] in the temporary set is copied
            // into defilm[i] of the receipt. This is how SupBCPartCode_ ends up in SupPart_. Both
            // arrays must keep the same length and order.
            var defilm = new String[]{"PartCode_", "SupPart_",
                    "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_",
                    "Rate1_", "Num1_", "Unit1_", "GoodUP_",
                    "Discount_", "OriUP_", "UPControl_", "Remark_", "SupBCNo_", "SupBCIt_", "PurNo_", "PurIt_"};
            // 读取价格
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            // Every part code is registered with the price helper before any price is read in the
            // loop below.
            cdsTmp.forEach(row -> {
                price.prepare(row.getString("PartCode_"));
            });
            cdsTmp.first();
            // Each temporary row either overwrites the receipt line with the same PartCode_,
            // SupBCNo_ and SupBCIt_, or appends a new line. Importing the same upstream line twice
            // therefore updates it rather than duplicating it.
            while (cdsTmp.fetch()) {
                // 定义控制键值并搜索
                if (!dsAB.locate("PartCode_;SupBCNo_;SupBCIt_",
                        cdsTmp.getString("PartCode_"), cdsTmp.getString("SupBCNo_"), cdsTmp.getInt("SupBCIt_")))
                    // 启用追加
                    dsAB.append();
                // 加载后手动赋值
                dsAB.copyRecord(cdsTmp.current(), memory, defilm);
                // The foreign-currency branch runs only when the currency menu is enabled and the
                // receipt currency differs from the default currency. The supplier's quote in that
                // currency then replaces GoodUP_ and OriUP_, and Discount_ is reset to 1.
                if (isOrderMenu && !currency.equals(defCurrency)) {
                    /* 检查有无上游外币报价，否则无法添加 */
                    double oriUP = price.of(dsAB.getString("PartCode_"))
                            .orGetCDPrice(currency, dsAB.getDouble("Num_")).get();
                    // A zero quote counts as no quote. The line's message is collected and the
                    // loop moves on. Because msg is then non-empty, the import returns to
                    // getBCDetail before anything is saved, even if other lines succeeded.
                    if (oriUP == 0) {
                        msg.append(String.format("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！<br/>",
                                dsAB.getString("Desc_") + "," + dsAB.getString("Spec_"), dsAB.getString("PartCode_"),
                                currency));
                        continue;
                    }
                    dsAB.setValue("GoodUP_", oriUP);
                    dsAB.setValue("OriUP_", oriUP);
                    dsAB.setValue("Discount_", 1);
                    // The box price uses the quote for Unit1_ when one exists. Otherwise it is the
                    // unit price times Rate1_, e.g. 2.5 × 12 = 30.
                    dsAB.setValue("BoxOriUP_",
                            price.of(dsAB.getString("PartCode_"))
                                    .orGetCDPrice(currency, dsAB.getDouble("Num_"), dsAB.getString("Unit1_"))
                                    .orElse(oriUP * dsAB.getDouble("Rate1_"))
                    );
                } else {
                    // The default-currency branch uses the same fallback, but it is based on the
                    // OriUP_ copied from the upstream line.
                    dsAB.setValue("BoxOriUP_",
                            price.of(dsAB.getString("PartCode_"))
                                    .orGetCDPrice(dsAB.getDouble("Num_"), dsAB.getString("Unit1_"))
                                    .orElse(dsAB.getDouble("OriUP_") * dsAB.getDouble("Rate1_"))
                    );
                }
                dsAB.setValue("TBNo_", tbNo_AB);
                // It_ follows the record position. An appended line gets the next number, and an
                // updated line keeps its place.
                dsAB.setValue("It_", dsAB.recNo());
                // Any spare quantity above zero marks the whole line as free, and a free line's
                // amount is forced to 0.
                dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                if (dsAB.getBoolean("IsFree_")) {
                    dsAB.setValue("OriAmount_", 0);
                } else {
                    // With the currency menu on, the amount is formatted for the receipt currency,
                    // e.g. 3 × 2.5 = 7.5 before formatting.
                    if (isOrderMenu) {// 进货单如果为外币，则按币别格式化金额
                        dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                    } else {
                        dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                    }
                }
                // When the detail warehouse option is on, each line keeps the warehouse from the
                // upstream data. Otherwise every line takes the head's WHCode_.
                if (cwctrl) {
                    dsAB.setValue("CWCode_", cdsTmp.getString("CWCode_"));
                } else {
                    dsAB.setValue("CWCode_", headAB.getString("WHCode_"));
                }
                dsAB.setValue("Final_", false);
            }
            /* 即将导入销售单商品结束 */
            if (!"".equals(msg.toString())) {
                bufSearch.setValue("msg", msg.toString());
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }

            // 提取上游销售单头信息
            ServiceSign svrBcHead = TradeServices.TAppTranBC.Search_BCToAB.callLocal(this,
                    DataRow.of("SupCode_", supCode, "TBNo_", tbNo_BC));
            if (svrBcHead.isFail()) {
                bufSearch.setValue("msg", svrBcHead.message());
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }
            DataSet dsBCofHead = svrBcHead.dataOut();

            // 如果提取成功，修改进货单的SupBCNo_、FastMail_、Logistics_
            if (!dsBCofHead.eof()) {
                // The head is changed only when the header search returned a row. An empty result
                // still lets the lines be saved.
                headAB.setValue("SupBCNo_", tbNo_BC);
                headAB.setValue("FastMail_", dsBCofHead.getString("FastMail_"));
                headAB.setValue("Logistics_", dsBCofHead.getString("Logistics_"));
            }
            // The receipt is saved once, only after all lines and head fields are set.
            if (!abRecord.modify()) {
                bufSearch.setValue("msg", abRecord.getMessage());
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }

            // The success message goes to the modify buffer because the redirect leads to the
            // modify page.
            bufModify.setValue("msg", "添加成功！");
            return new RedirectPage(this, "TFrmTranAB.modify");
        }
    }

    /**
     * Sends the supplier part codes to the part service so the upstream products are created
     * locally. Only the first backtick field of each entry is used. The result message always
     * returns to getBCDetail.
     */
    private IPage pushToCW(String[] partCodes) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranAB.searchBCToAB"})) {
            DataSet dataIn = new DataSet();
            String supCode = this.getSupCode();
            // The supplier code comes from the form state. An empty code stops the call before any
            // service is reached.
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", "供应商代码为空，请重新进入此页面！");
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }
            dataIn.head().setValue("SupCode_", supCode);
            for (String supPart : partCodes) {
                String[] arr = supPart.split("`");
                dataIn.append();
                dataIn.setValue("Code_", arr[0]);
            }
            ServiceSign svr = PdmServices.TAppPartInfo.AppendFromSup.callLocal(this, dataIn);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "上游商品资料已成功导入！");
            return new RedirectPage(this, "TFrmTranAB.getBCDetail");
        }
    }

    /**
     * 打印商品及箱条码
     *
     * @return IPage
     * @throws DataValidateException
     */
    public IPage printPartBarCode() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // 設定到入口程序
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("打印商品及外箱条码");
        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranAB.print"})) {
            jspPage.addScriptFile("js/TFrmTranAB_printPartBarCode.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("$('.dbgrid td input').css('border','1px solid #eeeeee');");
            });

            // The number is read through the print buffer, so it is remembered for this user
            // between requests.
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws when tbNo is empty, so no service call is made without a number.
            DataValidateException.stopRun("找不到您要的单号，请确认是否存在！", "".equals(tbNo));
            ServiceSign svr = StockServices.TAppTranAB.PrintPartBarCode.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("printBarcode");
            form2.setAction("TFrmTranAB.sendPrintBarcode");
            // These hidden fields are left empty here for the print script to fill before
            // submitting to sendPrintBarcode.
            form2.addHidden("type", "");
            form2.addHidden("code", "");
            form2.addHidden("class", "");
            form2.addHidden("service", "");
            form2.addHidden("exportKey", "");
            DataGrid grid = jspPage.createGrid(form2, dataSet);

            // Each checkbox carries the line's PartCode_. The footer's check-all targets the same
            // name.
            CustomField select = new CustomField(grid, "选择", 2);// 用来放cb的栏
            select.createText((record, html) -> html
                    .print("<input type=\"checkbox\" id=\"checkCode\" name=\"checkCode\" value=\"%s\">",
                            record.getString("PartCode_")));

            // 品名规格
            DescSpecField col = new DescSpecField(grid, "品名规格", "PartCode_");

            // 数量
            DoubleField col2 = new DoubleField(grid, "数量", "Num_", 2);

            // 内部条码, 加上id栏位
            StringField col3 = new StringField(grid, "内部条码", "IDCode_", 4);
            col3.setAlign("center");

            // 条码数量
            StringField col4 = new StringField(grid, "条码数量", "Num_", 4);
            // For this corp number the default label count is 1 instead of the line quantity.
            if ("224023".equals(this.getCorpNo())) {
                col4.createText((record, html) -> html
                        .print("<input type=\"text\" id=\"num%s\" value=\"%s\" onclick=\"this.select()\"/>",
                                record.getString("PartCode_"), 1));
            } else {
                col4.createText((record, html) -> html
                        .print("<input type=\"text\" id=\"num%s\" value=\"%s\" onclick=\"this.select()\"/>",
                                record.getString("PartCode_"), record.getString("Num_")));
            }

            // 外箱条码
            StringField col6 = new StringField(grid, "外箱条码", "BoxCode_", 4);
            col6.setAlign("center");
            // 外箱数量
            StringField col7 = new StringField(grid, "外箱数量", "Num_", 4);
            col7.createText((record, html) -> {
                // The outer box count is rounded up, e.g. 25 / 12 gives 3 boxes.
                double boxCodeNum = Math.ceil(record.getDouble("Num_") / record.getDouble("BoxNum_"));
                html.print("<input type=\"text\" id=\"boxCodeNum%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), Utils.formatFloat("#", boxCodeNum));
            });

            // 包装量
            DoubleField col5 = new DoubleField(grid, "包装量", "BoxNum_", 2);

            // 统一售价
            StringField col888 = new StringField(grid, "统一售价", "ListUP_", 4);
            col888.createText((record, html) -> {
                html.print("<input type=\"text\" id=\"listUP%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), record.getString("ListUP_"));
            });

            // The print button passes the service id, its export key and the client device to
            // printF.
            footer.addButton("打印", String.format("javascript:printF('%s', '%s', '%s');", svr.id(),
                    svr.getExportKey(), this.getClient().getDevice()));
            footer.addButton("重置", "javascript:location.reload();");
            footer.setCheckAllTargetId("checkCode");

            // 合计数量
            double totalNum = 0, totalBoxCodeNum = 0;
            while (dataSet.fetch()) {
                totalNum += dataSet.getDouble("Num_");
                // The total uses the same rounding per line, so it matches the sum of the box
                // counts shown by default.
                totalBoxCodeNum += Math.ceil(dataSet.getDouble("Num_") / dataSet.getDouble("BoxNum_"));
            }
            // 操作提示
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("请选择要打印的条码：");
            section1.addLine(String.format(
                    "<input id=\"idCode\" type=\"radio\" name=\"barcode\" value=\"idCode\" checked=\"checked\"/><label for=\"idCode\">内盒条码清单</label>合计数量：%s",
                    totalNum));
            section1.addLine(String.format(
                    "<input id=\"boxCode\" type=\"radio\" name=\"barcode\" value=\"boxCode\"/><label for=\"boxCode\">外箱条码清单</label>合计数量：%s",
                    totalBoxCodeNum));
        }
        return jspPage;
    }

    // 查询进货单商品价格表
    public IPage searchABOutUP() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // 設定到入口程序
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("查询进货价格表");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询进货单商品价格表");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranAB.searchABOutUP"})) {

            // The number is read through this page's own buffer key, separate from the print and
            // modify buffers.
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("找不到您要的单据编号，请确认是否存在！", "".equals(tbNo));

            ReportOptions report = new ReportOptions(this);
            // 进货价显示
            boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;
            // 批发价显示
            boolean showWholesaleUP = report.getShowWholesaleUP() != TUserUPControl.upHide;
            // 零售价显示
            boolean showOutUP = report.getShowOutUP() != TUserUPControl.upHide;
            // 出厂价显示
            boolean showBottomUP = report.getShowBottomUP() != TUserUPControl.upHide;

            ServiceSign svr = StockServices.TAppTranAB.Search_ABOutUP.callLocal(this, DataRow.of("TBNo_", tbNo));
            // On failure the message is shown, but the grid is still built from whatever dataOut
            // holds.
            if (svr.isFail())
                jspPage.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            StringField it = new StringField(grid, "序号", "It_", 2);
            it.setAlign("center");// 置中
            it.setShortName("");// 短标题

            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setWidth(8);
            col1.setShortName("");// 短标题

            StringField col5 = new StringField(grid, "单位 ", "Unit_", 2);
            col5.setAlign("center");// 置中

            DoubleField col2 = new DoubleField(grid, "进货价 ", "InUP_", 2);
            DoubleField col3 = new DoubleField(grid, "本次进价 ", "OriUP_", 2);
            DoubleField col4 = new DoubleField(grid, "出厂价 ", "OutUP_", 2);
            DoubleField col6 = new DoubleField(grid, "批发价 ", "OutUP2_", 2);
            DoubleField col7 = new DoubleField(grid, "零售价 ", "ListUP_", 2);
            StringField col8 = new StringField(grid, "备注 ", "Remark_", 8);
            // 设置显示
            if (!showInUP) {
                // A width of 0 hides a column. The purchase price setting hides both InUP_ and
                // this receipt's OriUP_.
                col2.setWidth(0);
                col3.setWidth(0);
            }
            if (!showBottomUP)
                col4.setWidth(0);
            if (!showWholesaleUP)
                col6.setWidth(0);
            if (!showOutUP)
                col7.setWidth(0);
            // On phones the columns are regrouped into stacked lines. Other clients keep the
            // default grid layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col7).setTable(true);
                grid.addLine().addItem(col6, col4).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }
        }
        return jspPage;
    }

}
