/*
 * Exercises IntegrationSettings, which reads and writes a properties file holding two boolean
 * switches and a GenerationMode, compared as Snapshot records. Read and Write work on files in a
 * JUnit temporary directory. Save works on the fixed path under the working directory, so it
 * records the file and its folder before each test and puts them back afterwards. The checks cover
 * defaults for absent or bad values, trimming and case, a full round trip with no temporary file
 * left behind, and when a restart is reported as required.
 */
package dev.verdant.layers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.verdant.layers.IntegrationSettings.Snapshot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The integration settings file. */
class IntegrationSettingsTest {
    /**
     * A fresh directory for each test, so files() sees only what that test created.
     */
    @TempDir
    Path dir;

    /**
     * Lists the directory's direct entries; the stream is closed because Files.list keeps the
     * directory open until then.
     */
    private List<Path> files() throws IOException {
        try (Stream<Path> list = Files.list(dir)) {
            return list.toList();
        }
    }

    @Nested
    class Read {
        @Test
        void missingFileReadsAsDefaults() {
            assertEquals(Snapshot.defaults(), IntegrationSettings.read(dir.resolve("absent.properties")));
        }

        @Test
        void valuesAreTrimmedAndCaseInsensitive() throws IOException {
            Path file = dir.resolve("settings.properties");
            // Spaces around keys and values and mixed case such as FALSE, False and Maximum must
            // all parse.
            Files.writeString(file, "distantHorizons = FALSE \ndynamicTrees=False\ngenerationMode= Maximum \n");
            assertEquals(new Snapshot(false, false, GenerationMode.MAXIMUM), IntegrationSettings.read(file));
        }

        @Test
        void missingOrInvalidValuesKeepDefaults() throws IOException {
            Path file = dir.resolve("settings.properties");
            // Both given values are unreadable and dynamicTrees is absent, so the result must
            // equal Snapshot.defaults().
            Files.writeString(file, "distantHorizons=invalid\ngenerationMode=fast\n");
            assertEquals(Snapshot.defaults(), IntegrationSettings.read(file));
        }
    }

    @Nested
    class Write {
        @Test
        void everySnapshotRoundTripsWithoutTempFiles() throws IOException {
            Path file = dir.resolve("settings.properties");
            // Tries each combination of mode and the two switches, writing over the same file
            // every time, so each read must see only the latest write.
            for (GenerationMode mode : GenerationMode.values())
                for (boolean distantHorizons : new boolean[] {false, true})
                    for (boolean dynamicTrees : new boolean[] {false, true}) {
                        Snapshot expected = new Snapshot(distantHorizons, dynamicTrees, mode);
                        IntegrationSettings.write(file, expected);
                        assertEquals(expected, IntegrationSettings.read(file));
                    }
            // Only the target file remains, so no write left a temporary file beside it.
            assertEquals(List.of(file), files());
        }

        @Test
        void failedWriteLeavesTargetAndNoTempFile() throws IOException {
            Path target = dir.resolve("occupied");
            // A non-empty directory sits at the target path, so the write is expected to fail with
            // an IOException.
            Path kept = Files.createDirectory(target).resolve("keep.txt");
            Files.writeString(kept, "keep");
            assertThrows(IOException.class, () -> IntegrationSettings.write(target, new Snapshot(false, false)));
            // The directory's contents are untouched and nothing else was created next to it.
            assertEquals("keep", Files.readString(kept));
            assertEquals(List.of(target), files());
        }
    }

    /** save and configured use config/geostep-integrations.properties under the working directory. */
    @Nested
    class Save {
        /**
         * Relative path, so it resolves against the working directory the tests run in.
         */
        private final Path file = Path.of("config", "geostep-integrations.properties");
        private boolean folderExisted;
        /**
         * Stays null when the file did not exist before the test.
         */
        private byte[] previous;

        @BeforeEach
        void remember() throws IOException {
            folderExisted = Files.isDirectory(file.getParent());
            previous = Files.exists(file) ? Files.readAllBytes(file) : null;
        }

        @AfterEach
        void restore() throws IOException {
            // Puts back the old bytes or deletes the file the test created; the folder is removed
            // only if it did not exist before, and deleteIfExists throws if it still holds other
            // files.
            if (previous != null) Files.write(file, previous);
            else Files.deleteIfExists(file);
            if (!folderExisted) Files.deleteIfExists(file.getParent());
        }

        @Test
        void saveWritesTheConfiguredFile() throws IOException {
            IntegrationSettings.save(false, true, GenerationMode.OFF);
            // configured() reflects the saved values at once, and reading the file directly gives
            // the same snapshot.
            assertEquals(new Snapshot(false, true, GenerationMode.OFF), IntegrationSettings.configured());
            assertEquals(new Snapshot(false, true, GenerationMode.OFF), IntegrationSettings.read(file));
        }

        @Test
        void restartIsRequiredOnlyWhileSavedValuesDiffer() throws IOException {
            // Saving the flipped value makes restartRequired true, and saving the original back
            // makes it false again, so the flag follows the difference from distantHorizons()
            // rather than whether save was called.
            boolean distantHorizons = IntegrationSettings.distantHorizons();
            IntegrationSettings.save(!distantHorizons, IntegrationSettings.dynamicTrees(), IntegrationSettings.generationMode());
            assertTrue(IntegrationSettings.restartRequired());
            IntegrationSettings.save(distantHorizons, IntegrationSettings.dynamicTrees(), IntegrationSettings.generationMode());
            assertFalse(IntegrationSettings.restartRequired());
        }
    }
}
