// Small stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: marks the key field of
// an entity stored by DbUtils; column names its column (the field name when empty).
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
    String column() default "";
}
