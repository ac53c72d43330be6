package com.yunos.cloudkit.cloud.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.Reply;
import com.yunos.cloudkit.account.api.AccountManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StrategyManagerTest {
    static final String CUUID = "CUUID-MW1-0001";

    /** A strategy run when conditionKey is greater than limit (compareType 1). */
    static StrategyManager.StrategyParams strategy(String name, String conditionKey, String limit) {
        StrategyManager.StrategyConditionCell cell = new StrategyManager.StrategyConditionCell();
        cell.conditionKey = conditionKey;
        cell.params = limit;
        cell.compareType = 1;
        StrategyManager.StrategyConditions conditions = new StrategyManager.StrategyConditions();
        conditions.cells = Collections.singletonList(cell);
        conditions.time = new StrategyManager.StrategyTime();
        conditions.time.start = "06:00";
        conditions.time.end = "09:00";
        conditions.time.weeks = "1,2,3,4,5";
        StrategyManager.OneAction action = new StrategyManager.OneAction();
        action.actionKey = "remind";
        action.content = "{\"text\":\"slow down\"}";
        StrategyManager.StrategyParams params = new StrategyManager.StrategyParams();
        params.cuuid = CUUID;
        params.name = name;
        params.conditions = conditions;
        params.actions = Collections.singletonList(action);
        params.typeCode = "run";
        params.strategyState = 1;
        return params;
    }

    static JSONArray list() throws Exception {
        StrategyManager.GetStrategyParams query = new StrategyManager.GetStrategyParams();
        query.cuuid = CUUID;
        query.limit = 10;
        Reply listed = new Reply();
        StrategyManager.getStrategyList(query, listed);
        assertEquals(0, listed.await());
        return new JSONArray(listed.data);
    }

    @Test
    public void strategiesAreAddedChangedJudgedListedAndRemoved() throws Exception {
        Host.startSdk();
        assertEquals(0, Host.login(AccountManager.instance()));
        StrategyManager.StrategyParams pulse = strategy("pulse", "heartRate", "150");
        Reply added = new Reply();
        StrategyManager.newStrategy(pulse, added);
        assertEquals(0, added.await());
        int id = Integer.parseInt(added.data);
        Reply other = new Reply();
        StrategyManager.newStrategy(strategy("pace", "speed", "12"), other);
        assertEquals(0, other.await());
        assertTrue(Integer.parseInt(other.data) != id);

        pulse.name = "pulse high";
        Reply updated = new Reply();
        StrategyManager.updateStrategy(id, pulse, updated);
        assertEquals(0, updated.await());
        JSONArray all = list();
        assertEquals(2, all.length());
        assertEquals("pulse high", all.getJSONObject(0).getString("strategyName"));

        Reply executable = new Reply();
        StrategyManager.strategyConditionJudge(id, CUUID, "{\"heartRate\":162}", executable);
        assertEquals(0, executable.await());
        Reply below = new Reply();
        StrategyManager.strategyConditionJudge(id, CUUID, "{\"heartRate\":140}", below);
        assertEquals(-10000, below.await());
        Reply state = new Reply();
        StrategyManager.updateStrategyState(id, CUUID, 0, state);
        assertEquals(0, state.await());
        Reply off = new Reply();
        StrategyManager.strategyConditionJudge(id, CUUID, "{\"heartRate\":162}", off);
        assertEquals(-10000, off.await());

        Reply removed = new Reply();
        StrategyManager.removeStrategy(id, CUUID, removed);
        assertEquals(0, removed.await());
        assertEquals("pace", list().getJSONObject(0).getString("strategyName"));
        Reply cleared = new Reply();
        StrategyManager.deleteAllStrategies(CUUID, cleared);
        assertEquals(0, cleared.await());
        assertEquals(0, list().length());
        assertEquals(0, Host.logout(AccountManager.instance()));
    }

    @Test
    public void emptyCuuidOrUnreadableActionIsRefusedBeforeSending() throws Exception {
        Reply judge = new Reply();
        StrategyManager.strategyConditionJudge(1, "", "{}", judge);
        assertEquals(-10, (int) judge.code);
        Reply clear = new Reply();
        StrategyManager.deleteAllStrategies("", clear);
        assertEquals(-10, (int) clear.code);
        StrategyManager.StrategyParams bad = strategy("bad", "speed", "1");
        bad.actions.get(0).content = "not json";
        Reply add = new Reply();
        StrategyManager.newStrategy(bad, add);
        assertEquals(-10, (int) add.code);
    }
}
