package cn.cerc.mis.security;

/** Stand-in for the framework's MenuGroupEnum (outside code): the menu group a form is listed under. */
public enum MenuGroupEnum {
    日常操作, 管理报表, 基本设置, 选购菜单, 定制菜单, 其它工具
}
