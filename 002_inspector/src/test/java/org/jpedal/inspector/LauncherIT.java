/*
 * Checks the built launcher jar: its manifest must name the launcher class, and the mods folder
 * beside it must hold the app module. Copies of the jar are then run headless from temporary
 * folders, one with no mods folder and one whose mods folder holds only an empty jar, and each
 * must print the matching refusal. Both output streams of each run go to a file that is read back
 * as text once the process ends.
 */
package org.jpedal.inspector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.module.ModuleFinder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the packaged launcher jar as the README's start command does, in layouts it must accept or refuse. */
class LauncherIT {

    private static final Path TARGET = Paths.get("target");
    private static final Path LAUNCHER = TARGET.resolve("inspector-launcher.jar");

    /** Runs the launcher jar from dir; headless, so its error dialog turns into an exception on stderr. */
    private static String runLauncher(final Path dir) throws IOException, InterruptedException {
        final Path jar = dir.resolve("inspector-launcher.jar");
        // The copy makes the launcher look for mods beside it in dir, not beside the built jar in
        // target.
        Files.copy(LAUNCHER, jar);
        final Path err = dir.resolve("err.txt");
        final Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-jar", jar.toString())
                .redirectErrorStream(true).redirectOutput(err.toFile()).start();
        p.waitFor();
        return Files.readString(err, StandardCharsets.UTF_8);
    }

    @Test
    void buildLeavesLauncherJarBesideModsWithTheAppModule() throws IOException {
        try (JarFile jar = new JarFile(LAUNCHER.toFile())) {
            assertEquals("org.jpedal.inspector.Launcher", jar.getManifest().getMainAttributes().getValue("Main-Class"));
        }
        // ModuleFinder reads the module descriptors of the jars in target/mods and must find the
        // app module by name.
        assertTrue(ModuleFinder.of(TARGET.resolve("mods")).find("com.idrsolutions.jpedal").isPresent());
    }

    @Test
    void refusesLayoutsWithoutTheModule(@TempDir final Path dir) throws Exception {
        assertTrue(runLauncher(dir).contains("The mods folder is missing"));

        final Path other = Files.createDirectory(dir.resolve("other"));
        Files.createDirectory(other.resolve("mods"));
        // A mods folder that exists but holds no module of that name, so the second refusal is
        // expected.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(other.resolve("mods/plain.jar")), new Manifest())) {
            // Nothing is written; closing the stream leaves a jar that holds only the manifest.
            Objects.requireNonNull(out);
        }
        assertTrue(runLauncher(other).contains("Required module com.idrsolutions.jpedal not found in mods/"));
    }
}
