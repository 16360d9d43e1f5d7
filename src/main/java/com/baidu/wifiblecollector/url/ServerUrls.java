/*
 * Server endpoints for verification codes, login, logout, indoor navigation, version checks and
 * the guide video. The fields are public and not final, so they can be reassigned at runtime. The
 * query-style endpoints end in ? so that callers can append parameters.
 */
package com.baidu.wifiblecollector.url;

public class ServerUrls {
	//手机验证码接口
	public static String sendCodeUrl = "http://locsvc.example/indoorlocmng/tool/sendcode?";
	
	//登录接口
	public static String loginUrl = "http://locsvc.example/indoorlocmng/user/login?";
	
	//注销接口
	public static String logoutUrl = "http://locsvc.example/indoorlocmng/user/logout?";
	
	//室内导航接口
	public static String indoorNaviUrl = "http://navisvc.example/indoorloc/daup/indoor_navi?";

	//版本检查接口
	public static String versionCheckUrl = "http://collector.example/indoorlocmng/version/check";

	//引导视频
	public static String guideVideoUrl = "http://locsvc.example/indoorlocmng/guide/guide.mp4";
}
