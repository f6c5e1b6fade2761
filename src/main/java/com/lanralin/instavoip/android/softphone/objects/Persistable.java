/*
 * Runtime-visible class annotation read by PersistenceManager to build preference keys:
 * prefixString is the key base, name adds an optional segment, and allowMultiple switches to
 * indexed slots holding several instances.
 */
package com.lanralin.instavoip.android.softphone.objects;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Target({ElementType.TYPE})
public @interface Persistable {
    public String prefixString();
    public String name() default "";
    public boolean allowMultiple() default false;

}
