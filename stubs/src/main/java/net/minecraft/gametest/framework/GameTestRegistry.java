// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestRegistry, written from the mod's callers.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The game's test functions. register(Class) adds each static @GameTest method of the class as
 * "classname.methodname" (lower case), as Forge named them; a holder's namespace qualifies the
 * template, and the template gets the class-name prefix unless @PrefixGameTestTemplate(false).
 */
public final class GameTestRegistry {
    private static final Map<String, TestFunction> TESTS = new LinkedHashMap<>();

    private GameTestRegistry() {
    }

    public static synchronized void register(Class<?> holder) {
        Method[] methods = holder.getDeclaredMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) register(method);
    }

    public static synchronized void register(Method method) {
        GameTest test = method.getAnnotation(GameTest.class);
        if (test == null) return;
        // Throws for an instance method, unlike Minecraft's registry, which makes an instance of
        // the declaring class with its no-argument constructor and calls the method on that.
        if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                || method.getParameterTypes()[0] != GameTestHelper.class) {
            throw new IllegalArgumentException("Game test " + method + " must be static and take one GameTestHelper");
        }
        Class<?> holder = method.getDeclaringClass();
        String simple = holder.getSimpleName().toLowerCase(Locale.ROOT);
        String name = simple + "." + method.getName().toLowerCase(Locale.ROOT);
        PrefixGameTestTemplate prefix = method.getAnnotation(PrefixGameTestTemplate.class);
        if (prefix == null) prefix = holder.getAnnotation(PrefixGameTestTemplate.class);
        String template = test.m_177046_().isEmpty() ? method.getName().toLowerCase(Locale.ROOT) : test.m_177046_();
        if (prefix == null || prefix.value()) template = simple + "." + template;
        GameTestHolder namespace = holder.getAnnotation(GameTestHolder.class);
        if (namespace != null && !template.contains(":")) template = namespace.value() + ":" + template;
        method.setAccessible(true);
        // Only the batch, template and time limit are taken from @GameTest here, while Minecraft's
        // TestFunction also carries the test's rotation, required flag, setup ticks and attempts.
        TESTS.put(name, new TestFunction(test.m_177043_(), name, template, test.m_177042_(), helper -> invoke(method, helper)));
    }

    private static void invoke(Method method, GameTestHelper helper) {
        try {
            method.invoke(null, helper);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Collection<TestFunction> getAllTestFunctions() {
        return Collections.unmodifiableCollection(new ArrayList<>(TESTS.values()));
    }
}
