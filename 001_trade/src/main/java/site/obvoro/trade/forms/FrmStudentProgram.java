/*
 * Drives a web form for entering, saving and finalizing the student details tied to a retail
 * document, plus pages for the upstream account option, attachments and completion. execute loads
 * the row for the document number held in the user's form buffer and builds fields that turn
 * read-only once Final_ is set. It saves through the local student service when the request
 * carries opera. setSupCorpNo and isFinish write a message under the buffer key msg and redirect
 * back to execute, which shows that message once and clears it. execute and getImages both load
 * the stored row through download, which turns a failed service call into a WorkingException.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.corp.StudentFileSupCorpNo;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.pdm.bo.ImageGather;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes each lookup from the Spring context produce a new instance, so per-request
 * state on the form object is not shared between requests.
 */
@Webform(module = "TRetail", name = "有成助学计划", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmStudentProgram extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        // Builds the page, loads the stored row, creates one field per column, and then, only when
        // opera is present, validates and saves the submitted values.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", "零售单");
        header.addLeftMenu("TFrmTranBE.modify", "零售单详情");
        header.setPageTitle("有成助学计划");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("在此维护学生相关信息，并且请正确填写相关信息，带*为必填项");
        section.addLine("维护学生相关信息之前，请先点击左下方设置按钮，设置互联的上游帐套");

        // The buffer is keyed by the user code and the fixed name FrmStudentProgram, and isFinish
        // and setSupCorpNo open the same key, which is how the document number and messages pass
        // between these pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStudentProgram")) {
            // The document number comes through the page helper backed by the buffer, and it is
            // what isFinish later reads under the same name tbNo.
            final String beNo = jspPage.getValue(buff, "tbNo");

            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode(html -> {
                html.print("page_main();");// 初始
                html.print("$('li span a').hide();");
            });

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmStudentProgram");
            // If the download service fails, the WorkingException leaves execute unhandled, so no
            // form is rendered for an unknown or failing document number.
            var record = download(beNo);
            // Final_ drives every setReadonly call below and the presence of the save button, so a
            // finalized record is shown but not editable in the form.
            var fnl = record.getBoolean("Final_");

            StringField fdBENo = new StringField(form, "单号", "BENo_");
            fdBENo.setReadonly(true);
            // The document number is always read-only, whatever Final_ is, because it identifies
            // the row being saved.
            form.current().setValue(fdBENo.getField(), beNo);
            StringField fdStudentName = new StringField(form, "学生姓名", "StudentName_");
            fdStudentName.setReadonly(fnl);
            fdStudentName.setPlaceholder("必填项，不允许为空");
            fdStudentName.setShowStar(true);
            OptionField fdSex = new OptionField(form, "性别", "Sex_");
            fdSex.setReadonly(fnl);
            fdSex.put("1", "男");
            fdSex.put("2", "女");
            fdSex.put("0", "未知");
            fdSex.setShowStar(true);
            DateField fdBirthDay = new DateField(form, "学生生日", "BirthDay_");
            fdBirthDay.setReadonly(fnl);
            fdBirthDay.setPlaceholder("yyyy-MM-dd");
            fdBirthDay.setShowStar(true);
            StringField fdSchool = new StringField(form, "就读学校", "School_");
            fdSchool.setReadonly(fnl);
            fdSchool.setPlaceholder("必填项，不允许为空");
            fdSchool.setShowStar(true);
            OptionField fdGrade = new OptionField(form, "年级", "Grade_");
            fdGrade.setReadonly(fnl);
            // getGrades returns a LinkedHashMap, so the options appear in key order from 0 to 19,
            // and the string key is the value stored in Grade_.
            var items = getGrades();
            for (String key : items.keySet()) {
                fdGrade.put(key, items.get(key));
            }
            fdGrade.setShowStar(true);
            StringField fdIDNumber = new StringField(form, "身份证号", "IDNumber_");
            fdIDNumber.setReadonly(fnl);
            fdIDNumber.setPlaceholder("必填项，不允许为空");
            fdIDNumber.setShowStar(true);
            StringField fdParentName = new StringField(form, "家长姓名", "ParentName_");
            fdParentName.setReadonly(fnl);
            fdParentName.setPlaceholder("必填项，不允许为空");
            fdParentName.setShowStar(true);
            StringField fdMobile = new StringField(form, "联系方式", "Mobile_");
            fdMobile.setReadonly(fnl);
            fdMobile.setPlaceholder("必填项，不允许为空");
            fdMobile.setShowStar(true);
            BaseArea base = Application.getBean(BaseArea.class);
            OptionField fdArea1 = new OptionField(form, "省", "Area1_");
            fdArea1.setReadonly(fnl);
            fdArea1.setShowStar(true);
            List<String> area1 = base.getBaseArea("Area1_");
            // The stored province is preselected only on an exact string match, so a stored value
            // missing from the base area list leaves nothing preselected here.
            if (area1.size() > 0) {
                for (String area : area1) {
                    fdArea1.put(area, area);
                    if (area.equals(record.getString("Area1_"))) {
                        // 初始设置
                        form.current().setValue(fdArea1.getField(), area);
                    }
                }
            }
            OptionField fdArea2 = new OptionField(form, "市", "Area2_");
            fdArea2.setReadonly(fnl);
            fdArea2.setShowStar(true);
            OptionField fdArea3 = new OptionField(form, "县", "Area3_");
            fdArea3.setReadonly(fnl);
            OptionField fdArea4 = new OptionField(form, "镇", "Area4_");
            fdArea4.setReadonly(fnl);

            // This must run after all four area fields exist, because they are all passed to
            // BaseArea together with the stored row.
            base.downloadArea(form, record, base, fdArea1, fdArea2, fdArea3, fdArea4);

            TextAreaField fdArea5 = new TextAreaField(form, "详细地址", "Area5_");
            fdArea5.setReadonly(fnl);
            fdArea5.setShowStar(true);

            // Copying the downloaded row happens after all fields are built, so the stored values
            // land on the columns those fields are bound to.
            form.current().copyValues(record);
            // The save branch below reads the field values through getString, so it depends on
            // this read having taken place first.
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            // The save button is only offered while the record is not final, and it submits with
            // the append action.
            if (!fnl)
                footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));
            // The page's fnl value travels as a parameter, and getImages still checks it against
            // the stored flag.
            footer.addButton("附件", String.format("FrmStudentProgram.getImages?source=%s&fnl=%s", beNo, fnl));
            footer.addButton("设置", "FrmStudentProgram.setSupCorpNo");
            footer.addButton("返回", "TFrmTranBE.modify");
            // The document number is passed in the query as tbNo, which isFinish then reads
            // through the same page helper.
            footer.addButton("完成", "FrmStudentProgram.isFinish?tbNo=" + beNo);

            String submit = getRequest().getParameter("opera");
            // A missing or empty opera parameter means a plain display, so nothing is validated or
            // saved.
            if (submit != null && !"".equals(submit)) {
                DataRow headIn = new DataRow();
                headIn.setValue("BENo_", fdBENo.getString());
                headIn.setValue("StudentName_", fdStudentName.getString());
                headIn.setValue("Sex_", fdSex.getString());
                headIn.setValue("BirthDay_", fdBirthDay.getString());
                headIn.setValue("School_", fdSchool.getString());
                headIn.setValue("Grade_", fdGrade.getString());
                headIn.setValue("IDNumber_", fdIDNumber.getString());
                headIn.setValue("ParentName_", fdParentName.getString());
                headIn.setValue("Mobile_", fdMobile.getString());
                headIn.setValue("Area1_", fdArea1.getString());
                headIn.setValue("Area2_", fdArea2.getString());
                headIn.setValue("Area3_", fdArea3.getString());
                headIn.setValue("Area4_", fdArea4.getString());
                headIn.setValue("Area5_", fdArea5.getString());

                // Province and city treat both an empty string and the placeholder 请选择 as missing.
                // For example, a submit with Area1_ = 请选择 returns the page with 省份不允许为空！ and never
                // calls save. The checks stop at the first failure, in the order province, city,
                // then detailed address.
                if ("".equals(fdArea1.getString()) || "请选择".equals(fdArea1.getString())) {
                    jspPage.setMessage("省份不允许为空！");
                    return jspPage;
                } else if ("".equals(fdArea2.getString()) || "请选择".equals(fdArea2.getString())) {
                    jspPage.setMessage("城市不允许为空！");
                    return jspPage;
                } else if ("".equals(fdArea5.getString())) {
                    jspPage.setMessage("详细地址不允许为空！");
                    return jspPage;
                } else {
                    // Saves through a local service call, and on failure the service's own message
                    // is shown and the page returns as is.
                    ServiceSign svr = TradeServices.SvrStudentProgram.save.callLocal(this, headIn);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    } else {
                        jspPage.setMessage("保存成功！");
                        // Rebuilds the lower area lists from the just-saved row so the page
                        // reflects what was submitted rather than the earlier download.
                        base.downloadArea(form, headIn, base, fdArea1, fdArea2, fdArea3, fdArea4);
                    }
                }
            }

            // Shows a message left by setSupCorpNo or isFinish only once, because it is blanked
            // right after display. The early returns above skip this step and leave the message
            // buffered.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * Reads the upstream account option for the current corporation from the remote option
     * service. It shows the option in a single field, and on submit saves the new value and
     * redirects to the main form with a success message.
     */
    public IPage setSupCorpNo() {
        UICustomPage jspPage = new UICustomPage(this);

        // 页头
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        header.addLeftMenu("TFrmTranBE", "零售单");
        header.addLeftMenu("TFrmTranBE.modify", "零售单详情");
        header.addLeftMenu("FrmStudentProgram", "有成助学计划");
        header.setPageTitle("设置上游帐套");

        // 提示
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("设置互联上游帐套");

        jspPage.addCssFile("css/TFrmVineOptions.css");

        StudentFileSupCorpNo option = Application.getBean(StudentFileSupCorpNo.class);
        // The option bean supplies the key used both to read and to save the value, and the title
        // used as the field label and saved as Name_.
        String code = option.getKey();
        String name = option.getTitle();

        // 取Value_属性值
        ServiceSign svr = AdminServices.TAppVineOptions.getOptionValue.callRemote(new CenterToken(this),
                DataRow.of("CorpNo_", this.getCorpNo(), "Code_", code));

        // A failed read stops here with the service's message, so no form or save button is built.
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        } else {
            DataSet ds1 = svr.dataOut();
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmStudentProgram.setSupCorpNo");
            form.current().copyValues(ds1.current());
            new StringField(form, name, "Value_");
            form.readAll();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                // The new value is taken straight from the request parameter Value_, not from the
                // form field.
                String value = getRequest().getParameter("Value_");
                DataRow headIn = new DataRow();
                headIn.setValue("CorpNo_", this.getCorpNo());
                headIn.setValue("Code_", code);
                headIn.setValue("Name_", name);
                headIn.setValue("Value_", value);
                // 保存Value_新的属性值
                ServiceSign svrSave = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this),
                        headIn);
                if (svrSave.isFail()) {
                    jspPage.setMessage(svrSave.dataOut().message());
                    return jspPage;
                } else {
                    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                            "FrmStudentProgram")) {
                        // The success message goes into the shared buffer because the redirect
                        // loses this page, and execute displays and clears it.
                        buff.setValue("msg", "设置参数成功！");
                        return new RedirectPage(this, "FrmStudentProgram");
                    }
                }
            } else {
                return jspPage;
            }
        }
    }

    public IPage getImages() throws FileUploadException, IOException {
        // The fnl parameter is combined with the stored Final_ flag of the document, so file
        // deletion stays disabled for a finalized document whatever the parameter says.
        boolean fnl = Boolean.parseBoolean(getRequest().getParameter("fnl"));
        // If the stored row cannot be loaded, deletion is disabled by treating the document as
        // final.
        try {
            fnl = fnl || download(getRequest().getParameter("source")).getBoolean("Final_");
        } catch (WorkingException e) {
            fnl = true;
        }
        String ownerPage = "FrmStudentProgram.getImages";
        Map<String, String> menuPath = new LinkedHashMap<>();
        menuPath.put("TRetail", "零售管理");
        menuPath.put("TFrmTranBE", "零售单");
        menuPath.put("TFrmTranBE.modify", "零售单详情");
        menuPath.put("FrmStudentProgram", "有成助学计划");
        ImageGather gather = new ImageGather(this, 3, menuPath, ownerPage);
        // A true fnl, whether from the parameter, the stored flag or a failed download, turns off
        // file deletion in the attachment page.
        if (fnl)
            gather.setDeleteFile(false);
        return gather.exec();
    }

    /**
     * Marks the student entry for the buffered document number as complete through the check
     * service, then redirects to the main form.
     */
    public IPage isFinish() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStudentProgram")) {
            final String beNo = jspPage.getValue(buff, "tbNo");

            // 更新学生录入完成
            ServiceSign svr = TradeServices.SvrStudentProgram.check.callLocal(this,
                    DataRow.of("BENo_", beNo));
            // Both outcomes go into the buffer under msg rather than onto this dialog, since the
            // redirect shows the main form, which displays the text.
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "学生信息已录入完成！");
            return new RedirectPage(this, "FrmStudentProgram");
        }
    }

    /**
     * Maps grade codes 0 to 19 to their labels in insertion order, where 0 is the not-yet-enrolled
     * case.
     */
    private Map<String, String> getGrades() {
        Map<String, String> items = new LinkedHashMap<>();
        items.put("0", "未入学");
        items.put("1", "幼儿小班");
        items.put("2", "幼儿中班");
        items.put("3", "幼儿大班");
        items.put("4", "小学一年级");
        items.put("5", "小学二年级");
        items.put("6", "小学三年级");
        items.put("7", "小学四年级");
        items.put("8", "小学五年级");
        items.put("9", "小学六年级");
        items.put("10", "初一");
        items.put("11", "初二");
        items.put("12", "初三");
        items.put("13", "高一");
        items.put("14", "高二");
        items.put("15", "高三");
        items.put("16", "大一");
        items.put("17", "大二");
        items.put("18", "大三");
        items.put("19", "大四");
        return items;
    }

    /**
     * Returns the head row of the download service's output for the given document number, or
     * throws a WorkingException carrying the service message when the call fails.
     */
    private DataRow download(String beNo) throws WorkingException {
        ServiceSign svr = TradeServices.SvrStudentProgram.download.callLocal(this, DataRow.of("BENo_", beNo));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        return svr.dataOut().head();
    }

    /**
     * Routes function calls through the base class's default dispatch without adding any handling
     * of its own.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
