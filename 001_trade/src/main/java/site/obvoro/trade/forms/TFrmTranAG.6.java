package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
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
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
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
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-03-18")
public class TFrmTranAG extends CustomForm implements ShoppingForm {

    // 浏览本客户历史销售退货
    public IPage searchCusAG() throws CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        //显示左侧的面板
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", "销售退货单");
        header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
        header.setPageTitle("从历史退货单");

        // The buffer is keyed by user and method, so cusCode and tbNo given once are remembered on
        // later requests that leave them out.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.searchCusAG")) {
            jspPage.addScriptCode((html) -> html.print("clearNearHidden();trPosition();"));
            String cusCode = jspPage.getValue(buff, "cusCode");

            ReportOptions report = new ReportOptions(this);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // An unknown customer code stops the page with CusNotFindException instead of falling
            // back to some price level, because the visibility of amounts depends on the
            // customer's OutUPLevel_.
            CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
            TUserUPControl upControl = report.getUpControl(outUPLevel);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranAG.searchCusAG").buffer(buff).dataRow(new DataRow()).strict(false);
            // On phones the salesperson filter starts hidden; on other clients it can be turned on
            // from the selectable fields, and each client type uses its own template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchCusAG_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchCusAG_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("退货单号", "TBNo_"), "MaxRecord_"));
            // Defaults applied before readAll: values the user submitted overwrite them, so they
            // only matter on the first load. AG* limits the search to return slips, and at most
            // 500 records are returned.
            search.dataRow().setValue("TBNo_", "AG*");
            search.dataRow().setValue("MaxRecord_", 500);
            // The date range is always displayed and required, with yyyy-MM-dd format, so the
            // search never runs without bounds.
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            // The default range runs from the first day of the current month to today.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getCodeName("客户名称", "CusCode_", new String[]{DialogConfig.showCusDialog()})
                    .placeholder("请点击选择收款客户"));
            search.addBlock(formStyle.getCodeName("制单人员", "AppUser_", new String[]{DialogConfig.showUserDialog()})
                    .placeholder("请点击选择制单人员"))
                    .display(display);

            search.loadConfig(this);
            // readAll must come after the defaults and loadConfig so that submitted values take
            // precedence over them.
            search.readAll(this.getRequest(), "submit");

            ServiceSign svr = TradeServices.TAppTranAG.Search_CusAG.callLocal(this, search.dataRow());
            // When the service fails, the page returns with only the message and no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "退货单号", "TBNo_");
            col1.setAlign("center");
            DateField col2 = new DateField(grid, "退货日期", "TBDate_");
            CusField col3 = new CusField(grid, "客户名称", "CusCode_", "CusName_");
            col3.setShortName("退款客户");
            col3.setAlign("center");
            col3.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("CusCode_"));
                url.putParam("url", this.getClass().getSimpleName() + ".searchCusAG");
            });
            UserField col4 = new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
            DoubleField col5 = new DoubleField(grid, "金额", "TOriAmount_");
            // Prices are hidden by giving the amount column zero width instead of leaving it out,
            // so the column still exists in the grid, including the phone layout where col5 is
            // placed.
            if (upControl == TUserUPControl.upHide) {
                col5.setWidth(0);
            }
            StringField col7 = new StringField(grid, "币别", "Currency_", 3);
            col7.setAlign("center");
            DoubleField col8 = new DoubleField(grid, "汇率", "ExRate_");
            OperaField opera = new OperaField(grid);
            opera.setValue("明细");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranAG.searchCusAGDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
                // The customer code of the page is passed on instead of the row's CusCode_, so the
                // detail page checks price visibility against the same customer as this list.
                url.putParam("cusCode", cusCode);
            });

            // Only the phone layout arranges the columns into lines. The extra columns are created
            // only for phones, and on other clients the grid keeps its default layout.
            if (getClient().isPhone()) {
                RadioField col9 = new RadioField(grid, "收款类别", "PayType_", 2);
                col9.add(new String[]{"现金", "月结", "代收"});
                CusField col10 = new CusField(grid, "退货客户", "RecCode_", "RecName_");
                col10.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("RecCode_"));
                    url.putParam("url", this.getClass().getSimpleName() + ".searchCusAG");
                });
                DoubleField col11 = new DoubleField(grid, "毛利", "Profit_");
                DoubleField col12 = new DoubleField(grid, "打印次数", "PrintTimes_");

                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col9).setTable(true);
                grid.addLine().addItem(col3, col10).setTable(true);
                grid.addLine().addItem(col5, col11).setTable(true);
                grid.addLine().addItem(col12).setTable(true);
            }
        }
        return jspPage;
    }

    // 销售退货单 - 明细
    public IPage searchCusAGDetail() throws DataValidateException, CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        //显示左侧的面板
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", "销售退货单");
        header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
        header.addLeftMenu("TFrmTranAG.searchCusAG", "从历史退货单");
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.searchCusAGDetail")) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty tbNo, whether from the request or the buffer, stops the page before any
            // service call is made.
            DataValidateException.stopRun("找不到历史退货单号，请确认单号是否存在！", "".equals(tbNo));
            header.setPageTitle(String.format("退货单【%s】明细", tbNo));

            String cusCode = jspPage.getValue(buff, "cusCode");
            ReportOptions report = new ReportOptions(this);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // Same lookup as the history list: the customer code carried in the detail link
            // decides whether prices are shown here.
            CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
            TUserUPControl upControl = report.getUpControl(outUPLevel);

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(String.format("历史退货单【%s】明细。", tbNo));

            /*
             * 针对原有的javascript功能，进行json格式，处理tbNo，防止单引号
             */
            final Map<String, String> params = new HashMap<>();
            // fromTB and toTB are both AG, so the lines are copied from one return slip into
            // another.
            params.put("fromTB", TBType.AG.name());
            params.put("toTB", TBType.AG.name());
            params.put("tbNo", tbNo);
            Gson gson = new Gson();
            String json = gson.toJson(params);
            json = json.replaceAll("\"", "'");
            footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(%s)",
                    json));

            ServiceSign svr = TradeServices.TAppTranAG.Download_AGDetail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dsAG = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dsAG);
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "数量 ", "Num_");
            DoubleField col3 = new DoubleField(grid, "赠品数量 ", "SpareNum_");
            DoubleField col4 = new DoubleField(grid, "单价 ", "OriUP_");
            DoubleField col5 = new DoubleField(grid, "金额 ", "OriAmount_");
            StringField col6 = new StringField(grid, "单位 ", "Unit_", 2);
            col6.setAlign("center");

            // Unit price and amount are hidden together when the customer's price level maps to
            // upHide; showing one would let the other be worked out from the quantity.
            if (upControl == TUserUPControl.upHide) {
                col4.setWidth(0);
                col5.setWidth(0);
            }

            StringField col7 = new StringField(grid, "客户料号 ", "CusPart_", 4);
            col7.setAlign("center");
            StringField col8 = new StringField(grid, "商品编码 ", "PartCode_", 4);
            col8.setAlign("center");
            OperaField opera = new OperaField(grid);

            opera.createText((record, html) -> {
                // The current record number of the dataset is passed to displaySwitch so the link
                // expands the expander row of this line only. The number is read while the grid
                // iterates the records, so it differs per line.
                int recNo = record.dataSet().recNo();
                html.print(String.format("<a href = \"javascript:displaySwitch(%s)\">展开</a>", recNo));
            });

            // This column sits in the grid's expender rather than the main grid, so the remark
            // stays hidden until the 展开 link for that line is clicked.
            StringField col9 = new StringField(grid.getExpender(), "备注 ", "Remark_", 6);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col6, col5).setTable(true);
                grid.addLine().addItem(col3, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }
        }

        return jspPage;
    }

}
