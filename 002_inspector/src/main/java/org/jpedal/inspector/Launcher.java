/*
 * Checks that the "mods" folder beside this code holds a jar whose module descriptor names the
 * required module, then starts a separate JVM from the current Java home that runs the inspector
 * class from that module path. The caller's arguments are appended unchanged and the child runs
 * with the base folder as its working directory. Any failure is printed to standard error and
 * shown in an error dialog.
 */
package org.jpedal.inspector;

import java.io.InputStream;
import java.lang.module.ModuleDescriptor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

public final class Launcher {

    private Launcher() {
    }

    public static void main(final String[] args) {
        try {
            // The code source location is the jar or classes folder this class was loaded from, so
            // its parent is the base folder.
            final Path base = Paths.get(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            final Path mods = base.resolve("mods");
            if (!Files.isDirectory(mods)) {
                throw new IllegalStateException("The mods folder is missing");
            }

            try (final Stream<Path> files = Files.list(mods)) {
                final boolean found = files.filter(file -> file.toString().endsWith(".jar"))
                        .anyMatch(file -> {
                            try (final JarFile jar = new JarFile(file.toFile())) {
                                final JarEntry entry = jar.getJarEntry("module-info.class");
                                if (entry != null) {
                                    try (final InputStream in = jar.getInputStream(entry)) {
                                        final ModuleDescriptor desc = ModuleDescriptor.read(in);
                                        return "com.idrsolutions.jpedal".equals(desc.name());
                                    }
                                }
                            } catch (final Exception ignored) {
                            }
                            return false;
                        });
                if (!found) {
                    throw new IllegalStateException("Required module com.idrsolutions.jpedal not found in mods/");
                }
            }

            // On Windows javaw.exe starts the child without a console window.
            final String javaExe = Paths.get(System.getProperty("java.home"), "bin", System.getProperty("os.name").toLowerCase().startsWith("windows") ? "javaw.exe" : "java").toString();

            final List<String> cmd = new ArrayList<>();
            cmd.add(javaExe);
            cmd.add("--module-path");
            cmd.add(mods.toString());
            cmd.add("-m");
            cmd.add("com.idrsolutions.jpedal/org.jpedal.inspector.Inspector");
            Collections.addAll(cmd, args);

            // start returns without waiting for the child process.
            new ProcessBuilder(cmd).directory(base.toFile()).start();

        } catch (Exception e) {
            e.printStackTrace(System.err);
            // A null exception message is appended as the text "null".
            JOptionPane.showMessageDialog(null, "You may need to reinstall the application.\n" + e.getMessage(), "An error has occurred!", JOptionPane.ERROR_MESSAGE);
        }
    }

}
