package com.sys.memoir.http;

import a.a.k;

import c.ac;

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
     * Retrofit requires a base URL ending in "/", and relative paths such as "auth/login" resolve
     * under it.
     */
    String BASE_URL = "https://www.memoir-server.example/";

    /**
     * 用户登录接口
     */


    @POST("auth/login")
    k<HttpCallBackResult<LoginInfo.DataBean>> login(@Body LoginPara loginPara);

    /**
     * auth/ calls carry no Authorization header, since they run before a token exists.
     */
    @POST("auth/sendSmsCode")
    k<HttpCallBackResult<Void>> sendSmsCode(@Body SmsCode smsCodePara);

    @POST("auth/register")
    k<HttpCallBackResult<RegisterInfo.DataBean>> register(@Body RegisterPara registerPara);

    /**
     * Two overloads share this name: this auth/ one resets with an SMS code, and the user/ one
     * needs the token. Java picks one by argument types.
     */
    @POST("auth/updatePassWord")
    k<HttpCallBackResult<Void>> updatePassWord(@Body UpdatePassWord updatePassWord);

    @POST("user/updatePassWord")
    k<HttpCallBackResult<Void>> updatePassWord(@Header("Authorization") String token, @Body UpdatePassWordLoginEd updatePassWordLoginEd);

    /**
     * Replies not wrapped in HttpCallBackResult, like this one, cannot go through
     * RxHelper.handResult.
     */
    @POST("user/findUser")
    k<UserInfo> findUser(@Header("Authorization") String token);

    /**
     * 绑定微信接口
     * （已经登陆）
     */
    @POST("user/bandingWeixin")
    k<LoginInfo> bandingWeChat(@Header("Authorization") String token, @Body LoginPara loginResp);

    /**
     * 绑定手机接口
     * （已经登陆）
     */
    @POST("user/bandingPhone")
    k<LoginInfo> bandingPhone(@Header("Authorization") String token, @Body RegisterPara registerResp);

    /**
     * 查找人物列表
     */
    @POST("memoir/findMemoirList")
    k<HttpCallBackResult<List<MemoirsList>>> findMemoirList(@Header("Authorization") String token, @Body MemoirListPara memoirListPara);

    /**
     * 添加人物接口
     */
    @POST("memoir/addPersonInfo")
    k<HttpCallBackResult<MemoirsList>> addPersonInfo(@Header("Authorization") String token, @Body ac requestBody);

    /**
     * 修改人物接口
     */
    @POST("memoir/updatePersonInfo")
    k<PersonInfo> updatePersonInfo(@Header("Authorization") String token, @Body ac requestBody);

    /**
     * 删除人物接口
     */
    @POST("memoir/deleteMemoir")
    k<DeleteMemoir> deleteMemoir(@Header("Authorization") String token, @Body DeleteMemoirPara deleteMemoirPara);

    /**
     * 查看人物接口
     */
    @POST("memoir/getPersonInfo")
    k<PersonInfo> getPersonInfo(@Body GetPersonInfoPara personInfoPara);

    /**
     * 查询人物的事件列表
     */
    @POST("event/getEventListByPersonId")
    k<HttpCallBackResult<List<PersonEventList>>> getEventListByPersonId(@Header("Authorization") String token, @Body EventListByPersonIdPara eventListByPersonIdPara);

    /**
     * 查找事件信息接口
     */
    @POST("event/getEventInfo")
    k<EventInfo> getEventInfo(@Body EventInfoPara eventInfoPara);

    /**
     * 添加事件信息接口
     */
    @POST("event/addEvent")
    k<HttpResult> addEvent(@Header("Authorization") String token, @Body ac requestBody);

    /**
     * 修改事件信息接口
     */
    @POST("event/updateEvent")
    k<HttpResult> updateEvent(@Header("Authorization") String token, @Body ac requestBody);

    /**
     * 删除事件信息接口
     */
    @POST("event/deleteEvent")
    k<HttpResult> deleteEvent(@Header("Authorization") String token, @Body DeleteEventPara deleteEventPara);

    /**
     * 获取七牛token
     */
    @POST("resource/getQNToken")
    k<QNToken> getQNToken(@Header("Authorization") String token, @Body GetQnTokenPara getQnTokenPara);


    /**
     * 版本升级
     */
    @POST("version/getNewVersion")
    k<AppUpdate> getNewVersion(@Body ac requestBody);

}
