/*
 * Static front door for event reporting: host code calls these methods from lifecycle callbacks,
 * page and event markers, account changes and item actions. Most of them reject missing arguments
 * with an error log and return; otherwise they forward to the NeuDispatcher singleton, usually
 * with the current time in whole seconds. Lifecycle calls also walk the call stack to require a
 * host onResume or onPause. All methods except checkCalledMethod, getUDID and getRecUID are
 * synchronized on the class, so overloads that delegate re-enter the same lock. Item-event helpers
 * build a parameter map and funnel into eventCustom, which turns it into JSON.
 */
package com.neusoft.sdk;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.neusoft.sdk.util.DeviceInfoUtil;
import com.neusoft.sdk.util.Utils;

import java.util.Map;

import org.json.JSONObject;

public class NeuService {


	// Looks up the call stack (skipping this method and its direct caller) for a method of the given name
	static boolean checkCalledMethod(String methodName) {
		// A new Throwable records the stack at this point: index 0 is this method, and index 1 is
		// the NeuService method that asked.
		StackTraceElement[] stes = new Throwable().getStackTrace();
		if(stes.length >= 2) {
			// Frames are matched by method name in any class except this one, so a one-argument
			// overload calling the two-argument form is not taken for the host's lifecycle method.
			for(int i = 2; i < stes.length; i++) {
				// Matching is by method name only, so an onResume or onPause in any other class,
				// at any depth, satisfies the check.
				if(stes[i].getMethodName().equals(methodName)
						&& !stes[i].getClassName().equals(NeuService.class.getName())) {
					// Example: host onResume -> onResume(context) -> onResume(context, "") ->
					// here; frames 0 and 1 are skipped, frame 2 is the NeuService overload and is
					// skipped by class, and frame 3 is the host, which returns true.
					return true;
				}
			}
		}
		// Reached when no outside frame has the name, e.g. onPause called from a click handler;
		// every lifecycle caller then logs and drops the event.
		return false;
	}
	
	/**
	 * @param context the context
	 * 			
	 */
	public synchronized static void onResume(Context context) {
		// The empty name passes the two-argument form, which refuses only null; the stack check
		// looks past this extra NeuService frame.
		onResume(context, "");
	}
	
	
	/**
	 * @param context the context 
	 * 
	 * @param activityName
	 *      当前Activity的名称
	 */
	public synchronized static void onResume(Context context, String activityName) {
		if (context == null || activityName == null) {
			Utils.logger("e", "Context onResume parame is null");
			return;
		}
		if (checkCalledMethod("onResume") == false) {
			Utils.logger("e", "onResume(Context context)不在Activity.onResume()中被调用");
			return;
		}
		// Whole seconds, truncated: 12345678 ms becomes 12345. The caller's context is passed as
		// is, not its application context as the page methods do.
		NeuDispatcher.getInstance().onResume(context, activityName, System.currentTimeMillis() / 1000L);
	}

	/**
	 * @param context the context of current Activity
	 * 
	 */
	public synchronized static void onPause(Context context) {
		// Same rules as onResume: the empty name is accepted and the stack must hold an outside
		// onPause.
		onPause(context, "");
	}
	
	
	/**
	 * @param context the context of current Activity
	 * 
	 * @param activityName
	 *      当前Activity的名称
	 */
	public synchronized static void onPause(Context context, String activityName) {
		if (context == null || activityName == null) {
			Utils.logger("e", "Context onPause parame is null");
			return;
		}
		if (checkCalledMethod("onPause") == false) {
			Utils.logger("e", "onPause(Context context)不在Activity.onPause()中被调用");
			return;
		}
		// Same seconds timestamp and raw context as onResume, sent to the dispatcher's pause
		// handler.
		NeuDispatcher.getInstance().onPause(context, activityName, System.currentTimeMillis() / 1000L);
	}

	/**
	 * @param fragment
	 *            当前Fragment
	 */
	public synchronized static void onResume(Fragment fragment) {
		// A support Fragment is not a Context, so a fragment argument picks this overload at
		// compile time rather than the Context or Object form.
		onResume(fragment, "");
	}
	
	
	/**
	 * 
	 * @param fragment
	 *            当前Fragment
	 * @param fragmentName
	 *            当前Fragment的名称
	 */
	public synchronized static void onResume(Fragment fragment, String fragmentName) {
		if (fragment == null || fragmentName == null) {
			Utils.logger("e", "Fragment onResume parame is null");
			return;
		}
		// The check is by name only, so a call made inside the host activity's onResume also
		// passes, not just one from Fragment.onResume.
		if (checkCalledMethod("onResume") == false) {
			Utils.logger("e", "onResume(Fragment fragment)不在Fragment.onResume()中被调用");
			return;
		}
		NeuDispatcher.getInstance().onResume(fragment, fragmentName, System.currentTimeMillis() / 1000L);
	}

	/**
	 * @param fragment
	 *            当前Fragment
	 */
	public synchronized static void onPause(Fragment fragment) {
		onPause(fragment, "");
	}
	
	
	/**
	 * @param fragment
	 *            当前Fragment
	 * @param fragmentName
	 *            当前Fragment的名称
	 */
	public synchronized static void onPause(Fragment fragment, String fragmentName) {
		if (fragment == null || fragmentName == null) {
			Utils.logger("e", "Fragment onPause parame is null");
			return;
		}
		if (checkCalledMethod("onPause") == false) {
			Utils.logger("e", "onPause(Fragment fragment)不在Fragment.onPause()中被调用");
			return;
		}
		NeuDispatcher.getInstance().onPause(fragment, fragmentName, System.currentTimeMillis() / 1000L);
	}

	/**
	 * @param ob
	 *            当前Activity
	 */
	public synchronized static void onResume(Object ob) {
		// Java picks the most specific overload by static type, so this is reached only when the
		// argument is typed as neither Context nor Fragment.
		onResume(ob, "");
	}

	/**
	 * @param ob
	 *            当前Activity
	 * @param name
	 *            自定义统计页
	 */
	public synchronized static void onResume(Object ob, String name) {
		if (ob == null || name == null) {
			Utils.logger("e", "Object onResume parame is null");
			return;
		}
		if (checkCalledMethod("onResume") == false) {
			Utils.logger("e", "onResume(Object ob)不在Activity.onResume()中被调用");
			return;
		}
		NeuDispatcher.getInstance().onResume(ob, name, System.currentTimeMillis() / 1000L);
	}

	/**
	 * @param ob
	 *            当前Activity
	 */
	public synchronized static void onPause(Object ob) {
		// Empty name again; only null is refused by the two-argument form.
		onPause(ob, "");
	}

	/**
	 * @param ob
	 *            当前Activity
	 * @param name
	 *            自定义统计页
	 */
	public synchronized static void onPause(Object ob, String name) {
		if (ob == null || name == null) {
			Utils.logger("e", "Object onPause parame is null");
			return;
		}
		if (checkCalledMethod("onPause") == false) {
			Utils.logger("e", "onPause(Object ob)不在Activity.onPause()中被调用");
			return;
		}
		NeuDispatcher.getInstance().onPause(ob, name, System.currentTimeMillis() / 1000L);
	}

	/**
	 * @param context  Context 对象
	 * @param pageName 页面名称
	 */
	public synchronized static void onPageStart(Context context, String pageName) {
		// Unlike the lifecycle methods, an empty page name is refused and no stack check is made,
		// so page markers can be called from any method.
		if (context == null || pageName == null || "".equals(pageName)) {
			Utils.logger("e", "onPageStart parame is null");
			return;
		}
		// Passes the application context rather than the caller's, so the dispatcher gets the
		// long-lived context instead of an Activity.
		NeuDispatcher.getInstance().onPageStart(context.getApplicationContext(), pageName, System.currentTimeMillis() / 1000L);
	}

	/**
	 * @param context  Context 对象
	 * @param pageName 页面名称
	 */
	public synchronized static void onPageEnd(Context context, String pageName) {
		if (context == null || pageName == null || "".equals(pageName)) {
			Utils.logger("e", "onPageEnd parame is null");
			return;
		}
		// Same checks and the same application-context handoff as onPageStart.
		NeuDispatcher.getInstance().onPageEnd(context.getApplicationContext(), pageName, System.currentTimeMillis() / 1000L);
	}
	
	/**
	 *  Page Start
	 * @param context  Context 对象
	 * @param pageId The unique page Id
	 * @param pageName The name of page
	 */
	public synchronized static void onEventStart(Context context, String pageId, String pageName) {
		// pageId must be non-empty, but pageName may be empty; only a null pageName is refused.
		if (context == null || pageId == null || "".equals(pageId) || pageName == null) {
			Utils.logger("e", "onPageStart parame is null");
			return;
		}
		NeuDispatcher.getInstance().onEventStart(context.getApplicationContext(), pageId, pageName, System.currentTimeMillis() / 1000L);
	}
	
	/**
	 *  Page End
	 * @param context  Context 对象
	 * @param pageId The unique page Id
	 * @param pageName The name of page
	 */
	public synchronized static void onEventEnd(Context context, String pageId, String pageName) {
		if (context == null || pageId == null || "".equals(pageId) || pageName == null) {
			Utils.logger("e", "onPageEnd parame is null");
			return;
		}
		NeuDispatcher.getInstance().onEventEnd(context.getApplicationContext(), pageId, pageName, System.currentTimeMillis() / 1000L);
	}

	
	/**
	 * @param context  Context 对象
	 * @param pageId  页面Id
	 * @param pageName 页面名称 
	 */
	@Deprecated
	public synchronized static void onEvent(Context context, String pageId, String pageName) {
		// Same argument rules as onEventStart, but forwarded to the dispatcher's single onEvent
		// call instead of a start/end pair.
		if (context == null || pageId == null || "".equals(pageId) || pageName == null) {
			Utils.logger("e", "onEvent parame is null");
			return;
		}
		NeuDispatcher.getInstance().onEvent(context.getApplicationContext(), pageId, pageName, System.currentTimeMillis() / 1000L);
	}


	/**
	 * 
	 * 设置登录用户名
	 * 
	 * @param userId
	 *            用户标识
	 * @param autoSend
	 *            是否自动上传
	 */
	public synchronized static void setAccount(Context context, String userId, boolean autoSend) {
		// The account must be non-empty; the caller's context is forwarded unchanged.
		if (context == null || userId == null || "".equals(userId)) {
			Utils.logger("e", "setAccount parame is null");
			return;
		}
		NeuDispatcher.getInstance().setAccount(context, userId, autoSend);
	}

	/**
	 * 
	 * 设置登录用户名
	 * 
	 * @param userId
	 *            用户标识
	 * @param autoSend
	 *            是否自动上传
	 */
	public synchronized static void setAccount(String userId, boolean autoSend) {
		if (userId == null || "".equals(userId)) {
			Utils.logger("e", "setAccount parame is null");
			return;
		}
		// Context comes from NeuSdkApplication instead of an argument and is passed on without a
		// null check, so this form can be called without a Context at hand.
		Context context = NeuSdkApplication.neuSdkContext();
		NeuDispatcher.getInstance().setAccount(context, userId, autoSend);
	}

	/**
	 *  App退出时调用
	 */
	public synchronized static void onExit() {
		// 将session 剔除
		NeuDispatcher.firstLoadFlag = true;
		// Static fields are written directly rather than through getInstance(); NotifyApp's waiter
		// thread calls this when it sees the app in the background.
		NeuDispatcher.isFromBk = true;
		MainService.getInstance().setLastTime();
	}
	
	/**
	 * 返回“猜你喜欢”
	 * @param modelId 模型ID
	 *  
	 */
	public synchronized static void queryRec(String modelId, RecResultCallback callback) {
		// A rejected call logs and returns without invoking the callback, so the caller gets no
		// result at all.
		if (modelId == null || callback == null || "".equals(modelId)) {
			Utils.logger("e", "queryRec parame is null");
			return;
		}
		Context context = NeuSdkApplication.neuSdkContext();
		// Passes null as the item id; queryRecByItem uses the same dispatcher call and differs
		// only by passing a non-empty item id.
		NeuDispatcher.getInstance().doQueryRec(context, modelId, null, callback);
	}
	
	/**
	 * 返回“和该产品相关的”
	 * @param modelId 模型ID
	 * @param itemId 产品ID
	 * 
	 */
	public synchronized static void queryRecByItem(String modelId, String itemId, RecResultCallback callback) {
		if (modelId == null || callback == null || "".equals(modelId) || itemId == null || "".equals(itemId)) {
			Utils.logger("e", "queryRec parame is null");
			return;
		}
		Context context = NeuSdkApplication.neuSdkContext();
		NeuDispatcher.getInstance().doQueryRec(context, modelId, itemId, callback);
	}

	public static String getUDID(Context context)
	{
	   // Takes no class lock and does not check context; a new DeviceInfoUtil is built on every
	   // call.
	   DeviceInfoUtil deviceInfoUtil = new DeviceInfoUtil(context);
	   return deviceInfoUtil.getUdidNew();
	}
	
	public static String getRecUID(Context context) {
		String account = MainService.getInstance().getAccount(context);
		// TextUtils.isEmpty treats null and "" alike, so with no stored account the device id from
		// getUdidNew() is returned instead.
		if (TextUtils.isEmpty(account)) {
			DeviceInfoUtil deviceInfoUtil = new DeviceInfoUtil(context);
			account= deviceInfoUtil.getUdidNew();
		}
		return account; 
	}
	
	/**
	 * 自定义事件
	 * @param eventId 事件ID
	 */
	public synchronized static void eventCustom(String eventId){
		// The int 0 is widened to the double 0.0, which eventCustom later sends as the text "0.0".
		eventCustom(eventId, null, 0);
	}
	
	/**
	 * 自定义事件
	 * @param eventId 事件ID
	 * @param value 事件值
	 */
	public synchronized static void eventCustom(String eventId, double value){
		eventCustom(eventId, null, value);
	}
	
	/**
	 * 自定义事件
	 * @param eventId 事件ID
	 * @param params 参数
	 */
	public synchronized static void eventCustom(String eventId, Map<String, Object> params){
		eventCustom(eventId, params, 0);
	}
	
	/**
	 * 自定义事件
	 * @param eventId 事件ID
	 * @param params 参数
	 * @param value 事件值
	 */
	public synchronized static void eventCustom(String eventId, Map<String, Object> params, double value){
		// Only the event id is required; params may be null and value any double.
		if (eventId == null || "".equals(eventId)) {
			Utils.logger("e", "eventCustom parame is null");
			return;
		} 
		
		// Null params become the literal "{}"; an empty map also serializes to "{}", so the two
		// reach the dispatcher identically.
		String paramsJson="{}"; 
		if(params!=null){
		  // JSONObject wraps each value, so nested maps and collections become JSON objects and
		  // arrays.
		  JSONObject json = new JSONObject(params);
		  paramsJson = json.toString();
		}
		// value+"" yields Double.toString text, e.g. 12.5 gives "12.5" and 3 gives "3.0"; the
		// context comes from NeuSdkApplication, not from a caller.
		NeuDispatcher.getInstance().eventCustom(NeuSdkApplication.neuSdkContext(), eventId,paramsJson, value+"", System.currentTimeMillis() / 1000L);
	}
	
	public synchronized static void eventBrowse(String itemId){
		eventBrowse(itemId, null, 0);
	}
	
	public synchronized static void eventBrowse(String itemId, Map<String, Object> params){
		eventBrowse(itemId, params, 0);
	}
	
	public synchronized static void eventBrowse(String itemId, Map<String, Object> params, double value){
		if (itemId == null || "".equals(itemId)) {
			Utils.logger("e", "eventBrowse parame is null");
			return;
		} 
		// Built with the same length and order, one name per value, and handed together to
		// Utils.formatMap.
		String[] names = {"itemId"};
		String[] values = {itemId};
		
		// The returned map replaces params only inside this method; the caller's own variable is
		// untouched.
		params = Utils.formatMap(params, names, values);
		
		// Fixed event id; like every item helper this ends in eventCustom, re-entering the class
		// lock it already holds.
		eventCustom("BROWSE",params, value);
		
	}
	
	public synchronized static void eventCart(String itemId, double price){
		eventCart(itemId, price, null, 0);
	}
	
	public synchronized static void eventCart(String itemId, double price, Map<String, Object> params){
		eventCart(itemId,price, params, 0);
	}
	
	public synchronized static void eventCart(String itemId, double price, Map<String, Object> params, double value){
		if (itemId == null || "".equals(itemId)) {
			Utils.logger("e", "eventCart parame is null");
			return;
		} 
		String[] names = {"itemId", "price"};
		// Object[] because price is a double and is autoboxed to Double next to the String itemId.
		Object[] values = {itemId, price};
		
		params = Utils.formatMap(params, names, values);
		
		// price travels inside the params map; the separate value argument still defaults to 0 in
		// the shorter overloads.
		eventCustom("CART",params, value);
		
	}
	
	public synchronized static void eventBuy(String itemId, double price){
		eventBuy(itemId,price, null, 0);
	}
	
	public synchronized static void eventBuy(String itemId, double price, Map<String, Object> params){
		eventBuy(itemId, price, params, 0);
	}
	
	public synchronized static void eventBuy(String itemId, double price, Map<String, Object> params, double value){
		if (itemId == null || "".equals(itemId)) {
			Utils.logger("e", "eventBuy parame is null");
			return;
		} 
		String[] names = {"itemId", "price"};
		Object[] values = {itemId, price};
		
		params = Utils.formatMap(params, names, values);
		
		// Same shape as eventCart; only the event id differs.
		eventCustom("BUY",params, value);
		
	}
	
	public synchronized static void eventShare(String itemId, String channel){
		eventShare(itemId, channel, null, 0);
	}
	
	public synchronized static void eventShare(String itemId, String channel, Map<String, Object> params){
		eventShare(itemId,channel, params, 0);
	}
	
	public synchronized static void eventShare(String itemId, String channel, Map<String, Object> params, double value){
		// Both itemId and channel must be non-empty.
		if (itemId == null || "".equals(itemId) || channel == null || "".equals(channel)) {
			Utils.logger("e", "eventShare parame is null");
			return;
		} 
		String[] names = {"itemId", "channel"};
		String[] values = {itemId, channel};
		
		params = Utils.formatMap(params, names, values);
		
		eventCustom("SHARE",params, value);
		
	}
	
	public synchronized static void eventDownload(String itemId){
		eventDownload(itemId, null, 0);
	}
	
	public synchronized static void eventDownload(String itemId, Map<String, Object> params){
		eventDownload(itemId, params, 0);
	}
	
	public synchronized static void eventDownload(String itemId, Map<String, Object> params, double value){
		if (itemId == null || "".equals(itemId)) {
			Utils.logger("e", "eventDOWNLOAD parame is null");
			return;
		} 
		String[] names = {"itemId"};
		String[] values = {itemId};
		
		params = Utils.formatMap(params, names, values);
		
		// Same shape as eventBrowse; eventFavorite below repeats it with the id "FAVORITE".
		eventCustom("DOWNLOAD",params, value);
		
	}
	
	public synchronized static void eventFavorite(String itemId){
		eventFavorite(itemId, null, 0);
	}
	
	public synchronized static void eventFavorite(String itemId, Map<String, Object> params){
		eventFavorite(itemId, params, 0);
	}
	
	public synchronized static void eventFavorite(String itemId, Map<String, Object> params, double value){
		if (itemId == null || "".equals(itemId)) {
			Utils.logger("e", "eventFAVORITE parame is null");
			return;
		} 
		String[] names = {"itemId"};
		String[] values = {itemId};
		
		params = Utils.formatMap(params, names, values);
		
		eventCustom("FAVORITE",params, value);
		
	}
	
	public synchronized static void eventRate(String itemId, double rating){
		eventRate(itemId, rating, null, 0);
	}
	
	public synchronized static void eventRate(String itemId, double rating, Map<String, Object> params){
		eventRate(itemId, rating, params, 0);
	}
	
	public synchronized static void eventRate(String itemId, double rating, Map<String, Object> params, double value){
		if (itemId == null || "".equals(itemId)) {
			Utils.logger("e", "eventRATE parame is null");
			return;
		} 
		String[] names = {"itemId", "rating"};
		// rating is boxed like price and is not range-checked, so any double, negative ones
		// included, is sent.
		Object[] values = {itemId, rating};
		
		params = Utils.formatMap(params, names, values);
		
		eventCustom("RATE",params, value);
		
	}
	
	public synchronized static void eventSearch(String itemId, String keyword){
		eventSearch(itemId, keyword, null, 0);
	}
	
	public synchronized static void eventSearch(String itemId, String keyword, Map<String, Object> params){
		eventSearch(itemId, keyword, params, 0);
	}
	
	public synchronized static void eventSearch(String itemId, String keyword, Map<String, Object> params, double value){
		// The keyword must be non-empty as well as the item id.
		if (itemId == null || "".equals(itemId) || keyword == null || "".equals(keyword)) {
			Utils.logger("e", "eventSEARCH parame is null");
			return;
		} 
		String[] names = {"itemId", "keyword"};
		String[] values = {itemId, keyword};
		
		params = Utils.formatMap(params, names, values);
		
		eventCustom("SEARCH",params, value);
		
	}
	
	public synchronized static void eventRecDisplay(String itemId, String modelId, String scenariold){
		eventRecDisplay(itemId, modelId, scenariold, null, 0);
	}
	
	public synchronized static void eventRecDisplay(String itemId, String modelId, String scenariold, Map<String, Object> params){
		eventRecDisplay(itemId, modelId, scenariold, params, 0);
	}
	
	public synchronized static void eventRecDisplay(String itemId, String modelId, String scenariold, Map<String, Object> params, double value){
		// All three ids must be non-empty; the map key "scenariold" is spelled exactly as the
		// parameter.
		if (itemId == null || "".equals(itemId) || modelId == null || "".equals(modelId) || scenariold == null || "".equals(scenariold)) {
			Utils.logger("e", "eventREC_DISPLAY parame is null");
			return;
		} 
		String[] names = {"itemId", "modelId", "scenariold"};
		String[] values = {itemId, modelId, scenariold};
		
		params = Utils.formatMap(params, names, values);
		
		eventCustom("REC_DISPLAY",params, value);
		
	}
	
	public synchronized static void eventRecClick(String itemId, String modelId, String scenariold){
		eventRecClick(itemId, modelId, scenariold, null, 0);
	}
	
	public synchronized static void eventRecClick(String itemId, String modelId, String scenariold, Map<String, Object> params){
		eventRecClick(itemId, modelId, scenariold, params, 0);
	}
	
	public synchronized static void eventRecClick(String itemId, String modelId, String scenariold, Map<String, Object> params, double value){
		if (itemId == null || "".equals(itemId) || modelId == null || "".equals(modelId) || scenariold == null || "".equals(scenariold)) {
			Utils.logger("e", "eventREC_CLICK parame is null");
			return;
		} 
		String[] names = {"itemId", "modelId", "scenariold"};
		String[] values = {itemId, modelId, scenariold};
		
		params = Utils.formatMap(params, names, values);
		
		// Same fields and checks as eventRecDisplay; only the event id differs.
		eventCustom("REC_CLICK",params, value);
		
	}
	
}
