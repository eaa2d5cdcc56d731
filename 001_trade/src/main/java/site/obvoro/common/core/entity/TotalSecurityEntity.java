package site.obvoro.common.core.entity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityOne;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Counts of the security codes of a lot.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "LotNo_" }, corpNo = true)
@Table(name = TotalSecurityEntity.TABLE)
public class TotalSecurityEntity extends CustomEntity {
    public static final String TABLE = "totalsecurity";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    @Column(length = 20, nullable = false)
    private String LotNo_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double Num_;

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

    public String getLotNo_() {
        return LotNo_;
    }

    public void setLotNo_(String lotNo_) {
        this.LotNo_ = lotNo_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double num_) {
        this.Num_ = num_;
    }

    /**
     * Adds delta to the count of security codes of the lot that are in stock (a code scanned in adds
     * one, a code that goes out takes one away); the lot's row is made when it has none.
     */
    public static void updateTotalSecurity(IHandle handle, String lotNo, int delta) {
        EntityOne<TotalSecurityEntity> one = EntityOne.open(handle, TotalSecurityEntity.class, lotNo);
        if (one.isEmpty()) {
            one.orElseInsert(item -> {
                item.setCorpNo_(handle.getCorpNo());
                item.setLotNo_(lotNo);
                // A lot's first move becomes its count as it is, so a lot first seen going out
                // starts at -1.
                item.setNum_((double) delta);
            });
        } else {
            // No floor is kept: a count of 0 given a delta of -1 is stored as -1.
            one.update(item -> item.setNum_(item.getNum_() + delta));
        }
    }

    /** The query parameters of a link printed on a label (e.g. ...?c=code gives c: code). */
    public static Map<String, String> getQueryParams(String url) {
        // LinkedHashMap keeps the keys in the order they first appear in the link.
        Map<String, String> params = new LinkedHashMap<>();
        int pos = url.indexOf('?');
        if (pos < 0)
            return params;
        // An empty pair, as in a=1&&b=2, is skipped.
        for (String pair : url.substring(pos + 1).split("&")) {
            if (pair.isEmpty())
                continue;
            // Only the first '=' splits, so c=x=y gives c: x=y; a pair with no '=' gets an empty
            // value.
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // A repeated key keeps its last value but its first place. URLDecoder turns '+' into a
            // space and throws IllegalArgumentException on a broken % escape.
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

}
