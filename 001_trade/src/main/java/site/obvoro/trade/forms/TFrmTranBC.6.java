package site.obvoro.trade.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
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

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    public IPage selectODToBC() throws CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("从销售订单");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入", "javascript:addTBNo()");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.getLines().add("从销售订单导入");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.selectODToBC")) {
            jspPage.addScriptFile("js/ord/bc/TFrmTranBC_selectODToBC-1.js");
            jspPage.addScriptCode(html -> {
                html.print("page_main();");
                html.print("setFocusSelect('SearchText_');");
            });

            // 获取出货客户
            String cusCode = jspPage.getValue(buff, "cusCode");
            // Without a customer code the page cannot look up the customer, so it stops here. The
            // code comes from the per-user buffer, so opening the page directly without that
            // buffer shows this message.
            if (Utils.isEmpty(cusCode)) {
                jspPage.setMessage("客户代码缓存为空，请重新进入此页面添加订单明细");
                return jspPage;
            }

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.selectODToBC").buffer(buff).dataRow(new DataRow()).strict(false);
            // Hidden by default on phones. On other clients the optional search fields are shown,
            // and a separate template id is used.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectODToBC_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectODToBC_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));

            // 出货客户
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            ReportOptions report = new ReportOptions(this);
            // An unknown customer code raises CusNotFindException instead of carrying on. The
            // customer's price level sets whether prices are hidden further down.
            CusInfoEntity.OutUPLevelEnum outUPLevel = cusList.get(cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode))
                    .getOutUPLevel_();
            TUserUPControl upControl = report.getUpControl(outUPLevel);
            search.addBlock(formStyle.getString("出货客户", "CusName").readonly(true));
            search.dataRow().setValue("CusName", cusName);
            buff.setValue("CusName", cusName);

            // 单号起始
            search.addBlock(formStyle.getDate("单号起始", "TBDate_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // For these two company numbers, the start date defaults to the first day of the month
            // four months back. Everyone else defaults to the first day of the current month.
            // Either default can be replaced by submitted or stored values in readAll below.
            if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {
                search.dataRow().setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -4).toMonthBof().getDate());
            } else {
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            }

            // 单号截止
            search.addBlock(formStyle.getDate("单号截止", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            // 收货客户
            search.addBlock(formStyle.getCodeName("收货客户", "RecCode_", DialogConfig.showCusDialog()).placeholder("请点击获取收货客户")).display(display);

            // 单据编号
            search.addBlock(formStyle.getString("单据编号", "tbNo_OD"));

            // 商品类别
            search.addBlock(formStyle.getString("商品类别", "partClass").dialog(DialogConfig.showProductClassDialog()).readonly(true)).display(display);

            // 库存状态
            search.addBlock(formStyle.getString("库存状态", "StockStatus_").toMap("0", "全部显示").toMap("1", "库存充足").toMap("2",
                    "库存不足")).display(display);

            search.dataRow().setValue("StockStatus_", "0");

            // 待出数量为0不显示
            search.addBlock(formStyle.getBoolean("待出数量为0不显示", "WaitNum"));
            search.dataRow().setValue("WaitNum", true);

            // 库存数量为0不显示
            search.addBlock(formStyle.getBoolean("库存数量为0不显示", "isStockEqZero"));
            search.dataRow().setValue("isStockEqZero", false);

            // Defaults are set before loadConfig and readAll, so stored settings and submitted
            // values take priority over them.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            String tbNo_OD = search.dataRow().getString("tbNo_OD");
            String dateFrom = search.dataRow().getString("TBDate_From");
            String dateTo = search.dataRow().getString("TBDate_To");
            String recCode = search.dataRow().getString("RecCode_");
            String partClass = search.dataRow().getString("partClass");

            // Both dates are plain strings of the same length, so a mismatch means exactly one of
            // them was cleared. Empty both to drop the date filter; filling only one is rejected
            // here rather than sent as a half-open range.
            if (dateFrom.length() != dateTo.length()) {
                jspPage.setMessage("请输入起始日期或截止日期！");
                return jspPage;
            }

            // 组装查询条件
            DataRow headIn = new DataRow();
            // WaitNum and isStockEqZero are always passed as strings. The other filters are added
            // only when they are non-empty, so empty inputs add no condition.
            headIn.setValue("WaitNum", search.dataRow().getString("WaitNum"));
            headIn.setValue("isStockEqZero", search.dataRow().getString("isStockEqZero"));
            // If one date is present, the earlier length check guarantees the other is too.
            if (!"".equals(dateFrom)) {
                headIn.setValue("TBDate_From", dateFrom);
                headIn.setValue("TBDate_To", dateTo);
            }
            if (!"".equals(tbNo_OD))
                headIn.setValue("TBNo_", tbNo_OD);
            if (!"".equals(cusCode))
                headIn.setValue("CusCode_", cusCode);
            if (!"".equals(recCode))
                headIn.setValue("RecCode_", recCode);
            if (!"".equals(partClass))
                headIn.setValue("partClass", partClass);
            String searchText = search.dataRow().getString("SearchText_");
            if (!"".equals(searchText))
                headIn.setValue("SearchText_", searchText);

            // 查询可导入的销售订单
            ServiceSign svr = TradeServices.TAppTranOD.SearchODToBC.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            int stockStatus = search.dataRow().getInt("StockStatus_");
            // The stock filter runs on the returned rows, not in the service. Value 1 keeps rows
            // where the ordered quantity is at most the stock, and 2 keeps rows where it is
            // greater. For example, OrdNum_ 10 against Stock 8 is kept only under 2. Value 0, or
            // an empty result, skips the loop.
            if (!dataOut.eof() && stockStatus > 0) {
                // A removed row is skipped with continue, and fetch moves on from the cursor
                // position that delete leaves. Stepping the cursor inside the loop as well would
                // risk skipping rows.
                while (dataOut.fetch()) {
                    if (stockStatus == 1) {
                        if (dataOut.getDouble("OrdNum_") > dataOut.getDouble("Stock")) {
                            dataOut.delete();
                            continue;
                        }
                    } else {
                        if (dataOut.getDouble("OrdNum_") <= dataOut.getDouble("Stock")) {
                            dataOut.delete();
                            continue;
                        }
                    }
                }
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 选择
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Each checkbox value packs five fields joined by backticks, in this order: order
                // number, line number, pending quantity, delivery type and address code. The
                // script that adds selected lines splits on this order, so the order and separator
                // must not change.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s`%s`%s\"/>", record.getString("TBNo_"), record.getString("It_"), record.getString("WaitNum"), record.getString("RDCode_"), record.getString("AddressCode_"));
            });
            AbstractField it = new ItField(grid);

            // 计划交期
            DateField col1 = new DateField(grid, "计划交期", "OutDate_");

            TBLinkField col2 = new TBLinkField(grid, "订购单号", "TBNo_");

            StringField col3 = new StringField(grid, "单序", "It_", 3);
            col3.setAlign("center");
            AbstractField col4 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");

            AbstractField col24 = new StringField(grid, "商品类别", "Class1_", 6);
            col24.createText((record, html) -> {
                String partClass1 = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_"))) {
                    partClass1 = partClass1 + "-" + record.getString("Class2_");
                }
                if (!"".equals(record.getString("Class3_"))) {
                    partClass1 = partClass1 + "-" + record.getString("Class3_");
                }
                html.print(partClass1);
            });
            col2.setRole("partClass");
            new DoubleField(grid, "包装量", "Rate1_", 4);
            new DoubleField(grid, "件数", "Num1_", 2);
            StringField col5 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField num2;
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            if (avaiStockOption) {
                num2 = new DoubleField(grid, "可用库存", "Stock", 4);
            } else {
                num2 = new DoubleField(grid, "库存量", "Stock", 4);
            }
            DoubleField col7 = new DoubleField(grid, "订单数量", "OrdNum_", 4);
            DoubleField num1 = new DoubleField(grid, "待出数量", "WaitNum", 4);
            num1.setReadonly(false);
            num1.getEditor().setOnUpdate("onGridEdit()");

            AbstractField col16 = new BooleanField(grid, "赠品", "IsFree_", 3);
            AbstractField col9 = new DoubleField(grid, "销售价", "OriUP_", 3);
            AbstractField col10 = new DoubleField(grid, "金额", "OriAmount_", 3);
            // 隐藏价格
            if (upControl == TUserUPControl.upHide) {
                col9.setWidth(0);
                col10.setWidth(0);
            }

            StringField col11 = new StringField(grid.getLine(1), "管理编号", "ManageNo_", 4);
            StringField col21 = new StringField(grid.getLine(1), "客户订单", "CusPurNo_", 4);
            col21.createText((record, html) -> {
                if (!Utils.isEmpty(record.getString("CusPurNo_"))) {
                    html.println(record.getString("CusPurNo_") + "-" + record.getInt("CusPurIt_"));
                } else {
                    html.print("");
                }

            });
            StringField col23 = new StringField(grid.getLine(1), "发货类别", "RDName_", 4);
            AbstractField col20;
            // For the same two company numbers, the remark column shows the header remark
            // (HRemark) instead of the line remark (BRemark). The row-visibility check on the
            // desktop branch follows the same split.
            if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {
                col20 = new StringField(grid.getLine(1), "备注", "HRemark", 10);
            } else {
                col20 = new StringField(grid.getLine(1), "备注", "BRemark", 10);
            }

            // The second line spans the full width of the master line. Its last cell takes
            // whatever is left after the 4+2+2 spans, worked out from the master field count minus
            // 3. Adding or removing master fields changes that width.
            grid.getLine(1).getCell(0).setColSpan(4);
            grid.getLine(1).getCell(1).setColSpan(2);
            grid.getLine(1).getCell(2).setColSpan(2);
            grid.getLine(1).getCell(3).setColSpan(grid.getMasterLine().getFields().size() - 3);

            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue("备注");
            opera2.setName("备注").setShortName("");
            // The link toggles the detail row whose id is made from the current record number. For
            // example, record 5 toggles "tr5_1".
            opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            AbstractField col12 = new DoubleField(grid.getExpender(), "已出货量", "OutNum_", 4);
            AbstractField col13 = new DoubleField(grid.getExpender(), "可出数量", "Num_", 4);
            AbstractField col14 = new StringField(grid.getExpender(), "商品编号", "PartCode_", 4);
            AbstractField col15 = new DateField(grid.getExpender(), "订购日期", "TBDate_");
            AbstractField col17 = new DoubleField(grid.getExpender(), "赠品数量", "OrdSpareNum_", 4);
            AbstractField col18 = new DoubleField(grid.getExpender(), "标准价", "GoodUP_", 4);
            AbstractField col19 = new DoubleField(grid.getExpender(), "折数", "Discount_", 4);
            if ("214001".equals(this.getCorpNo())) {
                AbstractField extractionRatio = new DoubleField(grid.getExpender(), "提成比例", "SalesScale_", 3);
            }
            ExpendField expender2 = new ExpendField(grid, "操作", "expend", 3);
            expender2.setShortName("");
            // Phones get a plain text input for the pending quantity. Its data attribute carries
            // the order number and line number as JSON, so the script can match the edit to the
            // right row. The fixed line layout below replaces the desktop columns.
            if (this.getClient().isPhone()) {
                num1.createText((record, html) -> {
                    String input = "<input type='text' role='WaitNum' value='%s' data-wait_num_='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("TBNo_", record.getString("TBNo_"));
                    map.put("It_", record.getString("It_"));
                    html.println(input, record.getString(num1.getField()), new Gson().toJson(map));
                });

                grid.addLine().addItem(it, select, col4, expender2);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col1, num2).setTable(true);
                grid.addLine().addItem(col7, num1).setTable(true);
                grid.addLine().addItem(col19, col9).setTable(true);
                grid.addLine().addItem(col10, col5).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
                grid.addLine().addItem(col15, col18).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col12, col13).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col16, col17).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col14).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col20).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col23).setTable(true).setExpender(expender2);
            } else {
                // 根据是否有备注信息判断显示对应的行
                grid.setBeforeOutput(line -> {
                    String hRemark = line.dataSet().getString("HRemark");
                    String bRemark = line.dataSet().getString("BRemark");
                    if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) { // 仅判断表头备注
                        line.setVisible(!"".equals(hRemark) || !"".equals(line.dataSet().getString("ManageNo_")));
                    } else {
                        line.setVisible(!"".equals(bRemark) || !"".equals(line.dataSet().getString("ManageNo_")));
                    }
                });

                // Users can rearrange desktop columns, with the stored layout loaded from Mongo
                // under this page key. The setup link below opens the editor for that layout.
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                List<AbstractField> list = new ArrayList<>();
                list.add(col12);
                list.add(col24);
                gcm.loadFromMongo("TFrmTranBC.selectODToBC", list, true);

                UISheetUrl section1 = new UISheetUrl(toolbar);
                section1.addUrl().setName("表格自定义").setSite("TFrmTranBC.setSelectODToBCCustomGrid");

            }
        }
        return jspPage;
    }

    /**
     * All print settings are written to the shared FrmSendPrint buffer before redirecting, and
     * that page reads them back. The buffer is closed when the try block ends, which happens
     * before the redirect page is returned.
     */
    public IPage sendBatchPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String tbNos = this.getRequest().getParameter("tbNos");
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNos);
            buff.setValue("printClassName", "TRptTranBC");
            buff.setValue("tb", TBType.BC.name());
            buff.setValue("tableName", "TranB1H");
            buff.setValue("lastUrl", "TFrmTranBC");
            buff.setValue("type", "");

            // The service's id and export key go into the params JSON, so the print page can fetch
            // the merged data for the given order numbers.
            ServiceSign svr = TradeServices.TAppTranBC.searchMergePrintData;
            svr.dataIn().head().setValue("tbNos", tbNos);
            svr.setSession(this.getSession());

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", svr.id());
            params.put("exportKey", svr.getExportKey());
            params.put("TRptTranBC", "TranBC");
            params.put("type", "TranBC");
            params.put("tbno", tbNos);
            params.put("className", "TExportTranBC");

            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

}
