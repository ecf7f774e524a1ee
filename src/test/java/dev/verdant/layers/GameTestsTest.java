/*
 * Reads the names of game tests expected to fail, starts the launcher, runs every registered game
 * test and fails on any test that did not pass and is not listed. The expected-failure set is
 * built before the run so that each result can be checked against it. An empty result map fails
 * too, so the check cannot pass with nothing run.
 */
package dev.verdant.layers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.gametest.framework.StandInGameTestRunner;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;

/**
 * Runs the mod's game tests through the launcher's game-test runner. Every test passes except those
 * listed, with their reason, in expected-game-test-failures.txt.
 */
class GameTestsTest {
    @Test
    void everyGameTestPassesButTheListedOnes() throws IOException {
        Set<String> expectedFailures;
        // Each line that is not blank and does not start with # gives its first
        // whitespace-separated token as a test name, and the rest of the line is ignored, so
        // "foo.bar   slow on some ticks" yields foo.bar.
        try (InputStream in = GameTestsTest.class.getResourceAsStream("/expected-game-test-failures.txt")) {
            expectedFailures = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines()
                    .map(String::strip).filter(line -> !line.isEmpty() && !line.startsWith("#"))
                    .map(line -> line.split("\\s+", 2)[0]).collect(Collectors.toSet());
        }
        StandInLauncher.load();
        Map<String, StandInGameTestRunner.Result> results = StandInLauncher.runGameTests(null, System.out);
        assertFalse(results.isEmpty(), "The mod registers game tests");
        // Gathers the name and reason of every failing result that is not in the expected set, so
        // the assertion message lists all unexpected failures at once.
        var failed = results.values().stream()
                .filter(result -> !result.passed() && !expectedFailures.contains(result.name()))
                .map(result -> result.name() + ": " + result.reason()).toList();
        assertTrue(failed.isEmpty(), "Unexpected game-test failures: " + failed);
    }
}
