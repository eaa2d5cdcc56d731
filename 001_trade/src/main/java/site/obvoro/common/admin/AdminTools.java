package site.obvoro.common.admin;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;

import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.core.TBType;

/** Settings of the company that the bill pages and services ask for: price decimals, shop logo. */
public class AdminTools {
    /** Settings of each bill type of a company: tboptions (CorpNo_, TB_, OriUPPoint_, ...). */
    public static final String TB_OPTIONS = "tboptions";
    /** Decimal places of a unit price when the bill type sets none. */
    private static final int DEFAULT_ORIUP_POINT = 4;

    /** Decimal places of the unit price on bills of the given type, as the company set them. */
    public static int getTBOriUPPoint(IHandle handle, TBType tb) {
        // Decimals come from the row of the signed-in company and this bill type. The key is
        // tb.name(), so renaming a TBType constant loses its stored setting.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select OriUPPoint_ from %s", TB_OPTIONS);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb.name()).build();
        query.open();
        // No row for this bill type, or an empty value, gives 4 decimals.
        if (query.eof() || Utils.isEmpty(query.getString("OriUPPoint_")))
            return DEFAULT_ORIUP_POINT;
        return query.getInt("OriUPPoint_");
    }

    /** The shop logo of the company, or the given image when it has none. */
    public static String getBookImage(IHandle handle, String corpNo, String defaultImage) {
        // A missing company row and an empty logo both give the default image.
        String logo = EntityQuery.findOne(handle, OurInfoEntity.class, corpNo).map(OurInfoEntity::getLogo_).orElse("");
        return Utils.isEmpty(logo) ? defaultImage : logo;
    }

}
