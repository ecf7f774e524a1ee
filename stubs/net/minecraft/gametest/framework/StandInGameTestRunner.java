// Stand-in for Minecraft's game-test server (written from this mod's callers): runs @GameTest methods, each in a fresh level.
package net.minecraft.gametest.framework;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

public final class StandInGameTestRunner {
    /** Where each test's structure is placed in its level. */
    public static final BlockPos ORIGIN = new BlockPos(0, -60, 0);

    private StandInGameTestRunner() { }

    /** The outcome of one game test; reason is empty when it passed. */
    public record Result(String name, boolean passed, String reason) { }

    /**
     * Runs the @GameTest methods of the given @GameTestHolder classes whose name ("Class.method") contains the
     * filter (all when it is null or empty), printing one line per test and the closing count line.
     */
    public static Map<String, Result> runAll(List<Class<?>> holders, String filter, PrintStream out) {
        List<Method> tests = new ArrayList<>();
        for (Class<?> holder : holders) {
            for (Method method : holder.getDeclaredMethods()) {
                if (method.isAnnotationPresent(GameTest.class)
                        && (filter == null || filter.isEmpty() || name(method).contains(filter))) tests.add(method);
            }
        }
        tests.sort(Comparator.comparing(StandInGameTestRunner::name));
        Map<String, Result> results = new LinkedHashMap<>();
        int passed = 0;
        for (Method method : tests) {
            Result result = run(method);
            results.put(result.name(), result);
            if (result.passed()) passed++;
            out.println(result.passed() ? "PASS " + result.name() : "FAIL " + result.name() + ": " + result.reason());
        }
        out.println(passed + " passed, " + (tests.size() - passed) + " failed");
        return results;
    }

    private static String name(Method method) {
        return method.getDeclaringClass().getSimpleName() + "." + method.getName();
    }

    /** The test's structure id as the game resolves it: holder namespace, optional lower-case class prefix. */
    static ResourceLocation template(Method method) {
        Class<?> holder = method.getDeclaringClass();
        PrefixGameTestTemplate prefix = holder.getAnnotation(PrefixGameTestTemplate.class);
        String template = method.getAnnotation(GameTest.class).template();
        if (template.isEmpty()) template = method.getName().toLowerCase(Locale.ROOT);
        if (prefix == null || prefix.value()) template = holder.getSimpleName().toLowerCase(Locale.ROOT) + "." + template;
        return ResourceLocation.fromNamespaceAndPath(holder.getAnnotation(GameTestHolder.class).value(), template);
    }

    private static Result run(Method method) {
        String name = name(method);
        ResourceLocation template = template(method);
        String resource = "data/" + template.getNamespace() + "/structure/" + template.getPath() + ".nbt";
        if (StandInGameTestRunner.class.getClassLoader().getResource(resource) == null) {
            return new Result(name, false, "Missing test structure: " + template + " (" + resource + ")");
        }
        if (!Modifier.isStatic(method.getModifiers())) return new Result(name, false, "Game test method is not static");
        ServerLevel level = new ServerLevel();
        GameTestHelper helper = new GameTestHelper(level, ORIGIN);
        int timeout = method.getAnnotation(GameTest.class).timeoutTicks();
        try {
            method.setAccessible(true);
            method.invoke(null, helper);
            // Each server tick: the level ticks (due block ticks run), then the test's due tasks.
            for (int tick = 0; tick < timeout && !helper.succeeded(); tick++) {
                level.tick(() -> true);
                helper.tick();
            }
        } catch (InvocationTargetException exception) {
            return failure(name, exception.getCause());
        } catch (Throwable exception) {
            return failure(name, exception);
        }
        return helper.succeeded() ? new Result(name, true, "")
                : new Result(name, false, "Didn't succeed or fail within " + timeout + " ticks");
    }

    private static Result failure(String name, Throwable cause) {
        String reason = cause instanceof GameTestAssertException ? cause.getMessage()
                : cause + (cause.getStackTrace().length > 0 ? " at " + cause.getStackTrace()[0] : "");
        return new Result(name, false, reason);
    }
}
