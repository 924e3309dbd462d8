// Stand-in for the Umeng analytics agent: only the scenario type the game agent is given.
package com.umeng.analytics;

public class MobclickAgent {
    public enum EScenarioType { E_DUM_GAME }
}
