package com.syneno.tattoodesigns.model;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type for Gson: subclass it anonymously, as in
 * {@code new TypeTokenHelper<ArrayList<String>>(){}.getType()}.
 */
public abstract class TypeTokenHelper<T> {

    private final Type type;

    protected TypeTokenHelper() {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new IllegalStateException("TypeTokenHelper needs a type argument");
        }
        type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
