/*
 * Sends strategy requests to the cloud: create, edit, state change, delete, search, condition
 * check and delete-all. Each public method builds a JSON body and hands it, with a command name
 * and the target from TargetConfig, to CloudDataCenter.PushMessageToIdc. The asynchronous reply
 * then becomes a call on the caller's callback. When the body cannot be built, -10 is reported
 * locally, while failure codes from the cloud call are passed through unchanged; newStrategy and
 * updateStrategy share makeParams, and both builders read the current session id from
 * AccountManagerImpl at build time.
 */
package com.yunos.cloudkit.cloud.impl;

import com.yunos.cloudkit.account.AccountManagerImpl;
import com.yunos.cloudkit.api.callback.AddStrategyCallback;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.cloud.TargetConfig;
import com.yunos.cloudkit.cloud.api.StrategyManager;
import com.yunos.cloudkit.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrategyManagerImpl {
	/**
	 * Creates a strategy; on success the callback gets the id from the first element of the JSON
	 * array the cloud returns.
	 */
	public static void newStrategy(final StrategyManager.StrategyParams param,
			final AddStrategyCallback callback) {
		JSONObject rawObject = makeParams(param);
		// makeParams returns null when any field fails to serialize, so no request is sent and -10
		// is reported.
		if (rawObject == null) {
			callback.onFail(-10);
			return;
		}
		// 发送云端请求
		CloudDataCenter.instance().PushMessageToIdc(
				TargetConfig.getTargetName_handler(),
				"yunos.idc.strategy.add", rawObject, new CallCloudCallback() {

					@Override
					public void onSuccess(String rawData) {
						try {
							JSONArray rawArray = new JSONArray(rawData);
							// A successful reply with an empty array is treated as failure with
							// -1, the same code used for a reply that cannot be parsed.
							if (rawArray != null && rawArray.length() > 0) {
								JSONObject object = rawArray
										.getJSONObject(0);
								// A reply without an integer "id" throws and is reported as
								// onFail(-1); the caller gets the new strategy's id.
								callback.onSuccess(object.getInt("id"));
							} else {
								callback.onFail(-1);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							callback.onFail(-1);
						}
					}

					@Override
					public void onFail(int reponseCode) {
						// Codes from the cloud call go straight to the caller, so callers may see
						// these as well as the local -1 and -10.
						callback.onFail(reponseCode);
					}

				});
	}

	/**
	 * 更新情景
	 * 
	 * @param strategyId
	 *            情景id
	 * @param strategyParams
	 *            情景
	 * @param callback
	 */
	public static void updateStrategy(int strategyId,
			final StrategyManager.StrategyParams strategyParams,
			final OnResultCallback callback) {
		// The edit body is the full makeParams body plus the strategy "id". It is sent under the
		// same edit command that updateStrategyState uses with only id, state and cuuid.
		JSONObject rawObject = makeParams(strategyParams);
		try {
			if (rawObject != null) {
				rawObject.put("id", strategyId);
			}
		} catch (JSONException je) {
		}
		if (rawObject == null) {
			callback.onResult(-10);
			return;
		}
		// 发送云端请求
		CloudDataCenter.instance().PushMessageToIdc(
				TargetConfig.getTargetName_handler(),
				"yunos.idc.strategy.edit", rawObject, new CallCloudCallback() {

					@Override
					public void onSuccess(String rawData) {
						// The reply body is not read; any successful cloud reply is reported as 0.
						callback.onResult(0);
					}

					@Override
					public void onFail(int reponseCode) {
						callback.onResult(reponseCode);
					}

				});
	}

	/**
	 * Builds a nested body with the top-level strategy fields, "strategyConditions" (cells, repeat
	 * and a time window) and "actions" with one entry per action. Any JSONException during the
	 * build makes the result null rather than a partial object.
	 */
	public static JSONObject makeParams(StrategyManager.StrategyParams param) {
		JSONObject rawObject = null;
		try {
			rawObject = new JSONObject();
			rawObject.put("sessionId",
					AccountManagerImpl.instance().getSessionId()).put("cuuid",
					param.cuuid);

			rawObject.put("strategyName", param.name);

			JSONArray cellsArray = new JSONArray();
			// Each condition cell becomes an object holding its key, params and compare type, kept
			// in the order of param.conditions.cells.
			for (StrategyManager.StrategyConditionCell cell : param.conditions.cells) {
				JSONObject cellObject = new JSONObject()
						.put("conditionKey", cell.conditionKey)
						.put("params", cell.params)
						.put("compareType", cell.compareType);
				cellsArray.put(cellObject);
			}
			JSONObject timeObject = new JSONObject()
					.put("start", param.conditions.time.start).put("end",
							param.conditions.time.end);
			// Only one of "weeks" or "dates" is sent. An empty date with weeks set sends start,
			// end and weeks; a non-empty date sends start, end and dates, and weeks is dropped.
			if (StringUtils.isEmpty(param.conditions.time.date)) {
				timeObject.put("weeks", param.conditions.time.weeks);
			} else {
				timeObject.put("dates", param.conditions.time.date);
			}
			JSONObject conditionsObject = new JSONObject().put("cells",
					cellsArray).put("repeat", param.conditions.repeat)
					.put("time", timeObject);
			rawObject.put("strategyConditions", conditionsObject);

			JSONArray actionsArray = new JSONArray();
			for (StrategyManager.OneAction action : param.actions) {
				JSONObject actionObject = new JSONObject();
				// Each action body repeats the strategy's cuuid, uses the action key as its title
				// and always sends receiverType 2. Content is wrapped in a new JSONObject, and if
				// that constructor throws JSONException the whole build returns null.
				actionObject
						.put("strategyActionKey", action.actionKey)
						.put("strategyActionBody",
								new JSONObject().put("cuuid", param.cuuid)
										.put("title", action.actionKey)
										.put("receiverScope",
												action.receiverScope)
										.put("receiverType", 2)
										.put("content",
												new JSONObject(action.content)));
				actionsArray.put(actionObject);
			}
			rawObject.put("actions", actionsArray);
			rawObject.put("strategyType", param.strategyType);
			rawObject.put("span", param.span);
			rawObject.put("typeCode", param.typeCode).put("strategyKey",
					param.strategyKey);
			rawObject.put("strategyState", param.strategyState);
			rawObject.put("strategySeq", param.strategySeq);
			rawObject.put("isMutex", param.isMutex);
		} catch (JSONException e) {
			e.printStackTrace();
			// Dropping the half-built object means callers see null, which newStrategy and
			// updateStrategy report as -10.
			rawObject = null;
		}
		return rawObject;
	}

	/**
	 * 删除一条情景
	 * 
	 * @param strategyId
	 *            情景id
	 * @param uuid
	 * @param callback
	 */
	public static void removeStrategy(int strategyId, String uuid,
			final OnResultCallback callback) {
		// Deletes one strategy by id; deleteAllStrategies sends the same delete command with only
		// cuuid.
		JSONObject rawObject = new JSONObject();
		try {
			rawObject.put("id", strategyId);
			rawObject.put("cuuid", uuid);
		} catch (JSONException e) {
			callback.onResult(-10);
			return;
		}

		// 发送云端请求
		CloudDataCenter.instance().PushMessageToIdc(
				TargetConfig.getTargetName_handler(),
				"yunos.idc.strategy.delete", rawObject, new CallCloudCallback() {
					@Override
					public void onSuccess(String rawData) {
						callback.onResult(0);
					}

					@Override
					public void onFail(int reponseCode) {
						callback.onResult(reponseCode);
					}

				});

	}

	/**
	 * 更新strategy状态
	 * 
	 * @param strategyId
	 * @param uuid
	 * @param state
	 * @param callback
	 */
	public static void updateStrategyState(int strategyId, String uuid,
			int state, final OnResultCallback callback) {
		JSONObject rawObject = new JSONObject();
		try {
			// Unlike makeParams, this body carries no sessionId.
			rawObject.put("id", strategyId).put("strategyState", state);
			rawObject.put("cuuid", uuid);
		} catch (JSONException e) {
			callback.onResult(-10);
			return;
		}
		// 发送云端请求
		CloudDataCenter.instance().PushMessageToIdc(
				TargetConfig.getTargetName_handler(),
				"yunos.idc.strategy.edit", rawObject, new CallCloudCallback() {

					@Override
					public void onSuccess(String rawData) {
						callback.onResult(0);
					}

					@Override
					public void onFail(int reponseCode) {
						callback.onResult(reponseCode);
					}
				});
	}

	/**
	 * 请求情景列表
	 * 
	 * @param param
	 * @param callback
	 */
	public static void getStrategyList(StrategyManager.GetStrategyParams param,
			final CallCloudCallback callback) {
		// The search body from makeSeachParams is passed on as is. The raw reply text and any
		// failure code go to the caller without parsing.
		JSONObject rawObject = makeSeachParams(param);
		// 发送云端请求
		CloudDataCenter.instance().PushMessageToIdc(
				TargetConfig.getTargetName_handler(),
				"yunos.idc.strategy.search", rawObject,
				new CallCloudCallback() {
					@Override
					public void onSuccess(String rawData) {
						callback.onSuccess(rawData);
					}

					@Override
					public void onFail(int reponseCode) {
						callback.onFail(reponseCode);
					}
				});
	}

	/**
	 * 判定条件是否成立
	 * 
	 * @param strategyId
	 * @param uuid
	 * @param params
	 * @param callback
	 */
	public static void StrategyConditionJudge(int strategyId, String uuid,
			String params, final OnResultCallback callback) {
		// An empty device uuid is rejected locally with -10 before any request is built.
		if (StringUtils.isEmpty(uuid)) {
			callback.onResult(-10);
			return;
		}

		JSONObject rawObject = new JSONObject();
		try {
			rawObject.put("strategyId", strategyId).put("params", params)
					.put("cuuid", uuid);
		} catch (JSONException e) {
			callback.onResult(-10);
			return;
		}
		// 发送云端请求
		CloudDataCenter.instance().PushMessageToIdc(
				TargetConfig.getTargetName_handler(),
				"yunos.idc.strategy.condition.judger", rawObject,
				new CallCloudCallback() {
					@Override
					public void onSuccess(String rawData) {
						try {
							JSONArray array = new JSONArray(rawData);
							if (array != null && array.length() > 0) {
								JSONObject object = array
										.getJSONObject(0);
								// getBoolean throws when the key is missing or not a boolean; the
								// catch below then reports -10000.
								boolean isExecutable = object
										.getBoolean("isExecutable");
								if (isExecutable) {
									callback.onResult(0);
								} else {
									// A non-executable result, an empty reply array and an
									// unparseable reply all give -10000, so the caller cannot tell
									// them apart; only 0 means the condition holds.
									callback.onResult(-10000);
								}
							} else {
								callback.onResult(-10000);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							callback.onResult(-10000);
						}
					}

					@Override
					public void onFail(int reponseCode) {
						callback.onResult(reponseCode);
					}

				});
	}

	/**
	 * 删除某个设备的所有情景
	 * 
	 * @param uuid
	 * @param callback
	 */
	public static void deleteAllStrategies(String uuid,final OnResultCallback callback) {
        // Same local check as StrategyConditionJudge: an empty uuid yields -10 and no request is
        // sent.
        if(StringUtils.isEmpty(uuid)){
        	callback.onResult(-10);
            return;
        }

        JSONObject rawObject = new JSONObject();
        try {
            rawObject.put("cuuid", uuid);
        } catch (JSONException e) {
        	callback.onResult(-10);
			return;
        }
        
     	// 发送云端请求
		CloudDataCenter.instance().PushMessageToIdc(
				TargetConfig.getTargetName_handler(),
				"yunos.idc.strategy.delete", rawObject, new CallCloudCallback() {

					@Override
					public void onSuccess(String rawData) {
						callback.onResult(0);
					}

					@Override
					public void onFail(int reponseCode) {
						callback.onResult(reponseCode);
					}

				});
	}

	/**
	 * Copies the search filters and paging fields (offset, limit) into one object with the current
	 * session id; a JSONException yields null instead.
	 */
	private static JSONObject makeSeachParams(StrategyManager.GetStrategyParams param) {
		JSONObject rawObject = null;
		try {
			rawObject = new JSONObject();
			rawObject.put("sessionId",
					AccountManagerImpl.instance().getSessionId());
			rawObject.put("cuuid", param.cuuid);
			rawObject.put("typeCode", param.typeCode);
			rawObject.put("orderType", param.orderType);
			rawObject.put("strategyKey", param.strategyKey);
			rawObject.put("offset", param.offset);
			rawObject.put("limit", param.limit);
		} catch (JSONException e) {
			rawObject = null;
		}
		return rawObject;
	}
}
