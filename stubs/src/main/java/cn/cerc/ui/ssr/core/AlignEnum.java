package cn.cerc.ui.ssr.core;

/** Stand-in for the framework's AlignEnum (outside code): the alignment of a cell, by name ("Left"). */
public enum AlignEnum {
    Left;
}
