package app.provider;

import reflect.Loader;
import reflect.NamedLoader;
import reflect.Sink;
import reflect.Source;
import reflect.Target;
import my.dorvitra.TextFlowLayout;
import my.download.BookPageSource;
import app.textflow.AuthHelper;

public class ProviderFactory {

    public Target asTarget(AuthHelper helper) {
        return helper;
    }

    public Loader newLoader(Class cls) {
        return new LoaderImpl(cls);
    }

    public NamedLoader newNamedLoader(Class cls, String name) {
        return new NamedLoaderImpl(cls, name);
    }

    public Source asSource(TextFlowLayout navigator) {
        return navigator;
    }

    public Sink asSink(BookPageSource book) {
        return book;
    }

    /**
     * Returns a simplified name from a functional interface.
     */
    public String getFunctionName(DriveApi function) {
        // Uses the first interface declared directly on the runtime class; a class declaring none
        // throws ArrayIndexOutOfBoundsException. Kotlin function types lose their package:
        // "kotlin.jvm.functions.Function1<...>" becomes "Function1<...>".
        String result = function.getClass().getGenericInterfaces()[0].toString();
        if (result.startsWith("kotlin.jvm.functions."))
            result = result.substring("kotlin.jvm.functions.".length());
        return result;
    }

    public String describeFunction(CacheNameUtil function) {
        return getFunctionName(function);
    }
}
