package site.obvoro.common.core;

/** A bill type as the shopping cart and the bill pages know it: its code, title and detail page. */
public interface ITBConfig {

    /** Code of the bill type, e.g. OD. */
    String name();

    /** Title of the bill type, e.g. 销售订单. */
    String title();

    /** Form that shows one bill of this type, e.g. TFrmTranOD.modify; empty when there is none. */
    String detailUrl();

}
