/*
 * Reads the selected city, current weather and forecast from a weather client's content provider
 * into one shared WeatherEntity and passes it to every registered caller. Each caller is kept in a
 * list, and the position returned by queryWeather is its handle for every later call. Cancelled
 * slots are set to null and never removed, so positions stay stable. One isQuerying flag lets only
 * one query run at a time. When a read fails, a search broadcast collects other providers' URI
 * sets for a fixed wait and tries them; if none works, the caller is asked to offer a client
 * download.
 */
package com.landalia.weather;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.landalia.download.BaseDownloadHelper;
import com.landalia.download.BaseDownloadHelper.DownloadListener;
import com.landalia.weather.WeatherDBContentObserver.WeatherDBChangeListener;
import com.landalia.weather.WeatherQueryItem.WeatherQueryCallBackListener;
import com.landalia.weather.WeatherQueryItem.WeatherQueryCallBackListener.ErrorType;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeatherProvider implements Serializable {
		
	private static final long serialVersionUID = 1L;
	
	/**
	 * Every trace message in this class goes through here at info level under one fixed tag.
	 */
	private void logI( String msg  ){
		Log.i("shlt", msg);
	}
	
	// 保存查询Uri的实体类集合
	private List<QueryUriEntity> queryUriEntityList =
		new ArrayList<QueryUriEntity>();


	// 保存querytool所有使用者的集合，
	private List<WeatherQueryItem> weatherQueryItemList = new ArrayList<WeatherQueryItem>();


	// 查询到的所有数据
	private WeatherEntity weatherEntity = new WeatherEntity();

	// 是否在查询中
	private boolean isQuerying = false;

	// 等待查询对方Uri的时间
	private final int waitUriSearchTime = 3000;

	/**
	 * Asks an installed client to refresh its data. It is sent only when at least one receiver
	 * resolves; otherwise a direct query runs instead.
	 */
	private final String REFRESH_WEATHER_ACTION = "com.landalia.app.weatherclientrefreshweather";
	/**
	 * Sent after a failed read. The receiver below collects the replies, which arrive with
	 * URI_SEARCH_RESULT_ACTION.
	 */
	private final String URI_SEARCH_ACTION = "com.landalia.app.weatherclienturisearch";
	private final String URI_SEARCH_RESULT_ACTION = "com.landalia.app.weatherclienturisearchresult";
	/**
	 * Carries the replying client's package name, which becomes the entry's package name and is
	 * what enterWeatherClient later launches.
	 */
	private final String URI_SEARCH_RESULT_TAG_EXTRA_NAME = "com.landalia.app.weatherclienturisearchresult.tag";// 天气客户端的包名
	/**
	 * This extra and the three below must all be present or the receiver drops the reply. Each one
	 * is parsed with Uri.parse.
	 */
	private final String URI_SEARCH_RESULT_DB_LISTENER_URI_EXTRA_NAME = "com.landalia.app.weatherclienturisearchresult.listaneruri";
	private final String URI_SEARCH_RESULT_QUERY_CITY_URI_EXTRA_NAME = "com.landalia.app.weatherclienturisearchresult.cityuri";
	private final String URI_SEARCH_RESULT_QUERY_CURRENT_WEATHER_URI_EXTRA_NAME = "com.landalia.app.weatherclienturisearchresult.weathertodayuri";
	private final String URI_SEARCH_RESULT_QUERY_FUTRUE_WEATHER_URI_EXTRA_NAME = "com.landalia.app.weatherclienturisearchresult.weatherforecasturi";
	
	// 默认的天气客户端的包名
	private final String DEFAULT_WEATHER_CLIENT_PACKAGENAME = "com.landalia.widget.samweatherclock";
	// 默认的数据库监听Uri
	private final String DEFAULT_DB_LISTENER_URI = "content://com.landalia.app.cooeeweather.dataprovider/dblisterner";
	// 默认的查询城市Uri
	private final String DEFAULT_QUERY_CITY_URI = "content://com.landalia.app.cooeeweather.dataprovider/querycity";
	// 默认的查询当前天气Uri
	private final String DEFAULT_QUERY_CURRENT_WEATHER_URI = "content://com.landalia.app.cooeeweather.dataprovider/querycurweather";
	// 默认的查询未来天气Uri
	private final String DEFAULT_QUERY_FUTRURE_WEATHER_URI = "content://com.landalia.app.cooeeweather.dataprovider/queryfutureweather";

	// 查询城市时，对方Uri的查询结果字段，
	private final String[] QUERY_CITY_CURSOR_COLUMN_NAMES = {
		"nameChina", 
		"nameEnglish", 
		"updateTime", 
		"yyyy-MM-dd HH:mm:ss",// 默认的时间格式
	};
	// 当前天气，对方Uri的查询字段
	private final String[] QUERY_CURRENT_WEATHER_CURSOR_COLUMN_NAMES = {
		"condition", // 天气状况
		"curFC", 
		"curTC", 
		"highFC", 
		"highTC", 
		"lowFC", 
		"lowTC", 		
	};
	// 未来天气，对方Uri的查询字段
	private final String[] QUERY_FUTURE_WEATHER_CURSOR_COLUMN_NAMES = {
		"condition", // 天气状况
		"dayOfWeek", // 星期几		
		"highFC", 
		"highTC", 
		"lowFC", 
		"lowTC", 
	};
	public WeatherProvider(){
		// Seeds the list with the built-in URI set, so index 0 always exists. Nothing here removes
		// entries, which keeps it available as the fallback for queryWeather(int).
		synchronized (queryUriEntityList) {
			if (queryUriEntityList.size() == 0) {
				logI("添加默认的Uri");
				
				QueryUriEntity defaultQueryUriEntity = new QueryUriEntity();
				defaultQueryUriEntity.setPackageName(DEFAULT_WEATHER_CLIENT_PACKAGENAME);
				defaultQueryUriEntity.setDbListenerUri(Uri.parse(DEFAULT_DB_LISTENER_URI));
				defaultQueryUriEntity.setQueryCityUri(Uri.parse(DEFAULT_QUERY_CITY_URI));
				defaultQueryUriEntity.setQueryCurWeatherUri(Uri.parse(DEFAULT_QUERY_CURRENT_WEATHER_URI));
				defaultQueryUriEntity.setQueryFutureWeatherUri(Uri.parse(DEFAULT_QUERY_FUTRURE_WEATHER_URI));
				// Marked used up front so the first query tries this set. A failed read clears the
				// mark through queryWeatherFail.
				defaultQueryUriEntity.setUsed(true);// 先设置为使用默认
				
				queryUriEntityList.add(defaultQueryUriEntity);
			}
		}
	}
	
	/**
	 *  首次查询天气(有缓存的数据就传入缓存中的数据到回调中，而且需要注册数据库监听，
	 *               没有数据或没有设上监听的话，就开始查询数据
	 *             )
	 *             
	 */
	public int queryWeather(WeatherQueryItem weatherQueryItem){
		// Registers the caller and returns its index. Any result arrives later through the
		// caller's listener, and the cached data is delivered at once only when it is complete.
		logI("对外接口进来~");
		// 保存listener并标记位置
		if (!weatherQueryItemList.contains(weatherQueryItem)) {
			weatherQueryItemList.add(weatherQueryItem);
		}
		// indexOf uses equals, so an item equal to an earlier one shares that slot. Null slots
		// from cancelled callers are never reused, so each new caller is appended.
		int index = weatherQueryItemList.indexOf(weatherQueryItem);
		
		// Counts as complete only with a city, current weather and more than three forecast rows.
		// With exactly three rows this fails and a new query runs, while refreshWeather accepts
		// three.
		if (weatherEntity.getCurrentSelectCityEntity() != null 
				&& weatherEntity.getCurrentWeatherInfo() != null
				&& weatherEntity.getFutureWeatherInfoList() != null 
				&& weatherEntity.getFutureWeatherInfoList().size() > 3) {
			
			logI("有数据直接回调");

			// 有数据看看有没有对uri注册过监听
			boolean registerDbListenerOk = false;
			for (QueryUriEntity item : queryUriEntityList) {
				if (item != null && item.isUsed()) {
					// registerDbListener skips a caller that already holds an observer, so
					// registering the same item again adds no second observer.
					registerDbListener(index, item.getDbListenerUri());		

					// Every live caller is notified, not only the new one, and isQuerying is
					// cleared as a side effect.
					querySuccessCallBackAll(weatherEntity);			
					
					registerDbListenerOk = true;
					break;
				}
			}
			
			// 有数据但是没有设上监听，我要去查啊
			if (!registerDbListenerOk) {
				logI("有数据但是没设上监听~");
				// Reached when data is cached but no entry is marked used. The call returns at
				// once if another query is in flight.
				queryWeather(index);
			}
		} else {
			logI("无数据，开始查询");

			// 没有数据，去查询
			queryWeather(index);
		}
			
		weatherQueryItem = null;
		
		return index;
	}
	
	/**
	 *  取消查询
	 *  
	 */
	public void cancleQuery(int index){
		// Unregisters the caller's observer, drops its references and stores null at its index
		// instead of removing it, so other callers' indexes stay valid. Out-of-range indexes are
		// ignored, and a repeated call finds null and only writes null again.
		logI("cancleQuery() , index : "
				+ index);
		if (index > -1 && index < weatherQueryItemList.size()) {
			WeatherQueryItem item = weatherQueryItemList.get(index);
			if (item != null) {
				// 反注册所有监听
				if (item.getWeatherDBContentObserver() != null) {
					// Must run before setContext(null) below, since the resolver is taken from
					// that context.
					item.getContext().getContentResolver().unregisterContentObserver(
							item.getWeatherDBContentObserver());
				}
				
				// 清除相关引用 
				item.setWeatherDBContentObserver(null);
				item.setContext(null);
				item.setHandler(null);
				item.setListener(null);
				item = null;
			}		
			// 将list中的数据置空
			weatherQueryItemList.set(index, null);
		}		
	}
	
	/**
	 * 刷新天气
	 *  
	 */
	public void refreshWeather(int index) {
		// Does nothing while a query is in flight. With a city, current weather and three or more
		// forecast rows cached, it only sends the refresh broadcast and reads nothing itself;
		// otherwise it runs a full query.
		logI("refreshWeather");
		// 如果不在查询状态
		if (!isQuerying) {
			/*
			 *  判断有没有数据，有：								
			 *               --> 发送刷新广播
			 *            没有：
			 *               --> queryWeather()
			 */
			if (weatherEntity.getCurrentSelectCityEntity() != null 
					&& weatherEntity.getCurrentWeatherInfo() != null
					&&  weatherEntity.getFutureWeatherInfoList() != null
					&& weatherEntity.getFutureWeatherInfoList().size() >= 3) {
				
				logI("sendRefreshWeatherBroadcast()");
				
				sendRefreshWeatherBroadcast(index);
			}else{
				
				logI("refreshWeather , go to queryWeather()");
				
				queryWeather(index);
			}
		}
	}

	/**
	 *  进入天气客户端
	 *   
	 */
	public void enterWeatherClient(int index) {
		// Launches the package of every entry marked used through WeatherUtils, and asks for the
		// download prompt when none is marked. It is ignored while a query runs, and for an
		// unknown or cancelled index.
		logI("enterWeatherClient");
		//如果不在查询状态
		if (!isQuerying) {
			
			if (index > -1 && index < weatherQueryItemList.size()) {
				WeatherQueryItem item = weatherQueryItemList.get(index);
				
				if (item != null) {
					boolean hasUsedClient = false;
					for (QueryUriEntity entity : queryUriEntityList) {
						if (entity.isUsed()) {
							// 启动应用
							WeatherUtils.build.getWeatherUtilsInstance().startAppByPackageName(
									item.getContext(), entity.getPackageName());
							hasUsedClient = true;
						}
					}
					// 没有正在使用的天气客户端，提示下载
					if (!hasUsedClient) {
						showDownloadWeatherClientDialog(index);
					}
				}
				item = null;
			}
		}
	}

	// 发送刷新广播  Send refresh broadcast
	private void sendRefreshWeatherBroadcast(int index) {
		// Resolves receivers for the refresh action before sending. If none resolves, the data is
		// queried directly, so the refresh request still produces a read.
		if (index > -1 && index < weatherQueryItemList.size()) {
			WeatherQueryItem item = weatherQueryItemList.get(index);
			if (item != null) {
				Context context = item.getContext();
				if (context != null) {
					Intent intent = new Intent(REFRESH_WEATHER_ACTION);
					
					if (checkBroadcastHaveReceiver(context, intent)) {
						logI("sendRefreshWeatherBroadcast ， 有接收广播的");
						context.sendBroadcast(intent);
					} else {
						logI("sendRefreshWeatherBroadcast ， 没有接收广播的");
						queryWeather(index);		
					}
					intent = null;
				}
				context = null;
			}
			item = null;
		}
	}

	// 查询成功的回调
	private void querySuccessCallBackAll(WeatherEntity weatherEntity) {		
		// Gives the same shared entity to every live caller, skipping null slots and callers
		// without a listener, then ends the query. A null entity notifies nobody but still clears
		// isQuerying.
		if (weatherEntity != null) {
			for (WeatherQueryItem item : weatherQueryItemList) {
				if (item != null) {
					WeatherQueryCallBackListener listener = item.getListener();
					if (listener != null) {
						listener.querySuccess(weatherEntity);
					}
					listener = null;
				}
			}
		}
		isQuerying = false;
	}

	// 查询失败的回调
	private void queryFailCallBackAll(ErrorType errorType) {
		// Same fan-out for a failure type. A null type notifies nobody but still ends the query.
		if (errorType != null) {
			for (WeatherQueryItem item : weatherQueryItemList) {
				if (item != null) {
					WeatherQueryCallBackListener listener = item.getListener();
					if (listener != null) {
						listener.queryFail(errorType);
					}
					listener = null;
				}
			}
		}
		isQuerying = false;
	}

	// 进入查询模块
	private void queryWeather(int index) {
		// Sets isQuerying before any reading. Calls made while it is set are dropped, not queued,
		// until a success or failure fan-out, a download event or a prompt with no caller clears
		// it. The first entry marked used is tried; if none is marked, entry 0 is tried.
		logI("进入查询模块");

		// 只允许一个查询
		if (!isQuerying) {
			logI("没有查询在进行");

			isQuerying = true;// 查询中，
			
			// 查询对方Uri
			boolean hasUriIsUsed = false;
			for (QueryUriEntity item : queryUriEntityList) {
				if (item != null && item.isUsed()) {
					logI("有uri在使用");

					queryWeatherByUri(index, item, false);
					hasUriIsUsed = true;
					break;
				}
			}

			// 没有uri在使用，就用默认的查
			if (!hasUriIsUsed) {
				logI("没有uri在使用 , 用默认的（我们自己客户端的）");

				// Entry 0 always exists because the constructor adds it and nothing removes
				// entries.
				queryWeatherByUri(index, queryUriEntityList.get(0), false);
			}
		}
	}
	
	// 查询对方Uri提供者的方法
	// true : 数据查询到了
	// false : 没有查询到数据
	private boolean queryWeatherByUri(int index, QueryUriEntity queryUriEntity, boolean onlyQuery) {
		// Reads the city, then the current weather, then the forecast, stopping at the first step
		// that finds no row. Only when all three succeed is the entry marked used, the observer
		// registered and every caller notified. Any failed step goes through queryWeatherFail.
		// With onlyQuery true, a failure only clears data and unmarks the entry, so the
		// post-search loop can try entries one by one without starting a new search each time.
		// Returns true only on full success.
		logI("queryWeatherByUri ， start");

		boolean result = false;

		// ArrayList.get throws IndexOutOfBoundsException for an index outside the list. A
		// cancelled slot gives null, and the method returns false without touching any state.
		WeatherQueryItem item = weatherQueryItemList.get(index);
		if (item != null) {
			Context context = item.getContext();
			if (context != null) {
				ContentResolver contentResolver = context.getContentResolver();
				if (contentResolver != null) {
					// 1.城市
					if (queryCityByUri(contentResolver, queryUriEntity.getQueryCityUri())) {
						logI("queryWeatherByUri ， 查到城市数据");
						
						// The locale's country code, such as "CN" for a zh_CN locale, is what gets
						// passed as the language for condition conversion.
						String language = weatherQueryItemList.get(index).getContext().getResources().getConfiguration().locale.getCountry();
						// 2.当前天气
						if (queryCurrentWeatherByUri(contentResolver, queryUriEntity.getQueryCurWeatherUri(), language)) {
							logI("queryWeatherByUri ， 查到当天天气");
							
							// 3.未来天气信息
							if (queryFutureWeatherByUri(contentResolver, queryUriEntity.getQueryFutureWeatherUri(), language)) {	
								logI("queryWeatherByUri ， 查到未来天气");

								// Later queries pick the first entry marked used, so when several
								// are marked, their order in the list decides.
								queryUriEntity.setUsed(true);// 将该Uri标记为正在使用的												
								
								// Only the caller at index gets an observer here. Other callers
								// are notified but get none from this path.
								logI("queryWeatherByUri ， registerDbListener");

								// 数据库监听注册
								registerDbListener(index, queryUriEntity.getDbListenerUri());	
								
								logI("queryWeatherByUri ， querySuccessCallBackAll");

								// 数据回调
								querySuccessCallBackAll(weatherEntity);	
								
								logI("queryWeatherByUri ， 数据查到了");

								result = true;
							}
							else{
								logI("queryWeatherByUri ， 查不到未来天气");

								queryWeatherFail(index, onlyQuery, queryUriEntity);
							}
						} else {
							logI("queryWeatherByUri ， 查不到当天天气");

							queryWeatherFail(index, onlyQuery, queryUriEntity);
						}
					} else {
						logI("queryWeatherByUri ， 查不到城市数据");

						queryWeatherFail(index, onlyQuery, queryUriEntity);
					}
					contentResolver = null;
				}
				context = null;
			}
		}
		item = null;

		return result;
	}

	// 查询城市
	@SuppressLint("SimpleDateFormat")
	private boolean queryCityByUri(
			ContentResolver contentResolver ,
			Uri uri){
		// Reads only the first row. A null or empty cursor leaves the cached city as it was and
		// returns false. The fourth element of the column array is a date pattern, not a column,
		// and the update time is normalised to it.
		boolean result = false;

		Cursor cursor = 
		contentResolver.query(uri, null, null, null, null);
		contentResolver = null;
		
		if (cursor != null && !cursor.isClosed()) {
			if(cursor.moveToFirst()){
				CurrentSelectCityEntity cityEntity =
						new CurrentSelectCityEntity();
				cityEntity.setNameChina(cursor.getString(cursor.getColumnIndex(QUERY_CITY_CURSOR_COLUMN_NAMES[0])));
				cityEntity.setNameEnglish(cursor.getString(cursor.getColumnIndex(QUERY_CITY_CURSOR_COLUMN_NAMES[1])));
				String time = cursor.getString(cursor.getColumnIndex(QUERY_CITY_CURSOR_COLUMN_NAMES[2]));

				// 如果是时间戳
				if (time.indexOf("-") < 0) {
					// A value without '-' is taken as milliseconds since the epoch and formatted
					// in the device's default time zone; "0" becomes the epoch start in that zone.
					// A value containing '-' is kept as it is.
					Date date = new Date(Long.parseLong(time));
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(QUERY_CITY_CURSOR_COLUMN_NAMES[3]);
					time = simpleDateFormat.format(date);// 转成默认格式
					date = null;
					simpleDateFormat = null;
				}
				
				cityEntity.setUpdateTime(time);// 默认的时间格式
				time = null;
				weatherEntity.setCurrentSelectCityEntity(cityEntity);
				cityEntity = null;
				result = true;
			}
			// Closed whether or not a row was found. The close is skipped only for a null or
			// already closed cursor.
			cursor.close();
			cursor = null;
		}
		
		return result;
	}

	// 查询当天天气
	private boolean queryCurrentWeatherByUri(
			ContentResolver contentResolver ,
			Uri uri, String language){
		// Reads only the first row. WeatherUtils.convertCondition maps the raw condition to two
		// strings: element 0 is stored as the condition type and element 1 as the text.
		// Temperatures are copied as strings without parsing. A null or empty cursor keeps the
		// previous current weather and returns false.
		boolean result = false;

		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		contentResolver = null;

		if (cursor != null && !cursor.isClosed()) {
			if(cursor.moveToFirst()){
				CurrentWeatherInfoEntity weatherInfo = new CurrentWeatherInfoEntity();
				String[] conditionResoult = WeatherUtils.build.getWeatherUtilsInstance().convertCondition(
						cursor.getString(cursor.getColumnIndex(QUERY_CURRENT_WEATHER_CURSOR_COLUMN_NAMES[0])), 
						language);
				//在这里将具体的天气状况转化为抽象的天气状况
				weatherInfo.setConditionType(conditionResoult[0]);
				weatherInfo.setCondition(conditionResoult[1]);
				conditionResoult = null;
				weatherInfo.setCurFC(cursor.getString(cursor.getColumnIndex(QUERY_CURRENT_WEATHER_CURSOR_COLUMN_NAMES[1])));
				weatherInfo.setCurTC(cursor.getString(cursor.getColumnIndex(QUERY_CURRENT_WEATHER_CURSOR_COLUMN_NAMES[2])));				
				weatherInfo.setHighFC(cursor.getString(cursor.getColumnIndex(QUERY_CURRENT_WEATHER_CURSOR_COLUMN_NAMES[3])));
				weatherInfo.setHighTC(cursor.getString(cursor.getColumnIndex(QUERY_CURRENT_WEATHER_CURSOR_COLUMN_NAMES[4])));				
				weatherInfo.setLowFC(cursor.getString(cursor.getColumnIndex(QUERY_CURRENT_WEATHER_CURSOR_COLUMN_NAMES[5])));
				weatherInfo.setLowTC(cursor.getString(cursor.getColumnIndex(QUERY_CURRENT_WEATHER_CURSOR_COLUMN_NAMES[6])));											
				weatherEntity.setCurrentWeatherInfo(weatherInfo);
				weatherInfo = null;
				result = true;
			}
			cursor.close();
			cursor = null;
		}

		return result;
	}

	// 查询未来天气信息
	private boolean queryFutureWeatherByUri(
			ContentResolver contentResolver ,
			Uri uri, String language){
		// Reads every row, in cursor order, into a fresh list and converts each condition as for
		// the current weather. The shared forecast is replaced only when at least one row was
		// read. Row count is not checked here; the complete-data tests in the public methods
		// decide how many rows are enough.
		boolean result = false;

		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		contentResolver = null;

		if (cursor != null && !cursor.isClosed()) {
			List<FutureWeatherInfoEntity> futureWeatherInfoList = new ArrayList<FutureWeatherInfoEntity>();
			// On an empty cursor the position ends up after the last row, so the loop body never
			// runs and the result stays false.
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				FutureWeatherInfoEntity weatherInfo = new FutureWeatherInfoEntity();
				String[] conditionResoult = WeatherUtils.build.getWeatherUtilsInstance().convertCondition(
						cursor.getString(cursor.getColumnIndex(QUERY_FUTURE_WEATHER_CURSOR_COLUMN_NAMES[0])), 
						language);
				//在这里将具体的天气状况转化为抽象的天气状况
				weatherInfo.setConditionType(conditionResoult[0]);
				weatherInfo.setCondition(conditionResoult[1]);
				conditionResoult = null;
				weatherInfo.setDayOfWeek(cursor.getString(cursor.getColumnIndex(QUERY_FUTURE_WEATHER_CURSOR_COLUMN_NAMES[1])));
				weatherInfo.setHighFC(cursor.getString(cursor.getColumnIndex(QUERY_FUTURE_WEATHER_CURSOR_COLUMN_NAMES[2])));
				weatherInfo.setHighTC(cursor.getString(cursor.getColumnIndex(QUERY_FUTURE_WEATHER_CURSOR_COLUMN_NAMES[3])));				
				weatherInfo.setLowFC(cursor.getString(cursor.getColumnIndex(QUERY_FUTURE_WEATHER_CURSOR_COLUMN_NAMES[4])));
				weatherInfo.setLowTC(cursor.getString(cursor.getColumnIndex(QUERY_FUTURE_WEATHER_CURSOR_COLUMN_NAMES[5])));									
				futureWeatherInfoList.add(weatherInfo);
				weatherInfo = null;
				result = true;
				cursor.moveToNext();
			}
			
			if (result) {
				weatherEntity.setFutureWeatherInfoList(futureWeatherInfoList);
			}
			futureWeatherInfoList = null;
			cursor.close();
			cursor = null;
		}

		return result;
	}

	// 注册数据库监听
	private void registerDbListener(int index, Uri uri){
		// Gives the caller at index one content observer on the URI, built with the caller's
		// handler. A caller that already holds an observer is left as it is, whatever URI is
		// passed.
		WeatherQueryItem item = weatherQueryItemList.get(index);

		// 防止重复注册
		if (item != null && uri != null && item.getWeatherDBContentObserver() == null) {
			Context context = item.getContext();
			if (context != null) {
				ContentResolver contentResolver = context.getContentResolver();
				if (contentResolver != null) {
					logI("registerDbListener");

					WeatherDBContentObserver weatherDBContentObserver
						= new WeatherDBContentObserver(
										weatherQueryItemList.get(index).getHandler(),
										new WeatherDBChangeListener() {
											
											@Override
											public void onChange() {
												// 数据库更新通知，开始查询新的天气
												logI("db onChange()");
												
												// A change notification runs a full query. It is
												// dropped if another query is already in flight.
												queryWeather(index);
											}
										});
					// Stored on the item so cancleQuery can unregister it and the check above can
					// see it.
					item.setWeatherDBContentObserver(weatherDBContentObserver);
					// false means only changes notified for this exact URI reach the observer, not
					// those for URIs below it.
					contentResolver
						.registerContentObserver(uri, false, weatherDBContentObserver);
					weatherDBContentObserver = null;
				}
				contentResolver = null;
			}
			context = null;
		}
		item = null;
		uri = null;
	}

	// 查询天气失败
	// onlyQuery : 只查询，不查询完成后进行处理操作
	private void queryWeatherFail(int index, boolean onlyQuery, QueryUriEntity queryUriEntity){
		// Clears all three parts of the cached data and unmarks the failed entry, so the
		// complete-data checks fail until a later read succeeds. Unless onlyQuery is set, it then
		// searches for other providers. If a receiver resolves for the search action, it registers
		// the result receiver, broadcasts, and after waitUriSearchTime (3000 ms) tries the
		// collected entries. If none resolves, it goes straight to the download prompt.
		logI("queryWeatherFail");
		// 清空当前entity
		weatherEntity.setCurrentSelectCityEntity(null);
		weatherEntity.setCurrentWeatherInfo(null);
		weatherEntity.setFutureWeatherInfoList(null);
		// 将传入的Uri设置为没有使用的
		if (queryUriEntity != null) {
			queryUriEntity.setUsed(false);
		}

		// 不是只查询时，搜寻其他天气提供者
		if (!onlyQuery) {
			// 1.搜寻天气提供者的广播
			Intent intent = new Intent(URI_SEARCH_ACTION);
			
			WeatherQueryItem item = weatherQueryItemList.get(index);
			if (item != null) {
				Context context = item.getContext();
				if (context != null) {
					// 2.有广播接收
					if (checkBroadcastHaveReceiver(context, intent)) {
						logI("queryWeatherFail ， 有接收广播的");

						// 注册广播
						registerUriSearchBroadcastReceiver(context);
						// 发送广播
						sendUriSearchBroadcast(index, intent);
						// 设置查询时长
						Handler handler = item.getHandler();
						if (handler != null) {
							// Runs on the caller's handler after the wait. When reached from
							// queryWeather, isQuerying stays set for the whole wait, so other
							// queries are dropped meanwhile.
							handler.postDelayed(new Runnable() {
								public void run() {
									// 反注册广播
									unRegisterUriSearchBroadcastReceiver();
									// 除默认的Uri外还搜到了其他Uri
									if (queryUriEntityList.size() >= 2) {
										// A size of two or more means at least one reply was
										// appended after entry 0. The loop still begins with entry
										// 0, which just failed.
										logI("暂时不需要下载");
										
										boolean haveUseUri = false;
										for (QueryUriEntity uriEntity : queryUriEntityList) {
											// The first entry that reads fully wins. Entries tried
											// before it are unmarked and entries after it keep
											// their marks. A success has already notified callers
											// and registered the observer inside
											// queryWeatherByUri.
											if (queryWeatherByUri(index, uriEntity, true)) {
												uriEntity.setUsed(true);
												haveUseUri = true;
												break;
											}
											else{
												uriEntity.setUsed(false);
											}
										}
										if (!haveUseUri) {
											logI("还是需要下载");
											showDownloadWeatherClientDialog(index);
										}
									}
									// 只有默认的Uri
									else {
										logI("需要下载");
										// 3.没有对方天气客户端的信息 --> 引导用户去下载
										showDownloadWeatherClientDialog(index);
									}
								}
							}, waitUriSearchTime);
							handler = null;
						}
					} else {
						// 4.没有广播接收,引导用户去下载天气客户端
						logI("queryWeatherFail ， 没有接收广播的");
						showDownloadWeatherClientDialog(index);
					}
				}
				context = null;
			}
			intent = null;
			item = null;
		}
	}
	
	// 检查指定的接收广播，是否有接收的地方
	private boolean checkBroadcastHaveReceiver(Context context ,Intent intent){
		// True when the package manager resolves at least one receiver for the intent; a null
		// context or intent gives false. queryBroadcastReceivers reports receivers declared in
		// manifests.
		boolean have = false;

		if (context != null && intent != null) {
			PackageManager packageManager = context.getPackageManager();
			if (packageManager != null) {
				List<ResolveInfo> resolveInfoList = packageManager.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
				if (resolveInfoList != null && resolveInfoList.size() > 0) {
					have = true;
				}
			}
			packageManager = null;
		}
		intent = null;
		context = null;

		return have;
	}

	// 注册了搜索广播接收器的context
	private Context uriSearchReceiverContext = null;

	// 广播接收器，用于接收其他广播提供者发送的广播
	private BroadcastReceiver uriSearchBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each reply with all four URIs becomes a new entry, unmarked until the post-search
			// loop tries it. The package name extra is not required and may be null.
			String action = intent.getAction();
			// 缺少Uri的回复不收
			if (URI_SEARCH_RESULT_ACTION.equals(action)
					&& intent.getStringExtra(URI_SEARCH_RESULT_DB_LISTENER_URI_EXTRA_NAME) != null
					&& intent.getStringExtra(URI_SEARCH_RESULT_QUERY_CITY_URI_EXTRA_NAME) != null
					&& intent.getStringExtra(URI_SEARCH_RESULT_QUERY_CURRENT_WEATHER_URI_EXTRA_NAME) != null
					&& intent.getStringExtra(URI_SEARCH_RESULT_QUERY_FUTRUE_WEATHER_URI_EXTRA_NAME) != null) {
				logI("uriSearchBroadcastReceiver , 收到新的Uri");

				QueryUriEntity queryUriEntity = new QueryUriEntity();
				queryUriEntity.setPackageName(intent.getStringExtra(URI_SEARCH_RESULT_TAG_EXTRA_NAME));
				queryUriEntity.setDbListenerUri(Uri.parse(intent.getStringExtra(URI_SEARCH_RESULT_DB_LISTENER_URI_EXTRA_NAME)));
				queryUriEntity.setQueryCityUri(Uri.parse(intent.getStringExtra(URI_SEARCH_RESULT_QUERY_CITY_URI_EXTRA_NAME)));				
				queryUriEntity.setQueryCurWeatherUri(Uri.parse(intent.getStringExtra(URI_SEARCH_RESULT_QUERY_CURRENT_WEATHER_URI_EXTRA_NAME)));
				queryUriEntity.setQueryFutureWeatherUri(Uri.parse(intent.getStringExtra(URI_SEARCH_RESULT_QUERY_FUTRUE_WEATHER_URI_EXTRA_NAME)));
				queryUriEntity.setUsed(false);// 先默认不使用，等这次搜索完成后，再设置

				// Entries are appended on every search, so a provider that answers two searches
				// appears twice.
				queryUriEntityList.add(queryUriEntity);
			}
			context = null;
			intent = null;
			action = null;
		}
	};
	
	// 注册搜索天气提供者广播接收器
	private void registerUriSearchBroadcastReceiver(Context context){
		if (context != null) {
			IntentFilter filter = new IntentFilter(URI_SEARCH_RESULT_ACTION);
			context.registerReceiver(uriSearchBroadcastReceiver, filter);
			// unRegisterUriSearchBroadcastReceiver reads this instead of the caller's item.
			uriSearchReceiverContext = context;
			filter = null;
		}
		context = null;
	}
	
	// 反注册搜索天气提供者广播接收器（用注册时的context，查询在等待中被取消也能反注册）
	private void unRegisterUriSearchBroadcastReceiver(){
		// Clearing the saved context afterwards turns a second call into a no-op.
		Context context = uriSearchReceiverContext;
		if (context != null) {
			context.unregisterReceiver(uriSearchBroadcastReceiver);
		}
		uriSearchReceiverContext = null;
		context = null;
	}

	// 发送搜索天气提供者广播
	private void sendUriSearchBroadcast(int index, Intent intent){
		// Sends through the caller's own context. A cancelled slot sends nothing.
		WeatherQueryItem item = weatherQueryItemList.get(index);
		if (item != null) {
			Context context = item.getContext();
			if (context != null) {
				logI("sendUriSearchBroadcast");

				context.sendBroadcast(intent);
			}
			context = null;
		}
		intent = null;
		item = null;
	}

	// 显示下载天气客户端的提示
	private void showDownloadWeatherClientDialog(int index){
		// 清空当前entity
		weatherEntity.setCurrentSelectCityEntity(null);
		// Clears the cached data and passes the decision to the caller's listener. When a listener
		// exists, isQuerying stays set until downloadWeatherClientCancel or a download callback
		// clears it.
		weatherEntity.setCurrentWeatherInfo(null);
		weatherEntity.setFutureWeatherInfoList(null);

		WeatherQueryItem item = weatherQueryItemList.get(index);
		if (item != null) {
			WeatherQueryCallBackListener listener = item.getListener();
			if (listener != null) {
				listener.showDownloadWeatherClientDialog();
			}
			listener = null;
		}		
		else {
			// 调用者已取消查询，没有人回应提示，查询到此结束
			isQuerying = false;
		}
		item = null;
	}

	
	// 取消了下载天气客户端
	public void downloadWeatherClientCancel(){
		// Ends the query left open by the download prompt, so the next query or refresh can run.
		isQuerying = false;
	}

	// 开始下载天气客户端
	public void downloadWeatherClient(final int index,
			int notificationLayoutId,
			int notificationTitleId ,
			int notificationPercentId ,
			int notificationProgressId,
			int msgInsertSD ,
			int msgInternetErr ,
			int msgDownloading,
			int msgNotifyDownloading,
			int msgNotifyDownloadFail ,
			int msgNotifyDownloadFinish ,
			int icDownloadDrawable,
			final String title ,
			final String packname){
		// Passes the layout, text and icon resource ids to BaseDownloadHelper, then starts the
		// download through the caller's handler. Every callback looks the caller up again by
		// index, so a caller cancelled mid-download gets no toasts, progress or launch. Nothing
		// happens when the caller has no context or handler.
		WeatherQueryItem item = weatherQueryItemList.get(index);
		if (item != null) {
			final Context context = item.getContext();
			Handler handler = item.getHandler();

			if (context != null && handler != null) {
				// 初始化资源ID
				BaseDownloadHelper.initResId(
						notificationLayoutId,
						notificationTitleId,
						notificationPercentId,
						notificationProgressId,
						msgInsertSD,
						msgInternetErr,
						msgDownloading,
						msgNotifyDownloading,
						msgNotifyDownloadFail,
						msgNotifyDownloadFinish,
						icDownloadDrawable);
				handler.post(new Runnable() {										
					public void run() {
						BaseDownloadHelper.download(context,
								context, 
								new DownloadListener() {									
									@Override
									public void showMessage(final String message) {
										WeatherQueryItem item = weatherQueryItemList.get(index);
										if (item != null) {
											Handler handler = item.getHandler();
											final Context context = item.getContext();
											if (handler != null && context != null) {
												handler.post(new Runnable() {													
													@Override
													public void run() {
														Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
													}
												});
											}
											handler = null;
										}
										item = null;
									}
								
									@Override
									public void setProxy(Object proxy) {
									}
								
									@Override
									public void onInstallSuccess(String packageName) {
										// 安装成功后直接启动应用
										WeatherQueryItem item = weatherQueryItemList.get(index);
										if (item != null) {
											Context context = item.getContext();
											if (context != null) {
												PackageManager pm = context.getPackageManager();
												Intent intent = pm.getLaunchIntentForPackage(packageName);
												pm = null;
												if (null != intent) {
													context.startActivity(intent);
													// With onlyQuery false and no entry to unmark, this
													// clears the cached data and runs the search
													// broadcast, so the newly installed client can
													// answer with its URIs.
													queryWeatherFail(index, false, null);
												}
												intent = null;
											}
											context = null;
										}
										item = null;
									}
									
									@Override
									public void onDownloadSuccess() {
										// Only ends the query. Launching and re-searching happen
										// later, in onInstallSuccess.
										isQuerying = false;
									}
									
									@Override
									public void onDownloadProgress(int progress) {
										WeatherQueryItem item = weatherQueryItemList.get(index);
										if (item != null) {
											WeatherQueryCallBackListener listener = item.getListener();
											if (listener != null) {
												// Progress values go unchanged to this caller only,
												// not to every caller.
												listener.downloadWeatherClientProgress(progress);
											}
										}
										item = null;
									}
									
									@Override
									public void onDownloadFail() {
										// 天气客户端下载失败
										queryFailCallBackAll(ErrorType.DOWNLAOD_WEATHER_CLIENT_FAIL);
									}																													
							}, title,
									packname,
									true);
					}
				});					
			}
			handler = null;
		}
	}	
}
