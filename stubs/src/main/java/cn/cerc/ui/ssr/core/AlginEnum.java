package cn.cerc.ui.ssr.core;

/** Stand-in for the framework's AlginEnum (outside code): the alignment of a grid column. */
public enum AlginEnum {
    left, center, right;
}
