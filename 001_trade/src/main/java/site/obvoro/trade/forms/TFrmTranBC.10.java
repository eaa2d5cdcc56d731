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
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.pdm.ui.PartClassField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Sales order form pages that work on the order held in the user's "TFrmTranBC.modify" buffer:
 * stock check, product replacement and barcode printing.
 */
@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    // 库存检查
    public IPage stockCheck() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("库存检查");

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("当前页面主要用于检测销售单中可用库存为零的商品");

        // Uses the same buffer key as the modify page, so tbNo and partCode are the values that
        // page stored, and "msg" written here is shown there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });

            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty tbNo means the buffer no longer holds the order, so the page stops here
            // instead of downloading a blank order number.
            DataValidateException.stopRun("缓存过期，请重新操作！", "".equals(tbNo));
            // 下载销售单明细
            ServiceSign svr1 = TradeServices.TAppTranBC.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataSet dsBC = svr1.dataOut();

            // 检查商品库存
            DataSet dataIn = new DataSet();
            // Sends one row per detail line (It_, part, warehouse), so stock is looked up per line
            // rather than per part.
            while ((dsBC.fetch())) {
                dataIn.append().setValue("It_", dsBC.getInt("It_")).setValue("PartCode_", dsBC.getString("PartCode_"))
                        .setValue("CWCode_", dsBC.getString("CWCode_"));
            }
            ServiceSign svr2 = TradeServices.TAppTranBC.GetWHCodeStock.callLocal(this, dataIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet dataOut = svr2.dataOut();

            // 删除可用库存量大于零的记录
            dataOut.first();
            // Keeps only lines whose available stock is zero or negative. Each kept row is filled
            // with the order's display fields by matching It_. The stock value is also written
            // back onto the detail line in dsBC.
            while (dataOut.fetch()) {
                if (dataOut.getDouble("CurStock_") > 0) {
                    dataOut.delete();
                } else {
                    // A stock row whose It_ is not in the order is kept, but without the copied
                    // order fields.
                    if (dsBC.locate("It_", dataOut.getInt("It_"))) {
                        dataOut.copyRecord(dsBC.current(), new String[] { "PartCode_", "Desc_", "Spec_", "CWCode_",
                                "Rate1_", "Num1_", "GoodUP_", "Discount_", "OriUP_", "OriAmount_", "IsFree_",
                                "OutNum_", "Num_" });
                        dsBC.setValue("CurStock_", dataOut.getDouble("CurStock_"));
                    }
                }

            }
            // The cursor is moved back to the start after the deletions, so eof() here means no
            // zero-stock line remains.
            dataOut.first();
            if (dataOut.eof()) {
                jspPage.setMessage("当前没有库存小于或等于0的商品！");
            }

            // 生成表单
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form1");
            acform.setAction("TFrmTranBC.stockCheck");

            // 删除
            footer.addButton("删除", String.format("javascript:submitForm('%s','delete')", acform.getId()));
            footer.setCheckAllTargetId("checkPartCode");

            DataGrid grid = jspPage.createGrid(acform, dataOut);

            CustomField select = new CustomField(grid, "选择", 2);
            select.setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // The checkbox value is the line number It_, not the part code, so deletion
                // removes exact lines even when a part appears twice.
                html.print("<input type=\"checkbox\" name=\"checkPartCode\"value=\"%s\"/>", record.getString("It_"));
            });

            StringField it = new StringField(grid, "序", "It_", 1);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setWidth(8);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "仓别 ", "CWCode_", 2);
            DoubleField col3 = new DoubleField(grid, "仓储量 ", "CurStock_", 2);
            DoubleField col4 = new DoubleField(grid, "包装量 ", "Rate1_", 2);
            DoubleField col5 = new DoubleField(grid, "件数 ", "Num1_", 2);
            DoubleField col6 = new DoubleField(grid, "数量 ", "Num_", 2);
            DoubleField col7 = new DoubleField(grid, "标准价 ", "GoodUP_", 2);
            DoubleField col8 = new DoubleField(grid, "折数 ", "Discount_", 2);
            DoubleField col9 = new DoubleField(grid, "单价 ", "OriUP_", 2);
            DoubleField col10 = new DoubleField(grid, "金额 ", "OriAmount_", 2);
            BooleanField col11 = new BooleanField(grid, "赠品 ", "IsFree_", 1);
            DoubleField col12 = new DoubleField(grid, "已出数量 ", "OutNum_", 2);

            // Data Operation;
            String delete = getRequest().getParameter("opera");
            // Any non-empty opera triggers deletion, because this form posts only one action.
            if ((delete != null) && (!"".equals(delete))) {
                String[] its = getRequest().getParameterValues("checkPartCode");
                if (its != null) {
                    for (String item : its) {
                        // Each ticked It_ is looked up in the downloaded order. Values not found
                        // are ignored.
                        if (dsBC.locate("It_", item)) {
                            dsBC.delete();
                        }
                    }

                    // 保存修改后的销售单
                    DataSet dataIn2 = new DataSet();
                    dataIn2.head().copyValues(dsBC.head());
                    // The header total is rebuilt from the remaining lines. For example, lines of
                    // 100 and 50 with the 50 line deleted give a TOriAmount_ of 100.
                    double TOriAmount = 0;
                    dsBC.first();
                    while (dsBC.fetch()) {
                        dataIn2.append();
                        dataIn2.copyRecord(dsBC.current());
                        TOriAmount += dsBC.getDouble("OriAmount_");
                    }
                    dataIn2.head().setValue("TOriAmount_", TOriAmount);
                    // The whole order, head plus remaining lines, is posted through modify. The
                    // deleted lines are simply absent.
                    ServiceSign svr3 = TradeServices.TAppTranBC.modify.callLocal(this, dataIn2);
                    if (svr3.isFail()) {
                        jspPage.setMessage(svr3.message());
                        return jspPage;
                    }
                    // The message goes into the shared buffer because the redirect discards this
                    // page's own message.
                    buff.setValue("msg", "小于或等于0的商品库存删除成功！");
                    return new RedirectPage(this, "TFrmTranBC.modify");
                }
                // Reached only when a delete was posted with no boxes ticked.
                jspPage.setMessage("请选择需要删除的商品！");
            }

            // 检查客户端系统
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, select, col1);
                grid.addLine().addItem(col2, col11).setTable(true);
                grid.addLine().addItem(col6, col5).setTable(true);
                grid.addLine().addItem(col8, col10).setTable(true);
                grid.addLine().addItem(col9, col7).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col12).setTable(true);
            }
        }
        return jspPage;
    }

    // 商品替用
    public IPage productReplace() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("商品替用");

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请选择您想要替换的商品。");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String partCode = jspPage.getValue(buff, "partCode");// 商品编码

            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("缓存过期，请重新操作！", "".equals(tbNo));
            ServiceSign svr1 = TradeServices.TAppTranBC.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dsBC = svr1.dataOut();
            // Reads the customer code from the order head, so replacement candidates can be priced
            // for this customer.
            DataRow record = svr1.dataOut().head();

            // 找出修改商品的仓别
            String cwCode = "";
            // Uses the warehouse of the first line with this part. If the part is not on the
            // order, cwCode stays empty.
            if (dsBC.locate("PartCode_", partCode)) {
                cwCode = dsBC.getString("CWCode_");
            }
            // 查询可替用的商品
            ServiceSign svr2 = TradeServices.TAppTranOD.getPartCodeReplace.callLocal(this,
                    DataRow.of("CWCode_", cwCode, "PartCode_", partCode, "CusCode_", record.getString("CusCode_")));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet dataSet = svr2.dataOut();

            // 生成表单
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form1");
            acForm.setAction("TFrmTranBC.productReplace");

            footer.addButton("替用", String.format("javascript:submitForm('%s', 'modify')", acForm.getId()));

            DataGrid grid = jspPage.createGrid(acForm, dataSet);

            CustomField select = new CustomField(grid, "选择", 2);
            select.setAlign("center").setShortName("");
            // The radio value is the candidate's Code_, which becomes newCode on submit.
            select.createText((rs, html) -> html.print(
                    "<input type=\"radio\" id=\"radioCode\" name=\"radioCode\" value=\"%s\"/>", rs.getString("Code_")));

            StringField col1 = new StringField(grid, "商品品牌 ", "Brand_", 3);
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "Code_");
            col2.setShortName("");
            PartClassField col3 = new PartClassField(grid, "商品类别 ", "Class1_", 6);
            DoubleField col4 = new DoubleField(grid, "总库存 ", "Stock_", 2);
            DoubleField col5 = new DoubleField(grid, "标准价 ", "GoodUP_", 2);
            DoubleField col6 = new DoubleField(grid, "折数 ", "Discount_", 2);
            DoubleField col7 = new DoubleField(grid, "单价 ", "OriUP_", 2);
            RadioField col8 = new RadioField(grid, "单价受控 ", "UPControl_", 7);
            col8.add("允许代理商、专卖店修改售价", "不允许代理商、专卖店修改售价");
            StringField col9 = new StringField(grid, "单位 ", "Unit_", 2);
            // Data Operator
            String modify = getRequest().getParameter("opera");
            // A "modify" post with no radio selected shows a prompt and redraws the list instead
            // of saving.
            if ("modify".equals(modify)) {
                String newCode = getRequest().getParameter("radioCode");
                if ((newCode == null) || ("".equals(newCode))) {
                    jspPage.setMessage("请先选择一个替用的商品！");
                } else {
                    // The already downloaded order and candidate list are passed on, so the save
                    // step does not query them again.
                    return productReplaceSave(dsBC, dataSet, cwCode, newCode);
                }
            }

            // 检查客户系统
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, col2);
                grid.addLine().addItem(col1, col9).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col5, col7).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            // 若不为空则显示错误信息
            String msg = jspPage.getValue(buff, "msg");
            // Shows a message left by a failed productReplaceSave, then clears it so it appears
            // only once.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    // 保存替用商品
    public IPage productReplaceSave(DataSet dsBC, DataSet dataSet, String cwCode, String newCode) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            // The part being replaced is read again from the shared buffer, so it matches the code
            // used to build the candidate list.
            String partCode = buff.getString("partCode");

            dataSet.first();
            // Only the candidate whose Code_ equals newCode is applied. It overwrites the first
            // order line that has the old part code.
            while (dataSet.fetch()) {
                // 只取所选替用商品的资料
                if (newCode != null && newCode.equals(dataSet.getString("Code_"))
                        && dsBC.locate("PartCode_", partCode)) {
                    dsBC.setValue("Desc_", dataSet.getString("Desc_"));
                    dsBC.setValue("Spec_", dataSet.getString("Spec_"));
                    dsBC.setValue("PartCode_", newCode);
                    dsBC.setValue("Unit_", dataSet.getString("Unit_"));
                    // The line keeps the warehouse of the original line.
                    dsBC.setValue("CWCode_", cwCode);
                    dsBC.setValue("Unit1_", dataSet.getString("Unit1_"));
                    dsBC.setValue("Rate1_", dataSet.getString("Rate1_"));
                    dsBC.setValue("Discount_", dataSet.getString("Discount_"));
                    dsBC.setValue("UPControl_", dataSet.getString("UPControl_"));
                    dsBC.setValue("CurStock_", dataSet.getString("Stock_"));
                }
            }
            // The order is posted even if no candidate matched. In that case it goes out
            // unchanged.
            ServiceSign svr = TradeServices.TAppTranBC.modify.callLocal(this, dsBC);
            if (svr.isFail()) {
                // On failure the message is kept in the buffer and the user is sent back to the
                // replacement page, which shows it once.
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBC.productReplace");
            }
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    /**
     * 产品条码 打印
     *
     * @return IPage
     * @throws DataValidateException
     */
    public IPage printPartBarCode() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("打印商品及外箱条码");

        UIFooter footer = jspPage.getFooter();
        // Reads from the "TFrmTranBC.print" buffer, not the modify one, so tbNo here must be
        // stored under that key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.print")) {
            jspPage.addScriptFile("js/TFrmTranBC_printPartBarCode.js");
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });

            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("缓存过期，请重新操作！", "".equals(tbNo));
            ServiceSign svr = TradeServices.TAppTranBC.PrintPartBarCode.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataSet = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("printBarcode");
            form2.setAction("TFrmTranBC.sendPrintBarcode");
            // These hidden fields start empty. They are kept in the printBarcode form, which
            // submits to sendPrintBarcode.
            form2.addHidden("type", "");
            form2.addHidden("code", "");
            form2.addHidden("class", "");
            form2.addHidden("service", "");
            form2.addHidden("exportKey", "");

            DataGrid grid = jspPage.createGrid(form2, dataSet);
            CustomField select = new CustomField(grid, "选择", 2);
            select.createText((record, html) -> {
                // The checkbox value is the part code. The input ids below append the same part
                // code, so one input can be matched to its checkbox.
                html.print("<input type=\"checkbox\" id=\"checkCode\" name=\"checkCode\" value=\"%s\">",
                        record.getString("PartCode_"));
            });
            new DescSpecField(grid, "品名规格", "PartCode_");
            new DoubleField(grid, "数量", "Num_", 2);
            StringField col3 = new StringField(grid, "内部条码", "IDCode_", 4);
            col3.setAlign("center");
            StringField col4 = new StringField(grid, "条码数量", "Num_", 4);
            col4.createText((record, html) -> {
                html.print(
                        "<input type=\"text\" id=\"num%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), record.getString("Num_"));
            });
            StringField col5 = new StringField(grid, "外箱条码", "BoxCode_", 4);
            col5.setAlign("center");
            StringField col6 = new StringField(grid, "外箱数量", "Num_", 4);
            col6.createText((record, html) -> {
                // With no pack size set, the whole quantity counts as one box. Otherwise boxes are
                // rounded up, so Num_ 25 with BoxNum_ 10 gives 3 outer labels.
                double boxNum = record.getDouble("BoxNum_");
                if (boxNum == 0) {
                    boxNum = record.getDouble("Num_");
                }
                double boxCodeNum = Math.ceil(record.getDouble("Num_") / boxNum);
                html.print("<input type=\"text\" id=\"boxCodeNum%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), Utils.formatFloat("#", boxCodeNum));
            });
            new DoubleField(grid, "包装量", "BoxNum_", 2);
            StringField col8 = new StringField(grid, "统一售价", "ListUP_", 4);
            col8.createText((record, html) -> {
                html.print(
                        "<input type=\"text\" id=\"listUP%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), record.getString("ListUP_"));
            });

            // The print call gets the service id, export key and client device, so the printout
            // can be tied to this query's result.
            footer.addButton("打印",
                    String.format("javascript:printF('%s', '%s', '%s');", svr.id(), svr.getExportKey(), getClient().getDevice()));
            footer.addButton("重置", "javascript:location.reload();");
            footer.setCheckAllTargetId("checkCode");

            // These totals use the same box rule as the grid column, so the summary matches the
            // per-row figures.
            double totalNum = 0;
            double totalBoxCodeNum = 0;
            while (dataSet.fetch()) {
                totalNum += dataSet.getDouble("Num_");
                // 未设包装量时按整单一箱计算
                double boxNum = dataSet.getDouble("BoxNum_");
                if (boxNum == 0) {
                    boxNum = dataSet.getDouble("Num_");
                }
                totalBoxCodeNum += Math.ceil(dataSet.getDouble("Num_") / boxNum);
            }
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
}
