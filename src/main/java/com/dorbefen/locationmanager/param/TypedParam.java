/*
 * Describes one named configuration parameter: a type code, the default it was created with, its
 * current value, and optional minimum, converter name, read-only and hidden flags.
 */
package com.dorbefen.locationmanager.param;

import android.support.annotation.Nullable;

class TypedParam {
    /**
     * These codes say which kind of value the parameter holds; this class does not check that
     * value matches type.
     */
    public static final int TYPE_STRING = 0;
    public static final int TYPE_INT = 1;
    public static final int TYPE_FLOAT = 2;
    public static final int TYPE_BOOLEAN = 3;
    public static final int TYPE_LONG = 4;
    public static final int TYPE_JSON_OBJECT = 5;
    public static final int TYPE_JSON_ARRAY = 6;

    public String name;
    public String converterName = null;
    public int type;
    /**
     * Keeps the default, so setValue can change value while the original stays available.
     */
    public Object originalValue;
    public Object value;
    public Object minimum;

    public Boolean readOnly = false;
    public Boolean hidden = false;

    public TypedParam(String paramName, int paramType, Object defaultValue) {
        this.init(paramName, paramType, defaultValue);
    }

    /**
     * A null optional argument leaves its field default in place: passing null for readOnly keeps
     * it false, and passing null for minimum keeps it null.
     */
    public TypedParam(String paramName, int paramType, Object defaultValue, @Nullable Object minimum, @Nullable String converterName, @Nullable Boolean readOnly, @Nullable Boolean hidden) {
        this.init(paramName, paramType, defaultValue);
        if (converterName != null) {
            this.converterName = converterName;
        }
        if (readOnly != null) {
            this.readOnly = readOnly;
        }
        if (hidden != null) {
            this.hidden = hidden;
        }
        if (minimum != null) {
            this.minimum = minimum;
        }
    }

    private void init(String paramName, int paramType, Object defaultValue) {
        this.name = paramName;
        this.type = paramType;
        this.originalValue = defaultValue;
        // value starts as the same object as the default until setValue replaces it.
        this.value = this.originalValue;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
