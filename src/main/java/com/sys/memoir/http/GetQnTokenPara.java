/*
 * Request body asking for an upload token, giving a file type code and the file suffix.
 */
package com.sys.memoir.http;

public class GetQnTokenPara
{
    public GetQnTokenPara(int fileType, String suffixType)
    {
        this.fileType = fileType;
        this.suffixType = suffixType;
    }

    public int fileType;

    public String suffixType;
}
