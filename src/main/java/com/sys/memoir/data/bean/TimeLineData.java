package com.sys.memoir.data.bean;

import java.util.List;

/**
 * Pairs one PersonInfo with its event list; the constructor keeps the given references without
 * copying.
 */
public class TimeLineData {

    public PersonInfo personInfo;

    public List<PersonEventList> lists;

    public TimeLineData(PersonInfo personInfo, List<PersonEventList> lists) {
        this.personInfo = personInfo;
        this.lists = lists;
    }
}
