package site.obvoro.common.u8;

public class SearchU8Impl {
}
