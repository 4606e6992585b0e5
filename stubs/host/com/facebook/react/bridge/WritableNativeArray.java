// Stand-in for the React Native bridge (the RN runtime cannot run on the JVM): only the members this app calls.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** A list kept in memory, as the JS side would see it. */
public class WritableNativeArray implements WritableArray {
    private final List<Object> mValues = new ArrayList<>();

    static ReadableType typeOf(Object value) {
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        } else if (value instanceof ReadableMap) {
            return ReadableType.Map;
        }
        return ReadableType.Array;
    }

    @Override
    public int size() {
        return mValues.size();
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) mValues.get(index);
    }

    @Override
    public double getDouble(int index) {
        return ((Number) mValues.get(index)).doubleValue();
    }

    @Override
    public String getString(int index) {
        return (String) mValues.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) mValues.get(index);
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) mValues.get(index);
    }

    @Override
    public ReadableType getType(int index) {
        return typeOf(mValues.get(index));
    }

    @Override
    public void pushBoolean(boolean value) {
        mValues.add(value);
    }

    @Override
    public void pushInt(int value) {
        mValues.add(value);
    }

    @Override
    public void pushDouble(double value) {
        mValues.add(value);
    }

    @Override
    public void pushString(String value) {
        mValues.add(value);
    }

    @Override
    public void pushMap(ReadableMap map) {
        // Accepts any ReadableMap and stores the reference as it is. React Native's version
        // asserts that the map is a native map and fails on other kinds; pushArray below does the
        // same with arrays.
        mValues.add(map);
    }

    @Override
    public void pushArray(ReadableArray array) {
        mValues.add(array);
    }

    @Override
    public void pushNull() {
        mValues.add(null);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
