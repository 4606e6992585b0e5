// Stand-in for the React Native bridge (the RN runtime cannot run on the JVM): only the members this app calls.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;

/** Creates the native view that a JS component of the manager's name stands for. */
public abstract class ViewManager<T extends View, C> {
    private static int sNextTag = 2;

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** The view's id is its tag, which events sent to JS name as their target. */
    public T createView(ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(sNextTag);
        sNextTag += 2;
        return view;
    }

    /** Hands each JS prop to the @ReactProp setter of its name. */
    public void updateProperties(T view, ReadableMap props) {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop == null || !hasKey(props, prop.name())) {
                continue;
            }
            Class<?> type = method.getParameterTypes()[1];
            Object value;
            // Unlike React Native, which also converts float, map and array props, other types are
            // read as strings.
            if (type == boolean.class) {
                value = props.getBoolean(prop.name());
            } else if (type == int.class) {
                value = props.getInt(prop.name());
            } else if (type == double.class) {
                value = props.getDouble(prop.name());
            } else {
                value = props.getString(prop.name());
            }
            try {
                method.invoke(this, view, value);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Error while updating property '" + prop.name() + "'", e);
            }
        }
    }

    private static boolean hasKey(ReadableMap props, String name) {
        ReadableMapKeySetIterator keys = props.keySetIterator();
        while (keys.hasNextKey()) {
            if (keys.nextKey().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
