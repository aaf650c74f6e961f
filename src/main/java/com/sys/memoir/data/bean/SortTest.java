package com.sys.memoir.data.bean;

/**
 * Pairs a name with a type, both held as strings.
 */
public class SortTest {
    public String name;
    public String type;
}
