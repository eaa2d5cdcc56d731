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
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ITBConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CustomerComplaintHEntity;
import site.obvoro.common.crm.services.TAppCusShareBrand;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-09")
public class TFrmTranOD extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranOD.class);

    public IPage vineODDetail() throws DataValidateException, CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();

        // 左右功能设定
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.setPageTitle("下游采购明细");

        // 上方工具栏主要功能定义
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询时间范围内的下游采购明细报表");

        //上下页尾部的操作连结定义
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        //脚本内容
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
        });

        //查询中返回，客户代码要存入缓存中
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.vineODDetail")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranOD.vineODDetail").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_vineODDetail_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle.getCodeName("客户简称", "CusCode_", DialogConfig.showCusDialog(), "", "true").placeholder("请点击获取客户"));
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true));

            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
            search.dataRow().setValue("TBDate_To", new FastDate());

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            //这里需要放一个form等一会导出再提交
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmTranOD.sendDetailPrint");
            form2.addHidden("class", "TExportODVineDetail");

            DataSet dataOut = new DataSet();
            String SupCorpNo = "";
            if (search.dataRow().hasValue("CusCode_")) {
                //根据客户代号，找到相应的供应商代号
                try {
                    SupCorpNo = TAppCusShareBrand.GetCusVineCorp(this, search.dataRow().getString("CusCode_"));
                } catch (Exception e) {
                    buff.setValue("CusCode_", "");
                    buff.setValue("CusCode__name", "");
                    return jspPage.setMessage(e.getMessage());
                }

                RemoteToken config = new RemoteToken(this, SupCorpNo);
                search.dataRow().setValue("SupCorpNo_", getCorpNo());
                ServiceSign svr = TradeServices.TAppTranOE.searchCusDADetail.callRemote(config, search.dataRow());
                if (svr.isFail(jspPage::setMessage)) {
                    return jspPage;
                }
                dataOut = svr.dataOut();

                form2.addHidden("key", svr.getExportKey());

            } else {
                jspPage.setMessage("请选择客户进行查询！");
            }

            DataGrid grid = jspPage.createGrid(form2, dataOut);

            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>", record.getString("TBNo_"), record.getInt("It_"));
            });

            new ItField(grid);
            new StringField(grid, "订单单号", "TBNo_", 6).createText((record, html) -> {
                html.println("%s-%s", record.getString("TBNo_"), record.getString("It_"));
            });
            new DateField(grid, "订单日期", "TBDate_");
            new StringField(grid, "品名规格", "PartCode_").setShortName("");
            new DoubleField(grid, "数量", "Num_", 3);
            new StringField(grid, "管理编号", "ManageNo_", 3);
            boolean isDB = "214021".equals(SupCorpNo);
            if (isDB) {
                new StringField(grid, "客户名称", "CusName_", 3);
                new StringField(grid, "客户型号", "ConfigKHXH_", 3);
                new StringField(grid, "面料", "ConfigML_", 3);
                new StringField(grid, "规格", "ConfigGG_", 3);
                new StringField(grid, "唛头", "Maitou_", 3);
                new StringField(grid, "标准工艺", "ConfigBZGY_", 3);
                new StringField(grid, "特定要求", "ConfigTDYQ_", 3);
                new StringField(grid, "生产要求", "ConfigSCYQ_", 3);
            }

            AbstractField opera = new OperaField(grid, "备注", 3).setValue("备注").setShortName("");
            opera.createUrl((row2, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", row2.dataSet().recNo()));
            });
            new StringField(grid.getLine(1), "", "").createText((record, html) -> {
            });
            new StringField(grid.getLine(1), "备注", "Remark_", 2);
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            if (!getClient().isPhone()) {
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url2 = section2.addUrl();
            url2.setName("打印报表");
            url2.setSite("javascript:submitForm('form2')");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }

    }

    public IPage sendDetailPrint() throws CusNotFindException, DataValidateException {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.vineODDetail")) {
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", "TRptODVineDetail");
            buff.setValue("lastUrl", "TFrmTranOD.vineODDetail");
            buff.setValue("exportKey", getRequest().getParameter("key"));

            String[] checkBox = getRequest().getParameterValues("checkBoxName");

            if (checkBox == null || checkBox.length == 0) {
                buff1.setValue("msg", "请先勾选需要打印的明细");
                return new RedirectPage(this, "TFrmTranOD.vineODDetail");
            }

            if (Utils.isEmpty(buff1.getString("CusCode_"))) {
                buff1.setValue("msg", "缓存出错，客户代码不存在，请重新查询！");
                return new RedirectPage(this, "TFrmTranOD.vineODDetail");
            }

            String SupCorpNo = TAppCusShareBrand.GetCusVineCorp(this, buff1.getString("CusCode_"));
            RemoteToken config = new RemoteToken(this, SupCorpNo);
            DataRow dataIn = new DataRow();
            dataIn.setValue("tbNos", new Gson().toJson(checkBox));
            ServiceSign svr = TradeServices.TAppTranOE.verifyCusDADetail.callRemote(config, dataIn);
            if (svr.isFail(msg -> {
                buff1.setValue("msg", msg);
            })) {
                return new RedirectPage(this, "TFrmTranOD.vineODDetail");

            }

            StringBuilder UIDS = new StringBuilder();
            for (String uid : checkBox) {
                UIDS.append(uid).append(",");
            }
            buff.setValue("UIDS", UIDS.toString().substring(0, UIDS.toString().length() - 1));

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put("TRptODVineDetail", "");
            params.put("className", getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
        }

        return new RedirectPage(this, "FrmSendPrint");
    }

    public void ksAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
                String tbNo_KS = getRequest().getParameter("tbNo");
                String tbNo_OD = buff.getString("tbNo");

                DataSet dsKS = CrmServices.SvrTranKS.download.callLocal(this, DataRow.of("tb_no_", tbNo_KS)).getDataOutElseThrow();
                DataSet dsOD = obj.open(tbNo_OD);

                DataRow head = dsKS.head();
                String partCode = head.getString("part_code_");
                String doNo = dsKS.head().getString("src_no_");

                StringBuilder msg = new StringBuilder();
                {
                    DataSet dataOut = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", doNo)).getDataOutElseThrow();
                    //locate(索引列名[要2种类型的定位字段，用;号隔开],值[一个对应上面字段，如果是多个字段用对应类型的数组]) 返回布尔值
                    if (dataOut.locate("PartCode_", partCode)) {
                        double num = dataOut.getDouble("Num_");
                        if (dsOD.locate("PartCode_;IsFree_;SPNo_", partCode, true, dataOut.getString("SPNo_"))) {
                            dsOD.setValue("Num_", dsOD.getDouble("Num_") + num);
                            dsOD.setValue("SpareNum_", dsOD.getDouble("Num_"));
                        } else {
                            dsOD.append();
                            //相同字段可以赋值
                            String[] fields = {"PartCode_", "CusPart_", "Desc_", "Spec_", "Unit_", "CWCode_", "Num_",
                                    "GoodUP_", "Discount_", "OriUP_", "UPControl_", "CurStock_", "CostUP_", "BoxOriUP_", "BoxOriAmount_"};
                            dsOD.copyRecord(dataOut.current(), fields);
                            dsOD.setValue("CorpNo_", getCorpNo());
                            dsOD.setValue("TBNo_", tbNo_OD);
                            dsOD.setValue("It_", dsOD.recNo());
                            dsOD.setValue("OutDate_", dsOD.head().getString("OutDate_"));
                            dsOD.setValue("SpareNum_", dsOD.getDouble("Num_"));
                            //中间价可以不赋值设定为零
                            dsOD.setValue("OriAmount_", 0);
                        }
                    }
                }

                if (!"".equals(msg.toString())) {
                    map.put("msg", msg);
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                //有修改就要存库
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                ServiceSign svr = CrmServices.SvrTranKS.modifyHandleStatus.callLocal(this, DataRow.of("tb_no_", tbNo_KS, "handle_status_", CustomerComplaintHEntity.HandleStatusEnum.已处理, "do_no_", tbNo_OD));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
                shopping.write((ITBConfig) (Object) TBType.OD, tbNo_OD, dsOD.size());

                map.put("msg", "添加成功!");
                map.put("num", dsOD.size());

                IMenuBar impl = Application.getBean(this, IMenuBar.class);
                map.put("menu", impl.buildMenusBar(this));

                getResponse().getWriter().print(new Gson().toJson(map));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }
}
