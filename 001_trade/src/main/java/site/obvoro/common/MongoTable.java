package site.obvoro.common;

/** Names of the document collections (MongoQuery) that the program keeps. */
public class MongoTable {

    /** Tracking log of store orders (DE), per company and bill number. */
    public static String getTranDEH() {
        // The service reads and writes the collection by these exact names, so changing a returned
        // string points it at a different collection.
        return "tranDEH";
    }

    /** Customer part records: the customer's own part code, model and remark, per customer and part. */
    public static String getCusPart() {
        return "cusPart";
    }

    /** Extra information of customers, per company and customer. */
    public static String getCusInfo() {
        return "cusInfo";
    }

    /** Extra information of the companies (books). */
    public static String getBookInfo() {
        return "bookInfo";
    }

    /** Extra information of products: images, details. */
    public static String getPartInfo() {
        return "partInfo";
    }

    /** Document templates of the customers. */
    public static String getTemplate() {
        return "template";
    }

}
