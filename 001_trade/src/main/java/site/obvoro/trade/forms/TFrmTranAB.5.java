package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;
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
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-10")
public class TFrmTranAB extends CustomForm implements ShoppingForm {
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Imports the detail lines of a chosen source receipt into the receipt being edited. The
     * receipt number comes from the user's modify buffer, while the source number comes from the
     * tbNo request parameter. Every outcome is written to the response as JSON with a msg key.
     */
    public void ABDetailAppendBody() throws IOException, WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        try (TranABRecord obj = new TranABRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
                Map<String, Object> map = new HashMap<>();
                String tbNo_SupAB = getRequest().getParameter("tbNo");
                String tbNo_AB = buff.getString("tbNo");
                DataSet dsAB = obj.open(tbNo_AB);
                String supCode = dsAB.head().getString("SupCode_");
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                String currency = dsAB.head().getString("Currency_");
                String defCurrency = currencyRate.getDefaultCurrency(this);
                StringBuilder msg = new StringBuilder();
                // 获取来源单据的明细资料到DataSet中
                ServiceSign svr = StockServices.TAppTranAB.CopyFromHistoryAB.callLocal(this,
                        DataRow.of("TBNo_", tbNo_SupAB));
                // If the source lines cannot be loaded, only the service message is returned and
                // the receipt is left untouched.
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                DataSet dsSupAB = svr.dataOut();
                GetSupProductPrice price = new GetSupProductPrice(this, supCode);
                // All part codes are passed to prepare before the loop, so prices are looked up as
                // one batch rather than per row. The cursor is then reset with first because
                // forEach moves it.
                dsSupAB.forEach(row -> price.prepare(row.getString("PartCode_")));
                dsSupAB.first();
                while (dsSupAB.fetch()) {
                    // Source lines are merged by part code: if the part is already on the receipt,
                    // only Num_ is added and the existing prices, warehouse and line number are
                    // kept. Example: 5 existing plus 3 imported gives 8.
                    if (dsAB.locate("PartCode_", dsSupAB.getString("PartCode_"))) {
                        // 累计数量
                        dsAB.setValue("Num_", dsAB.getDouble("Num_") + dsSupAB.getDouble("Num_"));
                    } else {
                        dsAB.append();
                        dsAB.copyRecord(dsSupAB.current());
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            // When the order currency differs from the default one, the copied
                            // price is replaced with the supplier's quote in that currency for
                            // this quantity. A zero quote means there is no quote, so that line is
                            // reported and skipped.
                            double oriUP = price.of(dsAB.getString("PartCode_"))
                                    .orGetCDPrice(currency, dsAB.getDouble("Num_"))
                                    .get();
                            if (oriUP == 0) {
                                msg.append(String.format("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！<br/>",
                                        dsAB.getString("Desc_") + "," + dsAB.getString("Spec_"),
                                        dsAB.getString("PartCode_"), currency));
                                // The row appended above stays in dsAB without It_, TBNo_, CWCode_
                                // or the amount. No save happens in that case, because any
                                // collected message returns before modify.
                                continue;
                            } else {
                                dsAB.setValue("GoodUP_", oriUP);
                                dsAB.setValue("OriUP_", oriUP);
                                dsAB.setValue("Discount_", 1);
                            }
                        }
                        // The line number is the record position after append, so new lines follow
                        // the existing ones in order.
                        dsAB.setValue("It_", dsAB.recNo());
                        dsAB.setValue("TBNo_", tbNo_AB);
                        // With per-warehouse purchasing on, each line keeps the source warehouse.
                        // Otherwise every new line takes the header's warehouse.
                        if (cwctrl) {
                            // 开启分仓采购
                            dsAB.setValue("CWCode_", dsSupAB.getString("CWCode_"));
                        } else {
                            //给入库单明细仓库赋以默认仓库编号
                            dsAB.setValue("CWCode_", dsAB.head().getString("WHCode_"));
                        }
                        dsAB.setValue("Final_", false);
                    }
                    // For this one account set, OriAmount_ is not recomputed, so merged rows keep
                    // their old amount even after the quantity grows.
                    if (!"224023".equals(getCorpNo())) {
                        if (isOrderMenu) {
                            // With the currency menu enabled, the amount is rounded by the
                            // currency's rules. Otherwise it is the raw product. Example: 2.5 × 4
                            // gives 10.
                            dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                    dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                        } else {
                            dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                        }
                    }
                    // Num1_ is the quantity in the secondary unit. A zero Rate1_ gives 0 instead
                    // of dividing by zero. Example: Num_ 12 with Rate1_ 6 gives 2.
                    if (dsAB.getDouble("Rate1_") != 0) {
                        dsAB.setValue("Num1_", dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_"));
                    } else {
                        dsAB.setValue("Num1_", 0);
                    }
                }
                // Any skipped part aborts the whole import: nothing is saved, and the client
                // receives only the list of missing quotes.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // The save happens only after every row is built. A failure returns the record's
                // own message as JSON.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // The shopping count is written with the new line count, which also goes into the
                // response, so the client badge matches the saved receipt.
                Application.getBean(this, ShoppingImpl.class).write(TBType.AB, tbNo_AB, dsAB.size());
                map.put("msg", "添加成功！");
                map.put("num", dsAB.size());
                map.put("menu", Application.getBean(IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(new Gson().toJson(map));
            }
        }
    }


    /**
     * With no supplier code, the user is first sent to supplier selection, which returns to this
     * method. Once a code is present, it is buffered for the header page.
     */
    public IPage append() {
        String supCode = getRequest().getParameter("code");
        if (supCode == null) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
                buff.setValue("selectTarget", "TFrmTranAB.append");
                buff.setValue("proirPage", "TFrmTranAB");
                buff.setValue("selectTitle", "选择供应商");
            }
            return new RedirectPage(this, "SelectSupInfo");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAB.class.getSimpleName() + ".appendHead")) {
            buff.setValue("ownerPage", "TFrmTranAB");
            buff.setValue("priorPage", "TFrmTranAB.append");
            buff.setValue("supCode", supCode);
        }
        return new RedirectPage(this, "TFrmTranAB.appendHead");
    }

    /**
     * Lists purchase order lines for the receipt's supplier so they can be added to the receipt.
     * The search fields are cached in their own buffer, while the supplier code is read from the
     * modify buffer.
     */
    public IPage selectDA() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("从采购订单导入");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))",
                TBType.DA.name(),
                TBType.AB.name()));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("从采购订单导入");

        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmTranAB.class.getSimpleName() + ".modify")) {

            // 缓存查询条件
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    TFrmTranAB.class.getSimpleName() + ".selectDA")) {

                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                    html.println("trPosition();");
                });

                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranAB.selectDA").buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectDA_search");

                SsrFormStyleDefault formStyle = search.defaultStyle();

                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString("商品搜索", "SearchText_").autofocus(true),
                        "MaxRecord_"
                ));
                // The result count defaults to 500, and the user can change it on the form.
                search.dataRow().setValue("MaxRecord_", 500);


                // 是否显示进货单价
                ReportOptions app = new ReportOptions(this);
                boolean ShowInUP = app.getShowInUP() != TUserUPControl.upHide;

                String supCode = jspPage.getValue(buffModify, "supCode");
                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                {
                    search.addBlock(formStyle.getString("供应商简称", "SupName").readonly(true));
                    search.dataRow().setValue("SupName", supName);
                    buff.setValue("SupName", supName);
                }

                // 单号日期
                search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd")
                        .patten("\\d{4}-\\d{2}-\\d{2}")
                );
                // The date range defaults to the current month, from its first day to its last.
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
                // 采购单号
                search.addBlock(formStyle.getString("采购单号", "TBNo_"));
                // The order number defaults to a DA prefix pattern, so by default only purchase
                // orders are matched.
                search.dataRow().setValue("TBNo_", "DA*");
                // 管理编号
                search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
                // 针对特定帐套：按商品品名和规格搜索
                if ("224005".equals(getCorpNo())) {
                    // 品名搜索
                    search.addBlock(formStyle.getString("品名搜索", "Desc_"));
                    // 规格搜索
                    search.addBlock(formStyle.getString("规格搜索", "Spec_"));
                }
                // Saved config and request values are applied after the defaults, so they override
                // them.
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                DataRow head = new DataRow();
                head.copyValues(search.dataRow());
                // The supplier and document type are set after copying the search row, so the user
                // cannot change them.
                head.setValue("SupCode_", supCode);
                head.setValue("TB_", TBType.DA.name());
                ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // 创建表格，与dataOut绑定
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                // ----- myGrid后台代码控件 start ----- //

                // 选择列
                AbstractField select = new CustomField(grid, "选择", 3)
                        .setAlign("center").setShortName("");
                select.setField("selectField");
                select.createText((record, html) -> {
                    // The checkbox value packs order number, line number and part code, separated
                    // by backticks, which the footer button collects as chkPartCode.
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>",
                            record.getString("TBNo_"),
                            record.getInt("It_"),
                            record.getString("PartCode_"));
                });

                TBLinkField col1 = new TBLinkField(grid, "采购单号", "TBNo_");
                AbstractField col2 = new StringField(grid, "单序", "It_", 3).setAlign("center");
                AbstractField col15 = null;
                if ("184022".equals(getCorpNo())) {
                    col15 = new StringField(grid, "发货单位", "RecName_", 4);
                }
                AbstractField col4 = new StringField(grid, "商品编号", "PartCode_", 6);
                AbstractField col3 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
                AbstractField col5 = new DateField(grid, "采购交期", "ReceiveDate_");
                AbstractField col6 = new DoubleField(grid, "采购<br/>数量", "Num_").setShortName("采购数量");
                AbstractField col7 = new DoubleField(grid, "赠品<br/>数量", "SpareNum_").setShortName("赠品数量");
                AbstractField col13 = new StringField(grid, "仓别", "CWCode_", 4);
                AbstractField col8 = new DoubleField(grid, "已入<br/>库数", "InNum_").setShortName("已入库数");
                AbstractField col9 = new DoubleField(grid, "未入<br/>库数", "NotFNum").setShortName("未入库数");
                AbstractField col10 = new DoubleField(grid, "单价", "OriUP_");
                AbstractField col11 = new DoubleField(grid, "金额", "OriAmount_");
                AbstractField col14 = new StringField(grid, "管理<br/>编号", "ManageNo_", 4);
                StringField col16 = new StringField(grid, "订单管理编号", "ODManageNo_", 4);

                // When unit prices are hidden, the price and amount columns keep width 0 instead
                // of being removed.
                if (!ShowInUP) {
                    col10.setWidth(0);
                    col11.setWidth(0);
                }

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                AbstractField col12 = new StringField(line1, "备注", "Remark_", 12);

                col12.setReadonly(true);
                // The remark line spans all master columns. On desktop it is shown only for rows
                // that have a remark.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col5, col13).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    if (ShowInUP) {
                        grid.addLine().addItem(col10, col11).setTable(true);
                    }
                    grid.addLine().addItem(col14, col4).setTable(true);
                    // col15 exists only for one account set. For the others it is null here.
                    grid.addLine().addItem(col15).setTable(true);
                } else {
                    grid.setBeforeOutput((line) -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col4);
                    items.add(col16);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // On desktop, column layout comes from the saved user settings, and part code
                    // and order manage number are the configurable columns.
                    gcm.loadFromMongo(TFrmTranAB.class.getSimpleName() + ".selectDA", items, true);
                }

                if (!getClient().isPhone()) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    section2.addUrl().setName("表格自定义").setSite("TFrmTranAB.setCustomGridByDA");
                }

                // ----- myGrid后台代码控件 end ----- //
            }
        }
        return jspPage;
    }

}
