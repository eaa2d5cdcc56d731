/*
 * Keeps the student details attached to a retail order BENo_ in t_student_program. download
 * returns them in the output head, save inserts or edits them, and check marks them final once all
 * required fields are filled. After check sets Final_, save refuses further edits. All three go
 * through the private open helper, which loads the row for the caller's corporation and order
 * number.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 助学计划：零售单（BENo_）所登记的学生资料（表 t_student_program），完成后 Final_ 为真不再修改
 */
@Component
@Scope("prototype")
public class SvrStudentProgram extends CustomService {
    /**
     * save copies exactly these columns from the input, and check requires all of them except
     * Area4_.
     */
    private static final String[] FIELDS = {"StudentName_", "Sex_", "BirthDay_", "School_", "Grade_", "IDNumber_", "ParentName_",
            "Mobile_", "Area1_", "Area2_", "Area3_", "Area4_", "Area5_"};

    /** 零售单的学生资料，于 head */
    public boolean download() {
        MysqlQuery ds = open(dataIn().head().getString("BENo_"));
        // A missing record is not an error here; the output head simply stays empty.
        if (!ds.eof())
            dataOut().head().copyValues(ds.current());
        return true;
    }

    /** 保存学生资料 */
    public boolean save() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String beNo = headIn.getString("BENo_");
        DataValidateException.stopRun("零售单号不允许为空！", beNo.isEmpty());
        MysqlQuery ds = open(beNo);
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("BENo_", beNo);
            ds.setValue("Final_", false);
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
        } else {
            // Once Final_ is true, any further save stops here before editing.
            DataValidateException.stopRun("学生信息已录入完成，不允许修改！", ds.getBoolean("Final_"));
            ds.edit();
        }
        // Only the listed fields are copied, so the corporation, order number, Final_ and creator
        // fields are never taken from the input.
        ds.copyRecord(headIn, FIELDS);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    /** 完成录入：资料齐全时记为完成 */
    public boolean check() throws DataValidateException {
        MysqlQuery ds = open(dataIn().head().getString("BENo_"));
        DataValidateException.stopRun("请先保存学生信息！", ds.eof());
        // Example: a record with every field filled except Area4_ passes, while a record missing
        // Mobile_ stops with the incomplete-data error.
        for (String field : FIELDS)
            if (!"Area4_".equals(field))
                DataValidateException.stopRun("学生信息尚未填写完整！", !ds.hasValue(field));
        // check does not test Final_ first, so calling it again sets Final_ again and refreshes
        // the update stamp.
        ds.edit();
        ds.setValue("Final_", true);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    private MysqlQuery open(String beNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_student_program");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("BENo_", beNo).build();
        ds.open();
        return ds;
    }
}
