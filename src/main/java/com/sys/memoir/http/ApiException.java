/*
 * Runtime exception that carries a server error message, built either from a numeric result code
 * or from a message string. The result-code constructor has a private switch turn the code into
 * fixed Chinese text, then hands that text to the string constructor. The string constructor
 * stores the text in its own field and also passes it to the superclass, and getMessage returns
 * the stored field.
 */
package com.sys.memoir.http;

/**
 * 服务器接口请求异常
 */

public class ApiException extends RuntimeException
{

    /**
     * Only the error codes have a switch case, so SUCCESS (200) or any other value gets the
     * generic fallback text.
     */
    public static final int AUTHENTICATION_FAILED = 10401;       //认证失败
    public static final int USER_NOT_EXIST = 10001;       //用户不存在
    public static final int REQUEST_PARAMETER_ERROR = 10002;       //请求参数错误（格式/长度等非法）
    public static final int DB_READ_AND_WRITE_ERRORS = 10003;       //数据库读写错误
    public static final int REQUEST_CONTENT_NOT_EXIST = 10004;       //请求内容不存在
    public static final int CREATE_ERROR = 10005;       //创建失败！
    public static final int PERMISSION_ERROR = 10403;       //权限错误
    public static final int SERVER_UNKNOWN_ERROR = 99999;       //服务器未知错误
    public static final int SUCCESS = 200; //成功

    private String message;

    /**
     * Delegates to the string constructor; for example, 10001 yields the user-not-exist text.
     */
    public ApiException(int resultCode)
    {
        this(getApiExceptionMessage(resultCode));
    }


    public ApiException(String detailMessage)
    {
        super(detailMessage);
        message = detailMessage;
    }

    /**
     * 根据错误码返回对应的错误信息
     */
    private static String getApiExceptionMessage(int resultCode)
    {
        String message;
        switch (resultCode)
        {
            case USER_NOT_EXIST:
                message = "用户不存在";
                break;
            case REQUEST_PARAMETER_ERROR:
                message = "请求参数错误（格式/长度等非法）";
                break;
            case DB_READ_AND_WRITE_ERRORS:
                message = "数据库读写错误";
                break;
            case REQUEST_CONTENT_NOT_EXIST:
                message = "请求内容不存在";
                break;
            case CREATE_ERROR:
                message = "创建失败！请检查请求参数。";
                break;
            case AUTHENTICATION_FAILED:
                message = "认证失败";
                break;
            case PERMISSION_ERROR:
                message = "权限错误";
                break;
            case SERVER_UNKNOWN_ERROR:
                message = "服务器未知错误";
                break;

            // Reached by any code without a case, including SUCCESS.
            default:
                message = "未知错误";
                break;
        }
        return message;
    }

    /**
     * Returns the field set in the string constructor, which every constructor reaches.
     */
    @Override
    public String getMessage()
    {
        return message;
    }
}
