package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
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
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.entity.SupInfoEntity;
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
     * Lists outsourcing order lines for the supplier of the slip being edited, so the user can
     * tick lines to add to it. Reads the supplier from the modify buffer and keeps search values
     * in its own buffer.
     */
    public IPage selectDB() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("从委外采购订单导入");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入单据明细",
            String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.DA.name(), TBType.AB.name()));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("从委外采购订单导入");

        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
            "TFrmTranAB.modify")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.selectDB")) {
                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                });

                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranAB.selectDB").buffer(buff).dataRow(new DataRow()).strict(false);

                search.templateId(this.getClass().getSimpleName() + "_selectDB_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("商品搜索", "SearchText_")
                        .autofocus(true), "MaxRecord_"
                ));
                // Caps the result list at 500 rows unless the search form overrides it.
                search.dataRow().setValue("MaxRecord_", 500);

                ReportOptions app = new ReportOptions(this);
                boolean ShowInUP = app.getShowInUP() != TUserUPControl.upHide;

                // The supplier is taken from the slip being edited, not from the search form; the
                // name field is read-only and only shown.
                final String supCode = jspPage.getValue(buffModify, "supCode");
                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                search.addBlock(formStyle.getString("供应商简称", "SupName").readonly(true));
                search.dataRow().setValue("SupName", supName);
                buff.setValue("SupName", supName);

                search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
                search.addBlock(formStyle.getString("委外单号", "TBNo_"));
                // The order number defaults to a DB* wildcard, and the query below is fixed to
                // order type DB.
                search.dataRow().setValue("TBNo_", "DB*");
                search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
                if ("224005".equals(this.getCorpNo())) {
                    search.addBlock(formStyle.getString("品名搜索", "Desc_"));
                    search.addBlock(formStyle.getString("规格搜索", "Spec_"));
                }
                search.loadConfig(this);

                search.readAll(this.getRequest(), "submit");

                DataRow head = new DataRow();
                head.copyValues(search.dataRow());
                head.setValue("SupCode_", supCode);
                head.setValue("TB_", TBType.DB.name());
                ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                AbstractField select = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
                select.setField("selectField");
                select.createText((record, html) -> {
                    // The checkbox value joins order number, sequence and part code with
                    // backticks; copyDAToAB splits on the same separator, so both must change
                    // together.
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>",
                            record.getString("TBNo_"), record.getInt("It_"), record.getString("PartCode_"));
                });

                TBLinkField col1 = new TBLinkField(grid, "委外单号", "TBNo_");
                AbstractField col2 = new StringField(grid, "单序", "It_", 3);
                col2.setAlign("center");
                AbstractField col15 = null;

                if("184022".equals(this.getCorpNo())) {
                    col15 = new StringField(grid, "发货单位", "RecName_", 4);
                }

                AbstractField col4 = new StringField(grid, "商品编号", "PartCode_", 6);
                AbstractField col3 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
                AbstractField col5 = new DateField(grid, "委外交期", "ReceiveDate_");
                AbstractField col6 = new DoubleField(grid, "委外<br/>数量", "Num_").setShortName("委外数量");
                AbstractField col7 = new DoubleField(grid, "赠品<br/>数量", "SpareNum_").setShortName("赠品数量");
                AbstractField col13 = new StringField(grid, "仓别", "CWCode_", 4);
                AbstractField col8 = new DoubleField(grid, "已入<br/>库数", "InNum_").setShortName("已入库数");
                AbstractField col9 = new DoubleField(grid, "未入<br/>库数", "NotFNum").setShortName("未入库数");
                AbstractField col10 = new DoubleField(grid, "单价", "OriUP_");
                AbstractField col11 = new DoubleField(grid, "金额", "OriAmount_");
                AbstractField col14 = new StringField(grid, "管理<br/>编号", "ManageNo_", 4);

                // When unit prices are hidden for this user, price and amount columns are
                // collapsed to zero width rather than removed, keeping the column layout.
                if(!ShowInUP) {
                    col10.setWidth(0);
                    col11.setWidth(0);
                }

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                AbstractField col12 = new StringField(line1, "备注", "Remark_", 12);
                col12.setReadonly(true);
                // The remark line spans every column of the master line.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // 如果是手机则修改标准
                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col5, col13).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    if(ShowInUP)
                        grid.addLine().addItem(col10, col11).setTable(true);
                    grid.addLine().addItem(col14).setTable(true);
                    // col15 exists only for company 184022; for others it is null here.
                    grid.addLine().addItem(col15).setTable(true);
                } else {
                    grid.setBeforeOutput(line -> {
                        // On desktop the remark line is shown only for rows with a non-empty
                        // remark.
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col4);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // Column layout comes from the user's saved settings; the part code column is
                    // passed as a required item.
                    gcm.loadFromMongo("TFrmTranAB.selectDB", items, true);
                }

                if (!getClient().isPhone()) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    section2.addUrl().setName("表格自定义").setSite("TFrmTranAB.setCustomGridByDB");
                }
            }
        }
        return jspPage;
    }

    /**
     * 复制委外单数据到进货单
     */
    public void copyDAToAB() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(), "TFrmTranAB.modify")) {
            String tbNo = buff.getString("tbNo");
            try (var obj = new TranABRecord(this)) {
                var dsAB = obj.open(tbNo);
                var headAB = dsAB.head();
                String supCode = headAB.getString("SupCode_");
                String currency = headAB.getString("Currency_");

                String[] products = this.getRequest().getParameterValues("products");
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

                // A submission with no checked lines sends a message back and stops before
                // anything is opened for change.
                if (products == null) {
                    map.put("msg", "提交的数据为空！");
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                var msg = new StringBuilder();
                // 复制多个委外单内容时校验是否同一委外单，是复制到同一个进货单
                String oldTbNoDA = "";
                for (String item : products) {
                    // Each product value is "order`sequence`part" as written by the checkbox in
                    // selectDB; a value with fewer than three parts throws on the index.
                    String tbNoDA = item.split("`")[0];
                    String tbNoDA_it = item.split("`")[1];
                    String partCode = item.split("`")[2];
                    if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo()) || "224026".equals(getCorpNo())) {
                        // For these companies all selected lines must come from one source order:
                        // a second order number in the same submission is refused, and so is any
                        // order not already present as PurNo_ on a non-empty stock-in slip.
                        // oldTbNoDA is only set after a line is copied, so the first line always
                        // passes the first test.
                        if (!"".equals(oldTbNoDA) && !oldTbNoDA.equals(tbNoDA) || (!dsAB.eof() && !dsAB.locate("PurNo_", tbNoDA))) {
                            map.put("msg", String.format("只允许添加同一%s单内容！",
                                    tbNoDA.startsWith(TBType.DA.name()) ? "采购" : "委外"));
                            this.getResponse().getWriter().print(new Gson().toJson(map));
                            return;
                        }
                    }
                    ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA
                            .callLocal(this, DataRow.of(
                                    "SupCode_", supCode,
                                    "TBNo_", tbNoDA,
                                    "It_", tbNoDA_it,
                                    "PartCode_", partCode
                            ));
                    if (svr.isFail()) {
                        map.put("msg", svr.message());
                        this.getResponse().getWriter().print(new Gson().toJson(map));
                        return;
                    }
                    var dataSource = svr.dataOut();
                    if (dataSource.eof()) {
                        map.put("msg", String.format("采购单%s-%s不存在，复制失败！", tbNoDA, tbNoDA_it));
                        this.getResponse().getWriter().print(new Gson().toJson(map));
                        return;
                    }

                    // The two arrays are paired by index: source NotFNum (quantity not yet
                    // received) becomes the target Num_, and TBNo_/It_ become PurNo_/PurIt_. Both
                    // arrays must stay the same length and order.
                    String[] sourceFields = {"TBNo_", "It_", "PartCode_", "Desc_",
                            "Spec_", "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_",
                            "UPControl_", "SpareNum_", "NotFNum", "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"};
                    String[] targetFields = {"PurNo_", "PurIt_", "PartCode_", "Desc_",
                            "Spec_", "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_",
                            "UPControl_", "SpareNum_", "Num_", "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"};

                    // A line already imported from the same order, sequence and part is located
                    // and overwritten instead of appended, so importing the same selection twice
                    // does not duplicate rows.
                    if (!dsAB.locate("PartCode_;PurNo_;PurIt_", partCode, tbNoDA, tbNoDA_it)) {
                        dsAB.append();
                    }

                    // When the currency-rate menu is enabled, a line whose order currency differs
                    // from the slip's is not copied; its message is collected and the loop
                    // continues, so every mismatch is reported together and nothing is saved. The
                    // row may already have been appended at this point.
                    if (isOrderMenu
                            && !currency.equals(dataSource.getString("Currency_"))) {
                        msg.append(String.format("%s订单 %s 序 %s 对应币别与当前进货单币别不一致，不允许导入！<br/>",
                                tbNoDA.startsWith(TBType.DA.name()) ? "采购" : "委外", tbNoDA, tbNoDA_it));
                    } else {
                        //复制对应明细表到进货单
                        dsAB.copyRecord(dataSource.current(), sourceFields, targetFields);
                        // It_ is renumbered to the row's position in the dataset (recNo), not
                        // taken from the source, so appended lines get the next sequence and an
                        // updated line keeps its place.
                        dsAB.setValue("It_", dsAB.recNo());
                        dsAB.setValue("TBNo_", tbNo);
                        dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                        // Num1_ is the quantity in the secondary unit: Num_ divided by Rate1_,
                        // e.g. Num_ 120 with Rate1_ 12 gives 10. A zero rate falls back to Num_ so
                        // the division never runs by zero.
                        dsAB.setValue("Num1_", dsAB.getDouble("Rate1_") != 0 ? dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_") : dsAB.getDouble("Num_"));
                        // 赠品计算金额不一致处理
                        if (dsAB.getBoolean("IsFree_")) {
                            dsAB.setValue("OriAmount_", 0);
                            dsAB.setValue("BoxOriAmount_", 0);
                        } else {
                            // For company 224023 the amount is recalculated only when the received
                            // quantity differs from the ordered one; otherwise the copied
                            // OriAmount_ is kept. For every other company it is always
                            // recalculated.
                            boolean isCorpNo = !"224023".equals(this.getCorpNo()) || dataSource.getDouble("Num_") != dsAB.getDouble("Num_");
                            // With the currency-rate menu on, amounts are rounded through
                            // formatAmount for the slip's currency; otherwise the raw product is
                            // stored unrounded.
                            if (isOrderMenu) {
                                if (isCorpNo)
                                    dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                                // BoxOriAmount_ is only maintained when multi-unit quoting is
                                // enabled, priced on the secondary quantity Num1_.
                                if (multiQuote)
                                    dsAB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));
                            } else {
                                if (isCorpNo)
                                    dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                                if (multiQuote)
                                    dsAB.setValue("BoxOriAmount_", dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"));
                            }
                        }
                        dsAB.setValue("Final_", false);

                        //管理编号复制
                        if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo()) || "224026".equals(getCorpNo()) || "212017".equals(getCorpNo())) {
                            dsAB.setValue("Remark_", dataSource.getString("ManageNo_"));
                            dsAB.head().setValue("ManageNo_", dataSource.getString("ManageNo_"));
                        }

                        if ("184022".equals(this.getCorpNo())) {
                            dsAB.head().setValue("RecCode_", dataSource.getString("RecCode_"));
                        }

                        //统计重复使用
                        oldTbNoDA = tbNoDA;
                    }
                }

                // Any collected currency mismatch aborts the whole import before saving, so a
                // partial selection is never written.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                //保存到数据库
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
                // The cart badge is refreshed with the slip's total line count after saving, not
                // the number just added.
                shopping.write(TBType.AB, tbNo, dsAB.size());
                map.put("msg", "添加成功！");
                map.put("num", dsAB.size());
                map.put("menu", Application.getBean(IMenuBar.class).buildMenusBar(this));
                this.getResponse().getWriter().print(new Gson().toJson(map));
            }
        }
    }

}
