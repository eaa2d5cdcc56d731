package site.obvoro.common.core.other;

/**
 * One change that a bill makes to the books (a stock move, a receivable, a bank entry, ...),
 * handed to UpdateManager.add; every book that accepts it takes it in.
 */
public interface IBookData {

}
