/*
 * Request body for the memoir list: the haveMemoir flag and the page size.
 */
package com.sys.memoir.http;

public class MemoirListPara
{
    public MemoirListPara(int haveMemoir, int pageSize)
    {
        this.haveMemoir = haveMemoir;
        this.pageSize = pageSize;
    }
    public int haveMemoir;
    public int pageSize;

}
