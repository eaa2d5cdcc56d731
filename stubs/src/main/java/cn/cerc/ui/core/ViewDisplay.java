package cn.cerc.ui.core;

/**
 * Stand-in for the framework's ViewDisplay (outside code): how a block of a search form or a grid
 * column shows; callers pass the ordinal to display(int).
 */
public enum ViewDisplay {
    默认隐藏, 选择显示, 强制显示;
}
