package site.obvoro.trade.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.options.corp.EnableLotNoCanModify;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.BarcodeScan;
import site.obvoro.common.trade.TradeTools;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormSearch;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-10")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Plugins can add search fields and grid columns to the box data page. The grid callback
     * receives the document status.
     */
    public interface TFrmTranAB_prodayDetailImpl extends PluginsImpl {
        void prodayDetail_attachSearch(IForm form, UIFormSearch search);
        List<AbstractField[]> prodayDetail_attachGrid(DataGrid grid, int status);
    }

    /**
     * Page for per-lot box data of the purchase receipt. The receipt number and status come from
     * the buffer written by TFrmTranAB.modify, so this page only works after that page has been
     * opened.
     */
    public IPage prodayDetail() {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("维护批号产品分箱数据信息");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String tbNo = page.getValue(buff, "tbNo");
            String value = page.getValue(buff, "status");
            if (Utils.isEmpty(tbNo)) {
                page.setMessage("缓存异常，单号为空，请重新进入此页面！");
                return page;
            }
            if (Utils.isEmpty(value)) {
                page.setMessage("缓存异常，单据状态为空，请重新进入此页面！");
                return page;
            }
            // Status 0 means the document is still editable. Only then are save, confirm,
            // autosave, copy and delete offered, and the editable columns unlocked.
            int status = Integer.parseInt(value);
            UIFooter footer = page.getFooter();
            if (status == 0) {
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton("保存", "javascript:updateData('TFrmTranAB.saveProdayDetail')");
                footer.addButton("生效", "TFrmTranAB.prodayDetail?submit1=true");

                BarcodeScan bs = new BarcodeScan();
                bs.setOwner(footer);
                page.addScriptCode(html -> {
                    html.print("$('#%s').select();", bs.getId());
                    html.print("$('#%s').click(function(){$(this).select();});", bs.getId());
                    html.println("initAutoSave('TFrmTranAB.saveProdayDetail');");
                });
            }
            UIHeader header = page.getHeader();
            header.addLeftMenu("TFrmTranAB.modify?tbNo=" + tbNo, "修改进货单");
            String title = page.getValue(buff, "title");
            header.setPageTitle(Utils.isEmpty(title) ? "分箱数据维护" : title);
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("打印标签");
            url.setSite("javascript:submitForm('form2')");

            section2.addUrl().setSite("TFrmTranAB.submission").setName("送检").putParam("tbNo", tbNo);

            page.addScriptFile("js/base/product/FrmPartDayTarget.js");
            // 处理全选功能
            page.addScriptCode(html -> html.print("trCheck();"));

            var plugins = PluginsFactory.getPluginsList(this, TFrmTranAB_prodayDetailImpl.class);
            UIFormHorizontal search = page.createSearch(buff);
            StringField fdTBNo = new StringField(search, "进货单号", "TBNo_");
            fdTBNo.setReadonly(true);
            search.current().setValue("TBNo_", tbNo);
            plugins.forEach(item -> item.prodayDetail_attachSearch(this, search));
            String submit = getRequest().getParameter("submit1");
            // submit1=true confirms the document by setting Status_ to 1. On failure the message
            // goes into the buffer and the page redirects back here, where it is shown once.
            if (submit != null && "true".equals(submit)) {
                DataRow headIn = new DataRow();
                headIn.setValue("TBNo_", tbNo);
                headIn.setValue("Status_", 1);
                ServiceSign svr = StockServices.TAppTranAB.update_status.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmTranAB.prodayDetail");
                } else {
                    buff.setValue("msg", "单据生效成功！");
                    return new RedirectPage(this, "TFrmTranAB.modify").put("tbNo", tbNo);
                }
            } else {
                //进入表格界面
                DataRow headIn = search.current();
                ServiceSign svr = StockServices.TAppTranAB.searchProdayDetail.callLocal(this, headIn);
                if (svr.isFail()) {
                    page.setMessage(svr.dataOut().message());
                    return page;
                }
                DataSet dataOut = svr.dataOut();
                UIForm form2 = new UIForm(page.getContent());
                form2.setId("form2");
                form2.addHidden("tbNo", tbNo);
                form2.setAction("TFrmTranAB.sendPrint");
                form2.addHidden("status", "0");
                form2.addHidden("class", "TExportTranOP");
                form2.addHidden("printClassName", "TRptTranOPDetail");

                DataGrid grid = page.createGrid(form2, dataOut);
                AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                select.createText((record, html) -> html.print(
                        "<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("UID_")));
                new StringField(grid, "商品编号", "PartCode_", 0);
                new StringField(grid, "UID_", "UID_", 0);

                ItField it = new ItField(grid);
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("").setWidth(10);
                StringField col2 = new StringField(grid, "描述", "EnDesc_", 8);
                col2.setReadonly(status != 0);
                StringField col3 = new StringField(grid, "批号", "LotNo_", 5);
                // The lot number editability depends only on the corporation option, not on the
                // document status.
                col3.setReadonly(!EnableLotNoCanModify.isOn(this));
                DoubleField col4 = new DoubleField(grid, "数量", "Num_", 3);
                col4.setReadonly(status != 0);
                TBLinkField col5 = new TBLinkField(grid, "采购单号", "OrdNo_", "OrdIt_");

                List<AbstractField[]> colList = new ArrayList<>();
                // Plugin columns are collected here. They are placed explicitly only in the phone
                // layout, while the desktop layout comes from the saved column settings.
                plugins.forEach(item -> {
                    colList.addAll(item.prodayDetail_attachGrid(grid, status));
                });

                StringField col11 = new StringField(grid, "备注", "Remark_", 9);
                col11.setReadonly(status != 0);
                // These stay null when status is not 0. The phone layout passes them to addItem as
                // they are.
                OperaField opera1 = null, opera2 = null;
                if (status == 0) {
                    opera1 = new OperaField(grid);
                    opera1.setValue("复制").setShortName("");
                    opera1.createUrl((record, url2) -> {
                        url2.setSite("TFrmTranAB.copyDetailItem");
                        url2.putParam("uid", record.getString("UID_"));
                    });
                    opera2 = new OperaField(grid);
                    opera2.setField("fdDelete").setValue("删除").setShortName("");
                    opera2.createUrl((record, url2) -> {
                        url2.setSite("TFrmTranAB.deleteDetailItem");
                        url2.putParam("uid", record.getString("UID_"));
                    });
                }
                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col1, opera1, opera2);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    colList.forEach(item -> {
                        grid.addLine().addItem(item);
                    });
                    grid.addLine().addItem(col11).setTable(true);
                } else {
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmTranAB.prodayDetail", null, true);
                }

                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.addUrl().setName("表格自定义").setSite("TFrmTranAB.setExecuteProdayDetail");
                // Messages left by redirects are shown once and then cleared.
                String msg = page.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return page;
            }
        }
    }

    /**
     * Receives the edited rows as JSON and saves them against the receipt number in the buffer. An
     * empty payload is refused before the buffer is opened.
     */
    public void saveProdayDetail() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String tbNo = buff.getString("tbNo");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            // Each incoming row is copied whole into dataIn, under a head that only holds TBNo_.
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
            ServiceSign svr = ManufactureServices.TAppODToTB.saveProdayDetail.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage("保存成功");
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        getResponse().getWriter().print(result);
    }

    /**
     * Copy and delete act only on the UID_ from the request. The result message goes into the
     * buffer for the prodayDetail page, which the method redirects to.
     */
    public IPage copyDetailItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);
            ServiceSign svr = ManufactureServices.TAppODToTB.copyProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "复制成功！");
            }
            return new RedirectPage(this, "TFrmTranAB.prodayDetail");
        }
    }

    public IPage deleteDetailItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);
            ServiceSign svr = ManufactureServices.TAppODToTB.deleteProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "TFrmTranAB.prodayDetail");
        }
    }

    /**
     * Saves the detail lines of a receipt. It reloads the stored document, merges the edited
     * fields line by line, recomputes the amounts, then submits the whole document.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            // 文件编号
            String tbNo = dataSet.head().getString("TBNo_");
            // A missing TBNo_ is not caught by this test, only an empty one.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                // Errors are written directly to the response and null is returned. Only the final
                // outcome is returned as a JsonPage.
                getResponse().getWriter().print(rm);
                return null;
            }
            // 读取单据明细信息
            LocalService svr1 = new LocalService(this, StockServices.TAppTranAB.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            // 原始单据
            DataSet dataOut = svr1.dataOut();
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = dataOut.head().getString("Currency_");
            // 抬头資料
            dataOut.head().copyValues(dataSet.head());

            // 如果存储货位，则直接赋值
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            // 是否启用多重包装单价
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
            int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.AB);
            // Only these detail fields are copied from the request onto the stored line. Every
            // other column, such as PurNo_, keeps the downloaded value.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "Num1_", "QCRetNum_", "Quality_", "Discount_", "OriUP_",
                    "OriAmount_", "Remark_", "IsFree_", "BoxOriUP_", "ProductionDate_", "RDCode_", "DefaultCW_"))
                defs.add(code);
            // 将前端表单信息一条条更新到原单信息中
            for (dataSet.first(); dataSet.fetch(); ) {
                // 以防前端传入的数量有问题
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("Num_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // 以防前端传入的单价有问题
                if (Utils.isNotNumeric(dataSet.getString("OriUP_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("OriUP_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // 找到相同行号更新数据
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                //所连接采购单是否为扫描条码，若为扫描条码，则不能进行手动修改修改
                if (TradeTools.verifyScanAB(this, dataOut.getString("PurNo_"), dataOut.getString("PurIt_"), tbNo)) {
                    rm.setMessage("该项是通过扫描条码添加，不允许手动修改，请通过扫描方式操作！");
                    rm.setResult(false);
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // The location code is taken only when location control is on and the request
                // actually carries the column. Otherwise the stored value stays.
                if (cwctrl && dataSet.fields().exists("CWCode_"))
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                // Prices are rounded to the configured number of decimals before any amount is
                // computed from them, so the stored amount matches the stored price. Roundto takes
                // a negative digit count here, e.g. with oriUPPoint 4, 12.345678 becomes 12.3457.
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                dataOut.setValue("BoxOriUP_", Utils.roundTo(dataOut.getDouble("BoxOriUP_"), -oriUPPoint));

                // 如果免费的话，原币金额强制为零
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0);
                } else {
                    dataOut.setValue("SpareNum_", 0);

                    // With the exchange-rate menu subscribed, amounts are formatted by the
                    // currency of the original document, read before the head values were
                    // overwritten. Otherwise they are rounded to two decimals, e.g. 3 × 12.3457
                    // gives 37.04.
                    if (isOrderMenu) {// 订购了汇率菜单时按币别格式化金额
                        // For these two corporation numbers OriAmount_ is never recomputed, so the
                        // value copied from the request through defs is kept as sent.
                        if (!"224005".equals(getCorpNo()) && !"224023".equals(getCorpNo())) {
                            dataOut.setValue("OriAmount_",
                                    currencyRate.formatAmount(this, currency,
                                            dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                        }
                        if (multiQuote) {
                            dataOut.setValue("BoxOriAmount_",
                                    currencyRate.formatAmount(this, currency,
                                            dataOut.getDouble("BoxOriUP_") * dataOut.getDouble("Num1_")));
                        }
                    } else {
                        if (!"224005".equals(getCorpNo()) && !"224023".equals(getCorpNo())) {
                            dataOut.setValue("OriAmount_",
                                    Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                        }
                        if (multiQuote) {
                            dataOut.setValue("BoxOriAmount_",
                                    Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                        }
                    }
                }
            }
            ServiceSign svr = StockServices.TAppTranAB.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            // The warehouse code is buffered for the next page whether or not the save succeeded.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
        }
        return new JsonPage(this).setData(rm);
    }
}
