/*
 * Game tests for IntegrationSettings persistence, run against real files in a temporary directory
 * created under the working directory. The first test reads a missing file, writes and re-reads
 * all four combinations of the two toggles, then hand-writes partial and malformed files to check
 * that each key falls back on its own. The second makes the save target a non-empty directory so
 * the write must fail. Both list the directory to confirm no staging file is left, and delete what
 * they created in a finally block.
 */
package dev.verdant.layers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.LoggerFactory;

@GameTestHolder("verdantlayers")
@PrefixGameTestTemplate(false)
public final class IntegrationSettingsGameTests {
    @GameTest(template = "empty")
    public static void settingsRoundTripEveryCombinationAndHandleMissingKeys(GameTestHelper helper) throws Exception {
        // Deleting this directory in the finally block only works once it is empty, which is why
        // the settings file is removed first there.
        Path directory = Files.createTempDirectory(Path.of(".").toAbsolutePath(), "geostep-settings-test-");
        Path file = directory.resolve("settings.properties");
        try {
            helper.assertTrue(IntegrationSettings.read(file).equals(IntegrationSettings.Snapshot.defaults()),
                    "Missing file preserves existing enabled integrations");
            for (boolean distantHorizons : new boolean[] {false, true}) {
                for (boolean dynamicTrees : new boolean[] {false, true}) {
                    IntegrationSettings.Snapshot expected =
                            new IntegrationSettings.Snapshot(distantHorizons, dynamicTrees);
                    IntegrationSettings.write(file, expected);
                    helper.assertTrue(IntegrationSettings.read(file).equals(expected),
                            "Both toggles persist independently across a fresh read");
                }
            }
            // Only dynamicTrees is present, with a space after the equals sign; the expected
            // Snapshot(true, false) shows it is still read as false while the absent
            // distantHorizons key falls back to true.
            Files.writeString(file, "dynamicTrees= false\n");
            helper.assertTrue(IntegrationSettings.read(file).equals(new IntegrationSettings.Snapshot(true, false)),
                    "Older/missing settings keep defaults without overriding the explicit setting");
            // An unparseable distantHorizons keeps true while the upper-case FALSE is still
            // accepted, so a bad value in one key never changes the other.
            Files.writeString(file, "distantHorizons=invalid\ndynamicTrees=FALSE\n");
            helper.assertTrue(IntegrationSettings.read(file).equals(new IntegrationSettings.Snapshot(true, false)),
                    "Invalid values cannot silently disable another integration");
            // Exactly one entry may remain, the settings file itself, so any staging file used by
            // write must have been moved into place or removed.
            try (Stream<Path> files = Files.list(directory)) {
                helper.assertTrue(files.count() == 1,
                        "Atomic saving does not leave temporary files");
            }
        } catch (Exception exception) {
            // Logged before rethrowing so the cause and its stack trace also reach the server log.
            LoggerFactory.getLogger("GeostepSettingsVerification")
                    .error("Settings round-trip failed", exception);
            throw exception;
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(directory);
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void failedSettingsSavePreservesExistingFiles(GameTestHelper helper) throws Exception {
        Path directory = Files.createTempDirectory(Path.of(".").toAbsolutePath(), "geostep-settings-failure-");
        // The save target is a directory holding a file, so writing settings to that path must
        // throw IOException, and the file inside shows whether anything was overwritten.
        Path target = directory.resolve("occupied");
        Files.createDirectory(target);
        Path existing = target.resolve("preserve.txt");
        Files.writeString(existing, "keep");
        try {
            boolean failed = false;
            try {
                IntegrationSettings.write(target, new IntegrationSettings.Snapshot(false, false));
            } catch (IOException expected) {
                failed = true;
            }
            helper.assertTrue(failed && Files.readString(existing).equals("keep"),
                    "A failed save reports failure and preserves the original target");
            // Only the occupied subdirectory should remain; a second entry would be a staging file
            // left behind by the failed write.
            try (Stream<Path> files = Files.list(directory)) {
                helper.assertTrue(files.count() == 1,
                        "Failed atomic replacement cleans up its temporary file");
            }
        } finally {
            // Deleted innermost first, because deleteIfExists on a directory fails while it still
            // has entries.
            Files.deleteIfExists(existing);
            Files.deleteIfExists(target);
            Files.deleteIfExists(directory);
        }
        helper.succeed();
    }
}
