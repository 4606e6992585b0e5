/*
 * Converts values between org.json objects and React Native bridge maps through ReactNativeUtils,
 * in both directions. It covers numbers of each width, JSON nulls at top level and inside arrays,
 * and nested maps and arrays.
 */
package com.teltavik.gem.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReactNativeUtilsTest {

    @Test
    public void numbers() throws Exception {
        // 12345678901 is beyond int range, so JSON holds it as a long. The test expects it read
        // back as a double, both as a map value and as an array element.
        ReadableMap map = ReactNativeUtils.convertJsonToMap(new JSONObject("{\"i\":3,\"d\":1.5,\"l\":12345678901,\"a\":[12345678901]}"));
        assertEquals(3, map.getInt("i"));
        assertEquals(1.5, map.getDouble("d"), 0);
        assertEquals(12345678901.0, map.getDouble("l"), 0);
        assertEquals(12345678901.0, map.getArray("a").getDouble(0), 0);
        WritableMap back = new WritableNativeMap();
        back.putInt("i", 3);
        // assertEquals compares objects here, so the int 3 must come back as the Double 3.0; an
        // Integer would fail.
        assertEquals(3.0, ReactNativeUtils.convertMapToJson(back).get("i"));
    }

    @Test
    public void nulls() throws Exception {
        ReadableMap map = ReactNativeUtils.convertJsonToMap(new JSONObject("{\"n\":null,\"a\":[null]}"));
        assertEquals(ReadableType.Null, map.getType("n"));
        assertEquals(ReadableType.Null, map.getArray("a").getType(0));
        WritableNativeArray array = new WritableNativeArray();
        array.pushNull();
        array.pushString("x");
        WritableMap back = new WritableNativeMap();
        back.putNull("n");
        back.putArray("a", array);
        JSONObject json = ReactNativeUtils.convertMapToJson(back);
        // isNull is also true for a missing key, so has confirms the key is present with a null
        // value.
        assertTrue(json.isNull("n") && json.has("n"));
        assertEquals("[null,\"x\"]", json.get("a").toString());
    }

    @Test
    public void nested() throws Exception {
        String text = "{\"a\":{\"b\":[1,{\"c\":true},[\"d\"]]}}";
        ReadableMap map = ReactNativeUtils.convertJsonToMap(new JSONObject(text));
        assertTrue(map.getMap("a").getArray("b").getMap(1).getBoolean("c"));
        // Going back to JSON must give exactly the input text, with the nesting and the order of
        // elements kept.
        assertEquals(text, ReactNativeUtils.convertMapToJson(map).toString());
    }
}
