package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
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
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.taobao.LogisticsBrowserPrint;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.logistics.ILogisticsRequest;
import site.obvoro.logistics.LogisticsFactoryImpl;
import site.obvoro.logistics.LogisticsTools;
import site.obvoro.logistics.cainiao.link.print.CainiaoLogisticsPrint;
import site.obvoro.trade.forms.custom.KdApiEOrderDemo;
import site.obvoro.trade.forms.custom.KdElectronicReturn;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "张明", name = "王芳", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    /**
     * 修改物流信息，并且打印快递单
     *
     * @return IPage
     */
    public IPage setLogisticsTemplate() {
        JspPageDialog jspPage = new JspPageDialog(this);
        //修改物流
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售单单号！");
                return new RedirectPage(this, "TFrmTranBC.modifyLogistics");
            }
            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("Logistics_", getRequest().getParameter("Logistics_"));
            headIn.setValue("FastMail_", getRequest().getParameter("FastMail_"));
            headIn.setValue("FreightWay_", getRequest().getParameter("FreightWay_"));
            headIn.setValue("Area1_", getRequest().getParameter("Area1_"));
            headIn.setValue("Area2_", getRequest().getParameter("Area2_"));
            headIn.setValue("Area3_", getRequest().getParameter("Area3_"));
            headIn.setValue("Area4_", getRequest().getParameter("Area4_"));
            headIn.setValue("Area5_", getRequest().getParameter("Area5_"));
            headIn.setValue("Contact_", getRequest().getParameter("Contact_"));
            headIn.setValue("Tel_", getRequest().getParameter("Tel_"));
            headIn.setValue("Address_", getRequest().getParameter("Address_"));
            headIn.setValue("Remark_", getRequest().getParameter("Remark_"));
            ServiceSign svr = TradeServices.TAppTranBC.setLogistics.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBC.selectLogistics");
            }
            buff.setValue("msg", "物流信息修改成功，请您注意核查！");

            if (LogisticsTools.isPrintLogisticsTemplate(this))
                return new RedirectPage(this, "TFrmTranBC.printLogistics")
                        .put("tbNo", tbNo)
                        .put("logistics", headIn.getString("Logistics_"));
            else
                return new RedirectPage(this, "TFrmTranBC.modifyLogistics");
        }//end try
    }

    /**
     * 打印快递单
     *
     * @return IPage
     */
    public IPage printLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.addLeftMenu("TFrmTranBC.modifyLogistics", "修改物流信息");
        header.setPageTitle("打印快递单");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("获取电子面单并打印");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String logistics = jspPage.getValue(buff, "logistics");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售单单号！");
                return jspPage;
            }
            jspPage.addScriptFile("js/retail/TFrmTranBC-2.js");
            jspPage.addScriptFile("js/retail/LodopFuncs.js");
            UIFooter footer = jspPage.getFooter();
            footer.addButton("打印新快递单", String.format("javascript:printNum('%s', %s)", tbNo, logistics.contains("菜鸟")));

            ServiceSign svr = TradeServices.TAppTranBC.getFastMail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            new ItField(grid);
            new StringField(grid, "快递单号", "FastMail_", 5);
            OperaField opera = new OperaField(grid);
            opera.setValue("重新打印该快递单");
            opera.setShortName("");
            if (logistics.contains("菜鸟")) {
                opera.createUrl((record, url) -> {
                    String fastMail = record.getString("FastMail_");
                    //顺丰则重新刷新页面下载
                    if (fastMail.startsWith("SF"))
                        url.setSite("javascript:location.reload();");
                    else
                        url.setSite(String.format("javascript:getTempate_caiNiao('%s', '%s')", tbNo, fastMail));
                });
            } else {
                opera.createUrl((rs, url) -> {
                    url.setSite(String.format("javascript:getTempate('%s', '%s')", tbNo, rs.getString("FastMail_")));
                });
            }
            //本地云打印 下载
            if (logistics.contains("菜鸟")) {
                String ossSite = ObvoroOss.host() + "/";
                new OperaField(grid).createText((record, html) -> {
                    UrlRecord url = new UrlRecord();
                    String ossUrl = record.getString("OssUrl_");
                    String fastMail = record.getString("FastMail_");
                    if (fastMail.startsWith("SF") && !Utils.isEmpty(ossUrl)) {
                        url.setSite(ossUrl).setTarget("_blank");
                        html.println("<a href='%s' target='_blank'>打印</a>",
                                ossSite + ossUrl);
                    }
                });
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    /**
     * 获取菜鸟电子面单
     *
     * @return IPage
     */
    public IPage getTranBCs_caiNiao() throws ServiceException {
        JsonPage jsonPage = new JsonPage(this);
        //单号
        String tbNo = getRequest().getParameter("tbNo");
        if ("".equals(tbNo))
            return jsonPage.setResultMessage(false, "单据不允许为空！");
        //数量
        int num = Utils.strToIntDef(getRequest().getParameter("num"), 1);
        //调用服务
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.getTranBC.id());
        if (!svr.exec("TBNo_", tbNo)) {
            return jsonPage.setResultMessage(false, svr.message());
        }
        DataSet dataOut = svr.dataOut();
        int sum = 0;
        DataRow headOut = dataOut.head();
        Map<String, Object> tranBC = new HashMap<>();
        String printName = headOut.getString("PrintName_");
        String logistics = headOut.getString("Logistics_");
        String logisticsCode = headOut.getString("LogisticsCode_");
        int templateCount = headOut.getInt("templateCount");
        List<Map<String, String>> templateList = new ArrayList<>();
        List<LogisticsBrowserPrint> prints = new ArrayList<>();
        for (int i = 0; i < num; i++) {
            Map<String, String> templateMap = new LinkedHashMap<>();
            String taskId = tbNo + "-" + (templateCount + i);
            headOut.setValue("TBNo_", taskId);

            //获取物流信息
            ILogisticsRequest express = Application.getBean(LogisticsFactoryImpl.class).get(this, logisticsCode, "");
            if (!express.send(dataOut))
                return jsonPage.setResultMessage(false, express.getMessage());

            String fastMail = express.getFastMail();
            if (fastMail == null)
                return jsonPage.setResultMessage(false, "获取物流单号失败");
            String standard = express.getTemplate();
            if (standard == null)
                return jsonPage.setResultMessage(false, "获取打印数据失败");
            String buildText = express.getBuildText();
            //保存有效物流单号、模版数据
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranBC.appendFastMail.id());
            DataRow headIn = svr1.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("FastMail_", fastMail);
            headIn.setValue("Logistics_", logistics);
            headIn.setValue("Template_", standard);
            headIn.setValue("BuildText_", buildText);
            if (!svr1.exec()) {
                return jsonPage.setResultMessage(false, svr1.message());
            }
            // 待打印的物流模版
            templateMap.put("template", standard);
            templateMap.put("fastMail", fastMail);
            templateList.add(templateMap);

            sum++;
            String custom = "";
            String print = CainiaoLogisticsPrint.buildText(taskId, printName, fastMail, standard, custom);
            prints.add(new LogisticsBrowserPrint(taskId, logisticsCode, print));
        }

        tranBC.put("printName", printName);
        tranBC.put("logistics", logistics);
        tranBC.put("printTemplate", templateList);
        tranBC.put("tbNo", tbNo);
        String msg = String.format("成功获取%s个快递单", sum);
        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBC);
        result.put("msg", msg);
        result.put("prints", prints);
        result.put("logisticsCode", logisticsCode);
        jsonPage.setData(result);
        return jsonPage;
    }

    /**
     * 获取电子面单
     *
     * @return IPage
     */
    public IPage getTranBCs() throws Exception {
        JsonPage jsonPage = new JsonPage(this);
        //单号
        String tbNo = getRequest().getParameter("tbNo");
        if ("".equals(tbNo)) {
            return jsonPage.setResultMessage(false, "单据不允许为空！");
        }
        //数量
        String num = getRequest().getParameter("num");
        int n = 0;
        if (!"".equals(num)) {
            n = Integer.parseInt(num);
        }
        LocalService svr;
        svr = new LocalService(this, TradeServices.TAppTranBC.getTranBC.id());
        if (!svr.exec("TBNo_", tbNo)) {
            return jsonPage.setResultMessage(false, svr.message());
        }
        int sum = 0;
        DataRow headOut = svr.dataOut().head();
        Map<String, Object> tranBC = new HashMap<>();
        String fastMail = headOut.getString("FastMail_");
        String printName = headOut.getString("PrintName_");
        String logistics = headOut.getString("Logistics_");
        int templateCount = headOut.getInt("templateCount");
        List<Map<String, String>> templateList = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Map<String, String> template = new LinkedHashMap<>();
            headOut.setValue("TBNo_", tbNo + "-" + (templateCount + i));
            tranBC.put("printName", printName);
            tranBC.put("logistics", logistics);

            KdApiEOrderDemo kdNiao = new KdApiEOrderDemo(getCorpNo());

            KdElectronicReturn kdr = kdNiao.setData(svr.dataOut());
            if (!kdr.getSuccess()) {
                return jsonPage.setResultMessage(false, kdr.getReason());
            }
            fastMail = kdr.getOrder().getLogisticCode();

            LocalService svr1 = new LocalService(this, TradeServices.TAppTranBC.appendFastMail.id());
            DataRow headIn = svr1.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("FastMail_", fastMail);
            headIn.setValue("Logistics_", logistics);
            headIn.setValue("Template_", kdr.getPrintTemplate());
            if (!svr1.exec()) {
                return jsonPage.setResultMessage(false, svr1.message());
            }
            template.put("template", kdr.getPrintTemplate());
            template.put("fastMail", fastMail);
            templateList.add(template);
            sum++;
        }
        tranBC.put("printTemplate", templateList);

        List<Object> goods = new ArrayList<>();
        while (svr.dataOut().fetch()) {
            Map<String, Object> good = new HashMap<>();
            good.put("partCode", svr.dataOut().getString("PartCode_"));
            good.put("DS", String.format("%s,%s", svr.dataOut().getString("Desc_"), svr.dataOut().getString("Spec_")));
            good.put("num", svr.dataOut().getInt("Num_"));
            goods.add(good);
        }
        tranBC.put("TBDate", headOut.getFastDate("TBDate_").toString());
        tranBC.put("fastMail", fastMail);
        tranBC.put("contact", headOut.getString("Contact_"));
        tranBC.put("tel", headOut.getString("Tel_"));
        tranBC.put("addressC", headOut.getString("Address_"));
        tranBC.put("manageNo", headOut.getString("ManageNo_"));
        tranBC.put("goods", goods);
        tranBC.put("remark", headOut.getString("Remark_"));
        tranBC.put("company", headOut.getString("Company_"));
        tranBC.put("mobile", headOut.getString("Mobile_"));
        String address = String.format("%s%s%s%s", headOut.getString("ProvinceName"),
                headOut.getString("CityName"), headOut.getString("ExpAreaName"), headOut.getString("Address"));
        tranBC.put("addressB", address);
        tranBC.put("tbNo", tbNo);
        String msg = String.format("成功获取%s个快递单", sum);
        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBC);
        result.put("msg", msg);
        jsonPage.setData(result);

        return jsonPage;
    }

    /**
     * 根据快递单号获取电子面单
     *
     * @return page
     */
    public IPage getTemplate_caiNiao() {
        JsonPage jsonPage = new JsonPage(this);
        String tbNo = getRequest().getParameter("tbNo");
        if ("".equals(tbNo)) {
            return jsonPage.setResultMessage(false, "单据编号不允许为空！");
        }
        String fastMail = getRequest().getParameter("fastMail");
        if ("".equals(fastMail)) {
            return jsonPage.setResultMessage(false, "快递单为空！");
        }
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.getTemplate.id());
        if (!svr.exec("TBNo_", tbNo, "FastMail_", fastMail)) {
            return jsonPage.setResultMessage(false, svr.message());
        }

        DataRow headOut = svr.dataOut().head();
        String printName = headOut.getString("PrintName_");
        String standard = headOut.getString("Template_");
        String logisticsCode = headOut.getString("LogisticsCode_");
        String taskId = tbNo + "-" + Utils.random(1000);
        List<LogisticsBrowserPrint> prints = new ArrayList<>();
        String custom = "";
        String print = CainiaoLogisticsPrint.buildText(taskId, printName, fastMail, standard, custom);
        prints.add(new LogisticsBrowserPrint(taskId, logisticsCode, print));
        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("prints", prints);
        jsonPage.setData(result);
        return jsonPage;
    }

    /**
     * 根据快递单号获取电子面单
     *
     * @return page
     */
    public IPage getTemplate() {
        JsonPage jsonPage = new JsonPage(this);
        String tbNo = getRequest().getParameter("tbNo");
        if ("".equals(tbNo)) {
            return jsonPage.setResultMessage(false, "单据不允许为空！");
        }
        String fastMail = getRequest().getParameter("fastMail");
        if ("".equals(fastMail)) {
            return jsonPage.setResultMessage(false, "快递单为空！");
        }
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.getTemplate.id());
        if (!svr.exec("TBNo_", tbNo, "FastMail_", fastMail)) {
            return jsonPage.setResultMessage(false, svr.message());
        }
        DataRow headOut = svr.dataOut().head();
        Map<String, Object> tranBC = new HashMap<>();
        tranBC.put("printTemplate", headOut.getString("Template_"));
        tranBC.put("printName", headOut.getString("PrintName_"));
        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBC);
        jsonPage.setData(result);
        return jsonPage;
    }
}
