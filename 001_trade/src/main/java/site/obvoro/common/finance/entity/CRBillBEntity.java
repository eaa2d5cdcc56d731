/*
 * Maps one line of a receivables statement to the MySQL table crbillb. It links the statement to a
 * source bill and a receivable number, and records the set-off state of that line and whether it
 * is effective.
 */
package site.obvoro.common.finance.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * A line of a receivables statement (crbillh): the source bill it lists and whether that bill
 * is already set off in the receivables.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = CRBillBEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "CorpNo_,TBNo_,It_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("应收对账单-单身")
public class CRBillBEntity extends CustomEntity {
    // A constant, so that the @Table annotation can use it.
    public static final String TABLE = "crbillb";

    /** Whether the bill line is already set off against the receivables: stored by ordinal. */
    public enum ARStatusEnum {
        /**
         * Stored by ordinal, so the order of these two constants fixes the meaning of 0 and 1 in
         * existing rows. Reordering them or inserting a constant before the last would reinterpret
         * stored data.
         */
        待冲账, 已冲账
    }

    // Database-generated key. Lines are found by CorpNo_, TBNo_ and It_, which Index1_ keeps
    // unique, so each line number appears once per statement.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;

    // The statement number that groups the lines; it is not the source bill, which is held in
    // SrcNo_.
    @Column(name = "对账单号", length = 20, nullable = false)
    private String TBNo_;

    // The line's number within its statement; together with TBNo_ it must be unique.
    @Column(name = "单身序", length = 11, nullable = false)
    private Integer It_;

    @Column(name = "来源单号", length = 20, nullable = false)
    private String SrcNo_;

    @Column(name = "应收单号", length = 20, nullable = false)
    private String ARNo_;

    // Declared not null, so every line needs one of the two states before saving.
    @Column(name = "冲账状态(0待冲账1已冲账)", length = 11, nullable = false)
    private ARStatusEnum ARStatus_;

    // A one-character column that is declared not null, so the line needs an explicit true or
    // false.
    @Column(name = "生效否", length = 1, nullable = false)
    private Boolean Final_;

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

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String tBNo_) {
        TBNo_ = tBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public String getSrcNo_() {
        return SrcNo_;
    }

    public void setSrcNo_(String srcNo_) {
        SrcNo_ = srcNo_;
    }

    public String getARNo_() {
        return ARNo_;
    }

    public void setARNo_(String aRNo_) {
        ARNo_ = aRNo_;
    }

    public ARStatusEnum getARStatus_() {
        return ARStatus_;
    }

    // Takes the enum constant itself; what lands in the column is its ordinal.
    public void setARStatus_(ARStatusEnum aRStatus_) {
        ARStatus_ = aRStatus_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

}
