/*
 * Holds one area read from a server JSON object; its fields are set only by parseAreaJson and read
 * through getters.
 */
package cn.calmezo.order_register.entities;

import cn.calmezo.order_register.util.AppUtils;

import org.json.JSONObject;

/**
 * 区域（派出所）: id, name, and the ids of its first and second area levels.
 */
public class Area {
    private String id;
    private String name;
    private String level1;
    private String level2;

    public void parseAreaJson(JSONObject obj) {
        // A null object leaves every field unchanged; otherwise all four are reassigned, even for
        // keys the object lacks.
        if (obj != null) {
            id = AppUtils.optStringOrNull(obj, "id");
            name = AppUtils.optStringOrNull(obj, "name");
            level1 = AppUtils.optStringOrNull(obj, "level1");
            level2 = AppUtils.optStringOrNull(obj, "level2");
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLevel1() {
        return level1;
    }

    public String getLevel2() {
        return level2;
    }
}
