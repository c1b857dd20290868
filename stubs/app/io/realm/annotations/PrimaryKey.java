// Stands in for io.realm.annotations.PrimaryKey of the Realm Android library (whose native engine
// can't load under Robolectric): marks the field whose value is unique within its class.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
