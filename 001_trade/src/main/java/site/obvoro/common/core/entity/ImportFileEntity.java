/*
 * Records one import of a file per row: the company, the page code, the file name, the total and
 * succeeded row counts, and who imported it and when. Unlike the other entities here it has no
 * EntityKey, so only the generated UID_ tells rows apart. Each Column annotation carries a name of
 * its own that differs from the field name.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/** An Excel file imported by a page: who imported which file into which page, and how many rows went in. */
@Entity
@Table(name = ImportFileEntity.TABLE)
public class ImportFileEntity extends CustomEntity {
    public static final String TABLE = "s_import_file";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "页面", length = 60, nullable = false)
    private String MenuCode_;

    @Column(name = "文件名", length = 200, nullable = false)
    private String FileName_;

    /**
     * Rows read from the file; Succeed_ counts those that went in, so Total_ minus Succeed_ gives
     * the rows that did not, e.g. 120 and 117 leave 3.
     */
    @Column(name = "总行数", length = 11, nullable = false)
    private Integer Total_;

    @Column(name = "成功行数", length = 11, nullable = false)
    private Integer Succeed_;

    /**
     * User code of the importer, at most 10 characters.
     */
    @Column(name = "导入人员", length = 10, nullable = false)
    private String AppUser_;

    /**
     * A datetime column, so it keeps the time of day as well as the date.
     */
    @Column(name = "导入时间", columnDefinition = "datetime", nullable = false)
    private Datetime AppDate_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getMenuCode_() {
        return MenuCode_;
    }

    public void setMenuCode_(String menuCode_) {
        MenuCode_ = menuCode_;
    }

    public String getFileName_() {
        return FileName_;
    }

    public void setFileName_(String fileName_) {
        FileName_ = fileName_;
    }

    public Integer getTotal_() {
        return Total_;
    }

    public void setTotal_(Integer total_) {
        Total_ = total_;
    }

    public Integer getSucceed_() {
        return Succeed_;
    }

    public void setSucceed_(Integer succeed_) {
        Succeed_ = succeed_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

}
