/*
 * Retrofit interface that declares each server call as a POST relative to the base URL, each
 * returning an RxJava Observable. Calls for a logged-in user take the token as the Authorization
 * header. The auth endpoints, getPersonInfo, getEventInfo and getNewVersion send no header. Most
 * calls take one of this package's parameter classes as the body, which Gson converts. Person and
 * event adds and updates, and the version check, take a ready-built okhttp RequestBody instead.
 * Replies wrapped in HttpCallBackResult fit RxHelper.handResult, which unwraps them; the other
 * calls return their bean types directly.
 */
package com.sys.memoir.http;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import com.sys.memoir.data.bean.AppUpdate;
import com.sys.memoir.data.bean.DeleteMemoir;
import com.sys.memoir.data.bean.EventInfo;
import com.sys.memoir.data.bean.HttpCallBackResult;
import com.sys.memoir.data.bean.HttpResult;
import com.sys.memoir.data.bean.LoginInfo;
import com.sys.memoir.data.bean.MemoirsList;
import com.sys.memoir.data.bean.PersonEventList;
import com.sys.memoir.data.bean.PersonInfo;
import com.sys.memoir.data.bean.QNToken;
import com.sys.memoir.data.bean.RegisterInfo;
import com.sys.memoir.data.bean.UserInfo;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * 服务器请求接口
 */

public interface MemoirService
{
    /**
     * Used by RxHelper.getDefault only when the memoir.server system property is unset. It ends in
     * a slash, as Retrofit requires of a base URL.
     */
    String BASE_URL = "https://www.memoir-server.example/";

    /**
     * 用户登录接口
     */


    @POST("auth/login")
    Observable<HttpCallBackResult<LoginInfo.DataBean>> login(@Body LoginPara loginPara);

    /**
     * With Void data, handResult completes without a value on success and errors on failure.
     */
    @POST("auth/sendSmsCode")
    Observable<HttpCallBackResult<Void>> sendSmsCode(@Body SmsCode smsCodePara);

    /**
     * Sends username, password and SMS code; the reply's data is a RegisterInfo.DataBean.
     */
    @POST("auth/register")
    Observable<HttpCallBackResult<RegisterInfo.DataBean>> register(@Body RegisterPara registerPara);

    /**
     * Two overloads share this name. This one sends no token and sets the password from username
     * plus SMS code. The next one changes it for a logged-in user from the old and new passwords.
     */
    @POST("auth/updatePassWord")
    Observable<HttpCallBackResult<Void>> updatePassWord(@Body UpdatePassWord updatePassWord);

    @POST("user/updatePassWord")
    Observable<HttpCallBackResult<Void>> updatePassWord(@Header("Authorization") String token, @Body UpdatePassWordLoginEd updatePassWordLoginEd);

    /**
     * Returns UserInfo directly rather than an HttpCallBackResult, so handResult cannot be applied
     * to it.
     */
    @POST("user/findUser")
    Observable<UserInfo> findUser(@Header("Authorization") String token);

    /**
     * 绑定微信接口
     * （已经登陆）
     */
    @POST("user/bandingWeixin")
    Observable<LoginInfo> bandingWeChat(@Header("Authorization") String token, @Body LoginPara loginPara);

    /**
     * 绑定手机接口
     * （已经登陆）
     */
    @POST("user/bandingPhone")
    Observable<LoginInfo> bandingPhone(@Header("Authorization") String token, @Body RegisterPara registerPara);

    /**
     * 查找人物列表
     */
    @POST("memoir/findMemoirList")
    Observable<HttpCallBackResult<List<MemoirsList>>> findMemoirList(@Header("Authorization") String token, @Body MemoirListPara memoirListPara);

    /**
     * 添加人物接口
     */
    @POST("memoir/addPersonInfo")
    Observable<HttpCallBackResult<MemoirsList>> addPersonInfo(@Header("Authorization") String token, @Body RequestBody requestBody);

    /**
     * 修改人物接口
     */
    @POST("memoir/updatePersonInfo")
    Observable<PersonInfo> updatePersonInfo(@Header("Authorization") String token, @Body RequestBody requestBody);

    /**
     * 删除人物接口
     */
    @POST("memoir/deleteMemoir")
    Observable<DeleteMemoir> deleteMemoir(@Header("Authorization") String token, @Body DeleteMemoirPara deleteMemoirPara);

    /**
     * 查看人物接口
     */
    @POST("memoir/getPersonInfo")
    Observable<PersonInfo> getPersonInfo(@Body GetPersonInfoPara personInfoPara);

    /**
     * 查询人物的事件列表
     */
    @POST("event/getEventListByPersonId")
    Observable<HttpCallBackResult<List<PersonEventList>>> getEventListByPersonId(@Header("Authorization") String token, @Body EventListByPersonIdPara eventListByPersonIdPara);

    /**
     * 查找事件信息接口
     */
    @POST("event/getEventInfo")
    Observable<EventInfo> getEventInfo(@Body EventInfoPara eventInfoPara);

    /**
     * 添加事件信息接口
     */
    @POST("event/addEvent")
    Observable<HttpResult> addEvent(@Header("Authorization") String token, @Body RequestBody requestBody);

    /**
     * 修改事件信息接口
     */
    @POST("event/updateEvent")
    Observable<HttpResult> updateEvent(@Header("Authorization") String token, @Body RequestBody requestBody);

    /**
     * 删除事件信息接口
     */
    @POST("event/deleteEvent")
    Observable<HttpResult> deleteEvent(@Header("Authorization") String token, @Body DeleteEventPara deleteEventPara);

    /**
     * 获取七牛token
     */
    @POST("resource/getQNToken")
    Observable<QNToken> getQNToken(@Header("Authorization") String token, @Body GetQnTokenPara getQnTokenPara);


    /**
     * 版本升级
     */
    @POST("version/getNewVersion")
    Observable<AppUpdate> getNewVersion(@Body RequestBody requestBody);

}
