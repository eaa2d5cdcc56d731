package site.obvoro.common.utils;

/**
 * Names the lock that jobs take (Locker with this class's simple name and the company number plus
 * OD or DA) so that orders, plans and purchase orders of one company are not changed while the
 * material plan of that company is being worked out.
 */
public class MRPAutoLocker {

}
