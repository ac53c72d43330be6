/*
 * A static facade: each strategy request goes unchanged to the matching static method of
 * StrategyManagerImpl. The nested classes are plain public-field holders that the caller fills in
 * first. Creating a strategy returns its new id through AddStrategyCallback. Updates, state
 * changes, condition checks and removals report an int code through OnResultCallback, and listing
 * goes through CallCloudCallback.
 */
package com.yunos.cloudkit.cloud.api;

import com.yunos.cloudkit.api.callback.AddStrategyCallback;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.cloud.impl.StrategyManagerImpl;

import java.util.List;

/**
 * 情景管理: the public face of StrategyManagerImpl, with the parameter types its requests are
 * built from.
 */
public class StrategyManager {

	/** One strategy (情景): conditions that trigger it and actions run when they hold. */
	public static class StrategyParams {
		public String cuuid;
		public String name;
		public StrategyConditions conditions;
		public List<OneAction> actions;
		public int strategyType;
		public int span;
		public String typeCode;
		public String strategyKey;
		public int strategyState;
		public int strategySeq;
		public boolean isMutex;
	}

	/**
	 * Groups one strategy's condition cells with its repeat flag and time window.
	 */
	public static class StrategyConditions {
		public List<StrategyConditionCell> cells;
		public boolean repeat;
		public StrategyTime time;
	}

	/** Time window; a non-empty date is sent instead of weeks. */
	public static class StrategyTime {
		public String start;
		public String end;
		public String weeks;
		public String date;
	}

	/**
	 * One condition: a key, its params text and a compareType int.
	 */
	public static class StrategyConditionCell {
		public String conditionKey;
		public String params;
		public int compareType;
	}

	/** content holds the action body as JSON text. */
	public static class OneAction {
		public String actionKey;
		public int receiverScope;
		public String content;
	}

	/**
	 * Filled in by the caller and passed whole to getStrategyList.
	 */
	public static class GetStrategyParams {
		public String cuuid;
		public String typeCode;
		public int orderType;
		public String strategyKey;
		public int offset;
		public int limit;
	}

	/**
	 * Nothing is checked here; a null param or callback reaches StrategyManagerImpl as it is.
	 */
	public static void newStrategy(StrategyParams param, AddStrategyCallback callback) {
		StrategyManagerImpl.newStrategy(param, callback);
	}

	public static void updateStrategy(int strategyId, StrategyParams param, OnResultCallback callback) {
		StrategyManagerImpl.updateStrategy(strategyId, param, callback);
	}

	public static void updateStrategyState(int strategyId, String cuuid, int state, OnResultCallback callback) {
		StrategyManagerImpl.updateStrategyState(strategyId, cuuid, state, callback);
	}

	public static void getStrategyList(GetStrategyParams param, CallCloudCallback callback) {
		StrategyManagerImpl.getStrategyList(param, callback);
	}

	/**
	 * Forwards to StrategyManagerImpl's capitalized StrategyConditionJudge; params stays plain
	 * text.
	 */
	public static void strategyConditionJudge(int strategyId, String cuuid, String params, OnResultCallback callback) {
		StrategyManagerImpl.StrategyConditionJudge(strategyId, cuuid, params, callback);
	}

	public static void removeStrategy(int strategyId, String cuuid, OnResultCallback callback) {
		StrategyManagerImpl.removeStrategy(strategyId, cuuid, callback);
	}

	/**
	 * Takes only the cuuid, unlike removeStrategy, which also needs a strategy id.
	 */
	public static void deleteAllStrategies(String cuuid, OnResultCallback callback) {
		StrategyManagerImpl.deleteAllStrategies(cuuid, callback);
	}
}
