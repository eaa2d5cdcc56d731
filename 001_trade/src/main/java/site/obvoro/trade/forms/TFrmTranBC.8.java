package site.obvoro.trade.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.google.gson.Gson;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Component
@Scope("prototype")
@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@LastModified(main = "王伟", name = "赵强", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    // 根据销售订单生成销售单
    public IPage appendODToBC() throws CusNotFindException {
        String ordNo, tbNo_OD;
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader Header = jspPage.getHeader();
        Header.addLeftMenu("TFrmTranOD", "销售订单");
        Header.addLeftMenu("TFrmTranOD.modify", "查看销售订单");
        Header.setPageTitle("生成销售单");

        UIFooter Footer = jspPage.getFooter();
        Footer.setCheckAllTargetId("chkPartCode");
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 填写表单的说明文件
        {
            {
                UISheetHelp sheet = new UISheetHelp(toolbar);
                sheet.getLines().add("销售订单生成销售单");
            }
        }


        // Both the buffer and the order record are closed when the block ends, so they must not be
        // used after it; the page itself is returned afterwards.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.appendODToBC");
             TFrmTranODRecord objOD = new TFrmTranODRecord(this)) {
            jspPage.addScriptFile("js/ord/bc/TFrmTranBC_selectODToBC-1.js");
            jspPage.addScriptCode(html -> html.print("page_main();"));

            ordNo = jspPage.getValue(buff, "ordNo");
            // The order number is placed inside a single-quoted JS string within an href, so it is
            // passed through toJsLiteral first instead of being inserted raw.
            Footer.addButton("生成销售单", String.format("javascript:addTBNo('%s')", toJsLiteral(ordNo)));

            // 查询销售订单数据
            DataSet dsOD = objOD.open(ordNo);
            String cusCode = dsOD.head().getString("CusCode_");
            // The customer code is saved to the buffer so later requests in this form can read it
            // without reopening the order.
            buff.setValue("cusCode", cusCode);

            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.appendODToBC")
                    .buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);
            search.templateId(this.getClass().getSimpleName() + "_appendODToBC_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getString("库存状态", "StockStatus_")
                    .toMap("0", "全部显示")
                    .toMap("1", "库存充足")
                    .toMap("2", "库存不足")));
            search.dataRow().setValue("StockStatus_", "0");
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            ReportOptions report = new ReportOptions(this);
            // A customer missing from the cache throws CusNotFindException instead of rendering
            // with no price-control level; the short name above falls back to the code itself.
            CusInfoEntity.OutUPLevelEnum upControl = cusList.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
            TUserUPControl upControlEnum = report.getUpControl(upControl);
            search.addBlock(formStyle.getString("出货客户", "CusName").readonly(true));
            search.dataRow().setValue("CusName", cusName);
            buff.setValue("CusName", cusName);
            search.addBlock(formStyle.getString("单据编号", "tbNo_OD").readonly(true));
            search.dataRow().setValue("tbNo_OD", ordNo);
            search.buffer().setValue("tbNo_OD", ordNo);

            // 此处需调用，以取得条件输入值
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 根据条件查询数据
            tbNo_OD = search.dataRow().getString("tbNo_OD");
            DataRow headIn = new DataRow();
            // Empty order number or customer code is left out of the query head so the service
            // does not filter on a blank value.
            if (!"".equals(tbNo_OD)) {
                headIn.setValue("TBNo_", tbNo_OD);
            }
            if (!"".equals(cusCode)) {
                headIn.setValue("CusCode_", cusCode);
            }
            ServiceSign svr = TradeServices.TAppTranOD.SearchODToBC.callLocal(this, headIn);
            // A failed service call only shows its message; the page still renders a grid from
            // whatever dataOut holds.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // 生成动态表格
            {
                // 根据库存状态过滤
                int stockStatus = search.dataRow().getInt("StockStatus_");
                // The eof check avoids entering the filter on an empty result, and status 0
                // ("全部显示") skips filtering entirely.
                if (!dataOut.eof() && stockStatus > 0) {
                    // Rows are deleted while iterating; this relies on DataSet.delete keeping
                    // fetch positioned so the next row is not skipped. Status 1 keeps rows where
                    // ordered quantity is at most stock, status 2 keeps rows where it exceeds
                    // stock; 0 keeps everything.
                    while (dataOut.fetch()) {
                        if (stockStatus == 1) { //库存充足
                            if (dataOut.getDouble("OrdNum_") > dataOut.getDouble("Stock")) {
                                dataOut.delete();
                            }
                        } else { //库存不足
                            if (dataOut.getDouble("OrdNum_") <= dataOut.getDouble("Stock")) {
                                dataOut.delete();
                            }
                        }
                    }
                }

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // The page size of 1000 keeps an order's lines on one page, so the footer's
                // select-all checkbox covers all of them.
                grid.getPages().setPageSize(1000);
                // 加入选择栏
                AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                // The checkbox value packs order number, item number and pending quantity joined
                // by backticks; the page script that builds the sales document splits on that
                // character, so none of the three fields may contain a backtick.
                select.createText(((dataSet, output) -> output.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>",
                        dataSet.getString("TBNo_"),
                        dataSet.getString("It_"),
                        dataSet.getString("WaitNum"))));
                AbstractField it = new ItField(grid);
                DateField col1 = new DateField(grid, "计划交期", "OutDate_");
                // 订购单号
                TBLinkField col2 = new TBLinkField(grid, "订购单号", "TBNo_");
                // 项次
                StringField col3 = new StringField(grid, "单序", "It_", 3);
                col3.setAlign("center");
                // 名称规格
                AbstractField col4 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
                // 包装量
                new DoubleField(grid, "包装量", "Rate1_", 4);
                new DoubleField(grid, "件数", "Num1_", 2);
                // 单位
                StringField col5 = new StringField(grid, "单位", "Unit_", 3);
                //有勾选可用库存参数展示可用库存，否则展示库存量
                boolean avaiStockOption = AvailableStockOption.isOn(this);
                AbstractField col6;
                if (avaiStockOption) {
                    col6 = new DoubleField(grid, "可用库存", "Stock", 4);
                } else {
                    col6 = new DoubleField(grid, "库存量", "Stock", 4);
                }
                DoubleField col7 = new DoubleField(grid, "订单数量", "OrdNum_", 4);
                DoubleField col8 = new DoubleField(grid, "待出数量", "WaitNum", 4);
                col8.setReadonly(false);
                col8.getEditor().setOnUpdate("onGridEdit()");
                AbstractField col16 = new BooleanField(grid, "赠品", "IsFree_", 3);
                AbstractField col9 = new DoubleField(grid, "销售价", "OriUP_", 3);
                AbstractField col10 = new DoubleField(grid, "金额", "OriAmount_", 3);
                // Under the hide level the price and amount columns stay in the grid with zero
                // width, so the data is still in the rows but not shown.
                if (upControlEnum == TUserUPControl.upHide) {
                    col9.setWidth(0);
                    col10.setWidth(0);
                }
                //备注行
                new StringField(grid.getLine(1), "", "blank");
                StringField col11 = new StringField(grid.getLine(1), "管理编号", "ManageNo_", 4);
                AbstractField col20 = new StringField(grid.getLine(1), "备注", "BRemark", 10);
                // The blank first cell spans three columns so the management number lines up under
                // the product description column.
                grid.getLine(1).getCell(1).setColSpan(3);
                // The remark cell spans every master-line column except the two taken by the blank
                // cell, so this must run after all master-line fields are added; adding a column
                // later would leave the remark line too short.
                grid.getLine(1).getCell(2).setColSpan(grid.getMasterLine().getFields().size() - 2);
                OperaField opera2 = new OperaField(grid);
                {
                    opera2.setWidth(3);
                    opera2.setField("opera2");
                    opera2.setValue("备注");
                    opera2.setName("备注");
                    opera2.setShortName("");
                    // The link toggles the remark line whose id is built from the record number
                    // plus "_1", matching the second grid line (getLine(1)).
                    opera2.createUrl(((dataSet, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", dataSet.dataSet().recNo()))));
                }
                // 扩展
                // 已出货量
                AbstractField col12 = new DoubleField(grid.getExpender(), "已出货量", "OutNum_", 4);
                // 可出数量
                AbstractField col13 = new DoubleField(grid.getExpender(), "可出数量", "Num_", 4);
                // 商品编号
                AbstractField col14 = new StringField(grid.getExpender(), "商品编号", "PartCode_", 4);
                // 订购日期
                AbstractField col15 = new DateField(grid.getExpender(), "订购日期", "TBDate_");
                // 赠品数量
                AbstractField col17 = new DoubleField(grid.getExpender(), "赠品数量", "OrdSpareNum_", 4);
                // 标准价
                AbstractField col18 = new DoubleField(grid.getExpender(), "标准价", "GoodUP_", 4);
                // 折数
                AbstractField col19 = new DoubleField(grid.getExpender(), "折数", "Discount_", 4);
                //提成比例
                if ("214001".equals(getCorpNo())) {
                    new DoubleField(grid.getExpender(), "提成比例", "SalesScale_", 3);
                }
                ExpendField expender2 = new ExpendField(grid, "操作", "expend", 3);
                expender2.setShortName("");
                // On phones the grid is rebuilt as stacked two-column lines, with the expander
                // hiding the less-used ones; the pending quantity becomes a text input carrying
                // order number and item number as JSON so the phone script can identify the row.
                if (getClient().isPhone()) {
                    col8.createText((dataSet, output) -> {
                        String input = "<input type='text' role='WaitNum' value='%s' data-wait_num_='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        Map<String, String> map = new HashMap<>();
                        map.put("TBNo_", dataSet.getString("TBNo_"));
                        map.put("It_", dataSet.getString("It_"));
                        output.println(input, dataSet.getString(col8.getField()), new Gson().toJson(map));
                    });
                    grid.addLine().addItem(it, select, col4, expender2);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col1, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col19, col9).setTable(true);
                    grid.addLine().addItem(col10, col5).setTable(true);
                    grid.addLine().addItem(col11).setTable(true);
                    grid.addLine().addItem(col15, col18).setTable(true).setExpender(expender2);
                    grid.addLine().addItem(col12, col13).setTable(true).setExpender(expender2);
                    grid.addLine().addItem(col16, col17).setTable(true).setExpender(expender2);
                    grid.addLine().addItem(col14).setTable(true).setExpender(expender2);
                    grid.addLine().addItem(col20).setTable(true).setExpender(expender2);
                } else {
                    //备注或管理编号不为空时才显示备注行
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("BRemark")) || !"".equals(line.dataSet().getString("ManageNo_")));
                    });
                }
            }
        } // MemoryBuffer
        return jspPage;
    }

    private static String toJsLiteral(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' || ch == '.')
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

}
