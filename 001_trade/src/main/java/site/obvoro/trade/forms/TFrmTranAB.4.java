package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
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

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
@LastModified(main = "张明", name = "李华", date = "2024-04-10")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    // 购物车
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        if (items.size() == 0)
            return;

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify");
                TranABRecord obj = new TranABRecord(this)) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                sh.addMessage("缓存出错，找不到您的进货单号！");
                return;
            }

            // 打开要填写的单据
            DataSet dsAB = obj.open(tbNo);
            DataRow headAB = dsAB.head();
            String cwCode = headAB.getString("WHCode_");
            String supCode = headAB.getString("SupCode_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate"); // 获得货币汇率权限
            String currency = headAB.getString("Currency_");// 单据上币种
            String defCurrency = currencyRate.getDefaultCurrency(this);
            StringBuilder msg = new StringBuilder();// 如果在非本位币情况下，商品没有对应的报价单，返回该消息

            // 是否启用进货明细记录仓库， true表示启用
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            // 是否启用多单位报价
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
            // 获取供应商报价的价格
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            items.forEach(item -> price.prepare(item.getPartCode()));
            // 商品循环添加进单据
            for (ShopRecord item : items) {
                boolean isSpare = item.isSpare();
                String partCode = item.getPartCode();
                // 获取商品资料
                ServiceSign svr = TradeServices.TAppTranDA.SelectProduct.callLocal(this,
                        DataRow.of("SupCode_", supCode, "CWCode_", cwCode, "PartCode_", partCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet dataSource = svr.dataOut();
                String[] sourceFields = new String[]{
                        "Code_",
                        "Desc_",
                        "Spec_",
                        "Unit_",
                        "GoodUP_",
                        "Discount_",
                        "OriUP_",
                        "Unit1_",
                        "Rate1_",
                        "UPControl_",
                        "DefaultCW_"};
                String[] targetFields = new String[]{
                        "PartCode_",
                        "Desc_",
                        "Spec_",
                        "Unit_",
                        "GoodUP_",
                        "Discount_",
                        "OriUP_",
                        "Unit1_",
                        "Rate1_",
                        "UPControl_",
                        "DefaultCW_"};
                if (dsAB.locate("PartCode_;IsFree_", item.getPartCode(), isSpare)) {
                    dsAB.setValue("Num_", dsAB.getDouble("Num_") + item.getNum());
                    dsAB.setValue("SpareNum_", isSpare ? dsAB.getDouble("Num_") : 0);
                } else {
                    // 如果系统已开启多币种报价氛围，则优先使用订单处报价单的汇率与计算得到的单价
                    dsAB.append();
                    dsAB.copyRecord(dataSource.current(), sourceFields, targetFields);
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        double oriUP = price.of(partCode).orGetCDPrice(currency, item.getNum()).get();
                        if (oriUP == 0) {
                            msg.append(String.format("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！<br/>",
                                    dsAB.getString("Desc_") + "," + dsAB.getString("Spec_"),
                                    partCode,
                                    currency
                            ));
                            continue;
                        } else {
                            dsAB.setValue("GoodUP_", oriUP);
                            dsAB.setValue("OriUP_", oriUP);
                            dsAB.setValue("Discount_", 1);
                            dsAB.setValue("BoxOriUP_", price.of(partCode)
                                    .orGetCDPrice(currency, item.getNum(), dsAB.getString("Unit1_"))
                                    .orElse(oriUP * dsAB.getDouble("Rate1_")));
                        }
                    } else {
                        dsAB.setValue("OriUP_",
                                price.of(partCode).orGetCDPrice(item.getNum()).orGetBasePrice()
                                        .orElse(dsAB.getDouble("OriUP_")));
                        dsAB.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCDPrice(item.getNum(), dsAB.getString("Unit1_"))
                                .orElse(dsAB.getDouble("OriUP_") * dsAB.getDouble("Rate1_")));
                    }
                    if (item.getOriup() > 0)
                        dsAB.setValue("OriUP_", item.getOriup());
                    if (dsAB.getDouble("OriUP_") == 0 || dsAB.getDouble("GoodUP_") == 0)
                        dsAB.setValue("Discount_", 1);
                    else
                        dsAB.setValue("Discount_",
                                Utils.roundTo(dsAB.getDouble("OriUP_") / dsAB.getDouble("GoodUP_"), -2));
                    dsAB.setValue("It_", dsAB.recNo());
                    dsAB.setValue("TBNo_", tbNo);
                    dsAB.setValue("Num_", item.getNum());
                    dsAB.setValue("SpareNum_", isSpare ? dsAB.getDouble("Num_") : 0);
                    if (cwctrl) {
                        dsAB.setValue("CWCode_", dataSource.getString("CWCode_"));
                    } else {
                        dsAB.setValue("CWCode_", headAB.getString("WHCode_"));
                    }
                    dsAB.setValue("Final_", false);
                    dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                }
                if (!Utils.isEmpty(item.getRemark())) {
                    dsAB.setValue("Remark_", item.getRemark());
                }
                dsAB.setValue("Num1_", dsAB.getDouble("Rate1_") != 0 ? dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_") : dsAB.getDouble("Num_"));
                if (dsAB.getBoolean("IsFree_")) {
                    dsAB.setValue("OriAmount_", 0);
                } else if (isOrderMenu) {
                    dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                    if (multiQuote)
                        dsAB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));
                } else {
                    dsAB.setValue("OriAmount_", Utils.roundTo(dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"), -2));
                    if (multiQuote)
                        dsAB.setValue("BoxOriAmount_", Utils.roundTo(dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"), -2));
                }
            }
            if (!"".equals(msg.toString())) {
                sh.addMessage(msg.toString());
                return;
            }
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }
            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            sh.setNum(dsAB.size());

            // 同步购物车中单据的商品数量
            Application.getBean(this, ShoppingImpl.class).write(TBType.AB, tbNo, dsAB.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    // 历史进货单查询
    public IPage selectHistoryAB() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("从历史进货单");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            jspPage.addScriptCode((html)->html.print("clearNearHidden();"));
            // 显示单价权限控制
            ReportOptions app = new ReportOptions(this);
            boolean ShowInUP = app.getShowInUP() != TUserUPControl.upHide;
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranAB.selectHistoryAB").buffer(buff).dataRow(new DataRow()).strict(false);
            // 非小屏默认显示，小屏点击后才显示
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_selectHistoryAB_search");
            if(!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_selectHistoryAB_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString("单据编号", "TBNo_"), "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);
            // 供应商
            String supCode = jspPage.getValue(buff, "supCode");
            search.addBlock(formStyle
                    .getCodeName("供应商名称", "SupCode_", DialogConfig.showSupDialog())
                    .placeholder("请点击获取供应商"))
                    .display(display);
            search.dataRow().setValue("SupCode_", supCode);
            // 日期范围
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")
                    .required(true));
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
            search.dataRow().setValue("TBDate_To", new FastDate());
            // 查询条件：制单人员
            search.addBlock(formStyle.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())
                    .placeholder("请点击获取制单人员")
                    .readonly(true))
                    .display(display);
            search.dataRow().setValue("AppUser_", getUserCode());
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            ServiceSign svr = StockServices.TAppTranAB.Search_SupAB.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, "入库日期", "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, "进货单号", "TBNo_");
            col2.setShortName("").setAlign("center");
            SupField col3 = new SupField(grid, "供应商名称 ", "SupCode_", "SupName_");
            col3.setAlign("center");
            DoubleField col5 = new DoubleField(grid, "金额 ", "TOriAmount_");
            DoubleField col6 = new DoubleField(grid, "税金 ", "Tax_");
            StringField col7 = new StringField(grid, "币别 ", "Currency_");
            DoubleField col8 = new DoubleField(grid, "汇率 ", "ExRate_");
            OperaField opera = new OperaField(grid);
            opera.setShortName("操作 ");
            opera.createText((record, html) -> {
                String detail = String.format("<a href=\"TFrmTranAB.selectABDetail?tbNo=%s\">明细</a>", record.getString("TBNo_"));
                String open = "";
                if(!getClient().isPhone()) {//排除小屏设备
                    //展开
                    open = String.format(" | <a href=\"javascript:displaySwitchID('tr%d_1')\">展开</a>", record.dataSet().recNo());
                }
                html.print(detail + open);
            });
            if (!ShowInUP)
                col5.setWidth(0);
            // 展开框内容
            StringField col9 = new StringField(grid.getExpender(), "更新人员 ", "UpdateUser_");
            col9.createText((record, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", record.getString("UpdateUser_"), record.getString("UpdateName"), record.getString("UpdateDate_")));
            });
            StringField col10 = new StringField(grid.getExpender(), "建档人员 ", "AppUser_");
            col10.createText((record, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", record.getString("AppUser_"), record.getString("AppName"), record.getString("AppDate_")));
            });
            StringField col11 = new StringField(grid.getExpender(), "备注 ", "Remark_");
            if (getClient().isPhone()) {
                ExpendField expend = new ExpendField(grid);
                grid.addLine().addItem(it, col2, opera, expend);
                grid.addLine().addItem(col1, col3).setTable(true);
                if (ShowInUP)
                    grid.addLine().addItem(col5, col6).setTable(true);
                else
                    grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true).setExpender(expend);
                grid.addLine().addItem(col10).setTable(true).setExpender(expend);
                grid.addLine().addItem(col11).setTable(true).setExpender(expend);
            } else {
                grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
        }
        return jspPage;
    }

    // 历史进货单明细
    public IPage selectABDetail() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.addLeftMenu("TFrmTranAB.selectHistoryAB", "从历史进货单");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.selectHistoryAB")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("找不到您要的进货单号，请确认是否存在！", "".equals(tbNo));
            String tbNoText = HtmlUtils.htmlEscape(tbNo);
            header.setPageTitle(String.format("进货单【%s】明细", tbNoText));
            // 显示单价权限控制
            ReportOptions app = new ReportOptions(this);
            boolean ShowInUP = app.getShowInUP() != TUserUPControl.upHide;
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(String.format("进货单【%s】明细。", tbNoText));
            ServiceSign svr = StockServices.TAppTranAB.Download_ABDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, "序", "It_", 1);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setWidth(8);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "单位 ", "Unit_", 2);
            col2.setAlign("center");
            DoubleField col3 = new DoubleField(grid, "数量 ", "Num_", 2);
            DoubleField col4 = new DoubleField(grid, "备品数量 ", "SpareNum_", 2);
            DoubleField col5 = new DoubleField(grid, "单价 ", "OriUP_", 2);
            DoubleField col6 = new DoubleField(grid, "金额 ", "OriAmount_", 2);
            StringField col7 = new StringField(grid, "商品编号 ", "PartCode_", 4);
            col7.setAlign("center");
            StringField col8 = new StringField(grid, "备注", "Remark_", 8);
            if (!ShowInUP) {
                col5.setWidth(0);
                col6.setWidth(0);
            }
            UIFooter footer = jspPage.getFooter();
            Map<String, String> params = new HashMap<>();
            params.put("fromTB", TBType.AB.name());
            params.put("toTB", TBType.AB.name());
            params.put("tbNo", tbNo);
            String json = new Gson().toJson(params);
            json = json.replaceAll("\"", "'");

            footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(%s)", json));
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                if (ShowInUP)
                    grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col4).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            } else {
                grid.setBeforeOutput((line) -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    }
                });
            }
        }
        return jspPage;
    }
}
