package site.obvoro.common.cache;

import java.util.Optional;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.common.admin.entity.OurInfoEntity;

/** The companies (books) of the site, read from their table by company number. */
public class OurInfoList {

    /** The company of this number, empty when there is none. */
    public static Optional<OurInfoEntity> get(String corpNo) {
        // Each call runs its own query, and nothing is kept between calls. An empty number never
        // reaches the table.
        if (Utils.isEmpty(corpNo))
            return Optional.empty();
        MysqlQuery query = new MysqlQuery(new Handle());
        query.add("select * from %s", OurInfoEntity.TABLE);
        query.add("where CorpNo_=%s", SqlWhere.quote(corpNo));
        query.setMaximum(1);
        query.openReadonly();
        if (query.eof())
            return Optional.empty();
        return Optional.of(query.current().asEntity(OurInfoEntity.class));
    }

    /** Short name of the company; its number when the company is unknown. */
    public static String getShortName(String corpNo) {
        // An unknown company or an empty short name both give back corpNo itself.
        return get(corpNo).map(OurInfoEntity::getShortName_).filter(Utils::isNotEmpty).orElse(corpNo);
    }

    /** Industry code of the company (IndustryCode_ of its row); empty when the company is unknown. */
    public static String getIndustryCode(String corpNo) {
        if (Utils.isEmpty(corpNo))
            return "";
        MysqlQuery query = new MysqlQuery(new Handle());
        // Selects the one column rather than loading the whole entity.
        query.add("select IndustryCode_ from %s", OurInfoEntity.TABLE);
        query.add("where CorpNo_=%s", SqlWhere.quote(corpNo));
        query.setMaximum(1);
        query.openReadonly();
        // A known company with an empty IndustryCode_ gives the same "" as an unknown one.
        return query.eof() ? "" : query.getString("IndustryCode_");
    }

    /** Full name of the company; its number when the company is unknown. */
    public static String getName(String corpNo) {
        // An unknown company or an empty full name both give back corpNo itself.
        return get(corpNo).map(OurInfoEntity::getName_).filter(Utils::isNotEmpty).orElse(corpNo);
    }

}
