package site.obvoro.trade.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Lists the current customer's sales return lines so they can be picked and added to the sales
     * order.
     */
    public IPage selectAGToBC() throws DataException {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("从销售退货单导入");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");

        var footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入", "javascript:shop_addTBNo(getParams('AG', 'BC', 'chkPartCode'))");

        jspPage.addScriptFile("js/ord/bc/TFrmTranBC_selectODToBC-1.js");
        jspPage.addScriptCode(html -> html.print("page_main();"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.selectAGToBC")) {
            // 取得指定的客户代码
            String cusCode = jspPage.getValue(buff, "cusCode");
            // The customer code is placed in the buffer before this page is opened; without it
            // there is no customer to filter returns by.
            if (Utils.isEmpty(cusCode)) {
                return jspPage.setMessage("缓存出错，找不到客户代码");
            }

            // 根据客户代码取得客户资料
            CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                    .orElseThrow(() -> new DataQueryException("找不到客户代码：%s", cusCode));
            // 根据客户代码取得客户权限资料
            ReportOptions report = new ReportOptions(this);
            // The customer's price level decides whether price and amount columns are hidden
            // further down.
            TUserUPControl upControl = report.getUpControl(cusInfo.getOutUPLevel_());

            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);

            // 创建查询区
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectAGToBC_search");
            // Phones get the collapsed search layout; other devices switch to the PC template with
            // optional fields set to choose-to-show.
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectAGToBC_search_pc");
            }
            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));

            // 客户参照选择
            search.addBlock(formStyle.getString("出货客户", "CusName_").readonly(true));
            // The customer name is also kept in the buffer so the search form shows it after a
            // reload.
            search.dataRow().setValue("CusName_", cusInfo.getShortName_());
            buff.setValue("CusName_", cusInfo.getShortName_());
            search.dataRow().setValue("CusCode_", cusCode);

            search.addBlock(formStyle.getDate("单号起始", "StartDate_"));
            search.dataRow().setValue("StartDate_", new FastDate().toMonthBof());
            search.addBlock(formStyle.getDate("单号截止", "EndDate_"));
            search.dataRow().setValue("EndDate_", new FastDate().toMonthEof().getDate());

            search.addBlock(formStyle.getCodeName("退货客户", "RecCode_", DialogConfig.showCusDialog())).display(display);
            search.addBlock(formStyle
              .getString("单据编号", "TBNo_")).display(display);
            search.loadConfig(this);
            // Request values read on submit override the defaults above, and the search then runs
            // with the merged row.
            search.readAll(getRequest(), "submit");

            ServiceSign svr = TradeServices.TAppTranAG.searchAGToBC.callLocal(this, search.dataRow());
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // The checkbox value packs order number, line number and quantity, split with a
            // backtick; AGAppendBody splits it back the same way.
            select.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>",
              record.getString("TBNo_"), record.getString("It_"), record.getString("Num_")));

            AbstractField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "退货单号", "TBNo_");
            StringField col2 = new StringField(grid, "单序", "It_", 3);
            col2.setAlign("center");
            AbstractField col3 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            DoubleField col4 = new DoubleField(grid, "包装量", "Rate1_", 4);
            DoubleField col5 = new DoubleField(grid, "件数", "Num1_", 2);
            StringField col6 = new StringField(grid, "单位", "Unit_", 3);
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            AbstractField col7;
            if (avaiStockOption)
                col7 = new DoubleField(grid, "可用库存", "Stock", 4);
            else
                col7 = new DoubleField(grid, "库存量", "Stock", 4);
            DoubleField col8 = new DoubleField(grid, "数量", "Num_", 4);
            col8.setReadonly(false);
            col8.getEditor().setOnUpdate("onGridEdit()");
            AbstractField col9 = new BooleanField(grid, "赠品", "IsFree_", 3);
            AbstractField col10 = new DoubleField(grid, "销售价", "OriUP_", 3);
            AbstractField col11 = new DoubleField(grid, "金额", "OriAmount_", 3);
            // Width 0 hides price and amount when the customer's price control is upHide.
            if (upControl == TUserUPControl.upHide) {
                col10.setWidth(0);
                col11.setWidth(0);
            }
            // Only phones get the grouped multi-line layout; elsewhere the grid keeps its default
            // columns.
            if (isPhone()) {
                grid.addLine().addItem(it, select, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Appends the selected sales return lines (AG) to the sales order being edited (BC) and writes
     * a JSON reply with msg, and on success num and menu.
     */
    public void AGAppendBody() throws IOException {
        // 销售退货单转销售单 AG->BC
        var jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        String msg;
        try (var bcRecord = new TFrmTranBCRecord(this);
             var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.selectAGToBC");
             var buffBC = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBC.modify")) {
            String tbNoAG = jspPage.getValue(buff, "TBNo_");
            String cusCode = jspPage.getValue(buff, "cusCode");
            String startDate = jspPage.getValue(buff, "StartDate_");
            String endDate = jspPage.getValue(buff, "EndDate_");
            String searchText = jspPage.getValue(buff, "SearchText_");

            String[] products = getRequest().getParameterValues("products");
            StringBuilder msg2 = new StringBuilder();
            StringBuilder msg3 = new StringBuilder();

            // Each product value is "TBNo`It`Num", as written by the checkbox column in
            // selectAGToBC.
            if (products == null || products.length == 0) {
                map.put("msg", "请选择销售退货单记录，再执行加入操作");
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            //term：查询条件
            DataRow headIn = new DataRow();
            // With no start date in the buffer the current month is used, matching the default on
            // the selection page.
            if (!Utils.isEmpty(startDate)) {
                headIn.setValue("StartDate_", startDate);
                headIn.setValue("EndDate_", endDate);
            } else {
                headIn.setValue("StartDate_", new FastDate().toMonthBof());
                headIn.setValue("EndDate_", new FastDate().toMonthEof());
            }
            if (!Utils.isEmpty(tbNoAG))
                headIn.setValue("TBNo_", tbNoAG);

            if (!Utils.isEmpty(cusCode))
                headIn.setValue("CusCode_", cusCode);

            if (!Utils.isEmpty(searchText))
                headIn.setValue("SearchText_", searchText);

            // The search runs again with the buffered conditions, so dsAG holds the same rows the
            // user saw when ticking the boxes.
            ServiceSign svr = TradeServices.TAppTranAG.searchAGToBC.callLocal(this, headIn);
            if (svr.isFail()) {
                map.put("msg", svr.message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            DataSet dsAG = svr.dataOut();
            // The sales order number comes from the modify page's buffer, and new rows are
            // appended to it.
            DataSet dsBC = bcRecord.open(jspPage.getValue(buffBC, "tbNo"));
            String bcCusCode = dsBC.head().getString("CusCode_");
            String currency = dsBC.head().getString("Currency_");
            
            boolean isOrdermenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // cusCode comes from the buffer this page shares with selectAGToBC; rows of another
            // customer's order must not be mixed in. A missing cusCode throws here.
            if (!cusCode.equals(bcCusCode)) {
                map.put("msg", "销售退货单客户与当前要添加销售单的客户不一致，请重新进入该页面再执行此操作！");
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            for (var item : products) {
                // Assumes three backtick-separated parts; a malformed value throws
                // ArrayIndexOutOfBoundsException.
                String[] items = item.split("`");
                String tbNo = items[0];
                String it = items[1];
                double num = Utils.strToDoubleDef(items[2], 0);
                String descSpec;
                // A selected line missing from the search result, or already on the sales order,
                // is only recorded in msg2; the loop keeps going so every problem is reported in
                // one reply.
                if (!dsAG.locate("TBNo_;It_", tbNo, it)) {
                    msg = String.format("销售退货单%s单序%s不存在。<br/>", tbNo, it);
                    msg2.append(msg);
                } else if (dsBC.locate("PartCode_;IsFree_;OrdNo_;SPNo_", dsAG.getString("PartCode_"),
                  dsAG.getDouble("SpareNum_") > 0, dsAG.getString("OrdNo_"), dsAG.getString("SPNo_"))) {
                    descSpec = dsAG.getString("Desc_");
                    if (!"".equals(dsAG.getString("Spec_")))
                        descSpec = descSpec + "," + dsAG.getString("Spec_");
                    msg = String.format("品名规格【%s】已经存在，请选择其他商品<br/>", descSpec);
                    msg2.append(msg);
                } else if (isOrdermenu && !currency.equals(dsAG.getString("Currency_"))) {
                    msg = String.format("销售退货单 %s 单序 %s 对应币别与当前销售单币别不一致，不允许导入！<br/>", tbNo, it);
                    msg3.append(msg);
                } else {
                    dsBC.append();
                    dsBC.copyRecord(dsAG.current(), new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_",
                      "Unit_", "Unit1_", "Rate1_", "UPControl_", "Num_", "SpareNum_",
                      "CWCode_", "PartCode_", "SPNo_", "OriAmount_"});

                    dsBC.setValue("Remark_", dsAG.getString("BRemark"));
                    dsBC.setValue("SalesScale_", dsAG.getDouble("SalesScale_"));
                    // 处理折扣
                    if (dsBC.getDouble("OriUP_") == 0 || dsBC.getDouble("GoodUP_") == 0) {
                        dsBC.setValue("Discount_", 1);
                    } else
                        dsBC.setValue("Discount_", Utils.formatFloat("0.##", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_")));
                    // 需求数量处理
                    if (num != 0 && num >= dsAG.getDouble("Num_"))
                        dsBC.setValue("Num_", dsAG.getDouble("Num_"));
                    else
                        dsBC.setValue("Num_", num);

                    dsBC.setValue("ManageNo_", dsAG.getString("ManageNo_"));
                    dsBC.setValue("OrdNo_", dsAG.getString("OrdNo_"));
                    dsBC.setValue("OrdIt_", dsAG.getInt("OrdIt_"));
                    // 补充资料
                    dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                    // It_ is the new row's position in dsBC, so it follows the row count after
                    // append.
                    dsBC.setValue("It_", dsBC.recNo());
                    dsBC.setValue("TBNo_", buffBC.getString("tbNo"));
                    dsBC.setValue("Final_", false);
                    if (dsAG.getBoolean("IsFree_")) {
                        dsBC.setValue("IsFree_", true);
                        dsBC.setValue("SpareNum_", dsBC.getDouble("Num_"));
                    } else {
                        dsBC.setValue("IsFree_", false);
                    }
                    dsBC.setValue("CurStock_", dsAG.getDouble("Stock"));
                    dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));

                    if (dsBC.getDouble("Rate1_") == 0)
                        dsBC.setValue("Rate1_", 1);
                    // Rate1_ was forced to at least 1 just above, so this division never divides
                    // by zero; e.g. Num_ 24 with Rate1_ 12 gives Num1_ 2.
                    dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                    dsBC.setValue("BoxOriUP_", dsAG.getString("BoxOriUP_"));

                    // Lines with SpareNum_ > 0 are given zero amounts; the others are priced from
                    // OriUP_ and Num_.
                    if (dsAG.getDouble("SpareNum_") > 0) {
                        dsBC.setValue("OriAmount_", 0);
                        dsBC.setValue("BoxOriAmount_", 0);
                    } else {
                        // With currency rates on, amounts are formatted for the order's currency;
                        // otherwise OriAmount_ is rounded to two decimals and BoxOriAmount_ is
                        // left unrounded.
                        if (isOrdermenu) {
                            dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
                            if(salesSlip)
                                dsBC.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_")));
                        } else {
                            dsBC.setValue("OriAmount_", Utils.roundTo(dsBC.getDouble("Num_") * dsBC.getDouble("OriUP_"), -2));
                            if(salesSlip)
                                dsBC.setValue("BoxOriAmount_", dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_"));
                        }
                    }
                }
            }

            // 币别不一致的提示
            if (!"".equals(msg3.toString())) {
                map.put("msg", msg3.toString());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            // 单据不存在或重复添加时，报错提示
            if (!"".equals(msg2.toString())) {
                map.put("msg", msg2.toString());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            // 执行销售单修改
            if (!bcRecord.modify()) {
                map.put("msg", bcRecord.getMessage());
                map.put("num", dsBC.size());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            String tbNo_BC = dsBC.head().getString("TBNo_");
            buffBC.setValue("tbNo", tbNo_BC);
            // The new line count is written to the shopping record for this sales order once it is
            // saved.
            Application.getBean(this, ShoppingImpl.class).write(TBType.BC, tbNo_BC, dsBC.size());

            map.put("msg", "添加成功!");
            map.put("num", dsBC.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
