/*
 * Checked exception whose message names the company code that could not be found.
 */
package site.obvoro.common.admin.bo;

/**
 * 帐套不存在时抛出
 */
public class CorpNotFindException extends Exception {
    private static final long serialVersionUID = 1L;

    public CorpNotFindException(String corpNo) {
        super(String.format("帐套代码 %s 不存在", corpNo));
    }
}
