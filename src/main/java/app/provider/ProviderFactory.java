/*
 * Adapts Kotlin's internal reference objects to the reflection interfaces. Function and property
 * references are returned as they are, while classes and named declaration containers are wrapped
 * in new reference objects. Function objects are named from the first generic interface their
 * class declares.
 */
package app.provider;

import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference0;
import kotlin.jvm.internal.PackageReference;
import kotlin.jvm.internal.PropertyReference0;
import kotlin.reflect.KClass;
import kotlin.reflect.KDeclarationContainer;
import kotlin.reflect.KFunction;
import kotlin.reflect.KMutableProperty0;
import kotlin.reflect.KProperty0;

/** Kotlin's reflection factory (kotlin.jvm.internal.ReflectionFactory), kept as the app had it. */
public class ProviderFactory {

    public KFunction asTarget(FunctionReference helper) {
        return helper;
    }

    public KClass newLoader(Class cls) {
        return new ClassReference(cls);
    }

    public KDeclarationContainer newNamedLoader(Class cls, String name) {
        return new PackageReference(cls, name);
    }

    public KProperty0 asSource(PropertyReference0 navigator) {
        return navigator;
    }

    public KMutableProperty0 asSink(MutablePropertyReference0 book) {
        return book;
    }

    /**
     * Returns a simplified name from a functional interface.
     */
    public String getFunctionName(FunctionBase function) {
        // Takes the first generic interface declared by the function's class, e.g.
        // kotlin.jvm.functions.Function1<...>, and strips that package prefix so the result reads
        // Function1<...>. A class that declares no interface makes the index throw.
        String result = function.getClass().getGenericInterfaces()[0].toString();
        if (result.startsWith("kotlin.jvm.functions."))
            result = result.substring("kotlin.jvm.functions.".length());
        return result;
    }

    public String describeFunction(Lambda function) {
        // Lambda is a FunctionBase, so it gets the same naming.
        return getFunctionName(function);
    }
}
