package site.obvoro.trade.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIForm;
import java.util.Collection;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormSearch;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-10")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    /**
     * 1.从云仓的供应商处将商品信息导入本司； 2.根据导入商品的档案信息，生成我司对外的供应商及进货单。
     */
    public IPage importCsmDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB.importFromCsm", "从云仓进货导入");
        header.setPageTitle("明细");

        UIToolbar toolBar = jspPage.getToolBar(this);

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("生成进货单", "javascript:submitForm('form2','appendOS')");
        footer.addButton("加入库存", "javascript:submitForm('form2','pushToCW')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.importFromCsm")) {
            jspPage.addScriptCode((html) -> {
                html.print("trCheck();");
            });

            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty order number in the buffer means the import page was skipped, so the user
            // is sent back there with a message.
            if ("".equals(tbNo)) {
                buff.setValue("msg", "上游单号不允许为空！");
                return new RedirectPage(this, "TFrmTranAB.importFromCsm");
            }

            // 显示上游单号
            UISheetHelp section2 = new UISheetHelp(toolBar);
            section2.addLine("上游委托销售单明细");
            section2.addLine("单号：%s", escapeHtml(tbNo));

            DataRow headIn = DataRow.of("TBNo_", tbNo, "RemoteCorpNo_", jspPage.getValue(buff, "RemoteCorpNo_"),
                    "IsReturn_", jspPage.getValue(buff, "IsReturn_"));
            ServiceSign svr = StockServices.TAppTranAB.searchOSDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 表头数据合计
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();

            UISheetLine section3 = new UISheetLine(toolBar);
            section3.setCaption("数据合计");
            new StrongItem(section3).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section3).setName("金额").setValue(sum.getDouble("OriAmount_"));

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // The checkbox value packs five fields joined by backticks in a fixed order:
                // supplier part, our part code, upstream order number, item number, corp number.
                // The submit handler splits on the same character and reads them by index, so the
                // order here and there must change together.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s`%s`%s\"/>",
                        escapeHtml(record.getString("SupPart_")),
                        escapeHtml(record.getString("PartCode_")),
                        escapeHtml(record.getString("TBNo_")),
                        record.getInt("It_"),
                        escapeHtml(record.getString("CorpNo_"))
                );
            });
            ItField it = new ItField(grid);

            StringField col = new StringField(grid, "单号", "TBNo_", 5);
            col.createText((record, html) -> {
                html.print(escapeHtml(String.join("-", record.getString("TBNo_"), record.getString("It_"))));
            });

            StringField col0 = new StringField(grid, "所属企业", "EntrustName_", 6);

            StringField col1 = new StringField(grid, "品名规格", "descSpec", 12);
            col1.setShortName("").createText((record, html) -> {
                if (!"".equals(record.getString("Spec_"))) {
                    html.println(escapeHtml(record.getString("Desc_")) + "," + escapeHtml(record.getString("Spec_")));
                } else {
                    html.println(escapeHtml(record.getString("Desc_")));
                }
            });

            StringField col2 = new StringField(grid, "对照关系", "", 5);
            col2.setAlign("center");
            col2.createText((record, html) -> {
                String supPart = record.getString("SupPart_");
                String partCode = record.getString("PartCode_");
                String name;
                // An item counts as matched only when both the supplier part and our part code are
                // non-empty.
                if (!"".equals(supPart) && !"".equals(partCode)) {
                    name = "已对照";
                } else {
                    name = "<font color=\"red\">未对照</font>";
                }
                html.print(name);
            });

            DoubleField col3 = new DoubleField(grid, "数量", "Num_", 3);
            DoubleField col4 = new DoubleField(grid, "赠品数量", "SpareNum_", 3);
            DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 3);
            DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_", 3);
            StringField col7 = new StringField(grid, "备注", "Remark_", 8);

            // On phones the columns are packed into five stacked lines, while other clients keep
            // one row per record.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col0, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7);
            }

            // A non-null "opera" parameter means one of the footer buttons posted form2.
            // "appendOS" builds a purchase receipt, and any other value takes the import branch.
            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                String[] partCodes = getRequest().getParameterValues("checkBoxName");
                // With nothing ticked, the user goes back to the import page with a message and no
                // service is called.
                if (partCodes == null || partCodes.length == 0) {
                    buff.setValue("msg", "请选择要处理的商品！");
                    return new RedirectPage(this, "TFrmTranAB.importFromCsm");
                }
                DataSet dataIn = new DataSet();
                // Only the part before the first backtick of RemoteCorpNo_ is used as the supplier
                // code.
                dataIn.head().setValue("SupCode_", headIn.getString("RemoteCorpNo_").split("`")[0]);
                if ("appendOS".equals(submit)) {
                    String oldBCNo = "";
                    for (String supPart : partCodes) {
                        // Indexes 0 to 4 follow the checkbox value layout. A backtick inside any
                        // field would shift the indexes.
                        String[] arr = supPart.split("`");
                        //一次只能处理同一张委托销售单的明细
                        if (!"".equals(oldBCNo) && !oldBCNo.equals(arr[2])) {
                            buff.setValue("msg", "一次只能勾选同一张委托销售单的明细生成进货单");
                            return new RedirectPage(this, "TFrmTranAB.importFromCsm");
                        } else {
                            //否则判断本次商品是否已与我方商品对照
                            if (Utils.isEmpty(arr[1])) {
                                buff.setValue("msg", "未对照产品不允许生成进货单，请先加入库存");
                                return new RedirectPage(this, "TFrmTranAB.importFromCsm");
                            }
                        }
                        dataIn.append();
                        //上游商品编号
                        dataIn.setValue("SupPart_", arr[0]);
                        //我方商品编号
                        dataIn.setValue("PartCode_", arr[1]);
                        //上游委托销售单号
                        dataIn.setValue("SupBCNo_", arr[2]);
                        //上游委托销售单商品项次
                        dataIn.setValue("SupBCIt_", arr[3]);
                        //上游委托销售单企业代码
                        dataIn.setValue("CorpNo_", arr[4]);

                        // Quantity, spare quantity and remark come from the server-side detail row
                        // found by order number and item number, not from the posted value. If no
                        // row matches, the line is sent without them.
                        if (dataOut.locate("TBNo_;It_", arr[2], arr[3])) {
                            dataIn.setValue("Num_", dataOut.getDouble("Num_"));
                            dataIn.setValue("SpareNum_", dataOut.getDouble("SpareNum_"));
                            dataIn.setValue("Remark_", dataOut.getString("Remark_"));
                            //主档给信息
                            dataIn.head().setValue("SupBCNo_", arr[2]);
                            dataIn.head().setValue("FastMail_", dataOut.getString("FastMail_"));
                            dataIn.head().setValue("Logistics_", dataOut.getString("Logistics_"));
                        }
                        oldBCNo = arr[2];
                    }
                    // 生成进货单
                    ServiceSign svr2 = StockServices.TAppTranAB.createABFromOS.callLocal(this, dataIn);
                    if (svr2.isFail()) {
                        buff.setValue("msg", svr2.message());
                    } else {
                        StringBuilder str = new StringBuilder();
                        str.append("生成成功，单号为：");
                        DataSet data = svr2.dataOut();
                        while (data.fetch()) {
                            str.append(String.format("<a href=\"TFrmTranAB.modify?tbNo=%s\" target=\"_blank\">%s</a>", escapeHtml(data.getString("ABNo_")), escapeHtml(data.getString("ABNo_")))).append("，");
                        }
                        buff.setValue("msg", str.toString());
                    }
                    // The result message is stored in the buffer and shown by the import page
                    // after the redirect.
                    return new RedirectPage(this, "TFrmTranAB.importFromCsm");
                } else {
                    for (String supPart : partCodes) {
                        String[] arr = supPart.split("`");
                        dataIn.append();
                        dataIn.setValue("Code_", arr[0]);
                    }
                    // 导入上游商品资料
                    ServiceSign svr2 = PdmServices.TAppPartInfo.AppendFromSup.callLocal(this, dataIn);
                    if (svr2.isFail()) {
                        buff.setValue("msg", svr2.message());
                    } else {
                        buff.setValue("msg", "上游商品资料已成功导入！");
                    }
                    // After an import this page is reloaded instead, so the mapping column can
                    // show the newly matched items.
                    return new RedirectPage(this, "TFrmTranAB.importCsmDetail");
                }
            }

            // The message is shown once and then cleared from the buffer, so it does not show
            // again on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public interface TFrmTranAB_selectRNImpl extends PluginsImpl {
        Collection<? extends AbstractField> selectRN(DataGrid grid);
    }

    public interface TFrmTranAB_prodayDetailImpl extends PluginsImpl {
        void prodayDetail_attachSearch(IForm form, UIFormSearch searchBar);

        List<AbstractField[]> prodayDetail_attachGrid(DataGrid grid, int cellQty);
    }

    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Escapes the five characters that are special in HTML text and attributes, so data values can
     * go inside markup and quoted attribute values. A null input returns an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
