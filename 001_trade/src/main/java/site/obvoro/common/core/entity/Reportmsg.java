/*
 * Maps the reportmsg table, which stores one text payload per CorpNo_ and Type_ as the EntityKey
 * annotation names, with UID_ as the generated id. Data_ holds the payload as a string, and the
 * class neither parses nor validates it, so any reading of its figures is left to the caller.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A stored report snapshot of a company (the figures of a report card as JSON), by report type.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "Type_" }, corpNo = true)
@Table(name = Reportmsg.TABLE)
public class Reportmsg extends CustomEntity {
    public static final String TABLE = "reportmsg";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    // Type_ takes up to 30 characters and completes the key, so each type is expected once per
    // company.
    @Column(length = 30, nullable = false)
    private String Type_;

    // Length 65535 sets the declared size of the text column, so a payload longer than that does
    // not fit.
    @Column(length = 65535, nullable = false)
    private String Data_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        this.UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public String getType_() {
        return Type_;
    }

    public void setType_(String type_) {
        this.Type_ = type_;
    }

    public String getData_() {
        return Data_;
    }

    public void setData_(String data_) {
        this.Data_ = data_;
    }

}
